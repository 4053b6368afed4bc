/*
 * Robolectric tests of the check-in and help flows. Each runs from a pre-check-in alert through a
 * sending screen (after a counting screen for help) to a success or failure alert, and every
 * intent carries the flow in its type extra. Helpers from the service tests sign in, step them
 * with tick and expose kid, the member whose status each test checks. next takes the last started
 * screen from the application and builds it. sent ticks until a sending screen finishes before
 * doing the same, so calls follow the order the screens open.
 */
package com.miritec.android.ui.checkin;

import static com.miritec.android.safetymap.service.Life360ServiceTest.kid;
import static com.miritec.android.safetymap.service.Life360ServiceTest.signIn;
import static com.miritec.android.safetymap.service.Life360ServiceTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360ServiceTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest {

	@After
	public void tearDown() {
		Life360ServiceTest.shutDown();
	}

	/** Runs the screen started last, after checking its class and its "type". */
	static ActivityController<? extends Activity> next(Class<? extends Activity> type, int extra) {
		// Intents come from the application's queue, so a screen started by any activity is seen;
		// the -1 default makes a missing type extra fail.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		assertEquals(extra, i.getIntExtra("type", -1));
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Waits for the sending screen to finish and runs the screen it went on to. */
	static Activity sent(Activity sending, Class<? extends Activity> type, int extra) throws Exception {
		// There is no upper bound: the test calls tick for as long as the screen stays open.
		while (!sending.isFinishing())
			tick();
		return next(type, extra).get();
	}

	@Test
	public void aCheckInFromTheMapReachesTheServerAndCanNotifyTheFamily() throws Exception {
		signIn(37.5, -122.25);
		// A Server place at the sign-in point with this street is what the success screen shows as
		// Sent from.
		Server.addPlace("Home", "", 37.5, -122.25).street = "1 Main St";
		MainActivity main = Life360ServiceTest.main();
		// The message count taken before the check-in shows that the check-in alone notifies
		// nobody; only the notify button adds a message.
		int notes = Server.messages.size();

		main.findViewById(R.id.checkin).performClick();
		next(PreCheckinAlert.class, PreCheckinAlert.CHECKIN).get().findViewById(R.id.continue_btn).performClick();
		Activity success = sent(next(SendingAlert.class, PreCheckinAlert.CHECKIN).get(), SuccessSentAlert.class, PreCheckinAlert.CHECKIN);

		assertEquals("S", kid.status);
		assertEquals(notes, Server.messages.size());
		assertEquals("Sent from: 1 Main St", ((TextView) success.findViewById(R.id.location)).getText());
		// The close button must have height and end inside the display, so it is not pushed off
		// screen.
		int[] at = new int[2];
		View close = success.findViewById(R.id.btn2);
		close.getLocationOnScreen(at);
		assertTrue(close.getHeight() > 0 && at[1] + close.getHeight() <= success.getResources().getDisplayMetrics().heightPixels);
		OAuth.OAuthToken token = DBProvider.getActiveUserOAuth();
		// A token with its second part replaced makes the notify request fail: a toast appears and
		// the screen stays open.
		DBProvider.saveActiveUserOAuth(new OAuth.OAuthToken(token.getToken(), "forged"));
		success.findViewById(R.id.btn1).performClick();
		while (ShadowToast.getLatestToast() == null)
			tick();
		assertEquals("Family were not notified.", ShadowToast.getTextOfLatestToast());
		assertFalse(success.isFinishing());

		// With the real token back, a second tap notifies, closes the screen and stores the
		// check-in message.
		DBProvider.saveActiveUserOAuth(token);
		success.findViewById(R.id.btn1).performClick();
		while (!success.isFinishing())
			tick();
		assertEquals("Family were notified.", ShadowToast.getTextOfLatestToast());
		assertEquals("Bob checked in: OK", Server.messages.get(notes).text);
	}

	@Test
	public void helpCountsDownThenWaitsForTheServicesFixAndTellsTheFamilyOnce() throws Exception {
		signIn(null, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tick();

		main.findViewById(R.id.help).performClick();
		next(PreCheckinAlert.class, PreCheckinAlert.PANIC).get().findViewById(R.id.continue_btn).performClick();
		Activity counting = next(CountingAlert.class, PreCheckinAlert.PANIC).get();
		// Robolectric draws nothing: the test plays the view animation's frames
		Animation count = counting.findViewById(R.id.checkin_progress).getAnimation();
		// Frames are played 250 ms apart, ticking each time, until the countdown screen finishes
		// on its own.
		for (long t = AnimationUtils.currentAnimationTimeMillis(); !counting.isFinishing(); t += 250) {
			count.getTransformation(t, new Transformation());
			tick();
		}
		ActivityController<? extends Activity> sending = next(SendingAlert.class, PreCheckinAlert.PANIC);
		SendingAlert waiting = (SendingAlert) sending.get();
		// The screen is ready once its service connection exists and has an api.
		while (waiting._serviceConnection == null || waiting._serviceConnection.api == null)
			tick();
		// leaving the screen and coming back before a fix binds the service again
		sending.pause().stop().restart().resume().windowFocusChanged(true);
		while (waiting._serviceConnection == null || waiting._serviceConnection.api == null)
			tick();
		// Skyhook finds no fix three times, so the service turns to the device's providers
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(waiting.isFinishing());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-75.0);
		ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// stall returns the thread holding the Server busy; it is interrupted only after the
		// screen has moved on.
		Thread busy = Server.stall();
		locations.simulateLocation(fix);
		TextView msg = (TextView) waiting.findViewById(R.id.sending_msg);
		// Loops while the message still reads the location update text, so it ends once the fix is
		// taken.
		while (msg.getText().toString().equals(waiting.getString(R.string.sending_update_location_msg)))
			tick();
		// the fix is taken while the server is slow to answer: the screen does not wait for it
		assertTrue(busy.isAlive());
		busy.interrupt();
		sent(waiting, SuccessSentAlert.class, PreCheckinAlert.PANIC);
		// With the sending screen stopped, a second fix at 40.1 must not send another help
		// message.
		sending.pause().stop();

		assertEquals("H", kid.status);
		int notes = Server.messages.size();
		assertEquals("Bob needs help", Server.messages.get(notes - 1).text);
		fix.setLatitude(40.1);
		locations.simulateLocation(fix);
		tick();
		assertEquals(notes, Server.messages.size());
	}

	@Test
	public void aCheckInOpenedBeforeTheMemberIsLoadedWaitsForTheServicesFix() throws Exception {
		signIn(null, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		tick();
		// Resetting the Model after the main screen has loaded opens the sending screen with no
		// member data loaded.
		Model.resetInstance();
		SendingAlert waiting = Robolectric.buildActivity(SendingAlert.class, new Intent().putExtra("type", PreCheckinAlert.CHECKIN)).setup().get();
		while (waiting._serviceConnection == null || waiting._serviceConnection.api == null)
			tick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-75.0);
		shadowOf((LocationManager) waiting.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		sent(waiting, SuccessSentAlert.class, PreCheckinAlert.CHECKIN);
		assertEquals("S", kid.status);
	}

	@Test
	public void aRefusedStatusOffersARetryThatSendsIt() throws Exception {
		signIn(null, 0);
		// The position is set on the Model directly, so the screen need not wait for a fix.
		Model.setCurrentUserLocation(37.5, -122.25, 20);
		OAuth.OAuthToken token = DBProvider.getActiveUserOAuth();
		DBProvider.saveActiveUserOAuth(new OAuth.OAuthToken(token.getToken(), "forged"));

		Activity sending = Robolectric.buildActivity(SendingAlert.class, new Intent().putExtra("type", PreCheckinAlert.CHECKIN)).setup().get();
		Activity failed = sent(sending, FailedSentAlert.class, PreCheckinAlert.CHECKIN);
		// The refused status leaves the child's status empty.
		assertEquals("", kid.status);

		DBProvider.saveActiveUserOAuth(token);
		// Retry opens a new sending screen of the same type, now with the real token back.
		failed.findViewById(R.id.btn1).performClick();
		sent(next(SendingAlert.class, PreCheckinAlert.CHECKIN).get(), SuccessSentAlert.class, PreCheckinAlert.CHECKIN);
		assertEquals("S", kid.status);
	}
}
