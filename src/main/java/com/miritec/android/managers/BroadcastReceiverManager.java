/*
 * Registers broadcast receivers on the context given at construction and forwards screen on/off
 * and power connected/disconnected events to one listener. registerReceivers and
 * unregisterReceivers cover both groups, and each unregister call only touches receivers created
 * by an earlier register call. The receivers are inner (non-static) classes so they can reach the
 * shared _listener.
 */
package com.miritec.android.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.miritec.android.utils.log.Log;

public class BroadcastReceiverManager{
	
	BroadcastReceiver chargingReceiver = null;
	boolean isScreenOn = true;
	BroadcastReceiver screenOnReceiver = null;
	BroadcastReceiver screenOffReceiver = null;
	
	public interface BroadcastListener{
		public void onChargingStateChanged(String action);
		public void onScreenStateChanged(boolean isScreenActive);
	}
	
	private static final String LOG_TAG = "BroadcastReceiverManager";
	
	Context _ctx = null;
	BroadcastListener _listener = null;

    public BroadcastReceiverManager(Context ctx, BroadcastListener listener) {
    	_ctx = ctx;
    	_listener = listener;
    }

    /**
     * One receiver per action, so each one reports a fixed state without reading the intent.
     */
    public void registerScreenReceivers(){
        screenOffReceiver = new ScreenOffReceiver();
        IntentFilter filter_off = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        _ctx.registerReceiver(screenOffReceiver, filter_off);

        screenOnReceiver = new ScreenOnReceiver();
        IntentFilter filter_on = new IntentFilter(Intent.ACTION_SCREEN_ON);
        _ctx.registerReceiver(screenOnReceiver, filter_on);
    }
    
    public void unregisterScreenReceivers(){
    	if (screenOffReceiver != null)
    		_ctx.unregisterReceiver(screenOffReceiver);

    	if (screenOnReceiver != null)
    		_ctx.unregisterReceiver(screenOnReceiver);
	}
    
    public void registerChargingReceiver()
    {
		// A single receiver serves both filters, so one unregisterReceiver call removes both
		// registrations.
		chargingReceiver = new ChargingReceiver();
     	
		_ctx.registerReceiver(chargingReceiver, 
				new IntentFilter(Intent.ACTION_POWER_CONNECTED));
     	_ctx.registerReceiver(chargingReceiver, 
				new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
	}
    
    public void unregisterChargingReceiver()
	{
    	// Only a receiver created by registerChargingReceiver is unregistered.
    	if (chargingReceiver != null)
    		_ctx.unregisterReceiver(chargingReceiver);
	}
    
    public void registerReceivers(){
    	registerChargingReceiver();
    	registerScreenReceivers();
    }
    
    public void unregisterReceivers(){
    	unregisterScreenReceivers();
    	unregisterChargingReceiver();
    }

    public class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "SCREEN_OFF");
            _listener.onScreenStateChanged(false);
        }
    }

    public class ScreenOnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "SCREEN_ON");
            _listener.onScreenStateChanged(true);
        }
    }
    
    public class ChargingReceiver extends BroadcastReceiver{
	    
    	public ChargingReceiver() {
		}
		
	    @Override
	    public void onReceive(Context ctx, Intent intent) {
	    	// Passes the action string, ACTION_POWER_CONNECTED or ACTION_POWER_DISCONNECTED, so
	    	// the listener tells the two apart.
	    	_listener.onChargingStateChanged(intent.getAction());
	    }
	  };
}
