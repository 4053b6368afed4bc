/*
 * Holds the managers that do the service's work, all created with the service's handler so they
 * report back as the message codes declared here. A RequestsManager is built in the constructor
 * and kept for the worker's life and handles sign-in. The location and info update managers are
 * created on demand and dropped when stopped.
 */
package com.miritec.android.safetymap.service;

import android.content.Context;
import android.os.Handler;

import com.miritec.android.managers.InfoUpdateManager;
import com.miritec.android.managers.LocationManager;
import com.miritec.android.managers.RequestsManager;
import com.miritec.android.utils.log.Log;

public class Life360ServiceWorker{

  private static final String LOG_TAG = "Life360ServiceWorker";

  /**
   * The service's handleMessage switches on these values, so every code must stay distinct. SIGNIN
   * (7) sits between them.
   */
  public static final int INFO_UPDATE = 0;
  public static final int LOCATION_UPDATE = 1;
  public static final int REQUEST_SIGNIN_SUCCESS = 2;
  public static final int REQUEST_SIGNIN_FAILURE = 3;
  public static final int START_UPDATE = 4;
  public static final int UPDATE_STOPPED = 5;
  public static final int CONNECTION_ERROR = 8;
  public static final int LOCATION_ERROR = 9;
  public static final int STOP_UPDATE = 10;
  
  public static final int SIGNIN = 7;

  static Life360ServiceWorker _instance = null;
  Context _ctx = null;
  LocationManager _locationManager = null;
  InfoUpdateManager _infoUpdateManager = null;
  RequestsManager _requestsManager = null;
  Handler _workerHandler = null;

  public Life360ServiceWorker(Context ctx, Handler workerHandler) {
    this._ctx = ctx;
    this._workerHandler = workerHandler;
    initRequestManager();
  }

  private void initRequestManager() {
    _requestsManager = new RequestsManager(_workerHandler);
  }

  public void startLocationManager() {
    // While a location manager exists, a call makes no new one and does not start it again.
    if (_locationManager == null){
      _locationManager = LocationManager.createInstance(_ctx);
      _locationManager.setHandler(_workerHandler);
      _locationManager.start();
    }
  }

  public void startInfoUpdateManager(boolean background) {
    // An existing info update manager is reused, but start is called again with the new background
    // flag.
    if (_infoUpdateManager == null){
      _infoUpdateManager = new InfoUpdateManager(_ctx);
      _infoUpdateManager.setHandler(_workerHandler);
    }
    _infoUpdateManager.start(background);
  }


  public void stopManagers() {
    stopInfoUpdateManager();
    stopLocationManager();
  }

  public void stopInfoUpdateManager() {
    Log.d(LOG_TAG,"In stopInfoUpdateManager _infoUpdateManager is "+(_infoUpdateManager==null?"":"NOT")+" null");
    if (_infoUpdateManager != null){
      _infoUpdateManager.stop();
      // Dropping the reference makes the next start create a new manager rather than restart the
      // stopped one.
      _infoUpdateManager = null;
    }
  }

  public void stopLocationManager() {
    Log.d(LOG_TAG,"In stopLocationManager _locationManager is "+(_locationManager==null?"":"NOT")+" null");
    if (_locationManager != null){
      _locationManager.stop();
      _locationManager = null;
    }
  }

  public void signin(String family, String pwd) {
    _requestsManager.signin(family, pwd);
  }

}
