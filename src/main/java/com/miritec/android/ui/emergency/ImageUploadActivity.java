/*
 * Lets the user frame a chosen picture and uploads it as a family member's photo. onCreate
 * resolves the "file" uri extra to a path, loads the bitmap at a 150dp size and shows it in a
 * pannable, zoomable view. Save draws the view as currently framed into a PNG named after the
 * member's personalPin, opens a progress screen and starts UploadPictureTask. The task uploads
 * that file, stores the returned photo path on the member and downloads the new photo. The caller
 * then gets RESULT_FIRST_USER on success or RESULT_CANCELED otherwise.
 */
package com.miritec.android.ui.emergency;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.fsp.android.h.R;
import com.miritec.android.communication.http.FileUpload;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

import org.json.JSONObject;

public class ImageUploadActivity extends BaseActivity {	
	private static final String LOG_TAG="ImageUploadActivity";

	@Override
	protected void unbindService() {
	}
	
	/**
	 * Request code for the progress screen. onPostExecute closes that screen by passing this code
	 * to finishActivity.
	 */
	final int PROGRESS =0;
	private PannableImageView image = null;
	private FamilyMember fm = null;
	private String uid = "";
	private Uri image_uri = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.image_upload_screen);
		getWindow().setBackgroundDrawableResource(R.drawable.translucent_blue);
		
		uid = getIntent().getStringExtra("uid");
		
		// fm is shared with the save handler and the background task, which both build the
		// temporary file name from its personalPin.
		fm = Model.getFamilyMember(uid);
		
		image = (PannableImageView)findViewById(R.id.img);
		image.setZoomControl((ZoomControls)findViewById(R.id.zoom));
		image_uri = getIntent().getParcelableExtra("file");
		// 150dp converted to pixels, passed both to the bitmap loader and to the view.
		int size = Utils.convertDipsToPixels(ImageUploadActivity.this, 150);
		String path = getPath(image_uri);
		Bitmap bm = null;
		// An empty path skips loading, so bm stays null and only the error toast is shown; the
		// screen stays open.
		if (path.length() > 0)
			bm = FileProvider.openBitmapFileFromAbsoluteStorage(path, this, size);
		if (bm != null){
			image.setImage(bm, size);
		} else {
			Toast toast = Toast.makeText(ImageUploadActivity.this, "Can't load picture", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
		}
	    
	    
	    findViewById(R.id.bt_save).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {

				//create bitmap to upload
				String file = String.format("temp%s.png", fm.personalPin);

				// Draws what the view currently shows, including pan and zoom, into a bitmap of
				// the view's own size. The uploaded image is therefore the framed picture, not the
				// source file.
				Bitmap bmp = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				image.draw(canvas);
				
	       		// Written under the same name UploadPictureTask builds from personalPin, so the
	       		// two must stay in step.
	       		FileProvider.writeBmpToFile(ImageUploadActivity.this, bmp, file);
				
				// Released right after writing, since the file now holds the image.
				bmp.recycle();
		
				Intent i = new Intent();
				i.setClass(ImageUploadActivity.this, ProgressAlert.class);
				i.putExtra("message", "Uploading");
				// The progress screen opens before the task starts, and the task closes it in
				// onPostExecute.
				startActivityForResult(i, PROGRESS);
				
				new UploadPictureTask().execute();
			}
	    });
	    
	    findViewById(R.id.bt_cancel).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Cancel reports RESULT_CANCELED without uploading anything.
				setResult(RESULT_CANCELED);
				ImageUploadActivity.this.finish();
			}
	    });
	}
	
	/**
	 * Resolves a content uri to a file path through the MediaStore DATA column. Returns "" when
	 * there is no cursor, no such column, no row or no path in it. A file uri (a camera's output)
	 * gives its own path.
	 */
	private String getPath(Uri uri) {
	    if ("file".equals(uri.getScheme()))
	        return uri.getPath();
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // managedQuery ties the cursor to the activity's lifecycle, so the cursor is not closed
	    // here.
	    Cursor cursor = managedQuery(uri, projection, null, null, null);
	    if(cursor!=null) {
	        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	        // A negative index means the provider has no DATA column, and moveToFirst returns
	        // false when there is no row.
	        if (column_index >= 0 && cursor.moveToFirst() && cursor.getString(column_index) != null){
		        return cursor.getString(column_index);
	        }
	    }
	    
	    return "";
	}
	
	public class UploadPictureTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... param) {
        	Log.v(LOG_TAG, "doInBackground");
        	
        	// If the activity is already closing, nothing is uploaded. onPostExecute then does
        	// nothing, because its own isFinishing check also fails.
        	if (isFinishing()){
        		return "";
        	}
        	
			String message = "";
			try{
				
				
				String file = String.format("temp%s.png", fm.personalPin);

				// Sends the temporary PNG with the member's uid. The reply is parsed as JSON with
				// a Status field and either PhotoFilePath or Message.
				String response_str = FileUpload.uploadPicture(ImageUploadActivity.this, URLs.HOST_CONTENT + "/api/mobile/uploadImage", file, uid);
				
				Log.v(LOG_TAG, "file upload response = "+response_str);
				
				JSONObject result = new JSONObject(response_str);
				String status = result.getString("Status");
				// Status is compared as a string, and only "200" counts as success.
				if(status.equals("200")){
					String link = result.getString("PhotoFilePath");

					fm.photoLink = link;

					int size = Utils.convertDipsToPixels(ImageUploadActivity.this, 70);
					// Downloads the new photo at 70dp square into the member's photoFile, which
					// ProfileActivity reads back when it gets RESULT_FIRST_USER.
					FileProvider.downloadFile(URLs.HOST_CONTENT + fm.photoLink, ImageUploadActivity.this, size, size, true, fm.photoFile);

					fm.resetMemberPicture();
				} else {
					// The server's Message is returned and becomes the toast text.
					message = result.getString("Message");
					Log.v(LOG_TAG, "error uploading file. Message = "+message);
				}
				
			}catch(Exception ex){
				ex.printStackTrace();
				// A failed upload or an unreadable answer is reported, not taken for success.
				message = "Can't upload picture";
			}

			// An empty string means success; any other text is shown to the user.
			return message;
		}
		
    	@Override
    	protected void onPostExecute(String result) {
    		// Once the activity is closing, there is no toast, no result and no further finishing.
    		if (!isFinishing()) {
		        if(result.length() == 0){
					//finished.
					Toast toast = Toast.makeText(ImageUploadActivity.this, "Image was uploaded", Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();
			        
			        // RESULT_FIRST_USER is the success signal ProfileActivity checks before it
			        // reloads the photo.
			        ImageUploadActivity.this.setResult(RESULT_FIRST_USER);
		        } else {
		        	Toast toast = Toast.makeText(ImageUploadActivity.this, result, Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.CENTER, 0, 0);
			        toast.show();

			        ImageUploadActivity.this.setResult(RESULT_CANCELED);
		        }
		        // The progress screen is closed before this activity finishes.
		        ImageUploadActivity.this.finishActivity(PROGRESS);
		        ImageUploadActivity.this.finish();
    		}
    	}
	}
}
