/*
 * Checks that LocationRequestService carries out queued requests against Server. Reverse geocoding
 * and geocoding fill the service's caches, a location upload reaches the signed-in member, and the
 * location alarm starts Life360Service in the background state. Requests go in through the static
 * addRequest and are answered off the test thread, so the tests idle the main looper and sleep 10
 * ms, up to 1000 times. tearDown closes the database and resets Model, which the upload test opens
 * by signing in.
 */
package com.miritec.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.host.ServiceHost;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationRequestServiceTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Server.start();
	}

	@After
	public void tearDown() {
		DBProvider.close();
		Model.resetInstance();
	}

	/** Runs the queue (service start, answers on the main looper) until the named cache holds an address. */
	Address awaitCached(String cache) throws InterruptedException {
		// This is the instance that the queued request starts, since ServiceHost keeps one running
		// service per class and creates it on first use.
		Object service = ServiceHost.service(new Intent(app, LocationRequestService.class));
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The cache field is read by name on every pass because it can still be null before
			// the service starts work. The first cached address is returned.
			LruCache<String, Address> addresses = ReflectionHelpers.getField(service, cache);
			if (addresses != null && addresses.size() > 0)
				return addresses.snapshot().values().iterator().next();
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void reverseGeocodeFillsItsCacheFromTheServer() throws Exception {
		Server.addPlace("Pier", "", 37.7955, -122.3937).street = "1 Ferry Plaza";
		LocationRequestService.addRequest(app, LocationRequestService.newReverseGeocodeRequest(37.7955, -122.3937));

		Address address = awaitCached("reverseGeocodeCache");
		assertNotNull(address);
		// The reverse lookup of the pier's point must give an address whose first line contains
		// the place's street.
		assertTrue(address.getAddressLine(0).contains("1 Ferry Plaza"));
	}

	@Test
	public void geocodeFillsItsCacheFromTheServer() throws Exception {
		Server.addPlace("Coit Tower", "", 37.8024, -122.4058);
		LocationRequestService.addRequest(app, LocationRequestService.newGeocodeRequest("Coit Tower"));

		Address address = awaitCached("geocodeCache");
		assertNotNull(address);
		// The geocoded address carries the place's own coordinates, to within 1e-9.
		assertEquals(37.8024, address.getLatitude(), 1e-9);
		assertEquals(-122.4058, address.getLongitude(), 1e-9);
	}

	@Test
	public void putLocationReachesTheServer() throws Exception {
		DBProvider.getInstance(app);
		Server.Member mom = Server.addAccount("put" + System.nanoTime() + "@example.com", "secret1", "Ann", "Lee");
		assertEquals(2, RequestsManagerTest.signin(mom.account.familyPin, mom.pin).what);
		Location l = new Location("gps");
		l.setLatitude(37.5);
		l.setLongitude(-122.25);
		l.setAccuracy(12);
		// The upload carries its own Authorization header, built from the token stored at sign-in.
		String auth = "OAuth oauth_token=\"" + DBProvider.getActiveUserOAuth().getToken() + "\"";
		LocationRequestService.addRequest(app, LocationRequestService.newPutLocationRequest(l, "background", new Bundle(), auth));

		// mom.locTime stays 0 until Server receives a location, so it ends the wait.
		for (int i = 0; i < 1000 && mom.locTime == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(37.5, mom.lat, 0);
		assertEquals(-122.25, mom.lon, 0);
		assertEquals(12, mom.accuracy, 0);
	}

	@Test
	public void locationAlarmStartsABackgroundUpdate() throws Exception {
		// An alarm due now, whose PendingIntent is fired by hand. Idling then lets the resulting
		// service start be recorded.
		LocationAlarmManager.scheduleAlarm(app, SystemClock.elapsedRealtime());
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Life360Service.class.getName(), started.getComponent().getClassName());
		assertEquals(Life360Service.STATE_BACKGROUND, started.getIntExtra("state", 0));
	}
}
