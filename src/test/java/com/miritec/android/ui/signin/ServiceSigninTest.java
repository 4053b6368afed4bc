/*
 * Runs the sign-in screens against the Server fixture that Life360ServiceTest seeds before each
 * test and shuts down after. login() builds a screen, fills its login form and taps the button
 * through tap(), which also opens the ProgressAlert the tap started over the screen. opened() then
 * calls tick until the screen finishes and takes the Intent it started. The tests cover a family
 * pin sign-in, a refused password, an admin accepting by email and then picking a member, and a
 * new account whose first member is added.
 */
package com.miritec.android.ui.signin;

import static com.miritec.android.safetymap.service.Life360ServiceTest.kid;
import static com.miritec.android.safetymap.service.Life360ServiceTest.mom;
import static com.miritec.android.safetymap.service.Life360ServiceTest.signedIn;
import static com.miritec.android.safetymap.service.Life360ServiceTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fsp.android.h.R;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360ServiceTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.ProgressAlert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceSigninTest {

	@Before
	public void setUp() {
		Life360ServiceTest.seed();
	}

	@After
	public void tearDown() {
		Life360ServiceTest.shutDown();
	}

	/** Taps the screen's button; the progress alert that it opens covers the screen as on Android. */
	static <T extends Activity> T tap(ActivityController<T> screen, int button) {
		screen.get().findViewById(button).performClick();
		// Peeks without consuming, so the ProgressAlert Intent stays in the started list, beneath
		// whatever the screen starts later.
		Intent progress = shadowOf(screen.get()).peekNextStartedActivity();
		assertEquals(ProgressAlert.class.getName(), progress.getComponent().getClassName());
		Life360ServiceTest.cover(screen, Robolectric.buildActivity(ProgressAlert.class, progress).setup().get());
		return screen.get();
	}

	/** Fills the login form of the screen and taps its button. */
	static <T extends Activity> T login(Class<T> type, String login, String pwd) {
		ActivityController<T> c = Robolectric.buildActivity(type).setup();
		((EditText) c.get().findViewById(R.id.login)).setText(login);
		((EditText) c.get().findViewById(R.id.password)).setText(pwd);
		return tap(c, R.id.loginbtn);
	}

	/** Waits until the screen has finished and returns the screen it opened. */
	static Intent opened(Activity a) throws Exception {
		while (!a.isFinishing())
			tick();
		// getNextStartedActivity consumes the most recently started Intent. That is the one the
		// screen started on finishing, not the ProgressAlert beneath it.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void signinThroughTheServiceSavesTheMemberAndOpensTheMap() throws Exception {
		Intent next = opened(login(SigninActivity.class, mom.account.familyPin, kid.pin));

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(kid.id, DBProvider.getCurrentFamilyMember().uid);
		// assertSame: the token stored on the phone maps on the server to the very kid fixture
		// object.
		assertSame(kid, Server.tokenMember(DBProvider.getActiveUserOAuth().getToken()));
		assertTrue(signedIn());
	}

	@Test
	public void aRefusedSigninShowsTheServersMessageAndStays() throws Exception {
		// A password of "0" is refused. The loop below waits for any toast rather than for the
		// screen to finish, because it must not finish.
		SigninActivity a = login(SigninActivity.class, mom.account.familyPin, "0");
		while (ShadowToast.getLatestToast() == null)
			tick();

		assertEquals("Invalid login or password", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertFalse(signedIn());
		assertNull(DBProvider.getCurrentFamilyMember());
	}

	@Test
	public void theAdminAcceptingByEmailPicksTheMemberThisPhoneIs() throws Exception {
		Intent next = opened(login(AcceptInvitationActivity.class, mom.account.email, "secret1"));
		assertEquals(SelectMemberActivity.class.getName(), next.getComponent().getClassName());
		assertNull(DBProvider.getCurrentFamilyMember());

		// Entry 1 of the spinner, which reuses the login id, is the member asserted below to be
		// kid.
		ActivityController<SelectMemberActivity> c = Robolectric.buildActivity(SelectMemberActivity.class, next).setup();
		((Spinner) c.get().findViewById(R.id.login)).setSelection(1);
		SelectMemberActivity select = tap(c, R.id.bt_continue);

		// This consumes MainActivity, so the Intent under it must be the ProgressAlert from tap.
		// That shows no second MainActivity was started.
		assertEquals(MainActivity.class.getName(), opened(select).getComponent().getClassName());
		assertEquals(kid.id, DBProvider.getCurrentFamilyMember().uid);
		// the accept screen, closed since, opens no second map
		assertEquals(ProgressAlert.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewAccountsFirstMemberSignsInFromAddMember() throws Exception {
		// The login is built from System.nanoTime(), so each run asks for an address that no
		// earlier run created.
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		((EditText) create.findViewById(R.id.reg_login)).setText("new" + System.nanoTime() + "@example.com");
		((EditText) create.findViewById(R.id.reg_password)).setText("secret1");
		((EditText) create.findViewById(R.id.reg_c_password)).setText("secret1");
		create.findViewById(R.id.reg_submit).performClick();

		// Built from the Intent that the create screen started on finishing.
		AddMemberActivity add = Robolectric.buildActivity(AddMemberActivity.class, opened(create)).setup().get();
		((EditText) add.findViewById(R.id.reg_fname)).setText("Gus");
		((EditText) add.findViewById(R.id.reg_lname)).setText("Hall");
		add.findViewById(R.id.reg_continue).performClick();

		assertEquals(MainActivity.class.getName(), opened(add).getComponent().getClassName());
		assertEquals("Gus", DBProvider.getCurrentFamilyMember().firstName);
		assertTrue(signedIn());
	}
}
