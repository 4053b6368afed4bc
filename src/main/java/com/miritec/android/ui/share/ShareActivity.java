/*
 * Lets the user share the app by email, Facebook or Twitter from one screen. Tapping one of three
 * image buttons makes it the selected provider and switches the visible form between the email
 * fields and the social-status text. The send button then acts on that selection. Email first
 * looks up a postal code from the static latitude and longitude on a background task, then hands a
 * prepared HTML message to a chooser. Facebook authorizes and then opens a publish dialog, and
 * Twitter opens TwitterDialog; both report their results as integer messages to one Handler, which
 * shows toasts on the UI thread.
 */
package com.miritec.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Constants;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class ShareActivity extends BaseActivity implements OnClickListener {

    private static final String LOG_TAG = "ShareActivity";
    /**
     * Message codes for handler.what. TwitterDialog also sends the TW_ codes, through the handler
     * it is given.
     */
    static final int FB_FAILURE = 0;
    static final int FB_SUCCESS = 1;
    static final int TW_FAILURE = 2;
    static final int TW_SUCCESS = 3;
    static final int TW_AUTHORIZE_SUCCESS = 4;


    /**
     * Public and static, so they can be set from outside before email sharing; in this class they
     * are only read, by RetrieveZipTask for reverse geocoding. Both start at -1.
     */
    static public double latitude = -1;
    static public double longitude = -1;

    /**
     * Static so the Facebook session outlives this activity and logout(Context) can reach it
     * without an instance; facebookCtx is set to the current activity on each Facebook send.
     */
    static Facebook facebook = null;
    static Context  facebookCtx = null;

    /**
     * Filled from the email form when send is tapped; name becomes the greeting in the message
     * body.
     */
    String email = "";
    String name = "";

    /**
     * The highlighted provider button. onCreate sets it to the email button before any click can
     * arrive, and onClick replaces it.
     */
    ImageButton selectedShareProvider = null;
    /**
     * Kept so the TW_SUCCESS branch can dismiss it; a new dialog replaces it on each Twitter send.
     */
    TwitterDialog twitterDialog = null;
    Geocoder geocoder = null;

    @Override
    protected void unbindService() {
        // intentionally left empty
    }

    /**
     * Created while the activity is built on the main thread, so worker threads in TwitterDialog
     * and the Facebook callbacks post here instead of touching views directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case FB_FAILURE: {
                    final Toast toast = Toast.makeText(ShareActivity.this, "Can't share with Facebook. Please, try later.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }   break;
                case FB_SUCCESS: {
                    final Toast toast = Toast.makeText(ShareActivity.this, "Shared with Facebook.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }   break;
                case TW_FAILURE: {
                    // A Twitter failure shows a toast only when obj is set; TwitterDialog sends a
                    // null obj when the callback carries a done parameter, so that case stays
                    // silent.
                    if (null != msg.obj) {
                        final Toast toast = Toast.makeText(ShareActivity.this, "Can't share with Twitter. Please, try later.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }   break;

                case TW_SUCCESS: {
                    // Closes the dialog created by the most recent sendTwitterUpdate before the
                    // success toast is shown.
                    twitterDialog.dismiss();
                    final Toast toast = Toast.makeText(ShareActivity.this, "Shared with Twitter.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }   break;
                case TW_AUTHORIZE_SUCCESS: {
                    // Flushes the WebView cookies gathered during authorization; sendTwitterUpdate
                    // calls CookieSyncManager.createInstance before this can run.
                    CookieSyncManager.getInstance().sync();
                }   break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.share_screen);
        
        // Starts as cancelled; no later line in this class sets another result.
        setResult(RESULT_CANCELED);
        
        geocoder = new Geocoder(this);
        
        
        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.send_share_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Acts on the id of the highlighted button. For email, the address is validated
                // first; a valid one starts the postal-code lookup, and the mail is composed only
                // once that code is known.
                if (selectedShareProvider.getId() == R.id.email_btn) {
                    email = ((EditText)findViewById(R.id.share_email)).getText().toString();
                    name = ((EditText)findViewById(R.id.share_name)).getText().toString();
                    if (!Utils.isValidEmailAddress(email)) {
                        final Toast toast = Toast.makeText(ShareActivity.this, "Please, enter valid email", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        retrieveZip();
                    }
                }  
                else if (selectedShareProvider.getId() == R.id.fb_btn) {
                    sendFacebookUpdate();
                }    
                else if (selectedShareProvider.getId() == R.id.twitter_btn) {
                    sendTwitterUpdate();
                }   
                
            }
        });
        
        // The email button starts selected; all three provider buttons share this activity's
        // onClick for selection.
        selectedShareProvider = (ImageButton)findViewById(R.id.email_btn);
        selectedShareProvider.setOnClickListener(this);
        findViewById(R.id.fb_btn).setOnClickListener(this);
        findViewById(R.id.twitter_btn).setOnClickListener(this);
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        FlurryAgent.onEvent("screen-share");
        
    }

    /**
     * Builds the message from the current user's full name ("A Friend" when there is no user), the
     * typed recipient name and the postal code, which goes into the link path. For example, zip
     * 12345 makes the link path end in sex-offenders-12345. Html.fromHtml turns the markup into
     * styled text for EXTRA_TEXT.
     */
    private void sendEmail(String zip) {
        
        String ownerName = "A Friend";
        if (Model.getCurrentUser() != null)
            ownerName = Model.getCurrentUser().fullName;
        
        String subj = String.format("%s wants to alert you to sex offenders in your area!", ownerName);
        String body = String.format("Dear %s,<br>I've been using http://www.locator.example/ to track sex offenders in our area and wanted to share this map with you.<br><a href='http://www.locator.example/sex-offenders-%s'>Click here</a> to see a free map of offender activity in our neighborhood!<br>%s", name, zip, ownerName);
        
        Spanned text = Html.fromHtml(body);
        
        // Reads the address from the field again, so an edit made while the geocoder was running
        // is the one used.
        email = ((EditText)findViewById(R.id.share_email)).getText().toString();

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick a mail app; nothing is sent from here.
        startActivity(Intent.createChooser(emailIntent, "Select email application"));
       
        FlurryAgent.onEvent("share-via-email");
    }

    private void sendFacebookUpdate() {
        
        // Created once and reused on later visits, so its session is kept.
        if (facebook == null) {
            facebook = new Facebook();
        }
        facebookCtx = this;

        // One listener serves both dialogs. The first non-empty completion lacks post_id, so it
        // opens stream.publish with this same listener. When that dialog completes with a post_id,
        // the second onComplete reports success. An empty bundle produces no message at all.
        facebook.authorize(facebookCtx, Constants.FB_API_KEY, new String[] {"publish_stream", "read_stream", "offline_access"}, new Facebook.DialogListener() {
            
            public void onCancel() {
                Log.v(LOG_TAG, "onCancel");
            }

            public void onComplete(Bundle values) {
                if (values.isEmpty() == false) {
                    Log.v(LOG_TAG, "onComplete values - " + values);
                    if (values.containsKey("post_id")) {
                        handler.sendMessage(handler.obtainMessage(FB_SUCCESS));
                    } else {
                        try {
                            Bundle parameters = new Bundle();
                            parameters.putString("message", "I've been using http://locator.example/ to track sex offenders. See a free map of all the offenders in my area.");
                            facebook.dialog(facebookCtx, "stream.publish", parameters, this);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Exception with FB", e);

                            handler.sendMessage(handler.obtainMessage(FB_FAILURE));
                        }
                    }
                }
            }

            public void onError(DialogError dialogError) {
                handler.sendMessage(handler.obtainMessage(FB_FAILURE));    
            }

            public void onFacebookError(FacebookError facebookError) {
                handler.sendMessage(handler.obtainMessage(FB_FAILURE));
            }
        });
        
        // Logged when the flow starts, not when a post succeeds.
        FlurryAgent.onEvent("share-via-facebook");
    }

    private void sendTwitterUpdate() {

        // The tweet text is whatever the social_data view shows when send is tapped.
        TextView status = (TextView)findViewById(R.id.social_data);
        // The sync manager must exist before the handler's TW_AUTHORIZE_SUCCESS branch calls
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        twitterDialog = new TwitterDialog(ShareActivity.this, handler, status.getText().toString());

        twitterDialog.show();
        
        FlurryAgent.onEvent("share-via-twitter");
    }

    /**
     * Always returns true; the outcome arrives later through RetrieveZipTask.onProgressUpdate.
     */
    private boolean retrieveZip() {
        (new RetrieveZipTask()).execute();
        
        return true;
    }

    /**
     * Reacts only to views whose exact class is ImageButton, which are the three provider buttons.
     * The tapped button gets the selected background and the previous one is cleared. The email
     * form is shown for the email button, and the social form for either of the other two.
     */
    public void onClick(View v) {
        
        if (v.getClass().equals(ImageButton.class)) { 
            
            ImageButton btn = (ImageButton)v;
            btn.setBackgroundResource(R.drawable.share_selected);

            selectedShareProvider.setBackgroundResource(R.drawable.transparent);
            selectedShareProvider = btn;

            if (selectedShareProvider.getId() == R.id.email_btn)  {
                findViewById(R.id.email_data).setVisibility(View.VISIBLE);
                findViewById(R.id.social_data).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.email_data).setVisibility(View.GONE);
                findViewById(R.id.social_data).setVisibility(View.VISIBLE);
            }
        }
        
        
    }
    
    /**
     * Reverse-geocodes the static position off the UI thread and passes the postal code to
     * onProgressUpdate, which runs on the UI thread, so sendEmail may touch views.
     */
    public class RetrieveZipTask extends AsyncTask<Void, String, Void> {
        
        @Override
        protected Void doInBackground(Void ... v) {
            // Skips the network lookup when the activity is already closing.
            if (isFinishing())
                return null;
            String zip = "";
            try {
                // Asks for at most one address. On IOException or when there is no match, zip
                // stays empty, and getPostalCode returns null when the address has no postal code.
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
                if (list != null && list.size() > 0) {
                    Address address = list.get(0);
                    zip = address.getPostalCode();
                }
            } catch (IOException e) {
            }
            
            publishProgress(new String[]{ zip });
            
            return null;
        }
        
        @Override
        protected void onProgressUpdate(String ... values) {
            
            if (values.length == 0)
                return;
            
            String zip = values[0];
            // A null or empty code leaves nothing to link to, so the user gets a toast and no mail
            // is composed.
            if (zip == null || zip.length() == 0) {
                
                final Toast toast = Toast.makeText(ShareActivity.this, "Can't retrieve information to share", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                
                return;
            }
            
            sendEmail(zip);
        }
        
        @Override
        protected void onPostExecute(Void v) {
        }
    }
    
    /**
     * Static so sessions can be cleared without a ShareActivity instance. Logs out of Facebook
     * only if the Facebook object was ever created, ignoring its errors, then removes every
     * WebView cookie.
     */
    public static void logout(Context ctx) {
        
        if (facebook != null) {
            try {
                facebook.logout(ctx);
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
        }
        
        // Makes sure the sync manager exists, as sendTwitterUpdate does, before the cookies are
        // cleared.
        CookieSyncManager.createInstance(ctx);

        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeAllCookie();

        
    }
    
    
}
