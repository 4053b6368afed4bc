/*
 * Tests the later screens: the blocked-until-invite screen's texts, logout, contact picking and
 * continuing straight to the map, the invitee avatar list with a camera upload, and a user-update
 * broadcast. Tests that need the server start it and sign in through RequestsManagerTest.signin;
 * the others fill the database and Model directly or leave them empty. settle and the inline loops
 * run the main looper with short real sleeps so background tasks can post back, and they stop at a
 * 10 s deadline.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;
import com.miritec.android.server.V3Users;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.ui.emergency.ImageUploadActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LaterScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		DBProvider.close();
		Model.resetInstance();
	}

	/** Runs the main looper, as background tasks post back to it, until the screen starts another. */
	private static ShadowActivity settle(Activity screen) throws InterruptedException {
		ShadowActivity shadow = shadowOf(screen);
		// The 10 s deadline is counted per call, not per test.
		long deadline = System.currentTimeMillis() + 10000;
		// Stops as soon as any activity has been started, plain or for a result; peek leaves it
		// queued for the caller to take.
		while (shadow.peekNextStartedActivity() == null && shadow.peekNextStartedActivityForResult() == null
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The shadow comes back even on timeout; the caller's getNextStartedActivity is then null
		// and the test fails there.
		return shadow;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void blockedScreenShowsItsTextsAndLogoutReturnsToIntro() throws Exception {
		DBProvider.getInstance(app);
		// A member stored with a null token, which is enough for the screen to show a signed-in
		// user without any server.
		FamilyMember ann = new FamilyMember("Ann", "Lee", "u1", "F1", "P1");
		DBProvider.saveUser(ann, null);
		Model.addFamilyMember(ann, true);
		BlockedUntilInviteActivity screen = Robolectric.buildActivity(BlockedUntilInviteActivity.class).setup().get();
		assertEquals("Invite your family", text(screen, R.id.header));
		assertEquals(app.getString(R.string.swrve_blocked_until_invite_body), text(screen, R.id.body));
		assertEquals("Continue", text(screen, R.id.btn_continue));

		screen.findViewById(R.id.btn_logout).performClick();
		Intent next = settle(screen).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertNull(DBProvider.getCurrentFamilyMember());
		assertNull(Model.getCurrentUser());
	}

	@Test
	public void continueWithContactsPicksAnInviteeThenOpensTheMap() throws Exception {
		// A contacts cursor that reports three rows makes continue open the contact picker; close
		// does nothing, so the screen can close it freely.
		shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, new BaseCursor() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public void close() {
			}
		});
		BlockedUntilInviteActivity screen = Robolectric.buildActivity(BlockedUntilInviteActivity.class).setup().get();
		screen.findViewById(R.id.btn_continue).performClick();
		ShadowActivity shadow = settle(screen);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// An empty result intent is enough for the screen to go on to MainActivity.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listsTheFamilyAndUploadsTheCameraPictureAsTheMembersPhoto() throws Exception {
		Server.start();
		DBProvider.getInstance(app);
		Server.Member ida = Server.addAccount("ida@example.com", "secret1", "Ida", "Lee");
		Server.Member gus = Server.addMember(ida.account, "Gus", "Lee");
		RequestsManagerTest.signin(ida.account.familyPin, ida.pin);
		// A resolvable camera activity, so the screen finds a handler for the image capture
		// intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// Registers ScreensTest's Gallery provider under the media store authority; its path is
		// the file the test writes as the camera's picture.
		Robolectric.setupContentProvider(ScreensTest.Gallery.class, MediaStore.AUTHORITY);
		ActivityController<InviteeAvatarListActivity> controller = Robolectric.buildActivity(InviteeAvatarListActivity.class).setup();
		InviteeAvatarListActivity screen = controller.get();
		ListView list = (ListView) screen.findViewById(R.id.family_member_list);
		// Two rows, one for each member on the account.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gus Lee", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

		// Clicking row 1, the second member, starts the picture chooser for a result.
		list.performItemClick(null, 1, 1);
		ShadowActivity shadow = shadowOf(screen);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		// turning the screen now keeps the views' own state with the pending picture
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// This key is the one under which Activity saves its views' state.
		assertTrue(state.containsKey("android:viewHierarchyState"));
		// the camera writes its picture to the output that the media store scanned and returns no data
		FileOutputStream out = new FileOutputStream(ScreensTest.Gallery.path);
		// A 300 by 300 solid green PNG, so any pixel of the cropped upload has to be green.
		Bitmap green = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		green.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadow.receiveResult(chooser, Activity.RESULT_OK, null);

		Intent upload = shadow.getNextStartedActivityForResult().intent;
		assertEquals(gus.id, upload.getStringExtra("uid"));
		ImageUploadActivity crop = ScreensTest.open(ImageUploadActivity.class, upload);
		assertEquals(Activity.RESULT_FIRST_USER, ScreensTest.save(crop));
		byte[] photo = Server.photos.get(gus.photo);
		// the upload is the 150dp square that the picture fills
		Bitmap uploaded = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		// 150 dp in pixels at the test density; for example, at density 1.0 the side is 150 px,
		// half of the 300 px picture.
		int side = Utils.convertDipsToPixels(crop, 150);
		assertEquals(side, uploaded.getWidth());
		assertEquals(side, uploaded.getHeight());
		// The bottom-right pixel shows that the picture fills the square right to its corner.
		assertEquals(Color.GREEN, uploaded.getPixel(side - 1, side - 1));
		// The flag is still unset after the upload and becomes set only once the upload's result
		// comes back to the list screen.
		assertFalse(app.getSharedPreferences("consecutive_actions", 0).getBoolean("invitee_avatar", false));
		shadow.receiveResult(upload, Activity.RESULT_FIRST_USER, null);
		assertTrue(app.getSharedPreferences("consecutive_actions", 0).getBoolean("invitee_avatar", false));
	}

	@Test
	public void anEmployeeContinuesStraightToTheMap() throws Exception {
		Server.start();
		DBProvider.getInstance(app);
		Server.Member me = Server.addAccount("gil@example.com", "secret1", "Gil", "Ray");
		RequestsManagerTest.signin(me.account.familyPin, me.pin);
		// The entry's email differs from the account's address only in letter case.
		V3Users.employees.add(new String[] { "gil", "Ray", "GIL@example.com" });

		BlockedUntilInviteActivity screen = Robolectric.buildActivity(BlockedUntilInviteActivity.class).setup().get();
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until the screen's background lookup has stored its result before continue is
		// pressed.
		while (screen.resultHolder.result == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screen.findViewById(R.id.btn_continue).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userUpdateBroadcastReachesItsReceiver() throws Exception {
		Server.start();
		DBProvider.getInstance(app);
		Server.Member me = Server.addAccount("hal@example.com", "secret1", "Hal", "Roe");
		RequestsManagerTest.signin(me.account.familyPin, me.pin);

		// Sends the user-update broadcast through the app's own helper.
		SwrveManager.sendUserUpdateBroadcast(app);
		long deadline = System.currentTimeMillis() + 10000;
		// Polls until the server has recorded an initial app version for this user.
		while (!V3Users.initialAppVersions.containsKey(me.id) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The signed-in user's attributes take the initial app version from the server first.
		assertEquals("1", V3Users.initialAppVersions.get(me.id));
	}
}
