/*
 * Fetches images over HTTP, downsamples them by a power of two toward a target size, and caches
 * them as PNG files in app private storage. The context-taking downloadFile overloads decide
 * between cache and network; the cache-first one tries openBitmapFileFromAppStorage before falling
 * back to the network. The network downloadFile can first resolve a page through getPhotoLink,
 * which pulls the image address out of the first src= attribute. Every decoder reads bounds first
 * with inJustDecodeBounds and then decodes with a computed inSampleSize. File streams are marked
 * and reset between the two passes, while network images are requested a second time. All members
 * are static and share only the two buffer-size constants.
 */
package com.miritec.android.data.providers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FileProvider
{
    private static final String LOG_TAG = "FileProvider";
    
    /**
     * Used as the buffer and inTempStorage size for app-storage and network decodes, and as a
     * threshold: an image whose outHeight*outWidth*2 is below it (under 8192 pixels) keeps the
     * default sample size.
     */
    static final int IMG_BUFFER_LEN = 16 * 1024;
    /**
     * Buffer and inTempStorage size used only by openBitmapFileFromAbsoluteStorage.
     */
    static final int BMP_BUFFER_LEN = 1 * 1024 * 1024;

    /**
     * Builds the same path that openFileOutput and openFileInput use (the context's files
     * directory plus the name), so it reports whether a cached image exists; false for a null
     * context or null/empty name.
     */
    private static boolean isFileExist(Context ctx, String fileName)
    {
        if (
                (ctx == null) || 
                (fileName == null) || 
                (fileName.length() == 0))
        {
            return false;
        }
        String filePath = String.format( "%s%s%s", ctx.getFilesDir(), File.separatorChar, fileName);

        File file = new File( filePath);

        return file.exists();
    }
    
    public static String getPhotoLink( String homeURL ) {
        String photoDownloadURL = "";
        // Create a new HttpClient and Get request
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet( homeURL );

        try
        {
            // Execute HTTP Get Request
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if( 200 == httpResponse.getStatusLine().getStatusCode() ) {

                HttpEntity entity = httpResponse.getEntity();
                String httpresult = EntityUtils.toString(entity);
                int start = httpresult.indexOf( "src=" );
                // A match at index 0 is not accepted, since start must be positive.
                if( start > 0 ) {
                    start += 4;
                    int end = httpresult.indexOf( " ", start );
                    // If no space follows the value (it runs to the end of the body), the result
                    // stays "".
                    if( end > start ) {
                        photoDownloadURL = httpresult.substring( start, end ).replace( "\"", "" );
                        Log.v( LOG_TAG, "Dirrect photo URL = " + photoDownloadURL );
                    }
                    if( photoDownloadURL.contains("/NoImage.gif") ) {
                            photoDownloadURL = "";
                    }
                }
            }
        }
        catch (ClientProtocolException e)
        {
            photoDownloadURL = "";
        }
        catch (IOException e)
        {
            photoDownloadURL = "";
        }

        return photoDownloadURL;
    }

    /**
     * Cache-first variant: a stored file under fileName is returned without any network access.
     * Otherwise the image is downloaded, optionally rounded, and written under fileName. A null
     * context or empty fileName returns null before anything is fetched.
     */
    public static Bitmap downloadFile( 
            String photoURL, 
            boolean photoDirectLink, 
            Context ctx, 
            int width, 
            int height, 
            boolean roundCorners, 
            String fileName){
        Bitmap bmp = null;
        
        if (
                (ctx == null) || 
                (fileName == null) || 
                (fileName.length() == 0))
        {
            return null;
        }
        
        // Null means the file is missing or could not be decoded; either case falls through to a
        // download. A cached image comes back sampled toward 70 dp, not toward width and height.
        bmp = openBitmapFileFromAppStorage(fileName, ctx);
        
        if( bmp == null ){
            
            bmp = downloadFile( photoURL, photoDirectLink, width, height );
            if( roundCorners )
                bmp = Utils.getRoundedCornerBitmap(bmp);
            // writeBmpToFile does nothing for a null bitmap, so a failed download leaves no cache
            // entry.
            writeBmpToFile(ctx, bmp, fileName);
        }
        
        return bmp;
    }
    
    /**
     * Always-download variant: photoURL is treated as a direct link and the cache file is
     * overwritten; the cache is never read.
     */
    public static Bitmap downloadFile( 
            String photoURL, 
            Context ctx, 
            int width, 
            int height, 
            boolean roundCorners, 
            String fileName){
        Bitmap bmp = null;
        
        if (
                (ctx == null) || 
                (fileName == null) || 
                (fileName.length() == 0))
        {
            return null;
        }
        
        bmp = downloadFile( photoURL, true, width, height );
        if( roundCorners )
            bmp = Utils.getRoundedCornerBitmap(bmp);
        writeBmpToFile(ctx, bmp, fileName);
        
        return bmp;
    }
    
    /**
     * Reads as many bytes as is.available() reported at the start, decodes them as UTF-8 and
     * overwrites a file of that name in the external storage root. Nothing is written when the
     * root is not writable, and all exceptions are swallowed.
     */
    static void saveStream(InputStream is, String name)
    {
        StringBuffer sbResponse;
        int nContentLength;
        byte[] ab;
        int nRead;        
        /*
      * To write content from the server, we need to read them as "bytes" firs, then convert
      * those bytes into string. If we try to read from stream directly as string, we will loose
      * some data!
      */
        try {
            File root = Environment.getExternalStorageDirectory();

            if (root.canWrite()){
                File f1 = new File(root, name);
                if (!f1.exists()) 
                    f1.createNewFile();

                FileWriter fw = new FileWriter (f1, false);

                sbResponse = new StringBuffer();
                nContentLength = is.available();
                ab = new byte[nContentLength];
                for( nRead = 0; nRead < nContentLength; )
                {
                    nRead += is.read(ab, nRead, nContentLength - nRead);
                }
                sbResponse.append(new String(ab, "utf-8"));

                BufferedWriter bw = new BufferedWriter(fw,1024);
                bw.write(sbResponse.toString());
                bw.flush();
                bw.close();
                fw.close();
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * When photoDirectLink is false, photoURL is a page resolved through getPhotoLink. A null,
     * empty or literal "null" URL returns null. The image is fetched twice, once for its bounds
     * and once to decode, because the network stream cannot be rewound.
     */
    public static Bitmap downloadFile( String photoURL, boolean photoDirectLink, int width, int height){
        
        String photoDownloadURL = photoURL;
        if(!photoDirectLink){
            // getPhotoLink returns "" on any failure, which the length check below turns into a
            // null result.
            photoDownloadURL = getPhotoLink( photoURL );
        }

        Bitmap image = null;
            //trying to load photo
            if( null != photoDownloadURL && !photoDownloadURL.equals( "null" ) && photoDownloadURL.length() != 0 ) {
                // Declared outside the try so the finally block can disconnect whichever
                // connection is current.
                HttpURLConnection connection = null;
                try
                {
                    URL myFileUrl = new URL( photoDownloadURL );
                    connection = (HttpURLConnection) myFileUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    InputStream is = connection.getInputStream();

                    if( null != is ) {
                        // The wrapper's skip keeps going until n bytes are skipped or the stream
                        // ends, instead of stopping at a short skip.
                        FlushedInputStream fis = new FlushedInputStream(is);
                        
                        // First decode with inJustDecodeBounds=true to check dimensions
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // This pass returns no bitmap and only fills outWidth/outHeight, but it
                        // consumes the stream, which is why the image is requested again below.
                        BitmapFactory.decodeStream( fis, null, options);

                        if(options.outHeight > 0 && options.outWidth > 0) {
                            // Chooses the dimension that is further from its target. Example: an
                            // 800x600 image with a 100x100 target gives |600-100|=500 <
                            // |800-100|=700, so width is used: 800/100=8, log2 8=3, sample size 8,
                            // which decodes to 100x75.
                            Boolean scaleByHeight = Math.abs(options.outHeight - height) >= Math.abs(options.outWidth - width);
                            if(options.outHeight * options.outWidth * 2 >= IMG_BUFFER_LEN){
                                // Integer division below 1 gives log(0) = -Infinity, so the sample
                                // size becomes 0, which BitmapFactory treats as 1 (full size).
                                // Example: a 200-wide image with a 300 target.
                                options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(scaleByHeight ? (options.outHeight/ height)
                                                                                                          :(options.outWidth / width)) / Math.log(2)));
                            }
                            options.inJustDecodeBounds = false;
                            // Scratch buffer for the decoder, reused during the second decode.
                            options.inTempStorage = new byte[IMG_BUFFER_LEN];
                            fis.close();
                            is.close();
                            connection.disconnect();
                            
                            // Reopen the stream to decode the scaled bitmap
                            connection = (HttpURLConnection) myFileUrl.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            is = connection.getInputStream();
                            if(null != is) {
                                fis = new FlushedInputStream(is);
                                // May return null if the bytes do not decode; that null is
                                // returned as is.
                                image = BitmapFactory.decodeStream( fis, null, options);    
                            }
                        }

                        // Closes the second pair of streams, or the first pair if the bounds were
                        // invalid and no second request was made.
                        fis.close();
                        is.close();
                        
                    } else {
                        // The finally block still disconnects on this early return.
                        return null;
                    }
                    Log.v( LOG_TAG, " download file bmp - " + image );

                } catch (MalformedURLException e) {
                    // Every failure is logged and yields null instead of propagating.
                    image = null;
                    Log.v( LOG_TAG, "downloadFile exception in url", e );
                } catch (IOException e) {
                    image = null;
                    Log.v( LOG_TAG, "downloadFile exception" + e );
                } 
                catch( Exception e )
                {
                    image = null;
                    Log.v( LOG_TAG, "downloadFile exception" + e );
                }
                finally{
                    if (connection != null)
                        connection.disconnect();
                }
            }
            else {
                // Null, empty or the literal "null" address; reached when resolution fails.
                return null;
            }
            return image;

    }

    /**
     * The skip loop returns fewer than n bytes only at end of stream. When the wrapped skip makes
     * no progress, a single read() either advances one byte or detects the end.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int _byte = read();
                      if (_byte < 0) {
                          break;  // we reached EOF
                      } else {
                          bytesSkipped = 1; // we read one byte
                      }
               }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    
    /**
     * Writes to app private storage with MODE_PRIVATE, replacing any existing file of that name.
     * PNG is lossless, so the quality value 100 is ignored. Returns compress's result, or false
     * for null or empty arguments or any exception.
     */
    public static boolean writeBmpToFile(Context context, Bitmap data, String name) {
        boolean success = false;

        if(
                (context == null) || 
                (name == null) || 
                (data == null) ||
                (name.length() == 0) )
        {
            return false;
        }

        try{
            File file = new File(name);
            if(file.exists()){
                file.delete();
            }
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE );
            success = data.compress( Bitmap.CompressFormat.PNG, 100, fos );
            fos.flush();
            fos.close();
        }
        catch( Exception e ) {
            success = false;
        }
         
        return success;
    }
    
    /**
     * Decodes a file from app private storage, sampled toward a 70 dp square. Returns null when
     * the file is missing, cannot be decoded, or reading fails.
     */
    public static Bitmap openBitmapFileFromAppStorage(String photoFile, Context ctx){
        Bitmap bitmap = null;
        
        if (!isFileExist(ctx, photoFile))
        {
            return bitmap;
        }
         // Example: where 70 dp is 140 px, a 560x560 image ties, so height is used; 560/140=4
         // gives sample size 4 and a 140x140 result.
         int scale = Utils.convertDipsToPixels(ctx, 70);
         int height = scale;
         int width = scale;
         if((ctx != null) && (photoFile != null) && (photoFile.length() > 0))
         try{
             FileInputStream fb = ctx.openFileInput(photoFile);
             final BufferedInputStream is = new BufferedInputStream(fb, IMG_BUFFER_LEN);
             is.markSupported();
             // The read limit is the whole file size, so reset() after the bounds pass returns to
             // the first byte without reopening the file.
             is.mark(fb.available());
             // First decode with inJustDecodeBounds=true to check dimensions
             final BitmapFactory.Options options = new BitmapFactory.Options();
             options.inJustDecodeBounds = true;
             BitmapFactory.decodeStream(is, null, options);

             if(options.outHeight > 0 && options.outWidth > 0) {
                 //calculate appropriate height\width and scale parameter
                 Boolean scaleByHeight = Math.abs(options.outHeight - height) >= Math.abs(options.outWidth - width);
                 if(options.outHeight * options.outWidth * 2 >= IMG_BUFFER_LEN){
                     options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(scaleByHeight ? (options.outHeight/ height)
                                                                                               :(options.outWidth / width)) / Math.log(2)));
                 }
                 options.inJustDecodeBounds = false;
                 options.inTempStorage = new byte[IMG_BUFFER_LEN];
                 // Rewinds to the mark so the full decode starts from the beginning of the file.
                 is.reset();
                 bitmap = BitmapFactory.decodeStream( is, null, options);      
             }

             is.close();
             fb.close();
         }catch(java.io.FileNotFoundException ex){
         }catch(java.io.IOException ex2){
         }
         return bitmap;
    }
    
    /**
     * Reads any absolute path and samples by height only, with no small-image threshold. Example:
     * outHeight 3000 and height 500 give 3000/500=6, floor(log2 6)=2, sample size 4, so the result
     * is 750 tall. An image shorter than the target gives a ratio of 0, which means full size.
     * Errors are logged and null is returned.
     */
    public static Bitmap openBitmapFileFromAbsoluteStorage(String path, Context ctx, int height){
        Bitmap bitmap = null;

        if((path != null) && (path.length() > 0)){
            try{
                File file = new File(path);
                FileInputStream fb = new FileInputStream(file);
                final BufferedInputStream is = new BufferedInputStream(fb, BMP_BUFFER_LEN);
                is.markSupported();
                is.mark(fb.available());
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);
                if(options.outHeight > 0 && options.outWidth > 0) {
	                //calculate appropriate height\width and scale parameter
	                options.inSampleSize = (int)Math.pow(2, Math.floor(Math.log(options.outHeight/ height) / Math.log(2)));
	                
	                options.inJustDecodeBounds = false;
	                options.inTempStorage = new byte[BMP_BUFFER_LEN];
	                is.reset();
	                bitmap = BitmapFactory.decodeStream( is, null, options);      
                }
                is.close();
                fb.close();
            }catch(java.io.FileNotFoundException ex){
                 Log.v( LOG_TAG, "openBitmapFile error", ex );
            }catch(java.io.IOException ex2){
                 Log.v( LOG_TAG, "openBitmapFile error", ex2 );
            }
        }
        return bitmap;
    }
}
