/*
 * Manages a single UpdateEvent thread at a time. start either creates that thread or, if one
 * exists, changes its mode and wakes it; stop requests shutdown and wakes it. Each loop pass
 * advances a tick counter and fetches only on ticks that are a multiple of _accessInfoPeriod,
 * parsing families and messages. The loop ends when there is no current user, the result is null,
 * access is missing on a due tick, the thread is interrupted, or background mode has done one
 * fetch. onUpdateThreadFinished then clears the fields so the next start creates a fresh thread.
 */
package com.miritec.android.managers;

import android.content.Context;
import android.os.Handler;

import com.miritec.android.communication.http.requests.InfoUpdate;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360ServiceWorker;
import com.miritec.android.utils.InfoUpdateParser;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one worker thread that polls InfoUpdate about every 15 s and reports to the handler with
 * INFO_UPDATE (data processed), CONNECTION_ERROR (no data) or UPDATE_STOPPED (update stopped).
 * setHandler must be called before start or stop.
 */
public class InfoUpdateManager {
	
	private static final String LOG_TAG = "InfoUpdateManager";
	
	private Handler _workerHandler = null;
	
	/**
	 * Loop ticks between fetches: every tick in the foreground, every tenth tick in the
	 * background.
	 */
	final int BACKGROUND_PERIOD = 10;
	final int FOREGROUND_PERIOD = 1;
	
	public boolean isRunning = false;
	
	/**
	 * Outer field written by the UpdateEvent constructor, start and immediateUpdate, and read by
	 * the worker on each pass.
	 */
	private int _accessInfoPeriod = FOREGROUND_PERIOD;
	
	Thread _thread = null;
	UpdateEvent _updateEvent = null;
	Context _ctx = null;
	
	public class UpdateEvent implements Runnable, InfoUpdate.InfoUpdateController{
		
		/**
		 * Read on every due tick; when true, the thread ends after that tick's fetch.
		 */
		boolean _background = false;
		private Context _ctx = null;
		
		/**
		 * Target length of one loop pass; each pass's own work time is subtracted from it before
		 * sleeping.
		 */
		private final long _retrySleepPeriod = 15 * 1000;
		
		private boolean _shouldShutdown = true;
		
		public UpdateEvent(Context ctx, boolean background){
			_ctx = ctx;
			_shouldShutdown = false;
			_background = background;
			if (_background)
				_accessInfoPeriod = BACKGROUND_PERIOD;
			else
				_accessInfoPeriod = FOREGROUND_PERIOD;
		}
		
		public void shutdown(){
			_shouldShutdown = true;
		}
		
		Object _waitObj = new Object();
		
		/**
		 * notify cuts the current wait short. If the thread is not waiting at that moment, the
		 * notify has no effect and the next wait runs its full timeout.
		 */
		public void wake(){
			synchronized(_waitObj){
				_waitObj.notify();
			}
		}
		
		public void run(){
			
			Log.v(LOG_TAG, "Entered run method");
			isRunning = true;
			
			// Tick counter starting at 1. With period 10 the first fetch comes on tick 10, after
			// nine sleeps (about 135 s) unless a wake arrives sooner.
			int index = 1;
			
			if (_ctx == null){
				Log.v(LOG_TAG, "_ctx is null");
			
			}else{
				while (!_shouldShutdown){
					long start_time = System.currentTimeMillis();
					if (Utils.checkAccessForDataTransmit(_ctx)){
						FamilyMember fm = Model.getCurrentUser();
						Log.v(LOG_TAG, "fm = " + fm);
						if (fm != null){
							if ( (index % _accessInfoPeriod) == 0){
								Log.v(LOG_TAG, "UPDATE_INFO");
								
								JSONObject jsonObj = InfoUpdate.update(_ctx);
								
								
								JSONArray arr = InfoUpdate.processResult(jsonObj, _ctx);
								
								// A non-empty array is processed; an empty one sends nothing and
								// the loop continues; null (the branch below) sends
								// CONNECTION_ERROR and stops.
								if (arr != null && arr.length()!= 0){
									
									// Passes this as the controller, whose isMemberUpdateRequired
									// reports false once shutdown has been requested.
									InfoUpdateParser.processFamiliesJSON(arr, _ctx, this);
									// New messages come beside the family; they move the last message id on.
									JSONArray msgs = jsonObj.optJSONArray("Messages");
									if (msgs != null)
										InfoUpdateParser.processMessages(msgs);
									
									// Worker message: data processed
									_workerHandler.sendMessage(_workerHandler.obtainMessage(Life360ServiceWorker.INFO_UPDATE));
									
									// The time is saved only if no stop arrived during processing.
									if (!_shouldShutdown)
										DBProvider.saveLastUpdateTime();
								}else 
									if (arr == null){
										_shouldShutdown = true;
										// Worker message: no data
										_workerHandler.sendMessage(_workerHandler.obtainMessage(Life360ServiceWorker.CONNECTION_ERROR));
									}
								
								
								if (_background && index != 0)
									_shouldShutdown = true;
							}
						}else{
							// No current user ends the loop without CONNECTION_ERROR; only
							// UPDATE_STOPPED follows on exit.
							_shouldShutdown = true;
						}
					}else{
						Log.v(LOG_TAG, "No access for data transmit");
						// Without access, the loop stops only on a due tick; on other ticks it
						// keeps sleeping.
						if ( (index % _accessInfoPeriod) == 0){
							_shouldShutdown = true;
							// Worker message: no data
							_workerHandler.sendMessage(_workerHandler.obtainMessage(Life360ServiceWorker.CONNECTION_ERROR));
						}
					}
					
					if (!_shouldShutdown){
						try{
							// Example: a pass that took 4 s sleeps 11 s. A pass over 15 s sleeps a
							// full 15 s instead of zero or a negative time.
							long sleep_timeout = _retrySleepPeriod - (System.currentTimeMillis() - start_time);
							sleep_timeout = (sleep_timeout > 0) ?  sleep_timeout : _retrySleepPeriod;
							Log.v(LOG_TAG, "Going to sleep for Interval " + sleep_timeout);
							synchronized(_waitObj){
								_waitObj.wait(sleep_timeout);
							}
							Log.v(LOG_TAG, "Waked after timeout " + sleep_timeout);
							
						}catch(InterruptedException ex){
							_shouldShutdown = true;
						}
						// Resets the counter to 1 when it reaches Integer.MAX_VALUE - 1, keeping
						// it positive.
						if (Integer.MAX_VALUE == ++index + 1)
							index = 1;
					}
				}
				
				Log.v(LOG_TAG, "Exiting from run method");
				// Clears the manager's state and sends UPDATE_STOPPED.
				onUpdateThreadFinished();
			}
		}

		@Override
		public boolean isMemberUpdateRequired() {
			return !_shouldShutdown;
		}
	}
	
	public InfoUpdateManager(Context ctx){
		_ctx = ctx;
	}
	
	/**
	 * The first call fixes the mode in a new thread. Later calls while it runs switch the period
	 * and wake it, so an extra pass runs at once under the new mode.
	 */
	public void start(boolean background){
		
		if (_updateEvent == null){
			_updateEvent = new UpdateEvent(_ctx, background);
			_thread = new Thread(_updateEvent);
			_thread.start();
		}else{
			_accessInfoPeriod = background ? BACKGROUND_PERIOD : FOREGROUND_PERIOD;
			_updateEvent._background = background;
			_updateEvent.wake();
		}
	}
	
	/**
	 * Period 1 makes the woken pass a due tick, and the background flag makes the thread end after
	 * that fetch.
	 */
	public void immediateUpdate(){
		if (_updateEvent != null){
			_accessInfoPeriod = FOREGROUND_PERIOD;
			_updateEvent._background = true;
			_updateEvent.wake();
		}
	}
	
	/**
	 * With no thread running, UPDATE_STOPPED is sent at once. Otherwise the thread sends it when it
	 * exits.
	 */
	public void stop(){
		Log.d(LOG_TAG, "Stop initiating: _updateEvent is " + (_updateEvent == null ? "" : "not") + " null, isRunning = " + isRunning);
		
		if (_updateEvent == null){
			sendUpdateStopped();
		}else{
			_updateEvent.shutdown();
			_updateEvent.wake();
		}
	}
	
	/**
	 * Runs on the worker thread as it exits; clearing _updateEvent lets the next start create a
	 * new thread.
	 */
	void onUpdateThreadFinished(){
		isRunning = false;
		_updateEvent = null;
    	_thread = null;
    	
    	sendUpdateStopped();
	}
	
	public void setHandler(Handler handler){
		_workerHandler = handler;
	}
	
	private void sendUpdateStopped(){
		Log.d(LOG_TAG, "Sending message Life360ServiceWorker.UPDATE_STOPPED");
		// Worker message: update stopped
		_workerHandler.sendMessage(_workerHandler.obtainMessage(Life360ServiceWorker.UPDATE_STOPPED));
	} 
}
