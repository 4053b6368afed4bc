/*
 * Checks what SplashActivity does at start-up. The first test writes a user, a message and a
 * contact into the DBProvider store, empties Model and closes the store. It then lets the splash
 * run and checks that Model holds them again, rebuilt from storage, before MainActivity opens. The
 * second test checks that a crash on another thread opens ReportActivity through the handler the
 * splash installs, and that the report's send button hands the mail to a mail app.
 */
package com.miritec.android.ui.signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.family.UserMessage;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.report.ReportActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@After
	public void tearDown() {
		DBProvider.close();
		Model.resetInstance();
	}

	@Test
	public void storedMemberAndContactsComeBackIntoModel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBProvider.getInstance(app);

		FamilyMember user = new FamilyMember("Ann", "Lee", "u1", "F1", "P1");
		user.status = FamilyMember.Status.STATUS_OK;
		DBProvider.saveUser(user, null);
		DBProvider.saveStatus(user);
		Model.addFamilyMember(user, true);
		// Message id m7 is what Model.lastMessageID must read after the restore.
		DBProvider.saveNewMessage(new UserMessage("m7", "1", "hi", "2011-03-02 10:00:00", FamilyMember.Status.STATUS_OK, "u2", true));

		FamilyMember kid = new FamilyMember("Bob", "Lee", "u2", "F1", "P2");
		kid.status = FamilyMember.Status.STATUS_HELP;
		// Stored as degrees and read back as a GeoPoint in millionths, so 37.422 becomes 37422000
		// and -122.084 becomes -122084000.
		kid.setMapPosition(37.422, -122.084);
		kid.setAccuracy(30);
		kid.setAddress("1 Main St", "Springfield");
		kid.medicalInformation_allergies.add("Penicillin : rash");
		// Saved as a contact of u1, the user saved above.
		DBProvider.saveUserContact(kid, "u1");
		// With Model cleared and the store closed, everything asserted below must come from what
		// the splash reads back.
		Model.resetInstance();
		DBProvider.close();

		// Only create() is called. The loop then idles the main looper every 10 ms, for at most 10
		// s, until the splash finishes.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		long deadline = System.currentTimeMillis() + 10000;
		while (!splash.isFinishing() && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		FamilyMember current = Model.getCurrentUser();
		assertEquals("u1", current.uid);
		assertEquals("P1", current.personalPin);
		assertEquals(FamilyMember.Status.STATUS_OK, current.status);
		assertEquals("m7", Model.lastMessageID);

		FamilyMember contact = Model.getFamilyMember("u2");
		// A different object with equal fields shows that the contact was rebuilt from storage.
		assertNotSame(kid, contact);
		assertEquals("Bob Lee", contact.fullName);
		assertEquals("F1", contact.familyPin);
		assertEquals(FamilyMember.Status.STATUS_HELP, contact.status);
		assertEquals(new GeoPoint(37422000, -122084000), contact.getPoint());
		assertEquals(30, (int)contact.getAccuracy());
		assertEquals("1 Main St", contact.getAddress1());
		assertEquals("Penicillin : rash", contact.medicalInformation_allergies.get(0));

		// Tile order: the contact, the current user, then an add-member tile whose uid is "+".
		FamilyMember[] tiles = Model.getFamilyMembersWithAddMember();
		assertEquals(3, tiles.length);
		assertSame(contact, tiles[0]);
		assertSame(current, tiles[1]);
		assertEquals("+", tiles[2].uid);
	}

	@Test
	public void aCrashOnAThreadOfTheAppOpensTheReportWhoseSendHandsTheMailToTheMailApp() throws Exception {
		// Kept so that the handler the splash installs is replaced in finally and does not outlast
		// this test.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		try {
			Thread worker = new Thread(() -> { throw new IllegalStateException("no fix"); });
			worker.start();
			worker.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		Intent crash = shadowOf(splash).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), crash.getComponent().getClassName());
		assertTrue(crash.getStringExtra("report").contains("java.lang.IllegalStateException: no fix"));

		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, crash).setup().get();
		// Makes a mail app resolvable for ACTION_SEND with type message/rfc822, so the send button
		// has a target.
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		shadowOf(report.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
		report.findViewById(R.id.send_btn).performClick();
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "support@crashreports.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("no fix"));
		assertFalse(report.isFinishing());
	}
}
