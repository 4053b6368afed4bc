package com.miritec.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fsp.android.h.R;

import com.miritec.android.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): runs the app's launcher activity under Robolectric with the server
 * replacement up, follows the screens it opens, then prints the screen shown and its visible
 * texts and saves a picture of it as target/screen.png. With -Dstart.signin=email:password the
 * server holds that account and the start signs in through the intro, welcome and sign-in
 * screens as a user would. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server.start();
		Application app = RuntimeEnvironment.getApplication();
		Activity shown = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String signin = System.getProperty("start.signin");
		if (signin != null) {
			String[] login = signin.split(":", 2);
			Server.addAccount(login[0], login[1], "New", "User");
			shown.findViewById(R.id.base_screen_background).performClick();
			shown.findViewById(R.id.base_screen_background).performClick();
			shown = follow(next(shown));
			shown.findViewById(R.id.wellcome_signin).performClick();
			shown = follow(next(shown));
			((EditText) shown.findViewById(R.id.login)).setText(login[0]);
			((EditText) shown.findViewById(R.id.password)).setText(login[1]);
			shown.findViewById(R.id.loginbtn).performClick();
			Intent after = next(shown);
			while (after != null && after.getComponent().getClassName().endsWith("ProgressAlert")) {
				after = next(shown);
			}
			shown = follow(after);
		}
		System.out.println("Screen: " + shown.getClass().getName());
		printTexts(shown.getWindow().getDecorView());
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/screen.png");
	}

	/** Opens the screen the intent names and the ones it goes on to; returns the last. */
	private static Activity follow(Intent intent) throws Exception {
		Activity shown = null;
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(screen, intent).setup().get();
			intent = next(shown);
		}
		return shown;
	}

	/** Waits up to five seconds for the screen to open another one, as its own threads decide. */
	private static Intent next(Activity activity) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			Shadows.shadowOf(activity.getMainLooper()).idle();
			Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				return started;
			}
			if (i > 5 && !activity.isFinishing()) {
				return null;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
