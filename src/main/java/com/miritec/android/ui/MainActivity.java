/*
 * Runs the main map screen. On create it either sends a logged-out user to the splash screen, or
 * it loads the family into the shared model, starts and binds the background service, and builds
 * the map, zoom controls, member photo strip and action buttons. Service callbacks are turned into
 * handler messages, so the map overlay, photo strip and no-connection bar are updated on the UI
 * thread. Results from the progress, add-member, settings and hide alerts refresh the strip,
 * center the map, show a temporary bar, send the app to the background or log out.
 */
package com.miritec.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.LocationManager;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.ui.addmember.AddMemberWithDeviceActivity;
import com.miritec.android.ui.alerts.FamilyMemberNotTrackedAlert;
import com.miritec.android.ui.alerts.HideAlert;
import com.miritec.android.ui.alerts.MiniProfileAlert;
import com.miritec.android.ui.alerts.RetrieveInformationProgressAlert;
import com.miritec.android.ui.alerts.UpdateLocationProgressAlert;
import com.miritec.android.ui.checkin.CountingAlert;
import com.miritec.android.ui.checkin.PreCheckinAlert;
import com.miritec.android.ui.checkin.SendingAlert;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.ui.settings.SettingsValues;
import com.miritec.android.ui.share.ShareActivity;
import com.miritec.android.ui.signin.SplashActivity;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

public class MainActivity extends BaseMapActivity implements Life360ServiceConnection.Life360ServiceConnectionListener{
	/**
	 * Zoom level set once in initUI; centering on a member picked from the add-member flow uses 16
	 * instead.
	 */
	final static int DEFAULT_ZOOM=15;
    protected final String LOG_TAG="MainActivity";       
    
    
    SafetyMapView mapView=null;
    LinearLayout members_gallery=null;
    FrameLayout location_updates_bar=null;
    
    private Bitmap empty_member=null;
    
    // THIS RESPONSE IS FOR UPDATE FAMILY MEMBERS INFO
    public static final int LOCATION_CHANGED=0;
    /**
     * Also used as the request code of the retrieve-information alert, so finishing that request
     * closes the alert; it shares its value 1 with RETRIEVE_INFO_PROGRESS.
     */
    public static final int FAMILY_INFO_CHANGED=1;
    public static final int CONNECTION_ERROR=2;
    
    /**
     * Number of startup progress alerts that must return before the location-updates bar is shown.
     */
    private static final int MAX_TOP_ALERTS=2;
    private static final int RETRIEVE_INFO_PROGRESS=1;
    private static final int UPDATE_LOCATION_PROGRESS=2;
    private static final int SETTINGS=3;
    private static final int EXIT=4;
    private static final int HIDE_ALERT=5;
    private static final int REMOVE_LOCATION_LISTENER=6;
    
    /**
     * -1 means no startup alerts are being counted; onServiceConnected sets it to 0 only on a
     * first run.
     */
    int top_alert_count=-1;
    Life360ServiceConnection _serviceConnection=null;
    /**
     * Created on the thread that constructs the activity, so service callbacks posted here run on
     * the UI thread; the map view also gets this handler through setUIHandler.
     */
    Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped, so no view is
			// touched after finish().
			if (!isFinishing()) {
				switch (msg.what) {
				case LOCATION_CHANGED:
					Log.v(LOG_TAG,"LOCATION_CHANGED");
					// BaseActivity.instance is set in onResume, so views are updated only while
					// the recorded foreground activity is of this class; the progress alert is
					// closed either way.
					if (BaseActivity.instance.getClass().equals(MainActivity.class)){
						mapView.updateFamilyOverlay();
					}				
					finishActivity(UPDATE_LOCATION_PROGRESS);
					break;
				case FAMILY_INFO_CHANGED:
					Log.v(LOG_TAG,"FAMILY_INFO_CHANGED");
					if (BaseActivity.instance.getClass().equals(MainActivity.class)){
						mapView.updateFamilyOverlay();						
						updateGallery();
						if (findViewById(R.id.no_connection_bar).getVisibility()==View.VISIBLE){
							findViewById(R.id.no_connection_bar).setVisibility(View.GONE);
						}
					}
					// Closes the retrieve-information alert, which was started with this same
					// value as its request code.
					finishActivity(FAMILY_INFO_CHANGED);
					break;
				case CONNECTION_ERROR:
					if (BaseActivity.instance.getClass().equals(MainActivity.class)){
						finishActivity(UPDATE_LOCATION_PROGRESS);
						Log.v(LOG_TAG,"FAMILY_INFO_CHANGED");
						findViewById(R.id.no_connection_bar).setVisibility(View.VISIBLE);
					}
					
					break;
				case EXIT:
					Log.v(LOG_TAG,"EXIT");
					// Logout posts EXIT instead of calling finish() directly, so finishing happens
					// after the other logout steps have run.
					finish();				
					break;
	            case REMOVE_LOCATION_LISTENER:
	        		LocationManager.removeListener(locationListener);
	                break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	};
    /**
     * The null check makes repeated calls a no-op until unbindService clears the connection.
     */
    void bindService(){
    	if (_serviceConnection==null){
    	Log.v(LOG_TAG,"BIND_SERVICE");
    	
        _serviceConnection=new Life360ServiceConnection(this);        
        
    	Intent service=new Intent();
        // The service is addressed by an action name; BIND_AUTO_CREATE creates it if it is not
        // already running.
        service.setAction(Life360Service.getServiceFullName(this));
		
        bindService(service, _serviceConnection.serviceConnection, Context.BIND_AUTO_CREATE);
    	}    	    	
    }
    @Override
    public void unbindService(){
    	    	
    	// Both references are cleared after unbinding, so a second call from logout or onDestroy
    	// does nothing.
    	if ((_serviceConnection!=null)&&(_serviceConnection.serviceConnection!=null)){
    		Log.v(LOG_TAG,"UNBIND_SERVICE");              			  
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection.serviceConnection=null;
			_serviceConnection=null;
    	}    		    	
    }
    
    @Override
	public void onInfoUpdated() {
		Log.v(LOG_TAG,"onInfoUpdated");
		// Callbacks from the service connection are not handled here directly; they are queued to
		// the handler so views change on the UI thread.
		handler.sendMessage(handler.obtainMessage(FAMILY_INFO_CHANGED));
	}
	@Override
	public void onLocationUpdated() {
		Log.v(LOG_TAG,"onLocationUpdated");
		handler.sendMessage(handler.obtainMessage(LOCATION_CHANGED));
	}
	@Override
	public void onSignInResult(boolean success, boolean signedIn, String error) {
		
	}
    @Override
    public void onServiceConnected() {
        //NOTIFY USER THAT LOCATION IS BEING UPDATED                 
		Intent i=new Intent();
		i.setClass(this, UpdateLocationProgressAlert.class);
		// The update-location alert is always shown; its result removes the location listener
		// added in onCreate.
		startActivityForResult(i,UPDATE_LOCATION_PROGRESS);		
        
		String last_update=DBProvider.getLastUpdateTime();
    	// A missing or empty last update time means no data has been retrieved yet, so a second
    	// alert is shown and both alerts are counted. Example: count 0, first alert returns to 1,
    	// second returns to 2, which equals MAX_TOP_ALERTS and shows the bar.
    	if (last_update==null||last_update.equals("")){
    		 //NOTIFY USE THAT WE ARE RETRIEVING INFO 
    		top_alert_count=0;
    		Intent intent=new Intent();
    	    intent.setClass(this,RetrieveInformationProgressAlert.class);
    	    startActivityForResult(intent,FAMILY_INFO_CHANGED); 	    	            		
    	}
    }                  	
	@Override
	public void onServiceDisconnected() {
		
	}
	@Override
	public void onError(int type, String error) {
		handler.sendMessage(handler.obtainMessage(CONNECTION_ERROR));
	}
	
	/**
	 * The bar stays visible for 10000 ms, then the posted runnable hides it.
	 */
	void showStartupBar(){
		location_updates_bar.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				location_updates_bar.setVisibility(View.GONE);
				location_updates_bar.postInvalidate();
			}
		}, 10000);
	}
		
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen);
        
        
        // LOGOUT CASE
		DBProvider.getInstance(this);
		FamilyMember cf=DBProvider.getCurrentFamilyMember();						
		// With no stored current member the user is logged out; finishing inside onCreate skips
		// onStart and onResume, which would otherwise use the still-null map view.
		if (cf==null){
			Intent i=new Intent();
	    	i.setClass(this, SplashActivity.class);
	        startActivity(i);	        
	        finish();			    		   						
			return;	        
		}
		{
			// The model is filled only when it has no current user yet: contacts first, then the
			// member itself with the flag set. The next line reads Model.getCurrentUser().uid, so
			// it depends on that call having made the member current.
			if (Model.getCurrentUser()==null){
				FamilyMember fm=DBProvider.getCurrentFamilyMember();
				Model.addFamilyMembers(DBProvider.getUserContacts(fm));				
				Model.addFamilyMember(fm, true);
				DBProvider.refreshLastValues(Model.getCurrentUser().uid);
			}   	
		}			        
                				
		LocationManager.addListener(locationListener);
        
        initUI();
        
		Intent service=new Intent();
        service.setAction(Life360Service.getServiceFullName(this));
        // The service is started with the foreground state before binding, so it keeps running
        // after the activity unbinds.
        service.putExtra("state", Life360Service.STATE_FOREGROUND);
		startService(service);         
		bindService();                
    }
	
	/**
	 * Recenters the map on the current user whenever the location manager reports a change; it
	 * does nothing while the user has no point.
	 */
	private LocationManager.LocationChangeListener locationListener = new LocationManager.LocationChangeListener() {
		public void onLocationChanged() {			
			FamilyMember fm=Model.getCurrentUser();
			if (fm!=null){				
				GeoPoint point=fm.getPoint();
				
				if (point!=null){					
					mapView.getController().setCenter(point);
					mapView.postInvalidate();
				}
			}
      }      
	};	
	
	@Override 
    protected void onStart(){
    	super.onStart();
    	FlurryAgent.onEvent("screen-home");
    	mapView.started=true;
    }
	
	@Override
	public void onBackPressed() {
		// Leaving the main screen asks whether to hide the app, log out or stay.
		Intent i = new Intent();
		i.setClass(this, HideAlert.class);
		startActivityForResult(i, HIDE_ALERT);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 102 is the add-member activity: 103 refreshes the strip, 104 reports that no
		// member was added, and 107 centers and selects the member whose uid comes back in the
		// intent.
		if (requestCode==102){
			if (resultCode==103){
				updateGallery();
				
			}
			else if (resultCode==104){
				Toast toast=Toast.makeText(this, getString(R.string.member_not_added), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0,0);	
				toast.show();
				
			}
			if (resultCode==107){
				String uid=intent.getStringExtra("uid");
				FamilyMember fm=Model.getFamilyMember(uid);
				if (fm.getPoint()!=null){
					MapController mc=mapView.getController();
					mc.setCenter(fm.getPoint());
					mc.setZoom(16);
							
					mapView.setSelected(fm);
				}
			}
		}
		else if (requestCode==SETTINGS){			
			if (resultCode==SettingsActivity.DONE){
				Toast toast=Toast.makeText(this, "Settings were saved", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0,0);	
				toast.show();
			}
			else if (resultCode==SettingsActivity.LOGOUT){				
				logout();				
			}		
		}		
		else if (requestCode==HIDE_ALERT){			
			// Result 0 sends the whole task to the background without finishing; result 1 logs
			// out.
			if (resultCode==0){				
				moveTaskToBack(true);
			}
			else if (resultCode==1){				
				logout();				
			}		
		}
		else if (requestCode==UPDATE_LOCATION_PROGRESS||requestCode==FAMILY_INFO_CHANGED){
			// Counting happens only on a first run; when the last update time was present the
			// counter stays -1 and the bar is never shown.
			if (top_alert_count>=0){
				top_alert_count++;
				if (top_alert_count==MAX_TOP_ALERTS){
					top_alert_count=-1;
					showStartupBar();
				}
			}
			if (requestCode==UPDATE_LOCATION_PROGRESS){
				// The listener only follows the user while the startup location update is in
				// progress.
				LocationManager.removeListener(locationListener);
			}
		}
	}
	
	private void initUI(){
		// The placeholder photo is scaled to 70 dp square, the decoded source is recycled, and the
		// corners are rounded.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.member_photo);
		int scale=Utils.convertDipsToPixels(this, 70);
		empty_member = Bitmap.createScaledBitmap(b, scale, scale, false);
		b.recycle();
		empty_member=Utils.getRoundedCornerBitmap(empty_member, false);
		
		/**
		 * Map View
		 */
		mapView = (SafetyMapView)findViewById(R.id.mapview);
		LinearLayout zoom=(LinearLayout)findViewById(R.id.zoom);
		if (mapView!=null)
		{	
			mapView.setClickable(true);
			mapView.setEnabled(true);
			
			/**
			 * Initialize Zoom view 
			 */
			mapView.displayZoomControls(true);
			// The map's own zoom controls are placed in the zoom layout, and their clicks are
			// routed to the map view.
			ZoomControls zoomView=(ZoomControls) mapView.getZoomControls();			
			zoom.addView(zoomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));			
			mapView.getController().setZoom(DEFAULT_ZOOM);
			
			mapView.setUIHandler(handler);
			mapView.postInvalidate();			
			
	        zoomView.setOnZoomInClickListener(new OnClickListener(){
	            public void onClick(View v){
	            	mapView.zoomIn();
	            }
	        });
	        zoomView.setOnZoomOutClickListener(new OnClickListener(){
	            public void onClick(View v){
	            	mapView.zoomOut();
	            }
	        });
	        
		}		
		/**
		 * Member Gallery View
		 */
		members_gallery=(LinearLayout)findViewById(R.id.family_members_photos);
		updateGallery();
		
        /**
		 * Check in Button
		 */		
		findViewById(R.id.checkin).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The map is centered on the user and a screenshot is taken before the check-in
				// alert opens.
				FamilyMember fm=Model.getCurrentUser();
				if (fm!=null){
					GeoPoint point=fm.getPoint();
					if (point!=null){
						mapView.getController().setCenter(point);					
						mapView.getScreenShot();					
					}
				}
				// With show_checkin_alert set, the confirming alert opens first; otherwise
				// check-in goes straight to sending. The "type" extra is 1 for check-in and 0 for
				// help.
				final SettingsValues values=Model.loadSettings(MainActivity.this);
				Intent i = new Intent();
				if (values.show_checkin_alert) {					
					i.setClass(MainActivity.this, PreCheckinAlert.class);
				} else {					
					i.setClass(MainActivity.this, SendingAlert.class);
				}
				i.putExtra("type", 1);
				startActivity(i);
			}
		});
		/**
		 * Help Button
		 */
		findViewById(R.id.help).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Same steps as check-in, except that without the confirming alert it opens the
				// counting alert, and "type" is 0.
				FamilyMember fm=Model.getCurrentUser();
				if (fm!=null){
					GeoPoint point=fm.getPoint();
					if (point!=null){
						mapView.getController().setCenter(point);					
						mapView.getScreenShot();					
					}
				}
				final SettingsValues values=Model.loadSettings(MainActivity.this);
				Intent i = new Intent();
				if (values.show_checkin_alert) {					
					i.setClass(MainActivity.this, PreCheckinAlert.class);
				} else {				
					i.setClass(MainActivity.this, CountingAlert.class);
				}
				i.putExtra("type", 0);
				startActivity(i);
			}
		});
		findViewById(R.id.extras).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Toast toast=Toast.makeText(MainActivity.this, "Not implemented", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0,0);	
				toast.show();
			}
		});
		findViewById(R.id.faq).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i=new Intent();
				i.setClass(MainActivity.this,HelpActivity.class );
				startActivity(i);
			}
		});
		findViewById(R.id.settings).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent i=new Intent();
				i.setClass(MainActivity.this,SettingsActivity.class);	
				startActivityForResult(i, SETTINGS);
			}
		});
		findViewById(R.id.try_again_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Retrying only restarts the service and hides the bar; if the error repeats,
				// CONNECTION_ERROR shows the bar again.
				Intent service=new Intent();
		        service.setAction(Life360Service.getServiceFullName(MainActivity.this));
		        service.putExtra("state", Life360Service.STATE_FOREGROUND);
				startService(service);
				findViewById(R.id.no_connection_bar).setVisibility(View.GONE);
			}
		});
		location_updates_bar=(FrameLayout)findViewById(R.id.location_updates_bar);
		findViewById(R.id.location_bar_close_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				location_updates_bar.setVisibility(View.GONE);
			}
		});
		        
        
	}
	boolean expanded=false;
	/**
	 * -1 never matches a list length, so the first call always builds the strip.
	 */
	int mem_list_size=-1;
	void updateGallery(){
		FamilyMember[] mem_list= Model.getFamilyMembersWithAddMember();
		// When the count is unchanged and the model has not flagged a refresh, only the bitmaps
		// are replaced. This relies on each child being an ImageView tagged with its member, in
		// list order.
		if (mem_list_size==mem_list.length&&!Model.membersListRefreshed){
			int size=members_gallery.getChildCount();
			
			for(int i=0;i<size;i++){
				ImageView image=(ImageView) members_gallery.getChildAt(i);
				FamilyMember fm=(FamilyMember) image.getTag();
				Bitmap bmp=null;
				// The entry with uid "+" is the add-member tile and gets its own bitmap.
				if (fm.uid.equals("+")){
					bmp=fm.getAddMemberBmp(this);
				}
				else{
					bmp=fm.getPhotoBmp(MainActivity.this);
				}
				
				image.setImageBitmap(bmp);
				image.invalidate();				
			}
		}			
		else{
			mem_list_size=mem_list.length;
			members_gallery.removeAllViews();
			for(FamilyMember fm:mem_list){
				ImageView image=new ImageView(MainActivity.this);
				
				// Each tile is 50 dp square with 2 dp padding on every side.
				int scale=Utils.convertDipsToPixels(MainActivity.this, 50);
				ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(scale,scale);
				
				image.setLayoutParams(params);							
				image.setAdjustViewBounds(true);
				
				int padding=Utils.convertDipsToPixels(MainActivity.this, 2);
				image.setPadding(padding, padding, padding, padding);
				
				Bitmap bmp=null;
				if (fm.uid.equals("+")){
					bmp=fm.getAddMemberBmp(MainActivity.this);
				}
				else{
					bmp=fm.getPhotoBmp(MainActivity.this);
				}
				image.setTag(fm);
				image.setImageBitmap(bmp);
				image.setOnClickListener(new OnClickListener() {					
					public void onClick(View view) {
						FamilyMember fm=(FamilyMember) view.getTag();
						if (fm.uid.equals("+")){
							// mem_list_size counts every entry, including the add tile. Example: 5
							// entries open the add-member activity, while 6 show the web-site
							// message.
							if (mem_list_size<6){
								Intent i=new Intent();
								i.setClass(MainActivity.this, AddMemberWithDeviceActivity.class);
								startActivityForResult(i,102);
							}
							else{
								Toast toast=Toast.makeText(MainActivity.this, "Please, use www.familymap.example web-site to add more members", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0,0);	
								toast.show();		
							}
						}
						else{							
							// A member without a point has no map location, so the not-tracked
							// alert opens instead of the mini profile.
							if (fm.getPoint()==null){
								FamilyMemberNotTrackedAlert.show(MainActivity.this,fm.uid);
							}
							else{
								MiniProfileAlert.show(MainActivity.this,fm,mapView);
							}
						}																					
					}
				});
				members_gallery.addView(image);				
			}
		}
    	members_gallery.invalidate();
				
	}
	
    @Override 
    protected void onResume() {
        super.onResume();        
        Log.v(LOG_TAG,"onResume");
                
        // Marks this activity as foreground for the handler's class checks, then redraws the
        // overlay with current model data.
        BaseActivity.instance=this;
        mapView.updateFamilyOverlay();                
    }
    @Override 
    protected void onDestroy() {
        super.onDestroy();
        Log.v( LOG_TAG,"DESTROYED" );
        unbindService();        
        // The update-location alert may not have returned to remove it.
        LocationManager.removeListener(locationListener);
    }
	@Override
	protected boolean isRouteDisplayed() {		
		// No route is drawn on this map.
		return false;
	}
	
	void logout(){		
    	// A RemoteException from stopping service work is ignored, so the local logout steps still
    	// run.
    	try{if (_serviceConnection!=null){_serviceConnection.api.stopServiceWork();}}catch(RemoteException e){;}
    	ShareActivity.logout(this);
    	DBProvider.logoutUser();					    			    		    		
		unbindService();				
		handler.sendMessage(handler.obtainMessage(EXIT));
	}
	
	ProgressBar _progress=null;
	
	public void showProgress(boolean visible){
		if (!isFinishing()){
			// The progress view is looked up once and cached; calls made while finishing are
			// ignored.
			if (_progress==null){
				_progress=(ProgressBar)findViewById(R.id.progress);
			}
			if (visible){
				_progress.setVisibility(View.VISIBLE);
			}
			else{
				_progress.setVisibility(View.GONE);
			}
		}
	}
}
