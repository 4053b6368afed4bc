/*
 * Loads pins for the visible map area in the background: offenders first, then police, hospitals
 * and fire stations, publishing each list as soon as it is fetched. onPreExecute clears the
 * overlay's list, and onProgressUpdate then turns the list named by each progress code into
 * overlay items on the UI thread. A progress indicator is shown at the start and hidden on finish
 * or cancel, except while the activity is finishing.
 */
package com.miritec.android.ui.map;

import android.os.AsyncTask;

import com.miritec.android.communication.http.requests.LoadOffenders;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.data.safety.Offender;

import java.util.List;

public class GetPublicOfficesTask extends AsyncTask<Void, Integer, Void> {
 /**
  * Query texts sent to the local search for each category.
  */
 String POLICE_SEARCH_STRING = "police OR sheriff";
 String HOSPITAL_SEARCH_STRING = "hospital";
 String FIRE_SEARCH_STRING = "fire department";
 
 /**
  * Progress codes that tell onProgressUpdate which list is ready. The same value is also stored in
  * each PublicOffice's type field.
  */
 final int TYPE_FIRE = 0;
 final int TYPE_POLICE = 1;
 final int TYPE_HOSPITAL = 2;
 final int TYPE_OFFENDER = 3;
 
 List<PublicOffice> polices_list = null;
 List<PublicOffice> hospitals_list = null;
 List<PublicOffice> fires_list = null;
 List<Offender> offenders_list = null;
 
 int sizeBeforeRequest = -1;
 AsyncLoadedOverlay _overlay = null;
 
 public GetPublicOfficesTask(AsyncLoadedOverlay overlay){
  _overlay = overlay;
 }
 
 @Override
 protected void onPreExecute() {
  _overlay._officesList.clear();
  if(!_overlay._ctx.isFinishing())
   _overlay._ctx.showProgress(true);
 }
 

 /**
  * Each publishProgress() carries the type of the list just filled to onProgressUpdate.
  */
 @Override
 protected Void doInBackground(Void... params) {
  // Converts the map's E6 integer coordinates to degrees. The spans are halved, so a latitude span
  // of 2,000,000 gives a latSpan of 1.0 degree on each side of the centre.
  float latCenter = (float) ((_overlay._map.getMapCenter().getLatitudeE6() / 1E6));
  float lonCenter = (float) ((_overlay._map.getMapCenter().getLongitudeE6() / 1E6));
  float latSpan = (float) (_overlay._map.getLatitudeSpan() / 2 / 1E6);
  float lonSpan = (float) (_overlay._map.getLongitudeSpan() / 2 / 1E6);
  // Each result is stored in a field before its publishProgress call, because onProgressUpdate
  // reads the list from that field later on the UI thread.
  offenders_list = LoadOffenders.getOffenderListForCenter(latCenter, lonCenter, latSpan, lonSpan);
  publishProgress(TYPE_OFFENDER);
  polices_list = PublicOfficeOverlayHelper.makeLocalSearch(POLICE_SEARCH_STRING, _overlay._map);
  publishProgress(TYPE_POLICE);
  hospitals_list = PublicOfficeOverlayHelper.makeLocalSearch(HOSPITAL_SEARCH_STRING, _overlay._map);
  publishProgress(TYPE_HOSPITAL);
  fires_list = PublicOfficeOverlayHelper.makeLocalSearch(FIRE_SEARCH_STRING, _overlay._map);
  publishProgress(TYPE_FIRE);
  return null;
 }
 
    @Override
    protected void onProgressUpdate(Integer... progs) {
     if(_overlay._ctx.isFinishing()) return;
        // The first progress value chooses which list to add. Entries without a point are skipped,
        // and each category gets its own pre-bounded marker.
        switch(progs[0]){
         case TYPE_FIRE:{
         for(PublicOffice fire:fires_list){
          if(fire.getPoint() == null) continue;
          fire.type = TYPE_FIRE;
          _overlay.addOverlayItem(new PublicOfficeOverlayItem(fire), _overlay._fireStationMarker);
         }
         break;
        }
        case TYPE_POLICE:{
         for(PublicOffice police:polices_list){
          if(police.getPoint() == null) continue;
          police.type = TYPE_POLICE;
          _overlay.addOverlayItem(new PublicOfficeOverlayItem(police), _overlay._policeMarker);
         }
         break;
        }
        case TYPE_HOSPITAL:{
         for(PublicOffice hospital:hospitals_list){
          if(hospital.getPoint() == null) continue;
          hospital.type = TYPE_HOSPITAL;
          _overlay.addOverlayItem(new PublicOfficeOverlayItem(hospital), _overlay._hospitalMarker);
         }
         break;
        }
        case TYPE_OFFENDER:{
         for(Offender offender : offenders_list){
          if(offender.getPoint() == null) continue;
          _overlay.addOverlayItem(new OffendersOverlayItem(offender), _overlay._offenderMarker);
         }
         break;
        }
    }
    // Focus is cleared after the list grows, and the map is redrawn so the new pins appear.
    _overlay.setLastFocusIndex(-1);
     _overlay._map.invalidate();
    }

 @Override
 protected void onPostExecute(Void v) {
  if(!_overlay._ctx.isFinishing()) _overlay._ctx.showProgress(false);
 }

 @Override
 protected void onCancelled() {
  if(!_overlay._ctx.isFinishing()) _overlay._ctx.showProgress(false);
 }
}
