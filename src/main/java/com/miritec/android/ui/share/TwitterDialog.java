/*
 * Shows a dialog with a title bar and a WebView that runs Twitter OAuth and then posts a status.
 * The WebView acts as a state machine: blank pages loaded under placeholder base URLs name the
 * step, and onPageFinished starts the matching worker thread, which either gets a request token
 * and loads the authorize page or posts the status. When authorization redirects to the callback
 * URL, the verifier is exchanged for an access token, which is saved and then starts the update
 * step. The consumer, the provider and the Twitter client are shared between these threads, and
 * results go to ShareActivity as messages through the handler passed in.
 */
package com.miritec.android.ui.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.data.Constants;
import com.miritec.android.data.Model;

import java.util.Date;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.signature.HmacSha1MessageSigner;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

public class TwitterDialog extends Dialog {

    /**
     * OAuth endpoints given to CommonsHttpOAuthProvider for the request-token, access-token and
     * authorize steps.
     */
    static final String REQUEST_TOKEN_TW_URL = "https://twitter.com/oauth/request_token";
    static final String ACCESS_TOKEN_TW_URL = "https://twitter.com/oauth/access_token";
    static final String AUTHORIZE_TOKEN_TW_URL = "https://twitter.com/oauth/authorize";
      
    /**
     * Dialog sizes in density-independent pixels, width first, chosen by orientation in onCreate.
     */
    static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
    static final float[] DIMENSIONS_PORTRAIT = {280, 420};
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    /**
     * Placeholder base URLs. loadDataWithBaseURL shows defaultHtml under one of them, and
     * onPageStarted and onPageFinished read the URL prefix to choose the step, so the page content
     * itself does not matter.
     */
    static final String REQUEST_UPDATE = "fake://request/update";
    static final String RETRIEVE_REQUEST_TOKEN = "fake://request/request_token";
    static final String RETRIEVE_ACCESS_TOKEN  = "fake://request/access_token";

    private final static String LOG_TAG = "TwitterDialog";

    final String DISPLAY_STRING = "touch";
    final int TW_HEADER_COLOR = 0xff24aad5;
    
    /**
     * Progress spinner shared by the page callbacks and the worker threads; showProgress replaces
     * it unless it is already showing.
     */
    private ProgressDialog _spinner = null;
    private WebView _webView = null;
    private LinearLayout _content = null;
    private TextView _title = null;
    private Context _ctx = null;

    /**
     * Handler from ShareActivity. Worker threads use it both to report results and to post WebView
     * loads back to its thread.
     */
    Handler _handler = null;

    /**
     * Text to tweet; a local timestamp is added in front when posting.
     */
    String _status = "";

    /**
     * The consumer holds the app key and, once obtained, the user's token pair. The provider is
     * created anew at each request-token step and is needed later for the access-token exchange.
     * The twitter client is built from the first access token and then reused.
     */
    CommonsHttpOAuthConsumer httpOauthConsumer = null;
    CommonsHttpOAuthProvider httpOauthProvider = null;
    Twitter twitter = null;

    /**
     * Blank page loaded under the placeholder URLs, so the WebView fires its page callbacks for
     * each step.
     */
    final String defaultHtml = "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.0 Strict//EN' " +
        "'http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd'> <html xmlns='http://www.w3.org/1999/xhtml'> " +
        "<head> <style type='text/css'> body { background: #C0DEED url('http://a3.twimg.com/a/1287774835/images/bg-clouds.png') repeat-x; } </style>" +
        "</head> <body></body> </html>";


    public TwitterDialog(Context context, Handler handler, String status) {
        super(context);
        
        _ctx = context;
        
        _handler = handler;
        _status = status;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _content = new LinearLayout(getContext());
        _content.setOrientation(LinearLayout.VERTICAL);
        setUpTitle();
        setUpWebView();
        // Size example: in portrait at density 1.5, width 280 * 1.5 + 0.5 = 420.5 truncates to 420
        // px, and height 420 * 1.5 + 0.5 = 630.5 gives 630 px; the + 0.5 rounds to the nearest
        // pixel.
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions = (display.getWidth() < display.getHeight()) ? DIMENSIONS_PORTRAIT : DIMENSIONS_LANDSCAPE;
        addContentView(_content, new FrameLayout.LayoutParams((int) (dimensions[0] * scale + 0.5f),
            (int) (dimensions[1] * scale + 0.5f)));

        
        // Created once per dialog instance and signed with HMAC-SHA1. onStart depends on it, and
        // the dialog runs onCreate before onStart.
        if (httpOauthConsumer == null) {
         
            httpOauthConsumer = new CommonsHttpOAuthConsumer(Constants.TW_CONSUMER_KEY, Constants.TW_CONSUMER_SECRET);
            httpOauthConsumer.setMessageSigner(new HmacSha1MessageSigner());
        }

    }

    @Override 
    protected void onStart() {
        super.onStart();
        
        // A stored token and secret skip authorization and go straight to posting; otherwise the
        // request-token step starts. Both values must be non-null and non-empty.
        BasicNameValuePair nvpToken = Model.loadTwitterSettings(_ctx);
        
        String token = nvpToken.getName();
        String secret = nvpToken.getValue();
        
        if (token != null && secret != null && token.length() > 0 && secret.length() > 0) {
         
            httpOauthConsumer.setTokenWithSecret(token, secret);            
            
            _webView.loadDataWithBaseURL(REQUEST_UPDATE, defaultHtml, "text/html", HTTP.UTF_8, REQUEST_UPDATE);    
        }
        else {
        
            _webView.loadDataWithBaseURL(RETRIEVE_REQUEST_TOKEN, defaultHtml, "text/html", HTTP.UTF_8, RETRIEVE_REQUEST_TOKEN);        
        }
    }

    private void setUpTitle() {
        // Window features must be requested before content is added, and addContentView runs only
        // after this; the header TextView stands in for the standard title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable icon = getContext().getResources().getDrawable(R.drawable.twitter_icon);
        
        _title = new TextView(getContext());
        _title.setText("Twitter");
        _title.setTextColor(Color.WHITE);
        _title.setTypeface(Typeface.DEFAULT_BOLD);
        _title.setBackgroundColor(TW_HEADER_COLOR);
        // Left padding is MARGIN + PADDING = 6 px and the other sides are 4 px, with 6 px between
        // the icon and the text.
        _title.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        _title.setCompoundDrawablePadding(MARGIN + PADDING);
        _title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        _content.addView(_title);
    }

    private void setUpWebView() {
        
        _webView = new WebView(getContext());
        _webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
        _webView.setVerticalScrollBarEnabled(false);
        _webView.setHorizontalScrollBarEnabled(false);
        // The custom client catches every navigation and runs the OAuth steps from the page
        // callbacks; JavaScript is enabled for the pages shown here.
        _webView.setWebViewClient(new TwitterWebViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        // Replaces the layout params set a few lines above with FILL.
        _webView.setLayoutParams(FILL);
        _content.addView(_webView);

    }
    
    /**
     * Does nothing when there is no spinner, and clears the field so that showProgress makes a new
     * one.
     */
    void hideProgress() {
        
        if (null != _spinner) {
            _spinner.dismiss();
            _spinner = null;
        }
        
    }

    /**
     * Returns early while a spinner is visible, so repeated page starts don't stack dialogs.
     */
    void showProgress() {
        if (null != _spinner && _spinner.isShowing() )
            return;

        _spinner = new ProgressDialog(_ctx);
        _spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _spinner.setMessage("Loading...");
        _spinner.show();    
    }
    
    
    private class TwitterWebViewClient extends WebViewClient {
      
        /**
         * Always returns true, so the WebView never follows a link by itself and only callback
         * URLs are acted on. The authorize page is reached through loadUrl from the request-token
         * worker instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(LOG_TAG, " shouldOverrideUrlLoading, url - " + url);

            Uri uri = Uri.parse(url);
            if ( null != uri && uri.toString().startsWith(Constants.TW_CALLBACK_URL)) {
                
                String verifier = uri.getQueryParameter("oauth_verifier");
                String done = uri.getQueryParameter("done");
                
                Log.v(LOG_TAG, " verifier = " + verifier + " done - " + done);
                
                // A done parameter ends the flow silently, because ShareActivity shows no toast
                // for TW_FAILURE with a null obj.
                if (null != done) {
                    
                    TwitterDialog.this.hideProgress();
                    TwitterDialog.this.dismiss();                
                    _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_FAILURE, null));
                }
                else if (null != verifier && verifier.length() > 0) {
                            
                    // A non-empty verifier is exchanged off the UI thread. On success the token
                    // pair is stored so that later dialogs skip authorization, and the cookie sync
                    // is requested before the update page loads.
                    TwitterDialog.this.showProgress();
                    
                    // The access token is fetched on a worker thread; the update page is then
                    // loaded on the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            String error_string = "";
                            try {
                        
                                // Uses httpOauthProvider, which is set only in the request-token step of
                                // onPageFinished. A verifier can arrive only after that step has run.
                                httpOauthProvider.retrieveAccessToken(httpOauthConsumer, verifier);

                                // Stored so that onStart of a later dialog finds the pair and
                                // skips authorization.
                                Model.saveTwitterSettings(_ctx, httpOauthConsumer.getToken(), httpOauthConsumer.getTokenSecret());
                            }
                            catch(Exception e) {
                                // e.toString() is never empty, so any exception leads to the
                                // failure branch below.
                                error_string = e.toString();
                            }
                            if (error_string.length() == 0) {
                        
                                _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_AUTHORIZE_SUCCESS));
                        
                                // WebView calls belong on the UI thread, so the load is posted to
                                // the handler instead of being run on this worker.
                                _handler.post(new Runnable() {
                                    public void run() {
                                        _webView.loadDataWithBaseURL(REQUEST_UPDATE, defaultHtml, "text/html", HTTP.UTF_8, REQUEST_UPDATE);    
                                    }
                                });
                        
                            }
                            else {
                                _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_FAILURE, error_string));
                        
                                TwitterDialog.this.hideProgress();
                            }
                        }
                    }).start();
                }
            }           
        
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(LOG_TAG, "onReceivedError " + errorCode + " " + description);                
            
            // A non-null description makes ShareActivity show the Twitter failure toast.
            _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_FAILURE, description));
        }
    
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(LOG_TAG, "onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);

            TwitterDialog.this.showProgress();
        
            String pageTitle = _webView.getTitle();            
            if (null != pageTitle && pageTitle.length() > 0) {
                _title.setText(pageTitle);
            }
            else {
                if (url.startsWith(RETRIEVE_REQUEST_TOKEN))
                    _title.setText("Authorize");
                if (url.startsWith(REQUEST_UPDATE))
                    _title.setText("Send Updates");
            }
            
        }
    
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(LOG_TAG, "onPageFinished: " + url);                
           
            if (url.startsWith(RETRIEVE_REQUEST_TOKEN)) {
                
                // The request token is fetched on a worker thread; the authorize page is then
                // loaded on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        String error_string = "";
             
                        String authUrl = "";
                
                        // The callback URL passed to retrieveRequestToken below is the prefix that
                        // shouldOverrideUrlLoading watches for.
                        httpOauthProvider = new CommonsHttpOAuthProvider(
                                REQUEST_TOKEN_TW_URL, 
                                ACCESS_TOKEN_TW_URL,
                                AUTHORIZE_TOKEN_TW_URL);
                
                        try {
                    
                            authUrl = httpOauthProvider.retrieveRequestToken(httpOauthConsumer, Constants.TW_CALLBACK_URL);                                            
                        }
                        catch (Exception e) {
                            error_string = e.getMessage();
                        }
                
                        // An empty authorization URL counts as a failure even when no exception
                        // was thrown.
                        if (authUrl.length() == 0)
                            error_string = "Not authorized";
                
                        if (error_string.length() == 0) {
                            final String page = authUrl;
                            _handler.post(new Runnable() {
                                public void run() {
                                    _webView.loadUrl(page);
                                }
                            });
                        }
                        else {
                            _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_FAILURE, error_string));
                        }                
                    }
                }).start();
            }
            
            else if (url.startsWith(REQUEST_UPDATE)) {
                
                // The status is posted on a worker thread.
                new Thread(new Runnable() {
                    public void run() {
                        String error_string = "";
                
                        try {                    
                    
                            // Uses whatever token pair the consumer holds, whether loaded in
                            // onStart or obtained from the access-token exchange.
                            AccessToken accessToken = new AccessToken(httpOauthConsumer.getToken(), httpOauthConsumer.getTokenSecret());
                   
                            // Built once per dialog and reused for later updates from the same
                            // dialog.
                            if (twitter == null) {                        
                                twitter = new TwitterFactory().getOAuthAuthorizedInstance(httpOauthConsumer.getConsumerKey(), 
                                    httpOauthConsumer.getConsumerSecret(), accessToken);                    
                            }
                    
                            // Puts the local date and time in front, so a status "hello" is posted
                            // as "<localized date>: hello".
                            String text = String.format("%s: %s", new Date(System.currentTimeMillis()).toLocaleString(), _status);
                    
                            Status status = twitter.updateStatus(text);
                            Log.v(LOG_TAG, "update status - " + status);

                        }
                        catch (Exception ex) {
                    
                            Log.v(LOG_TAG, "Exception while update status - " + ex.getMessage());
                    
                            error_string = ex.toString();
                        }
                
                        // TW_SUCCESS makes ShareActivity dismiss this dialog; a failure carries
                        // the exception text, so a toast is shown.
                        if (error_string.length() == 0) 
                            _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_SUCCESS));                
                        else               
                            _handler.sendMessage(_handler.obtainMessage(ShareActivity.TW_FAILURE, error_string));
                
                    }
                }).start();
            }
            
            // the authorize page keeps the spinner until the callback arrives
            if (!url.equals(AUTHORIZE_TOKEN_TW_URL)) {
                
                TwitterDialog.this.hideProgress();
            }
        }
    }

}
