/*
 * Shows offenders, police stations, hospitals and fire stations as tappable pins on the map,
 * filled in by a background task. The overlay owns the item list: the task clears it before each
 * run and adds items on the UI thread through addOverlayItem, and each add re-populates the
 * overlay. updatePins cancels any running task and swaps in a fresh instance before executing it,
 * because a task instance can be executed only once. Tapping a pin opens an alert screen for
 * either the offender or the office behind it.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.OffenderAlert;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.utils.log.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Позволяет отобразить оверлейный список полицейских, больниц и пожарных станций на карте.
 */
public class AsyncLoadedOverlay extends ItemizedOverlay<OverlayItem> {

    final static String LOG_TAG = "PublicOfficeOverlay";
    /**
     * Static, so the task-creation error toast appears at most once per process, shared by every
     * overlay instance.
     */
    static boolean isErrorShown = false;

    /**
     * Holds the next task to execute. It stays null if reflective creation failed on the first
     * call, and then updatePins does nothing.
     */
    GetPublicOfficesTask lookup_task = null;
    /**
     * Builds the task by looking up its public constructor that takes this overlay and invoking
     * it. Each reflection failure is logged and reported to Flurry, and lookup_task keeps its
     * previous value because the assignment is never reached.
     */
    protected void createAsyncTask() {
     boolean error = false;   
     try{
       Class<?> task_class = Class.forName("com.miritec.android.ui.map.GetPublicOfficesTask");
       Class<?>[] parameterTypes = new Class<?>[] { AsyncLoadedOverlay.class };
       Constructor<?> constructor = task_class.getConstructor(parameterTypes);
       Object arglist[] = new Object[1];
       arglist[0] = AsyncLoadedOverlay.this;
       lookup_task = (GetPublicOfficesTask) constructor.newInstance(arglist);
     }catch(ClassNotFoundException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (IllegalAccessException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (InstantiationException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (SecurityException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (NoSuchMethodException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (IllegalArgumentException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     } catch (InvocationTargetException e) {
         Log.v(LOG_TAG, "Create AsyncTask error",e);
         error = true;
         FlurryAgent.onError("async-task-create-error", e.getMessage(), e.getClass().getName());
     }
     //show error
     if(error){
      // Only the first failure shows a toast. runOnUiThread lets this work even when the method is
      // called off the UI thread.
      if(!isErrorShown) {
       isErrorShown = true;
       _ctx.runOnUiThread(new Runnable() {
    	        public void run() {
    	          Toast t = Toast.makeText(_ctx, _ctx.getResources().getString(R.string.async_task_error), Toast.LENGTH_LONG);
    	          t.setGravity(Gravity.CENTER, 0, 0);
    	          t.show();
    	        }
    	      });  
      }
    }

    }
    
    /**
     * Backing list for createItem and size; an item's position here is the index onTap receives.
     * draw also uses it as its lock.
     */
    List<OverlayItem> _officesList = new ArrayList<OverlayItem>();
    Drawable _marker = null;
    MainActivity _ctx = null;
    SafetyMapView _map = null;
    /**
     * Category markers are bounded with boundCenterBottom once here, so the bottom centre of each
     * pin image sits on the item's point.
     */
    Drawable _policeMarker = null;
    Drawable _hospitalMarker = null;
    Drawable _fireStationMarker = null;
    Drawable _offenderMarker = null;

    public AsyncLoadedOverlay(Drawable marker, Context ctx, SafetyMapView map) {
        super(boundCenterBottom(marker));
        _marker = marker;
       // The context must be a MainActivity, or this cast throws ClassCastException.
       _ctx = (MainActivity) ctx;
       _map = map;
       _policeMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_police));
       _hospitalMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_hospital));
       _fireStationMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_fire));
       _offenderMarker = boundCenterBottom(_ctx.getResources().getDrawable(R.drawable.pin_offender));
       // An index of -1 means no item has focus.
       setLastFocusedIndex(-1);
       // Populating the still-empty list keeps the overlay consistent before the first load adds
       // anything.
       populate();
       createAsyncTask();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return _officesList.get(i);
    }

    @Override
    public int size() {
        return _officesList.size();
    }

    /**
     * Sets the item's marker and appends it, then calls populate so the overlay rebuilds its items
     * through size and createItem. Every single add repeats this full rebuild.
     */
    public void addOverlayItem(OverlayItem overlay, Drawable marker){
     overlay.setMarker(marker);
     _officesList.add(overlay);
        populate();
    }
    
    public void updatePins(){
     // cancelUpdate always leaves a new task in lookup_task when creation succeeds, so execute is
     // never called twice on the same instance.
     cancelUpdate();
     if(lookup_task != null) {
      lookup_task.execute();
     }
    }

    public void cancelUpdate() {
     if(lookup_task != null) {
      try{
       // Only a running task is cancelled. A pending or finished task is simply replaced.
       if(AsyncTask.Status.RUNNING == lookup_task.getStatus()){
        lookup_task.cancel(true);
       }
       //task can be stopped only once - so create new instance for future use
       createAsyncTask();
      }catch(Exception ex){
       Log.d(LOG_TAG, "cancelUpdate exception ", ex);
      }
     }
    }
    
    @Override
    protected boolean onTap(int index) {
        if (index >= _officesList.size())  return(false);
        if (_officesList.get(index) == null) return false;
        // This is an exact class match. Any item that is not exactly OffendersOverlayItem is cast
        // to PublicOfficeOverlayItem. While an offender alert is already showing, the tap opens
        // nothing, but it is still reported as handled.
        if(_officesList.get(index).getClass().equals(OffendersOverlayItem.class)){
         if(!OffenderAlert.isAlertShown) {
          Intent i = new Intent();
          i.setClass(_ctx, OffenderAlert.class);
          i.putExtra("offender", ((OffendersOverlayItem)_officesList.get(index))._offender);
          _ctx.startActivity(i);
         }
        }else{
          Intent i = new Intent();
          i.setClass(_ctx, OfficeAlert.class);
          i.putExtra("office", ((PublicOfficeOverlayItem)_officesList.get(index))._office);
          _ctx.startActivity(i);
        }
        return true;
    }

    @Override
    public void draw(android.graphics.Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow){
     // The overlay draws only when it has items, so an empty overlay draws nothing. After drawing,
     // bounds are re-applied to the default marker.
     synchronized (_officesList) {
      if(_officesList.size()>0){
       super.draw(canvas, mapView, shadow);
       boundCenterBottom(_marker);
      }
     }
    }

    /**
     * Public wrapper around the protected setLastFocusedIndex, so the loading task can clear focus
     * after adding items.
     */
    public void setLastFocusIndex(int idx){
     setLastFocusedIndex(idx);
    }
}
