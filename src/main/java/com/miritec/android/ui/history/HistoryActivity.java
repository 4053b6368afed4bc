/*
 * Fetches a family member's location history on a background task, then shows it either as a
 * numbered list or as numbered markers on a map. While the request runs, a ProgressAlert activity
 * is shown and the map, list and controls stay hidden behind a message. Once records arrive they
 * are sorted, and the seek bar's progress becomes the start index of a window of at most ten
 * records that the list adapter, the map overlay and centerLocation all read through
 * getRecordByPosition. Records must therefore be set before the filter, item clicks or the adapter
 * are used.
 */
package com.miritec.android.ui.history;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.miritec.android.communication.http.requests.LocalHistoryRequest;
import com.miritec.android.communication.http.requests.RequestException;
import com.miritec.android.data.HistoryRecord;
import com.miritec.android.ui.BaseFamilyMemberActivity.FamilyMemberActivityWrapper;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.DateFormatter;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryActivity extends MapActivity {
    private static final int PROGRESS = 0;

    /**
     * One marker per visible slot; its length equals MAX_ITEMS_COUNT, so markers[i] is in range
     * for every index the window can yield.
     */
    private static final int[] MARKERS = new int[]{
            R.drawable.history_marker_1,
            R.drawable.history_marker_2,
            R.drawable.history_marker_3,
            R.drawable.history_marker_4,
            R.drawable.history_marker_5,
            R.drawable.history_marker_6,
            R.drawable.history_marker_7,
            R.drawable.history_marker_8,
            R.drawable.history_marker_9,
            R.drawable.history_marker_10
    };

    /**
     * Caps the window; e.g. with 15 records and progress 0 only records 0 to 9 are shown.
     */
    private static final int MAX_ITEMS_COUNT = 10;

    private TextView period_thumb;
    private TextView message;
    private SeekBar period_selector;
    private MapView mapview;
    private GridView history_list;
    private Button mode_btn;
    private RelativeLayout period_container;

    private String uid;

    /**
     * True while the list is shown; written only by setModeList and setModeMap, and read by the
     * mode button to decide which way to toggle.
     */
    private Boolean isModeList;
    /**
     * Null until setRecords receives a non-empty array; after that it is sorted and holds at least
     * one record.
     */
    private HistoryRecord[] records = null;
    private HistoryListAdapter adapter;
    private HistoryItemizedOverlay overlay;
    private Drawable[] markers = new Drawable[MARKERS.length];

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.history);

        init();
        setEventHandlers();
        showMessage("User history loading...");

        LoadHistoryTask task = new LoadHistoryTask();
        task.execute();
    }

    private void setEventHandlers() {
        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mode_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isModeList)
                    setModeMap();
                else
                    setModeList();

            }
        });

        period_selector.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags refilter here; setRecords moves the bar with fromUser false and
                // so calls onPeriodFilterChanged itself.
                if (fromUser)
                    onPeriodFilterChanged();
            }
        });

        history_list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // pos is relative to the shown window, so getRecordByPosition adds the start
                // offset before the map centers on it.
                centerLocation(pos);
                setModeMap();
            }
        });

    }

    private void init() {
        Resources resources = getResources();
        for (int i = 0; i < MARKERS.length; ++i) {
            Drawable m = resources.getDrawable(MARKERS[i]);
            // A Drawable draws nothing until its bounds are set, so each marker gets its intrinsic
            // size here.
            m.setBounds(0, 0, m.getIntrinsicWidth(), m.getIntrinsicHeight());
            markers[i] = m;
        }

        FamilyMemberActivityWrapper wrapper = new FamilyMemberActivityWrapper(this);
        // Identifies the member whose history LocalHistoryRequest fetches.
        uid = wrapper.getUid();

        mode_btn = (Button) findViewById(R.id.mode_btn);
        history_list = (GridView) findViewById(R.id.history_list);
        mapview = (MapView) findViewById(R.id.mapview);
        period_selector = (SeekBar) findViewById(R.id.period_selector);
        period_thumb = (TextView) findViewById(R.id.period_thumb);
        message = (TextView) findViewById(R.id.message);
        period_container = (RelativeLayout) findViewById(R.id.period_container);

        mapview.setBuiltInZoomControls(true);

        // markers[0] is handed to the overlay's constructor; each item later sets its own numbered
        // marker.
        overlay = new HistoryItemizedOverlay(markers[0]);
        mapview.getOverlays().add(overlay);
    }

    private void setModeMap() {
        setControlsVisible(View.VISIBLE);
        mode_btn.setText("List");
        mapview.setVisibility(View.VISIBLE);
        history_list.setVisibility(View.GONE);
        isModeList = false;
    }

    private void setModeList() {
        setControlsVisible(View.VISIBLE);
        mode_btn.setText("Map");
        mapview.setVisibility(View.GONE);
        history_list.setVisibility(View.VISIBLE);
        isModeList = true;
    }

    /**
     * The controls become INVISIBLE rather than GONE, so the layout keeps their space while the
     * message shows.
     */
    private void showMessage(String messageString) {
        setControlsVisible(View.INVISIBLE);
        mapview.setVisibility(View.GONE);
        history_list.setVisibility(View.GONE);
        message.setText(messageString);
    }

    private void setControlsVisible(int v) {
        mode_btn.setVisibility(v);
        period_container.setVisibility(v);
    }

    private void setRecords(HistoryRecord[] records) {
        // Both null and an empty array end here; the message replaces the list and map, and the
        // adapter stays unset.
        if (records == null || records.length == 0) {
            showMessage("This person does not have history");
        } else {
            setModeList();

            this.records = records;
            // Sorted by HistoryRecord's natural ordering, so the type must be Comparable or sort
            // throws ClassCastException.
            Arrays.sort(this.records);
            adapter = new HistoryListAdapter();
            history_list.setAdapter(adapter);

            // Max is the last index, so every progress value names a valid start record; e.g. 15
            // records give a range of 0 to 14.
            period_selector.setMax(this.records.length - 1);
            period_selector.setProgress(0);

            // The record at the top of the sorted range labels the bar's far end with an ago text
            // whose first letters are capitalized.
            HistoryRecord lastRecord = this.records[this.records.length - 1];
            DateFormatter formatter = new DateFormatter(lastRecord.getStarting());
            String ago = formatter.formatAsLastedWithAgo();
            ago = Utils.capitalizeFirstLetters(ago);
            ((TextView) findViewById(R.id.period_text_max)).setText(ago);
            onPeriodFilterChanged();
        }

    }

    private void onPeriodFilterChanged() {
        // The adapter reads the window size and records live, so notifying it is enough to refresh
        // the list.
        adapter.notifyDataSetChanged();

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(getShowingRecordsCount());
        // Item titles run from 1 to the window size, matching the list row numbers, and slot i
        // uses markers[i].
        for (int i = 0; i < getShowingRecordsCount(); i++) {
            HistoryRecord rec = getRecordByPosition(i);
            OverlayItem item = new OverlayItem(rec.getPoint(), Integer.toString(i + 1), rec.getAddressText());
            item.setMarker(markers[i]);
            items.add(item);
        }

        HistoryRecord seeked = records[getStartPosition()];
        DateFormatter formatter = new DateFormatter(seeked.getStarting());
        period_thumb.setText(formatter.formatAsLasted());

        overlay.setOverlays(items);
        mapview.invalidate();

        // The window always holds at least one record, since progress never exceeds records.length
        // - 1, so position 0 exists.
        centerLocation(0);
    }

    private int getStartPosition() {
        return period_selector.getProgress();
    }

    private int getShowingRecordsCount() {
        // Example: 15 records at progress 8 give 15 - 8 = 7 records, indices 8 to 14; at progress
        // 2 the 13 remaining are cut to 10.
        int count = records.length - getStartPosition();
        if (count > MAX_ITEMS_COUNT)
            count = MAX_ITEMS_COUNT;
        return count;
    }

    private HistoryRecord getRecordByPosition(int position) {
        return records[getStartPosition() + position];
    }

    private void centerLocation(int pos) {
        MapController mc = mapview.getController();
        HistoryRecord rec = getRecordByPosition(pos);
        mc.setCenter(rec.getPoint());
        // Zoom level 16 is applied on every centering, replacing any zoom the user chose.
        mc.setZoom(16);
    }

    private class HistoryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getShowingRecordsCount();
        }

        @Override
        public Object getItem(int position) {
            return getRecordByPosition(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            HistoryRecord rec = getRecordByPosition(pos);

            // A row is inflated on every call without using convertView; numbering starts at 1, as
            // on the map.
            View view = getLayoutInflater().inflate(R.layout.history_item, null);
            ((TextView) view.findViewById(R.id.number)).setText(Integer.toString(pos + 1) + ".");
            ((TextView) view.findViewById(R.id.text_period)).setText(rec.getPeriodText());
            ((TextView) view.findViewById(R.id.text_address)).setText(rec.getAddressText());

            return view;
        }

    }

    private class LoadHistoryTask extends AsyncTask<Void, Void, HistoryRecord[]> {

        private RequestException exception;

        @Override
        protected HistoryRecord[] doInBackground(Void... params) {
            // Cleared first so onPostExecute sees only this run's failure.
            exception = null;
            LocalHistoryRequest request = new LocalHistoryRequest(uid);
            HistoryRecord[] records;
            try {
                records = request.execute();
            } catch (RequestException e) {
                // A failed request yields null with the exception kept; onPostExecute checks the
                // exception, not the null.
                exception = e;
                records = null;
            }
            return records;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; the ProgressAlert started here is
            // closed by finishActivity with the same PROGRESS code.
            Intent i = new Intent();
            i.setClass(HistoryActivity.this, ProgressAlert.class);
            startActivityForResult(i, PROGRESS);
        }

        @Override
        protected void onPostExecute(HistoryRecord[] records) {
            finishActivity(PROGRESS);

            // On success the records may still be null or empty, which setRecords turns into a
            // message; on failure the toast is shown and the screen closes.
            if (exception == null) {
                setRecords(records);
            } else {
                Toast toast = Toast.makeText(HistoryActivity.this, "Failed to read history records", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
        }

    }
}
