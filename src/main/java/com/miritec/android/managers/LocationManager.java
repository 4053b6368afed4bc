/*
 * Finds the current user's location, first through the Skyhook XPS library and then, after
 * repeated Skyhook errors, through Android's network and GPS providers. start() registers the user
 * with Skyhook unless the stored flag is "1", and an XPS lookup begins only once registration is
 * known. Most control passes through Runnables posted to the worker handler that call back into
 * the singleton, so createInstance must have run and setHandler must have supplied a handler
 * before start(). Each fix is stored with Model.setCurrentUserLocation, announced to the static
 * listeners under the list's lock, and sent to the worker as a LOCATION_UPDATE message.
 */
package com.miritec.android.managers;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.miritec.android.communication.http.requests.SkyhookReg;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360ServiceWorker;
import com.miritec.android.utils.log.Log;
import com.skyhookwireless.wps.IPLocation;
import com.skyhookwireless.wps.IPLocationCallback;
import com.skyhookwireless.wps.Location;
import com.skyhookwireless.wps.RegistrationCallback;
import com.skyhookwireless.wps.WPSAuthentication;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSLocationCallback;
import com.skyhookwireless.wps.WPSPeriodicLocationCallback;
import com.skyhookwireless.wps.WPSReturnCode;
import com.skyhookwireless.wps.XPS;

import java.util.ArrayList;

public class LocationManager
{
	/**
	 * Called with no arguments, and only after the model already holds the new location, so a
	 * listener reads the location from Model.
	 */
	public interface LocationChangeListener { void onLocationChanged(); }
	
	static String LOG_TAG = "LocationManager";
	/**
	 * Set by the private constructor and createInstance; getInstance returns null before that.
	 */
	static LocationManager instance = null;
	/**
	 * Passed as the third argument of each Log.v call; nothing shown here sets it to true.
	 */
	boolean logToFile = false;
	
	public static final int NATIVE_PROVIDER = 0;
	public static final int SKYHOOK_PROVIDER = 1;
	
	/**
	 * The Skyhook error count at which handleLocationError resets the counter and posts the native
	 * fallback.
	 */
	final int SKYHOOK_FAILURES_MAX = 3;
	/**
	 * Passed as the period argument of getXPSLocation, together with the desired accuracy of 50.
	 */
	final int LOOKUP_PERIOD = 5;
	
	/**
	 * Receives every posted Runnable and every LOCATION_UPDATE message; the private constructor
	 * leaves it null.
	 */
	Handler _workerHandler = null;

	/**
	 * Static, so listeners outlive a replaced instance; all reads and writes lock the list itself
	 * because fixes arrive on location callback threads.
	 */
	private static ArrayList<LocationChangeListener> locationChangeListeners = new ArrayList<LocationChangeListener>();
	
	SkyhookProvider _skyhookProvider;
	NativeProvider _nativeProvider;
	

	
	/**
	 * Posted once registration is known, from startSkyhook or the registration callback's done();
	 * starts the XPS lookup on the handler's thread.
	 */
	final Runnable runnableSkyhookReady = new Runnable() {
	    public void run() {
			Log.v(LOG_TAG, "LOCATION_SERVICE_READY");
			LocationManager.getInstance().start(SKYHOOK_PROVIDER);
	    }		
	};
 
	/**
	 * Posted by handleLocationError when Skyhook errors reach the maximum.
	 */
	final Runnable runnableStartNativeLookup = new Runnable() {
	    public void run() {
			Log.v(LOG_TAG, "SKYHOOK_LOCATION_SERVICE_FAILED");
			LocationManager.getInstance().start(NATIVE_PROVIDER);
	    }		
	};
 

	
	/**
	 * Posted by stop(), so both providers are aborted on the handler's thread.
	 */
	final Runnable runnableStopLookup = new Runnable() {
	    public void run() {
			Log.v(LOG_TAG, "location manager stop lookup");
			LocationManager.getInstance()._skyhookProvider.stopLookup();
			LocationManager.getInstance()._nativeProvider.stopLookup();
	    }		
	};

	/**
	 * Posted after each Skyhook fix; NativeProvider.stopLookup does nothing when it is not
	 * listening.
	 */
	final Runnable runnableStopNativeLookup = new Runnable() {
	    public void run() {
			LocationManager.getInstance()._nativeProvider.stopLookup();
	    }		
	};
	
	
	/**
	 * Skyhook errors counted since the last startLookup or the last fallback.
	 */
	int skyhookFailures = 0;

	
	/**
	 * Only stores the handler; it neither creates the providers nor sets the instance that
	 * getInstance returns.
	 */
	public LocationManager (Handler workerHandler)
	{
		_workerHandler = workerHandler;
	}
	

	
	// hides the constructor
	private LocationManager(Context ctx)
	{
		instance = this;
		_skyhookProvider = new SkyhookProvider(ctx);
		_nativeProvider = new NativeProvider(ctx);
	}
	
	
	/**
	 * Replaces any earlier instance; registered listeners are static and survive the replacement.
	 */
	public static LocationManager createInstance(Context ctx)
	{
		instance = new LocationManager(ctx);
		
		return instance;
	}
	
	
	
	public static LocationManager getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Starts with the Skyhook registration check; the native provider is used only after Skyhook
	 * errors.
	 */
	public void start()
	{
		Log.v(LOG_TAG, "start", logToFile);
		_skyhookProvider.startSkyhook();
	}
	
	/**
	 * Any value other than the two provider constants does nothing.
	 */
	public void start(int provider)
	{
		if (provider == NATIVE_PROVIDER)
		{
			_nativeProvider.startLookup();
		}
		
		else if (provider == SKYHOOK_PROVIDER)
		{
			_skyhookProvider.startLookup();
		}
	}

	
	public void stop()
	{
		Log.v(LOG_TAG, "stop", logToFile);
		// Set at once, so Skyhook callbacks running before the posted abort return WPS_STOP and a
		// finishing registration does not post the ready runnable.
		getInstance()._skyhookProvider._stop = true;
		
		_workerHandler.post(runnableStopLookup);
	}
	
	
	public static void addListener(LocationChangeListener listener)
	{
		// prevent concurrent modifications from GPS threads
		synchronized (locationChangeListeners) {
			locationChangeListeners.add(listener);
		}
	}
	
	
	public static void removeListener(LocationChangeListener listener)
	{
		// prevent concurrent modifications from GPS threads
		synchronized (locationChangeListeners) {
			locationChangeListeners.remove(listener);
		}		
	}

	
	public void setHandler(Handler handler)
	{
		_workerHandler = handler;
	}
	
	

	/**
	 * Sends the uid through SkyhookReg.send on a background thread; an empty argument list sends
	 * nothing.
	 */
	public class PostToLifeServerTask extends AsyncTask<String, Void, Void>
	{
	
		@Override
		protected Void doInBackground(String... uid) 
		{
			if (uid.length != 0)
			{
				SkyhookReg.send(uid[0]);
			}
			return null;		
		}
		
		@Override
		protected void onProgressUpdate(Void... voids) 
		{

		}
		
		@Override
		protected void onPostExecute(Void voids) 
		{

		}

	}
	
	
	
	/**
	 * Handles Skyhook registration and XPS lookups; all three callback interfaces pass fixes to
	 * handleSkyhookLocationUpdate and errors to handleLocationError.
	 */
	class SkyhookProvider implements WPSLocationCallback, IPLocationCallback, WPSPeriodicLocationCallback
	{
		private final String USER = "YOUR_SKYHOOK_USER";
		private final String REALM = "YOUR_SKYHOOK_REALM";
		
		private final int _desiredXpsAccuracy = 50; 
		
		/**
		 * True after stopLookup or LocationManager.stop; callbacks then return WPS_STOP.
		 * startLookup and done() clear it.
		 */
		boolean _stop = false;
		
		final int LOCATION_MESSAGE = 2;
		final int ERROR_MESSAGE = 2;
		final int DONE_MESSAGE = 3;
		
		private WPSAuthentication _auth;
		private XPS _xps;
		
		int _currentTimeout = -1;
		/**
		 * Becomes true only when the stored flag is "1" or registration finishes while not
		 * stopped; until then startLookup issues no request.
		 */
		boolean registered = false;
		
		
		public SkyhookProvider(Context ctx)
		{
			_xps = new XPS(ctx);
			
			FamilyMember fm = Model.getCurrentUser();
			
			if (fm != null)
			{
				// With no current user at construction, _auth stays null and every startLookup
				// only logs.
				_auth = new WPSAuthentication(fm.uid, REALM);
			}
			
			_stop = false;
		}
		
	
		
		public void startLookup()
		{
			Log.v(LOG_TAG, "startLocationLookup", logToFile);
			// Resetting the counter gives each new lookup three errors before the fallback.
			skyhookFailures = 0;
			
			if (_auth == null)
				Log.v(LOG_TAG, "_auth is null", logToFile);
			else if (registered)
			{
				_xps.getXPSLocation(_auth, LOOKUP_PERIOD, _desiredXpsAccuracy, this);
				_stop = false;
			}
		}
		
		public void stopLookup() 
		{
			Log.v(LOG_TAG, "stopLocationLookup", logToFile);
			_xps.abort();
			_stop = true;
		}
		

		/**
		 * The uid field must be set before registerUser, since handleSuccess sends it.
		 */
		public class SkyhookRegistrationCallback implements RegistrationCallback 
	    {
	        private static final String LOG_TAG = "LRRegistrationCallback";
	        public String uid = null;
	        
	        public void handleSuccess() 
	        {

	        	PostToLifeServerTask task = new PostToLifeServerTask();
	        	task.execute(uid);

	        	Log.v(LOG_TAG, "skyhook handleSuccess", logToFile);
	        }

	        /**
	         * Saves the flag "1" for the current user, then, unless a stop was requested, marks
	         * the provider registered and starts the lookup.
	         */
	        public void done() 
	        {

	    		Log.v(LOG_TAG, "skyhook done", logToFile);
	    		FamilyMember fm = Model.getCurrentUser();
		        fm.skyhookRegistered = "1";
		        DBProvider.saveUser(fm, null);
		        
		        if(!_stop)
		        {
		        	registered = true;
					_workerHandler.post(runnableSkyhookReady);
		        }
	        }

	        public WPSContinuation handleError(WPSReturnCode error) 
	        {
	            Log.v(LOG_TAG, "skyhook error: " + error.toString(), true);
	    		FamilyMember fm = Model.getCurrentUser();
		        // Set only on the in-memory user; startSkyhook treats any value but "1" as
		        // unregistered and registers again.
		        fm.skyhookRegistered = "2";		// fail       
		        return !_stop ? WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
	        }
	    }
		
		
		/*
		 *  registerWithSkyhook is called when the current user is not yet registered with Skyhook
		 *  registerWithSkyhook() registers this life360 uid with Skyhook
		 */
		private void registerWithSkyhook(String uid)
		{        
	        if( _xps != null )
	        {	        	
	        	// The fixed USER account registers a new account keyed by the uid; an exception
	        	// from registerUser is only logged, so no callback and no lookup follow.
	        	WPSAuthentication registrationUser = new WPSAuthentication(USER, REALM);
	        	WPSAuthentication newUser = new WPSAuthentication(uid, REALM);
	            SkyhookRegistrationCallback callback = new SkyhookRegistrationCallback();
	            callback.uid = uid;
	            
	            try
	            {
	            	_xps.registerUser(registrationUser, newUser, callback);
	            }	            
	            
	            catch(Exception ex)
	            {
	        		Log.v(LOG_TAG, "registerWithSkyhook exception - " + ex.getMessage(), logToFile);
	            }
	        }
		}
		
		
		/**
		 * Three cases: no current user logs, flag "1" starts the lookup directly, any other flag
		 * registers first.
		 */
		public void startSkyhook()
		{
			FamilyMember fm = Model.getCurrentUser();
			
			if (fm == null) 
	        {
				Log.v(LOG_TAG, "The current member is null", logToFile);
	        }
	      
	        else if (fm.skyhookRegistered.equals("1"))
	        {
	        	// start skyhook library
	        	registered = true;
				_workerHandler.post(runnableSkyhookReady);
	        }
	      
	        else // not registered yet, or a previous registration failed
	        {
	            registerWithSkyhook(fm.uid);
	        }		
		}
		
		
		@Override
		public void handleIPLocation(IPLocation location) 
		{
			Log.v(LOG_TAG, "handleIPLocation " + location, logToFile);
			handleSkyhookLocationUpdate(location);
		}
		

		
		@Override
		public WPSContinuation handleWPSPeriodicLocation(WPSLocation location) 
		{
			Log.v(LOG_TAG, "handleIPLocation " + location, logToFile);
			handleSkyhookLocationUpdate(location);
			
			// Returning WPS_CONTINUE keeps periodic updates coming until a stop is requested.
			return !_stop ? WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
		}



		@Override
		public void handleWPSLocation(WPSLocation location) 
		{
			Log.v(LOG_TAG, "handleWPSLocation " + location, logToFile);
			handleSkyhookLocationUpdate(location);
		}


		
		@Override
		public void done() 
		{
			// Clears the stop flag once a lookup ends, so it no longer tells later callbacks to
			// stop.
			_stop = false;
		}


		
		@Override
		public WPSContinuation handleError(WPSReturnCode error) 
		{
			Log.v(LOG_TAG, "handleError " + error, logToFile);
			// Counted toward the native fallback; XPS keeps retrying meanwhile unless stopped.
			handleLocationError(SKYHOOK_PROVIDER, error.toString());
			
			Log.v(LOG_TAG, "_stop - " + _stop);
			
			return !_stop ? 	WPSContinuation.WPS_CONTINUE : WPSContinuation.WPS_STOP;
		}
		
	} // SkyhookProvider END

	
	
	/**
	 * Listens to Android's network and GPS providers through the platform LocationManager.
	 */
	public class NativeProvider implements LocationListener
	{
		Context _context = null;
		/**
		 * True while updates are requested; handleLocationError stops counting Skyhook errors
		 * while it is true.
		 */
		boolean registered = false;
		
		public NativeProvider(Context ctx)
		{
			_context = ctx;
		}
		
		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}

		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
				Log.v(LOG_TAG, "onStatusChanged provider " + provider, true);
				  
				  // AVAILABLE raises nothing. Every other status is reported as a native error,
				  // which handleLocationError ignores because it counts only Skyhook errors.
				  switch (status)
				  {
					  case LocationProvider.AVAILABLE:
					      break;
					      
					  case LocationProvider.OUT_OF_SERVICE:
					      handleLocationError(NATIVE_PROVIDER, "TEMPORARILY_UNAVAILABLE");
					      break;
					      
					  default:
					      handleLocationError(NATIVE_PROVIDER, "OUT_OF_SERVICE");
					      break;
				  }
	   	}

		@Override
		public void onLocationChanged(android.location.Location loc) 
		{
			Log.v(LOG_TAG, "onLocationChanged provider " + loc.getProvider() + " location " + loc, logToFile);
			handleNativeLocationUpdate(loc);
		}
		
		
		public void startLookup() 
		{
			Log.v(LOG_TAG, "start native location", logToFile);

			// The guard keeps a second startLookup from requesting the same updates twice.
			if (!registered)
			{
				 registered = true;
				 
				 android.location.LocationManager locationManager = (android.location.LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
				 
				 // Each provider is requested only if the device has it, with a 0 ms minimum time
				 // and a 1 m minimum distance; with neither, registered is still set and no
				 // updates come.
				 if (locationManager.getProvider(android.location.LocationManager.NETWORK_PROVIDER) != null)
				 {
					 locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 1.0f, this);
				 }
				 
				 if (locationManager.getProvider(android.location.LocationManager.GPS_PROVIDER) != null)
				 {
					 locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 1.0f, this);
				 }
			}
		}
		
		
		public void stopLookup() 
		{
			Log.v(LOG_TAG, "stop native location", logToFile);

			if (registered)
			{
				 registered = false;
				 
				 android.location.LocationManager locationManager = (android.location.LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
				 // One removeUpdates call ends both the network and the GPS requests.
				 locationManager.removeUpdates(this);
			}		
		}
		
	} // NativeProvider END
	
	
    /**
     * Order matters: the model is updated before listeners are told, and the worker message
     * follows. Accuracy comes from getHPE and stays -1 only when the cast gives null.
     */
    public void handleSkyhookLocationUpdate(Location loc)
    {
    	Log.v(LOG_TAG, "handleSkyhookLocationUpdate " + loc, logToFile);
    	
	    if (loc != null)
	    {
	    	double lat = loc.getLatitude();
	    	double lon = loc.getLongitude();
	    	double accuracy = -1;
	    	
	        WPSLocation wps_loc = (WPSLocation) loc;
	        
	        if (wps_loc != null)
	        	accuracy = wps_loc.getHPE();
	        
	        Model.setCurrentUserLocation(lat, lon, accuracy);
	        
	        // prevent concurrent modifications from GPS threads
			synchronized (locationChangeListeners) {

				for (LocationChangeListener listener : locationChangeListeners) {
					listener.onLocationChanged();
				}
			}
			
			// Once Skyhook delivers, native listening ends, which also lets later Skyhook errors
			// count again.
			_workerHandler.post(runnableStopNativeLookup);
	                
			// LOCATION_UPDATE tells the worker that the current user's location changed.
			Message msg = _workerHandler.obtainMessage(Life360ServiceWorker.LOCATION_UPDATE);
			_workerHandler.sendMessage(msg);
	    }
    }
    
    

    /**
     * Accuracy is the platform's getAccuracy value; unlike a Skyhook fix, a native fix does not
     * stop the other provider.
     */
    public void handleNativeLocationUpdate(android.location.Location loc)
    {
    	Log.v(LOG_TAG, "handleNativeLocationUpdate " + loc, logToFile);
    	
	    if (loc != null)
	    {
	    	double lat = loc.getLatitude();
	    	double lon = loc.getLongitude();
	    	double accuracy = loc.getAccuracy();
	    	
	        Model.setCurrentUserLocation(lat, lon, accuracy);
	        
	        // prevent concurrent modifications from GPS threads
			synchronized (locationChangeListeners) {

				for (LocationChangeListener listener : locationChangeListeners) {
					listener.onLocationChanged();
				}
			}
			                
			Message msg = _workerHandler.obtainMessage(Life360ServiceWorker.LOCATION_UPDATE);
			_workerHandler.sendMessage(msg);		
	    }
    }
    
    

    /**
     * Only Skyhook errors while the native provider is idle count. For example, errors one and two
     * only raise the counter, and the third resets it to 0 and posts the native start; native
     * errors change nothing.
     */
    public void handleLocationError(int provider, String error_extra)
    {
    	Log.v(LOG_TAG, "handleLocationError provider " + provider + " error " + error_extra, logToFile);
    	
	    if ((provider == SKYHOOK_PROVIDER) && (!_nativeProvider.registered))
	    {
	    	skyhookFailures++;
	    	
	    	if (skyhookFailures == SKYHOOK_FAILURES_MAX)
	    	{
	    		skyhookFailures = 0;
	    		_workerHandler.post(runnableStartNativeLookup);
	    	}
	    }
    }
    
    
}
