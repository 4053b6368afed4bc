/*
 * Robolectric tests that work each screen by clicks and check which screen it starts next, what it
 * returns and what the in-process Server recorded. signIn opens the database provider, starts the
 * Server and signs a new account in. open builds and sets up a screen, while next and save poll
 * the main looper with short sleeps as the screens' worker threads answer. Results are fed back to
 * a caller by hand through receiveResult, and tearDown closes the database provider and resets the
 * Model after every test.
 */
package com.miritec.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.RequestsManagerTest;
import com.miritec.android.server.Server;
import com.miritec.android.ui.addmember.AddMemberSetupActivity;
import com.miritec.android.ui.addmember.AddMemberSuccessActivity;
import com.miritec.android.ui.addmember.AddMemberWithDeviceActivity;
import com.miritec.android.ui.alerts.DatePickerAlert;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.ui.emergency.ImageUploadActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutActivity;
import com.miritec.android.ui.gpscheckout.GpsCheckoutSuccessActivity;
import com.miritec.android.ui.help.HelpActivity;
import com.miritec.android.ui.help.HowToTrackActivity;
import com.miritec.android.ui.signin.CreateAccountActivity;
import com.miritec.android.ui.signin.IntroActivity;
import com.miritec.android.ui.signin.SigninActivity;
import com.miritec.android.ui.signin.WellcomeActivity;
import com.miritec.android.ui.tour.TourActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The intro, tour, help, tracker checkout, add-member and photo upload screens, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() {
		DBProvider.close();
		Model.resetInstance();
	}

	/**
	 * setup runs the screen through create, start and resume before it is returned.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that activity opened next, waiting for its worker threads. */
	static Intent next(Activity activity, Class<?> expected) throws InterruptedException {
		// Polls up to 200 times, about 10 s. Each read removes the intent from the queue, so
		// intents for other screens met on the way are dropped.
		for (int i = 0; i < 200; i++) {
			shadowOf(activity.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(expected.getName())) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(expected.getSimpleName() + " was not opened");
	}

	/** Taps Save on the upload screen and waits for it to close; gives its result code. */
	static int save(ImageUploadActivity upload) throws InterruptedException {
		upload.findViewById(R.id.bt_save).performClick();
		// Waits at most about 10 s for the screen to finish; if it never does, the code read is
		// whatever result was set by then.
		for (int i = 0; i < 200 && !upload.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(upload.getMainLooper()).idle();
		}
		return shadowOf(upload).getResultCode();
	}

	static Server.Account signIn() throws InterruptedException {
		DBProvider.getInstance(RuntimeEnvironment.getApplication());
		Server.start();
		// The nanoTime suffix gives every call its own address, so no two calls register the same
		// email.
		Server.Member mom = Server.addAccount("pat" + System.nanoTime() + "@example.com", "secret1", "Pat", "Ray");
		assertEquals(2, RequestsManagerTest.signin(mom.account.familyPin, mom.pin).what);
		return mom.account;
	}

	@Test
	public void theIntroLeadsToTheWelcomeScreenThatOffersSignInAccountAndTour() throws Exception {
		IntroActivity intro = open(IntroActivity.class, null);
		// The first tap on the background starts nothing; only the second opens the welcome
		// screen.
		intro.findViewById(R.id.base_screen_background).performClick();
		assertNull(shadowOf(intro).getNextStartedActivity());
		intro.findViewById(R.id.base_screen_background).performClick();
		next(intro, WellcomeActivity.class);

		WellcomeActivity welcome = open(WellcomeActivity.class, null);
		welcome.findViewById(R.id.wellcome_tour).performClick();
		next(welcome, TourActivity.class);
		welcome.findViewById(R.id.wellcome_create).performClick();
		next(welcome, CreateAccountActivity.class);
		welcome.findViewById(R.id.wellcome_signin).performClick();
		Intent signin = next(welcome, SigninActivity.class);
		// Handing the sign-in screen's result code 101 back to the welcome screen must make it
		// finish.
		shadowOf(welcome).receiveResult(signin, 101, null);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void theToursLastSlideFadesInContinueWhichEndsTheTour() {
		TourActivity tour = open(TourActivity.class, null);
		// Ten presses of the right arrow reach the tour's last slide, whose continue button fades
		// in.
		for (int i = 0; i < 10; i++) {
			tour.findViewById(R.id.right).performClick();
		}
		View go = tour.findViewById(R.id.continue_btn);
		// Robolectric draws nothing: the test plays the fade's frames
		long start = AnimationUtils.currentAnimationTimeMillis();
		// Frames are played 250 ms apart for at most 2 s, stopping as soon as the button turns
		// visible.
		for (long t = start; go.getVisibility() != View.VISIBLE && t < start + 2000; t += 250) {
			go.getAnimation().getTransformation(t, new Transformation());
		}
		assertEquals(View.VISIBLE, go.getVisibility());
		go.performClick();
		assertTrue(tour.isFinishing());
	}

	@Test
	public void aSlidingPanelThatSlidOutComesBackWhenExpanded() {
		SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication());
		panel.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
		// Two toggles start the slide out, and its frames at the start and 200 ms later leave the
		// panel gone. One more toggle shows it again at once.
		panel.toggle();
		panel.toggle();
		// the slide out's frames, played as in the tour test
		long start = AnimationUtils.currentAnimationTimeMillis();
		panel.getAnimation().getTransformation(start, new Transformation());
		panel.getAnimation().getTransformation(start + 200, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());
		panel.toggle();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void helpLeadsToHowToTrackWhoseLinkAddsAMember() throws Exception {
		HelpActivity help = open(HelpActivity.class, null);
		help.findViewById(R.id.help_how_to_track).performClick();
		// The intent the help screen started is reused, so the how-to screen gets the same extras.
		HowToTrackActivity howTo = open(HowToTrackActivity.class, next(help, HowToTrackActivity.class));

		TextView text = (TextView) howTo.findViewById(R.id.send_inivitation);
		((Spanned) text.getText()).getSpans(49, 67, ClickableSpan.class)[0].onClick(text);
		next(howTo, AddMemberWithDeviceActivity.class);
	}

	@Test
	public void aTrackerIsBoughtWithThePickedExpiryOnlyWhenBillingAccepts() throws Exception {
		signIn();
		GpsCheckoutActivity checkout = open(GpsCheckoutActivity.class, new Intent().putExtra("fname", "Kim").putExtra("lname", "Ray"));
		// Focusing the expiry field, with no click, is what opens the date picker.
		checkout.findViewById(R.id.expire).requestFocus();
		Intent pick = next(checkout, DatePickerAlert.class);
		DatePickerAlert picker = open(DatePickerAlert.class, pick);
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2030, 2, 1);
		picker.findViewById(R.id.date_picker_ok).performClick();
		// The picker's result code and intent are handed to the checkout screen by hand, as the
		// two were built separately.
		shadowOf(checkout).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("03/2030", ((EditText) checkout.findViewById(R.id.expire)).getText().toString());

		// Each of these fields gets the value 1. The names are set apart so the order's cc_name
		// reads Kim Ray.
		int[] fields = {R.id.qty, R.id.card_number, R.id.zip, R.id.address1, R.id.city, R.id.ship_zip};
		for (int id : fields) {
			((EditText) checkout.findViewById(id)).setText("1");
		}
		((EditText) checkout.findViewById(R.id.fname)).setText("Kim");
		((EditText) checkout.findViewById(R.id.lname)).setText("Ray");
		checkout.findViewById(R.id.continue_btn).performClick();
		next(checkout, ProgressAlert.class);
		// Waits about 10 s at most for the decline toast; with billing refused, no order may be
		// kept.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(checkout.getMainLooper()).idle();
		}
		assertEquals("The card was declined", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Server.orders.size());

		// The finally block restores refusal and clears orders, because Server.orders is static
		// and outlives this test.
		Server.setBillingAccepts(true);
		try {
			checkout.findViewById(R.id.continue_btn).performClick();
			Intent success = next(checkout, GpsCheckoutSuccessActivity.class);
			assertEquals("03", Server.orders.get(0).get("cc_expiry_month"));
			assertEquals("Kim Ray", Server.orders.get(0).get("cc_name"));
			GpsCheckoutSuccessActivity done = open(GpsCheckoutSuccessActivity.class, success);
			done.findViewById(R.id.base_alert_btn).performClick();
			// The success screen's result code goes back to checkout, which must then finish with
			// 103.
			shadowOf(checkout).receiveResult(success, shadowOf(done).getResultCode(), null);
			assertEquals(103, shadowOf(checkout).getResultCode());
			assertTrue(checkout.isFinishing());
		} finally {
			Server.setBillingAccepts(false);
			Server.orders.clear();
		}
	}

	@Test
	public void aMemberInvitedByEmailIsAddedAndTheSuccessPassesUp() throws Exception {
		Server.Account family = signIn();
		AddMemberSetupActivity setup = open(AddMemberSetupActivity.class, new Intent().putExtra("fname", "Lou").putExtra("lname", "Ray"));
		((EditText) setup.findViewById(R.id.email)).setText("lou@example.com");
		setup.findViewById(R.id.continue_btn).performClick();
		// The progress alert is run from its intent only to read its message.
		ProgressAlert progress = open(ProgressAlert.class, next(setup, ProgressAlert.class));
		assertEquals("Please wait", ((TextView) progress.findViewById(R.id.base_alert_message)).getText().toString());

		Intent success = next(setup, AddMemberSuccessActivity.class);
		// The invited member follows the signed-in member, at index 1.
		assertEquals("Lou", family.members.get(1).first);
		AddMemberSuccessActivity done = open(AddMemberSuccessActivity.class, success);
		done.findViewById(R.id.base_alert_btn).performClick();
		shadowOf(setup).receiveResult(success, shadowOf(done).getResultCode(), null);
		assertEquals(103, shadowOf(setup).getResultCode());
		assertTrue(setup.isFinishing());
	}

	/** The gallery's picture rows: the file of each picture in the DATA column; a scanned file (a camera's output) becomes that file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test or by call, and read by every query.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Records the scanned path as the picture's file and answers with the fixed content Uri
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			path = arg;
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}

		/**
		 * Every query gets one row holding path, so a null path gives the screen no file to load.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPickedPictureIsZoomedAndUploadedAsTheMembersPhoto() throws Exception {
		Server.Account family = signIn();
		Intent pick = new Intent().putExtra("uid", Model.getCurrentUser().uid).putExtra("file", Uri.parse("content://media/external/images/media/1"));
		// Gallery is registered under the media authority with no path, so the first open finds no
		// file and shows the load error.
		Gallery.path = null;
		Robolectric.setupContentProvider(Gallery.class, "media");
		open(ImageUploadActivity.class, pick);
		assertEquals("Can't load picture", ShadowToast.getTextOfLatestToast());

		// A blank 400 by 400 PNG written to the cache directory becomes the picture the gallery
		// returns.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = picture.getPath();
		OAuth.OAuthToken token = DBProvider.getActiveUserOAuth();
		// With the token's second part replaced, the upload is refused: the screen cancels and
		// member 0 keeps no photo.
		DBProvider.saveActiveUserOAuth(new OAuth.OAuthToken(token.getToken(), "forged"));
		assertEquals(Activity.RESULT_CANCELED, save(open(ImageUploadActivity.class, pick)));
		assertNull(family.members.get(0).photo);

		DBProvider.saveActiveUserOAuth(token);
		ImageUploadActivity upload = open(ImageUploadActivity.class, pick);
		((ZoomControls) upload.findViewById(R.id.zoom)).getChildAt(0).performClick();
		// A successful save returns RESULT_FIRST_USER and then opens the progress alert. The id
		// stored as member 0's photo must be a key of Server.photos.
		assertEquals(Activity.RESULT_FIRST_USER, save(upload));
		next(upload, ProgressAlert.class);
		assertTrue(Server.photos.containsKey(family.members.get(0).photo));
	}
}
