/*
 * Exercises the background service end to end. seed creates a two-member family on the in-process
 * server, and signIn signs the second member in through RequestsManager and can set the device's
 * last fix. The service instance is reached through ServiceHost. Tests drive the main looper with
 * tick until something visible holds, and one deadline, set by seed, fails any loop that runs more
 * than 60 s into the test. They check listener registration during an event, foreground polling
 * into the map and gallery, the move to background and its alarms, the retry after a refused
 * update, and logout. shutDown is also used by LocationManagerTest's teardown.
 */
package com.miritec.android.safetymap.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.fsp.android.h.R;
import com.google.android.maps.MapView;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.host.ServiceHost;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.HideAlert;
import com.miritec.android.ui.map.FamilyOverlay;
import com.miritec.android.ui.settings.SettingsActivity;
import com.miritec.android.ui.settings.SettingsValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Life360ServiceTest {

	/**
	 * Static and shared with the helpers other classes call. If seed has not set it in this run,
	 * or it has passed, tick fails on its first call.
	 */
	static long deadline;
	public static Server.Member mom, kid;

	/** Runs the main looper's due work and lets the service's threads move on; fails at the test's deadline. */
	public static void tick() throws InterruptedException {
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		shadowOf(Looper.getMainLooper()).idle();
		// The 10 ms sleep gives the service's own threads time to run between looper passes.
		Thread.sleep(10);
	}

	/** A family on the server replacement: mom (the owner) and kid. */
	public static void seed() {
		// One 60 s budget for the whole test, counted from seeding, not a fresh one per loop.
		deadline = System.currentTimeMillis() + 60000;
		Server.start();
		DBProvider.getInstance(RuntimeEnvironment.getApplication());
		mom = Server.addAccount("m" + System.nanoTime() + "@example.com", "secret1", "Ann", "Lee");
		kid = Server.addMember(mom.account, "Bob", "Lee");
	}

	/** Kid signed in and stored, with the device's last fix at lat, lon (none when lat is null). */
	public static void signIn(Double lat, double lon) throws Exception {
		seed();
		// Code 2 is the message a successful member sign-in produces, as RequestsManagerTest also
		// asserts.
		assertEquals(2, RequestsManagerTest.signin(mom.account.familyPin, kid.pin).what);
		if (lat != null)
			moveTo(lat, lon);
	}

	static void moveTo(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		// Stored only as the GPS provider's last known location, so it is there the next time the
		// service asks; no location listener is called.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(l.getProvider(), l);
	}

	static Life360Service service() {
		// ServiceHost hands back the service instance for this intent; it can be null, which
		// shutDown checks.
		return (Life360Service) ServiceHost.service(new Intent(Life360Service.getServiceFullName(RuntimeEnvironment.getApplication())));
	}

	public static boolean signedIn() {
		return service().isSignedIn();
	}

	/** Stops the service's update thread, which would outlive the test. */
	public static void shutDown() {
		Life360Service s = service();
		// The null checks let teardown run after tests in which the service or its worker never
		// started.
		if (s != null && s._worker != null)
			s._worker.stopManagers();
		DBProvider.close();
		// Clearing the database and Model means the next test builds its signed-in state from
		// scratch.
		Model.resetInstance();
	}

	@After
	public void tearDown() {
		shutDown();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** The one alarm scheduled: the state it starts the service in, and how far ahead it is in minutes. */
	static void assertAlarm(int state, int minutes) {
		// Exactly one alarm must be pending, so a leftover or duplicate alarm fails here.
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
		// The alarm's PendingIntent carries the service state under "state"; -1 means that extra
		// is missing.
		assertEquals(state, shadowOf(a.operation).getSavedIntent().getIntExtra("state", -1));
		// Rounds the time left to whole minutes; for example, an alarm 59 min 40 s away gives
		// 59.67 and counts as 60.
		assertEquals(minutes, Math.round((a.triggerAtTime - System.currentTimeMillis()) / 60000.0));
	}

	/** Fires the alarm as the host does when its time comes. */
	static void fireAlarm() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
	}

	/** The screen that main started for a result, run. */
	static Activity open(MainActivity main, Class<? extends Activity> type) {
		// Peeks and does not take, so answer can read the same started intent afterwards.
		Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Hands the result of the screen that main started back to main. */
	static void answer(MainActivity main, Activity a) {
		// Only the result code goes back to main; the result data is passed as null.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, shadowOf(a).getResultCode(), null);
	}

	/** Android's part when top opens over beneath: beneath is paused, and stopped too unless top's window is see-through. */
	public static boolean cover(ActivityController<?> beneath, Activity top) {
		beneath.pause();
		// Reads windowIsTranslucent from the top screen's theme and treats a missing attribute as
		// opaque.
		boolean opaque = !top.obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false);
		if (opaque)
			beneath.stop();
		return opaque;
	}

	public static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Returns only once the current user has a point, so callers start with a member who is
		// already located.
		while (Model.getCurrentUser().getPoint() == null)
			tick();
		return main;
	}

	/** A client's listener that takes no event. */
	static class Listener extends Life360ServiceListener.Stub {
		public void onInfoUpdated() {}
		public void onLocationUpdated() {}
		public void onSignInResult(boolean status, boolean success, String msg) {}
		public void onError(int type, String msg) {}
	}

	@Test
	public void aClientMayAddAListenerFromItsOwnThreadWhileAnEventIsPassedOn() throws Exception {
		Life360Service s = service();
		// Binds through onBind directly and wraps the binder as a client in another process would.
		final Life360ServiceInterface binder = Life360ServiceInterface.Stub.asInterface(s.onBind(new Intent(Life360Service.getServiceFullName(s))));
		final Listener late = new Listener();
		// While onInfoUpdated is being delivered, this listener adds another one from a new thread
		// and joins it. If adding a listener had to wait for the delivery to finish, the join
		// would never return and the test would hang.
		binder.addListener(new Listener() {
			public void onInfoUpdated() {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							binder.addListener(late);
						} catch (RemoteException e) {
						}
					}
				});
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
				}
			}
		});
		// Raises the event on the test thread, which then blocks inside the listener until the
		// late add finishes.
		s.onInfoChanged();
		assertTrue(s.listeners.contains(late));
	}

	@Test
	public void inTheForegroundTheServicePollsTheFamilyIntoTheMapAndGallery() throws Exception {
		signIn(37.5, -122.25);
		// This member is added after the sign-in, so the app can only learn of them by polling;
		// the coordinates also give them a map position.
		Server.Member dad = Server.addMember(mom.account, "Cy", "Lee");
		dad.lat = 37.4;
		dad.lon = -122.1;

		// A waiting message with id 1000 lets the test check that polling stores the last message
		// id, as the string "1000".
		Server.Note hello = new Server.Note();
		hello.id = 1000;
		hello.from = mom;
		hello.text = "Hello";
		Server.messages.add(hello);
		assertNull(Model.getFamilyMember(dad.id));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout gallery = (LinearLayout) main.findViewById(R.id.family_members_photos);
		// Needs at least four gallery children and a point for the current user before the first
		// poll counts as done.
		while (gallery.getChildCount() < 4 || Model.getCurrentUser().getPoint() == null)
			tick();

		assertEquals(Life360Service.STATE_FOREGROUND, service()._state);
		assertEquals("Cy Lee", Model.getFamilyMember(dad.id).fullName);
		FamilyOverlay pins = (FamilyOverlay) ((MapView) main.findViewById(R.id.mapview)).getOverlays().get(1);
		assertEquals(2, pins.size());
		// In the foreground state no alarm is scheduled.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("1000", Model.lastMessageID);
	}

	@Test
	public void screenOffSendsTheServiceToBackgroundWhereItsAlarmPostsTheLocation() throws Exception {
		signIn(37.5, -122.25);
		MainActivity main = main();
		Life360Service s = service();

		main.findViewById(R.id.settings).performClick();
		Activity settings = open(main, SettingsActivity.class);
		((SeekBar) settings.findViewById(R.id.frequency_seek_bar)).setProgress(2);
		settings.findViewById(R.id.done).performClick();
		answer(main, settings);
		assertEquals("Settings were saved", ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsValues.INTERVAL_HOUR, Model.loadSettings(main).frequency);

		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Screen off sends the service to background idle; there the location manager is released
		// and the next wake-up is a scheduled alarm.
		while (s._state != Life360Service.STATE_BACKGROUND_IDLE)
			tick();
		assertNull(s._worker._locationManager);
		assertAlarm(Life360Service.STATE_BACKGROUND, 60);

		// A new last fix is set before the alarm fires. The loop waits for the server to show
		// latitude 38 and for the service to be idle again, and equals on boxed values also copes
		// with a null latitude.
		moveTo(38.0, -121.0);
		fireAlarm();
		while (!Double.valueOf(38).equals(kid.lat) || s._state != Life360Service.STATE_BACKGROUND_IDLE)
			tick();
		assertAlarm(Life360Service.STATE_BACKGROUND, 60);

		// The sticky broadcast makes the battery state read as charging before power-connected
		// arrives; after that, the single alarm is due about one minute ahead.
		main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		main.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		tick();
		assertEquals(Life360Service.STATE_BACKGROUND_IDLE, s._state);
		assertAlarm(Life360Service.STATE_BACKGROUND, 1);
	}

	@Test
	public void aRefusedUpdateShowsTheBarAndTheRetryAlarmBringsTheServiceBack() throws Exception {
		signIn(37.5, -122.25);
		OAuth.OAuthToken token = DBProvider.getActiveUserOAuth();
		// Keeps the access token but replaces its second value, which makes the server refuse the
		// next update.
		DBProvider.saveActiveUserOAuth(new OAuth.OAuthToken(token.getToken(), "forged"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Life360Service s = service();
		View bar = main.findViewById(R.id.no_connection_bar);
		while (bar.getVisibility() != View.VISIBLE || s._worker._locationManager != null)
			tick();
		assertEquals(Life360Service.STATE_CONNECTION_ERR, s._state);
		// The retry alarm will restart the service in the foreground state five minutes from now.
		assertAlarm(Life360Service.STATE_FOREGROUND, 5);

		// Restoring the real token before the alarm fires lets the retry succeed and hide the bar
		// again.
		DBProvider.saveActiveUserOAuth(token);
		fireAlarm();
		while (bar.getVisibility() == View.VISIBLE)
			tick();
		assertEquals(Life360Service.STATE_FOREGROUND, s._state);
	}

	@Test
	public void loggingOutFromTheHideAlertStopsTheServiceAndForgetsTheUser() throws Exception {
		signIn(37.5, -122.25);
		MainActivity main = main();
		Life360Service s = service();

		// Back opens HideAlert for a result; its second button is the logout choice this test
		// follows.
		main.onBackPressed();
		Activity hide = open(main, HideAlert.class);
		hide.findViewById(R.id.bt_2).performClick();
		answer(main, hide);
		// Polls the service's shadow until the service has stopped itself.
		while (!shadowOf(s).isStoppedBySelf())
			tick();

		assertTrue(main.isFinishing());
		assertEquals(Life360Service.STATE_IDLE, s._state);
		assertNull(s._worker._infoUpdateManager);
		assertNull(s._worker._locationManager);
		assertNull(DBProvider.getCurrentFamilyMember());
		assertNull(DBProvider.getActiveUserOAuth());
	}
}
