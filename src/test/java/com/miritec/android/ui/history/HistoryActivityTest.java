/*
 * One Robolectric test that gives a child two stays on the in-process Server, signs in as the
 * parent and opens the child's history. It waits for the list and checks that the newest stay
 * leads, then switches to the map and checks its pins and center.
 */
package com.miritec.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

	@After
	public void tearDown() {
		DBProvider.close();
		Model.resetInstance();
	}

	/**
	 * Each stay is at longitude -122.084 and ends 600 after its start, in the same seconds as now
	 * below; it is appended to the member's history.
	 */
	static Server.Stay stay(Server.Member m, double lat, String address, long start) {
		Server.Stay s = new Server.Stay();
		s.lat = lat;
		s.lon = -122.084;
		s.address = address;
		s.start = start;
		s.end = start + 600;
		m.history.add(s);
		return s;
	}

	@Test
	public void aMembersHistoryComesFromTheServerNewestFirstInTheListAndOnTheMap() throws Exception {
		Server.start();
		DBProvider.getInstance(RuntimeEnvironment.getApplication());
		Server.Member mom = Server.addAccount("history@example.com", "secret1", "Ann", "Lee");
		Server.Member kid = Server.addMember(mom.account, "Bob", "Lee");
		long now = System.currentTimeMillis() / 1000;
		// The stays start 2 hours and 1 hour ago, so 2 Park Ave at 37.42 is the newer one.
		stay(kid, 37.41, "1 School Rd", now - 7200);
		stay(kid, 37.42, "2 Park Ave", now - 3600);
		RequestsManagerTest.signin(mom.account.familyPin, mom.pin);

		Intent intent = new Intent().putExtra("uid", kid.id);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		GridView list = (GridView) history.findViewById(R.id.history_list);
		// Up to 100 rounds of a 50 ms sleep and a looper idle, about 5 s, waiting for the adapter.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2 Park Ave", ((TextView) first.findViewById(R.id.text_address)).getText().toString());

		history.findViewById(R.id.mode_btn).performClick();
		MapView map = (MapView) history.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		ItemizedOverlay<?> records = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(2, records.size());
		// GeoPoint takes microdegrees: 37.41 becomes 37410000 and -122.084 becomes -122084000.
		// Item 1 is the older stay, and the map centers on the newer one.
		assertEquals(new GeoPoint(37410000, -122084000), records.getItem(1).getPoint());
		assertEquals(new GeoPoint(37420000, -122084000), map.getMapCenter());
	}
}
