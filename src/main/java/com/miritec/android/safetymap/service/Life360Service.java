/*
 * Runs an Android service that signs a user in, drives location and info updates through a worker,
 * and reports results to remote listeners. Clients call the binder stub, which posts messages to a
 * Handler created in onCreate. The worker's managers report back through that same Handler, and
 * handleMessage turns each message code into listener callbacks or state changes. One _state field
 * is written from binder calls, broadcast callbacks, onStart and the handler. It decides whether
 * events reach listeners, whether updates run in background mode, and what UPDATE_STOPPED does.
 * Start intents carry an int "state" extra that moves the service between foreground and
 * background work.
 */
package com.miritec.android.safetymap.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import com.flurry.android.FlurryAgent;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.Constants;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.BroadcastReceiverManager;
import com.miritec.android.ui.settings.RateSettingsValues;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Life360Service extends Service{

  private static final String LOG_TAG = "Life360Service";
  /**
   * Caches the class found by getServiceClass. It stays null while lookup fails, so each later
   * call tries Class.forName again.
   */
  private static Class<?> actualServiceClass = null;

  public static final int EMPTY_REQUEST = -1;
  public static final int SIGN_IN_REQUEST = 0;
  public static final int CREATE_ACCOUNT_REQUEST = 1;
  public static final int ADD_MEMBER_REQUEST = 2;
  
  public static final int LOCATION_ERROR = 0;
  public static final int NETWORK_ERROR = 1;

  /**
   * The numeric order of these states is relied on. isSignedIn and onStart test "greater than
   * STATE_CONNECTING", and the charging callback tests the range STATE_CONNECTED through
   * STATE_BACKGROUND_IDLE, so renumbering changes those checks.
   */
  public final static int STATE_IDLE = 0;
  public final static int STATE_CONNECTING = 1;
  public final static int STATE_CONNECTED = 2;
  public final static int STATE_BACKGROUND = 3;
  public final static int STATE_BACKGROUND_IDLE = 4;
  public final static int STATE_FOREGROUND = 5;
  public final static int STATE_CONNECTION_ERR = 6;
  
  
  /**
   * This method returns the class name of the service, that the current application
   * has, built from the application's package name
   */
  public static String getServiceFullName(Context ctx)
  {
    // The name follows the running application's package. For a package "a.b" it gives
    // "a.b.service.Life360Service", which onBind also compares with the intent action.
    return ctx.getPackageName()+".service.Life360Service";
  }

  /**
   * This method returns the appropriate class for the specified package, it is
   * basically a helper for the getServiceFullName() method
   */
  public static Class<?> getServiceClass(Context ctx)
  {
    if (actualServiceClass == null){
      String serviceName = getServiceFullName(ctx);

      try
      {
        actualServiceClass = Class.forName(serviceName);
      }
      catch (ClassNotFoundException ex)
      {
        // On failure only a log entry is written and null is returned, so callers must handle a
        // null class.
        Log.e(LOG_TAG, "Cannot find class for specified service "+serviceName, ex);
      }
    }
    return actualServiceClass;
  }

  BroadcastReceiverManager _broadcastManager = null;
  int _state = STATE_IDLE;
  Handler _workerHandler = null;
  Life360ServiceWorker _worker = null;

  /**
   * addListener and removeListener lock this list while changing it. The events iterate over a
   * snapshot, so a client may add or remove a listener on a binder thread meanwhile.
   */
  List<Life360ServiceListener> listeners = new CopyOnWriteArrayList<Life360ServiceListener>();

  /**
   * Binder endpoint handed out by onBind. Its methods post work to _workerHandler or change _state
   * rather than doing network work in the caller's thread.
   */
  private Life360ServiceInterface.Stub interfaceEndpoint = new Life360ServiceInterface.Stub()
  {
    /**
     * Add the specified listener for events
     */
    public void addListener(Life360ServiceListener listener) throws RemoteException
    {
      synchronized (listeners) {
        listeners.add(listener);
      }
    }

    /**
     * Remove the specified listener for events
     */
    public void removeListener(Life360ServiceListener listener) throws RemoteException
    {
      synchronized (listeners) {
        listeners.remove(listener);
      }
    }

    public void signin(String login, String pwd) throws RemoteException 
    {
      _state = STATE_CONNECTING;
      // Sign-in runs when the handler processes the SIGNIN message, and the outcome arrives later
      // as REQUEST_SIGNIN_SUCCESS or REQUEST_SIGNIN_FAILURE.
      postSignin(login, pwd);
    }

    public boolean isSignedIn() throws RemoteException
    {
      return Life360Service.this.isSignedIn();
    }

    public void stopServiceWork() throws RemoteException {
      Log.d(LOG_TAG, "STOP_SERVICE");
      // STATE_IDLE makes the later UPDATE_STOPPED message take the logout path: it stops location,
      // logs the user out, resets OAuth values and stops the service.
      _state = STATE_IDLE;
      postMessageToHandler(Life360ServiceWorker.STOP_UPDATE);
    }

    public void updateFamily() throws RemoteException {
      // The info update manager is null whenever it has not been started or has been stopped, so
      // nothing happens then.
      if (_worker._infoUpdateManager != null) {
        _worker._infoUpdateManager.immediateUpdate();
      }
    }
  };

  OAuth.OAuthToken _oauth_token = null;
  private PowerManager.WakeLock  _wake_lock = null;
  private WifiManager.WifiLock  _wifi_wake_lock = null;

  boolean isSignedIn()
  {
    // States 2 to 6 count as signed in. For example, STATE_BACKGROUND_IDLE (4) gives true, while
    // STATE_CONNECTING (1) gives false.
    return (_state > STATE_CONNECTING);
  }

  void postMessageToHandler(int msg) {
    // Every message is handled by handleMessage on the thread whose looper the handler was created
    // on, so the calls are serialized.
    _workerHandler.sendMessage(_workerHandler.obtainMessage(msg));
  }

  void postMessageToHandler(int msg, Bundle data) {
    // The Bundle travels in the message data. The SIGNIN case reads it back with getData.
    Message m = _workerHandler.obtainMessage(msg);
    m.setData(data);
    _workerHandler.sendMessage(m);
  }

  /**
   * The two ints go into the message's arg1 and arg2 fields.
   */
  void postMessageToHandler(int msg, int arg0, int arg1) {
    _workerHandler.sendMessage(_workerHandler.obtainMessage(msg, arg0, arg1));
  }
  /**
   * This method is called when the service has some server updated data,
   * that needs to be communicated to the service consumers
   */
  public void onInfoChanged()
  {
    // In STATE_BACKGROUND no client is told of new info. Each listener's RemoteException is caught
    // on its own, so one dead client does not stop the rest.
    if (_state != STATE_BACKGROUND) {
      for (Life360ServiceListener listener : listeners) {
        try {
          listener.onInfoUpdated();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * This method is called when the service has some location update
   * that needs to be communicated to the service consumers
   */
  public void onLocationChanged()
  {
    // In background mode a location change is not sent to clients. It triggers an immediate info
    // update instead.
    if (_state == STATE_BACKGROUND) {
      if (_worker._infoUpdateManager != null) {
        _worker._infoUpdateManager.immediateUpdate();
      }
    }else{
      for (Life360ServiceListener listener : listeners) {
        try {
          listener.onLocationUpdated();
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    }
  }


  public void onSigninResultFailure(String failure){
    // A failed sign-in returns the service to STATE_IDLE, so isSignedIn becomes false again.
    _state = STATE_IDLE;
    for (Life360ServiceListener listener : listeners) {
      try {
        listener.onSignInResult(false, false, failure);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

  public void onSigninResultSuccess(FamilyMember fm)
  {
    // With a null member the state stays as it was, for example STATE_CONNECTING. Listeners then
    // get status true with success false.
    if (fm != null){
      _state = STATE_CONNECTED;
    }
    for (Life360ServiceListener listener : listeners) {
      try {
        listener.onSignInResult(true, fm != null, "");
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }
  
  public void onLocationError(final String error){
    for (Life360ServiceListener listener : listeners) {
      try {
        // Location errors go to every listener in any state, unlike network errors.
        listener.onError(LOCATION_ERROR, error);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }
  
  public void onConnectionError(final String error){
    // Reported only in foreground with a stored member. Switching to STATE_CONNECTION_ERR stops
    // repeat reports. UPDATE_STOPPED then arms the retry alarm, and onStart takes the locks again.
    if(DBProvider.getCurrentFamilyMember() != null && _state == STATE_FOREGROUND){
      for (Life360ServiceListener listener : listeners) {
        try {
          listener.onError(NETWORK_ERROR, error);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
      _state = STATE_CONNECTION_ERR;
    }
  }
  
  public void postSignin(String login, String pwd){
    _state = STATE_CONNECTING;
    Bundle bundle = new Bundle();
    // The keys "family" and "pwd" must match the ones read in the SIGNIN case of handleMessage.
    bundle.putString("family", login);
    bundle.putString("pwd", pwd);
    postMessageToHandler(Life360ServiceWorker.SIGNIN, bundle);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Only an intent whose action equals the package-based service name gets the binder. Any other
    // bind receives null.
    if (getServiceFullName(this).equals(intent.getAction()))
    {
      return interfaceEndpoint;
    }
    return null;  // safety measure
  }


  @Override
  public void onCreate() {
    super.onCreate();

    // initiate Flurry
    FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);

    // The model and database are set up before the handler and receivers exist, because the
    // receivers' callbacks post to the handler and the stored member is read below.
    Model.createUserAgent(this);
    DBProvider.getInstance(this);
    registerHandler();
    _broadcastManager = new BroadcastReceiverManager(this, new BroadcastReceiverManager.BroadcastListener() {
      public void onChargingStateChanged(String charging_state) {
        Log.d(LOG_TAG, "In onChargingStateChanged, charging_state = '" + charging_state + "', _state="+_state );
        // Any state from STATE_CONNECTED (2) to STATE_BACKGROUND_IDLE (4) switches to background.
        // STATE_FOREGROUND (5) and STATE_CONNECTION_ERR (6) pass the outer test but not the inner
        // one, so a charging change leaves them alone.
        if (_state >= STATE_CONNECTED) {
          if (_state >= STATE_CONNECTED && _state <= STATE_BACKGROUND_IDLE){
            _state = STATE_BACKGROUND;
            // With no info update manager, UPDATE_STOPPED is posted directly so the background
            // restart path still runs.
            if (_worker._infoUpdateManager == null){
              postMessageToHandler(Life360ServiceWorker.UPDATE_STOPPED);
            }else {
              postMessageToHandler(Life360ServiceWorker.STOP_UPDATE);
            }
          }
        }
      }
      public void onScreenStateChanged(boolean screen_state) {
        // Turning the screen off moves the service to background only from foreground. The
        // STOP_UPDATE message then stops both managers.
        if (screen_state == false && _state==STATE_FOREGROUND) {
          _state = STATE_BACKGROUND;
          postMessageToHandler(Life360ServiceWorker.STOP_UPDATE);
        }
      }
    });

    _broadcastManager.registerReceivers();

    // A member already stored in the database means the user is signed in. The service resumes as
    // STATE_BACKGROUND_IDLE and arms the periodic background alarm.
    FamilyMember fm = DBProvider.getCurrentFamilyMember();
    if (fm != null) {
      if (Model.getCurrentUser() == null) {
        Model.addFamilyMember(fm, true);
      }
      _state = STATE_BACKGROUND_IDLE;
      Utils.startBackgroundUpdateAlarm(this);
    }
  }

  /**
   * Creates handler in current thread for receiving messages from worker thread
   */
  void registerHandler(){
    // The guard makes repeated calls keep the existing handler and worker.
    if (_workerHandler == null || _worker == null) {

      _workerHandler = new Handler()
      {
        @Override
        public void handleMessage(Message msg) 
        {
          switch (msg.what)
          {
            case Life360ServiceWorker.INFO_UPDATE:
              onInfoChanged();
              break;

            case Life360ServiceWorker.LOCATION_UPDATE:
              onLocationChanged();
              break;

            case Life360ServiceWorker.REQUEST_SIGNIN_SUCCESS: 
              // A null obj is passed on as null, and onSigninResultSuccess reports it as a sign-in
              // with no member.
              if (msg.obj == null){
                onSigninResultSuccess(null);
              }else{
                onSigninResultSuccess((FamilyMember)msg.obj);
              }               
              break;

            case Life360ServiceWorker.REQUEST_SIGNIN_FAILURE:
              onSigninResultFailure((String)msg.obj);
              break;

            case Life360ServiceWorker.CONNECTION_ERROR:
              onConnectionError("");
              break;

            case Life360ServiceWorker.SIGNIN:
              Bundle bundle = msg.getData();
              String family = bundle.getString("family");
              String pwd = bundle.getString("pwd");
              _worker.signin(family, pwd);
              break;

            case Life360ServiceWorker.STOP_UPDATE:
              Log.d(LOG_TAG,"Handler received Life360ServiceWorker.STOP_UPDATE event");
              _worker.stopManagers();
              break;

            // The three state checks are separate ifs, not else-ifs. The background branch sets
            // STATE_BACKGROUND_IDLE, so it cannot fall into the later checks. releaseLocks runs
            // whatever the state was.
            case Life360ServiceWorker.UPDATE_STOPPED:
              Log.d(LOG_TAG,"Handler received Life360ServiceWorker.UPDATE_STOPPED event, _state="+_state);
              if (_state == STATE_IDLE) {
                Log.d(LOG_TAG, "LOGOUT");
                _worker.stopLocationManager();
                DBProvider.logoutUser();
                OAuth.resetOAuthValues();
                Life360Service.this.stopSelf();
              }
              if (_state == STATE_BACKGROUND) {
                Log.d(LOG_TAG, "RESTART_BACKGROUND_SERVICE");
                _worker.stopLocationManager();
                _state = STATE_BACKGROUND_IDLE;
                // restart update timer
                Utils.startBackgroundUpdateAlarm(Life360Service.this);
              }
              if (_state == STATE_CONNECTION_ERR) {
                Log.d(LOG_TAG, "NO_CONNECTION");
                _worker.stopLocationManager();
                Utils.startRetryUpdateAlarm(Life360Service.this);
              }
              releaseLocks();
              break;
            default:
              super.handleMessage(msg);
          }
        }
      };
      // The worker gets the same handler, so every manager it creates reports back through
      // handleMessage.
      _worker = new Life360ServiceWorker(this, _workerHandler);
    }
  }
  
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    Log.d(LOG_TAG, "START, state - " + _state);
    // Start commands are ignored until the user is signed in. With a null intent or no "state"
    // extra, STATE_BACKGROUND is requested.
    if (_state > STATE_CONNECTING) {
      int requested_state = STATE_BACKGROUND;
      if (intent != null) {
        requested_state = intent.getIntExtra("state", STATE_BACKGROUND);
      }
      if (_state != requested_state) {
        Log.d(LOG_TAG, "START, requested_state - " + requested_state);
        // Going from foreground to background stops only the info update manager and leaves the
        // location manager running. For example, a start intent with state 3 while in state 5
        // takes this branch and resets the rate settings flag.
        if (_state == STATE_FOREGROUND && requested_state == STATE_BACKGROUND) {
          FlurryAgent.onEvent("service-background-state");
          updateRateSettings();
          _state = requested_state;
          _worker.stopInfoUpdateManager();
        } else { // starting update
          // A background update woken from idle holds the wake lock until UPDATE_STOPPED releases
          // it.
          if (_state == STATE_BACKGROUND_IDLE && requested_state == STATE_BACKGROUND) {
            getLocks();
          }
          // After a connection error the locks are taken for the retry, and the requested state
          // replaces STATE_CONNECTION_ERR. A foreground request instead cancels the background
          // alarm and releases the locks.
          if (_state == STATE_CONNECTION_ERR){
            getLocks();
          }else if (requested_state == STATE_FOREGROUND) {
            FlurryAgent.onEvent("service-foreground-state");
            Utils.cancelBackgroundUpdateAlarm(this);
            releaseLocks();
          }
          _state = requested_state;
          // startLocationManager does nothing if a location manager already exists. The info
          // update manager is started in background mode only when the new state is
          // STATE_BACKGROUND.
          _worker.startLocationManager();
          _worker.startInfoUpdateManager(_state == STATE_BACKGROUND);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(LOG_TAG, "DESTROYED");
    FlurryAgent.onEvent("service-stoped");
    FlurryAgent.onEndSession(this);
    // Receivers registered in onCreate are unregistered here. Any lock still held is released so
    // it does not outlive the service.
    _broadcastManager.unregisterReceivers();
    Utils.cancelRetryUpdateAlarm(this);
    releaseLocks();
  }

  void updateRateSettings() {
    // reset the "shown" flag of the rate settings
    RateSettingsValues rate_settings = Model.loadRateSettings(this);
    // Clears the "shown" flag each time the service goes from foreground to background.
    rate_settings.shown = false;
    Model.saveRateSettings(this, rate_settings);
  }
  
  private void getLocks() {
    Log.d(LOG_TAG, "GET_LOCKS");
    // The null checks stop repeated calls from acquiring a lock twice. The Wi-Fi lock is taken
    // only when the current connection type is Wi-Fi.
    if (_wake_lock == null) {
      _wake_lock = Utils.getLock(this);
      _wake_lock.acquire();
    }
    if (Utils.getConnectionType(this) == ConnectivityManager.TYPE_WIFI) {
      if (_wifi_wake_lock == null) {
        _wifi_wake_lock = Utils.getWifiLock(this);
        _wifi_wake_lock.acquire();
      }
    }
  }

  private void releaseLocks() {
    Log.d(LOG_TAG, "RELEASE_LOCKS");
    if (_wake_lock != null) {
      _wake_lock.release();
      // Setting the fields back to null lets the next getLocks acquire fresh locks.
      _wake_lock = null;
    }
    if (_wifi_wake_lock != null) {
      _wifi_wake_lock.release();
      _wifi_wake_lock = null;
    }
  }
}
