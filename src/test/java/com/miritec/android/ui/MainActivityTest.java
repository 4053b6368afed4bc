/*
 * Robolectric tests of the main map screen against the in-process Server, which setUp starts
 * before opening the database provider. The first test seeds a family, an offender, a police place
 * and a last GPS fix. It then pumps a one-thread AsyncTask executor and the main looper until both
 * map overlays fill, and taps the child's pin. The second test checks that a destroyed screen's
 * map ignores later fixes, and the third expects the rate prompt after the fourth return from an
 * office alert.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;

import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.miritec.android.data.Model;
import com.miritec.android.data.map.PublicOffice;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.LocationManager;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.alerts.MiniProfileAlert;
import com.miritec.android.ui.alerts.OfficeAlert;
import com.miritec.android.ui.alerts.RateAlert;
import com.miritec.android.ui.map.OffendersOverlayItem;
import com.miritec.android.ui.map.SafetyMapView;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.miritec.android.safetymap.service.Life360ServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Server.start();
		DBProvider.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Life360ServiceTest.shutDown();
	}

	@Test
	public void theMapDrawsTheFamilyAndWhatIsNearAndAPinOpensTheMiniProfile() throws Exception {
		// The child sits at 37.425, -122.084, and the offender and police place sit at about
		// 37.421, all close to the fix of 37.422, -122.084 set below.
		Server.Member mom = Server.addAccount("map@example.com", "secret1", "Ann", "Lee");
		Server.Member kid = Server.addMember(mom.account, "Bob", "Lee");
		kid.lat = 37.425;
		kid.lon = -122.084;
		Server.addOffender("Zed Roe", 37.4215, -122.0835);
		Server.addPlace("Central Police", "police", 37.4212, -122.0838);
		RequestsManagerTest.signin(mom.account.familyPin, mom.pin);
		Location fix = new Location("gps");
		fix.setLatitude(37.422);
		fix.setLongitude(-122.084);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// The fix is stored before the activity is built, so it is already the last known GPS
		// location when the screen starts.
		android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation("gps", fix);

		// background tasks run one after another, as on Android, and the test waits for them before
		// the busy UI thread takes their progress
		ExecutorService tasks = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SafetyMapView map = (SafetyMapView) main.findViewById(R.id.mapview);
		// By the asserts below, overlay 0 holds the offender and office items and overlay 1 holds
		// the family members.
		ItemizedOverlay<?> offices = (ItemizedOverlay<?>) map.getOverlays().get(0), family = (ItemizedOverlay<?>) map.getOverlays().get(1);
		// Runs up to 600 rounds, about 30 s of sleeping alone, until both overlays hold two items.
		// Submitting an empty task and waiting on it returns only once every task queued earlier
		// has finished, and idling 100 ms of main-looper time then delivers the progress and
		// results those tasks posted.
		for (int i = 0; i < 600 && (family.size() < 2 || offices.size() < 2); i++) {
			Thread.sleep(50);
			tasks.submit(() -> {}).get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(2, family.size());
		assertEquals(2, offices.size());
		assertTrue(offices.getItem(0) instanceof OffendersOverlayItem);
		assertEquals("Central Police", offices.getItem(1).getTitle());

		while (shadowOf(main).getNextStartedActivity() != null);
		// The child's model position is projected to screen pixels, and both touch events land 5
		// pixels above it.
		Point pin = map.getProjection().toPixels(Model.getFamilyMember(kid.id).getPoint(), null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pin.x, pin.y - 5, 0));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MiniProfileAlert.class.getName(), next.getComponent().getClassName());
		assertEquals(kid.id, next.getStringExtra("uid"));
	}

	@Test
	public void aMapClosedBeforeItsUpdateAlertReturnsNoLongerFollowsTheUser() throws Exception {
		Life360ServiceTest.signIn(37.5, -122.25);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Ticks until the current user has a position, so the map has had a fix before the screen
		// is destroyed.
		while (Model.getCurrentUser().getPoint() == null)
			Life360ServiceTest.tick();
		SafetyMapView map = (SafetyMapView) main.get().findViewById(R.id.mapview);
		main.pause().stop().destroy();
		GeoPoint center = map.getMapCenter();
		Location fix = new Location("gps");
		fix.setLatitude(37.4);
		fix.setLongitude(-122.1);
		LocationManager.getInstance().handleNativeLocationUpdate(fix);
		assertEquals(center, map.getMapCenter());
	}

	@Test
	public void theRateAlertOpensOnTheFourthReturnFromAnOfficeAndRatingOpensTheMarket() throws Exception {
		Life360ServiceTest.signIn(37.5, -122.25);
		// The static counter is reset so that foregrounds from earlier tests do not count toward
		// the prompt.
		BaseActivity.foregroundCount = 0;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		while (shadowOf(main.get()).getNextStartedActivity() != null);
		Intent office = new Intent(main.get(), OfficeAlert.class).putExtra("office", new PublicOffice("Central Police", 37.4, -122.1));
		// Each round first checks that nothing was started yet, so the prompt must appear after
		// the fourth return and not before.
		for (int i = 0; i < 4; i++) {
			assertNull(shadowOf(main.get()).getNextStartedActivity());
			ActivityController<OfficeAlert> alert = Robolectric.buildActivity(OfficeAlert.class, office).setup();
			// cover reports whether the main screen was stopped behind the alert, and only then is
			// it restarted. The alert pauses before the main screen resumes and stops only
			// afterwards.
			boolean stopped = Life360ServiceTest.cover(main, alert.get());
			alert.get().findViewById(R.id.close_btn).performClick();
			alert.pause();
			if (stopped)
				main.restart();
			main.resume();
			alert.stop().destroy();
		}
		Intent rate = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(RateAlert.class.getName(), rate.getComponent().getClassName());

		// Rating must start a VIEW intent, save the rated flag in the rate settings and finish the
		// alert.
		RateAlert alert = Robolectric.buildActivity(RateAlert.class, rate).setup().get();
		alert.findViewById(R.id.bt_rate).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(alert).getNextStartedActivity().getAction());
		assertTrue(Model.loadRateSettings(alert).rated);
		assertTrue(alert.isFinishing());
	}
}
