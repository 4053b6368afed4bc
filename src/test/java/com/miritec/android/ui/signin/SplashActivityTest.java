package com.miritec.android.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.family.UserMessage;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.ui.MainActivity;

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
		DBProvider.saveNewMessage(new UserMessage("m7", "1", "hi", "2011-03-02 10:00:00", FamilyMember.Status.STATUS_OK, "u2", true));

		FamilyMember kid = new FamilyMember("Bob", "Lee", "u2", "F1", "P2");
		kid.status = FamilyMember.Status.STATUS_HELP;
		kid.setMapPosition(37.422, -122.084);
		kid.setAccuracy(30);
		kid.setAddress("1 Main St", "Springfield");
		kid.medicalInformation_allergies.add("Penicillin : rash");
		DBProvider.saveUserContact(kid, "u1");
		Model.resetInstance();
		DBProvider.close();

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
		assertNotSame(kid, contact);
		assertEquals("Bob Lee", contact.fullName);
		assertEquals("F1", contact.familyPin);
		assertEquals(FamilyMember.Status.STATUS_HELP, contact.status);
		assertEquals(new GeoPoint(37422000, -122084000), contact.getPoint());
		assertEquals(30, (int)contact.getAccuracy());
		assertEquals("1 Main St", contact.getAddress1());
		assertEquals("Penicillin : rash", contact.medicalInformation_allergies.get(0));

		FamilyMember[] tiles = Model.getFamilyMembersWithAddMember();
		assertEquals(3, tiles.length);
		assertSame(contact, tiles[0]);
		assertSame(current, tiles[1]);
		assertEquals("+", tiles[2].uid);
	}
}
