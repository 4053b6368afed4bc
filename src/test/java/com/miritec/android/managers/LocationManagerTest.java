/*
 * Checks that the location service posts a device fix to the in-process server once it has been
 * started by a period refresh. setUp signs in a new account by its pins and builds one fix. The
 * first test offers that fix as the GPS last known location after 5 s of main-looper time. The
 * second supplies nothing for 11 s and then delivers the fix as a live location. awaitPosted then
 * polls until both the server member and the database show the post, and checks the coordinates
 * and accuracy.
 */
package com.miritec.android.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.server.Server;
import com.miritec.android.utils.Utils;

import java.time.Duration;

import com.miritec.android.safetymap.service.Life360ServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The service, started as its background alarm starts it, finds the member's location and posts it to the server. */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	Application app;
	ShadowLocationManager device;
	Server.Member member;
	/**
	 * Shared by both tests; setUp fills in its latitude, longitude, 25 m accuracy and current
	 * time, and awaitPosted expects exactly those values back.
	 */
	Location fix = new Location("gps");

	@Before
	public void setUp() throws Exception {
		Server.start();
		app = RuntimeEnvironment.getApplication();
		DBProvider.getInstance(app);
		device = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// System.nanoTime gives each run a new address, so the account never collides with one an
		// earlier test added.
		member = Server.addAccount("loc" + System.nanoTime() + "@example.com", "secret1", "Ann", "Lee");
		// The sign-in stores the member and its token in DBProvider, which the service needs
		// before it can post anything.
		RequestsManagerTest.signin(member.account.familyPin, member.pin);
		fix.setLatitude(37.422);
		fix.setLongitude(-122.084);
		fix.setAccuracy(25);
		fix.setTime(System.currentTimeMillis());
	}

	@After
	public void tearDown() {
		Life360ServiceTest.shutDown();
	}

	/** Starts the service as its background alarm does; its update thread then waits for a location. */
	void startService() throws InterruptedException {
		Utils.refreshUpdatesPeriod(app, true);
		shadowOf(Looper.getMainLooper()).idle();
		// A real sleep and not looper time, because the update thread runs off the main looper and
		// idling alone does not move it.
		Thread.sleep(300);
	}

	void awaitPosted() throws InterruptedException {
		// Gives up after at most 500 rounds of 50 ms, about 25 s, and needs both conditions: a
		// latitude on the server member and an update time in the database. On timeout it falls
		// through, and the asserts below report the failure.
		for (int i = 0; i < 500 && (member.lat == null || DBProvider.getLastUpdateTime() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(37.422, member.lat, 1e-6);
		assertEquals(-122.084, member.lon, 1e-6);
		assertEquals(25, member.accuracy, 1e-6);
	}

	@Test
	public void skyhookGivesTheFixAndTheServerGetsIt() throws Exception {
		startService();
		device.setLastKnownLocation("gps", fix);
		// Advances the main looper 5 s, so any delayed work posted up to then runs while the last
		// known fix is available.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		awaitPosted();
	}

	@Test
	public void afterThreeSkyhookErrorsAndroidsProviderGivesTheFix() throws Exception {
		startService();
		// The 11 s pass with no last known fix set; only after that does simulateLocation hand the
		// fix to the location listeners registered with the platform manager.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		device.simulateLocation(fix);
		awaitPosted();
	}
}
