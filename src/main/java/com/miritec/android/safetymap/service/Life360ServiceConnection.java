/*
 * Binds a client to the service and passes its events on. On connect it takes the interface proxy,
 * registers its own listener stub with the service, and then passes every service event on to one
 * Life360ServiceConnectionListener. Clients hand serviceConnection to bindService and call
 * removeListener before unbinding.
 */
package com.miritec.android.safetymap.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miritec.android.utils.log.Log;

public class Life360ServiceConnection {
  /**
   * Logger tag
   */
  protected static final String LOG_TAG = "UpdateServiceConnection";

  public interface Life360ServiceConnectionListener {
    public abstract void onServiceConnected();
    public abstract void onServiceDisconnected();
    public abstract void onInfoUpdated();
    public abstract void onLocationUpdated();
    public abstract void onSignInResult(boolean status, boolean success, String msg);
    public abstract void onError(int type, String msg);
  }

  Life360ServiceConnectionListener _listener = null;

  public Life360ServiceConnection(Life360ServiceConnectionListener listener)
  {
    // A null listener is replaced by one that does nothing, so no callback below needs a null
    // check.
    if (listener != null)
    {
      _listener = listener;
    }
    else
    {
      // create empty listener
      _listener = new Life360ServiceConnectionListener(){
        public void onServiceConnected(){}
        public void onServiceDisconnected() {}
        public void onInfoUpdated() {}
        public void onLocationUpdated() {}
        public void onSignInResult(boolean status, boolean success, String msg){}
        public void onError(int type, String msg) {}
      };
    }
  }

  public ServiceConnection serviceConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service) 
    {
      Log.v(LOG_TAG, "Service connection established");
      // that's how we get the client side of the IPC connection
      api = Life360ServiceInterface.Stub.asInterface(service);
      try {
        // If addListener throws, onServiceConnected is not called on the client listener, and the
        // failure is only logged.
        api.addListener(serviceListener);
        _listener.onServiceConnected();
      } catch (RemoteException ex)
      {
        Log.e(LOG_TAG, "Failed to add listener", ex);
      }
    }

    public void onServiceDisconnected(ComponentName name) 
    {
      Log.i(LOG_TAG, "Service connection closed");
      _listener.onServiceDisconnected();
    }
  };
  
  public Life360ServiceInterface api = null;

  /**
   * Takes serviceListener off the service, which keeps every listener until it is removed; call
   * it before unbinding, or a closed screen still gets the service's events.
   */
  public void removeListener()
  {
    try {
      // If the service was never connected, api is null and nothing is sent.
      if (api != null) api.removeListener(serviceListener);
    } catch (RemoteException ex) {
      Log.e(LOG_TAG, "Failed to remove listener", ex);
    }
  }

  /**
   * Passes the service notifications on to the connection listener
   */
  protected Life360ServiceListener.Stub serviceListener = new Life360ServiceListener.Stub()
  {
    public void onInfoUpdated() throws RemoteException{
      _listener.onInfoUpdated();
    }
    
    public void onLocationUpdated() throws RemoteException{
      _listener.onLocationUpdated();
    }
    
    public void onSignInResult(boolean status, boolean success, String msg) throws RemoteException {
      _listener.onSignInResult(status, success, msg);
    }

    public void onError(int type, String msg) throws RemoteException {
      _listener.onError(type, msg);
    }
  };

}
