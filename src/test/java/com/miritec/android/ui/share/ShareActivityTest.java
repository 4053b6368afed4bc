/*
 * Drives the share screen's three providers under Robolectric: each test fills fields, picks a
 * provider and taps send through send(), then checks what leaves the screen. Email is checked on
 * the chooser Intent, Facebook on the toast, and Twitter against a local Server whose stall() lets
 * the test show that the WebView client callbacks return without waiting for the server.
 */
package com.miritec.android.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.fsp.android.h.R;
import com.miritec.android.places.PlacesTest.Until;
import com.miritec.android.server.Server;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

	ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();

	void send(int provider) {
		share.findViewById(provider).performClick();
		share.findViewById(R.id.send_share_btn).performClick();
	}

	/**
	 * Depth-first search that returns the first WebView in v's tree, or null when there is none. A
	 * view that is not a ViewGroup ends the loop at once.
	 */
	static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (webView(((ViewGroup) v).getChildAt(i)) != null)
				return webView(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void byEmailTheMailChooserGetsTheFriendAndTheLinkForTheZipNearby() throws Exception {
		Address address = new Address(Locale.US);
		address.setPostalCode("94043");
		shadowOf(share.geocoder).setFromLocation(Arrays.asList(address));
		((EditText) share.findViewById(R.id.share_email)).setText("friend@example.com");
		((EditText) share.findViewById(R.id.share_name)).setText("Dee");
		send(R.id.email_btn);
		Intent chooser = null;
		// The chooser comes after background work, so this polls up to 100 times, 20 ms apart
		// (about 2 s), idling the main looper each round.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(share).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(text.toString().startsWith("Dear Dee,"));
		// The link ends with the postal code that the shadowed geocoder returned.
		assertTrue(text.getSpans(0, text.length(), URLSpan.class)[0].getURL().endsWith("/sex-offenders-94043"));
	}

	@Test
	public void onFacebookTheSignInThenThePostReportSuccess() {
		send(R.id.fb_btn);
		// The Facebook stub signs in and posts synchronously, so one idle is enough to produce the
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shared with Facebook.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onTwitterTheStatusReachesTwitterOnceTheAuthorizePageCallsBack() throws Exception {
		Server.start();
		((EditText) share.findViewById(R.id.social_data)).setText("Hello from the map");
		send(R.id.twitter_btn);
		WebView web = webView(share.twitterDialog.getWindow().getDecorView());
		final ShadowWebView browser = shadowOf(web);
		browser.performSuccessfulPageLoadClientCallbacks();
		// each step that waits for the server returns at once while the server is slow
		Thread busy = Server.stall();
		// Replays the finish of the HTML that was loaded with a base URL. If busy is still alive
		// right after, the call returned during the stall.
		browser.getWebViewClient().onPageFinished(web, browser.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(busy.isAlive());
		busy.interrupt();
		new Until() {
			public boolean done() {
				return browser.getLastLoadedUrl() != null;
			}
		}.await();

		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getLastLoadedUrl()).openConnection();
		// Not following redirects keeps the 302's Location header. That header is then passed to
		// shouldOverrideUrlLoading, as a WebView would do on a redirect.
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		busy = Server.stall();
		browser.getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
		assertTrue(busy.isAlive());
		busy.interrupt();
		// done() reads share.twitterDialog on each call, so this same Until also serves for the
		// second dialog below.
		Until closed = new Until() {
			public boolean done() {
				return !share.twitterDialog.isShowing();
			}
		};
		closed.await();

		assertTrue(Server.tweets.get(Server.tweets.size() - 1).endsWith(": Hello from the map"));
		assertEquals("Shared with Twitter.", ShadowToast.getTextOfLatestToast());

		// the next share posts with the token kept
		int tweets = Server.tweets.size();
		send(R.id.twitter_btn);
		web = webView(share.twitterDialog.getWindow().getDecorView());
		busy = Server.stall();
		// With the token kept, this first page finish alone leads to the post.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(busy.isAlive());
		busy.interrupt();
		closed.await();
		assertEquals(tweets + 1, Server.tweets.size());
	}
}
