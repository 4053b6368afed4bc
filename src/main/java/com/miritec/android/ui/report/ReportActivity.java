/*
 * Shows a translucent crash-report screen that gets a report string and a root-activity flag from
 * its intent extras, and lets the user close it or pass the report to an email app. Sending builds
 * an ACTION_SEND intent and starts it for result with request code 1; when the email app returns,
 * onActivityResult finishes the screen. If the report is null or no app can take the intent, the
 * send button simply closes the screen. On destruction, when the flag is set, it launches the
 * splash screen at once and also schedules a second launch about two seconds later through the
 * alarm manager.
 */
package com.miritec.android.ui.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.signin.SplashActivity;

public class ReportActivity extends BaseActivity {
	static final String MSG_SENDTO = "support@crashreports.example";
	static final String MSG_BODY = "Please help by sending this email.\n\nNo personal information is being sent (you can check by reading the rest of the email).";
	static final String MSG_SUBJECT_TAG = "Exception Report";
	static final String MSG_TYPE = "message/rfc822";
	
	/**
	 * Replaced in onCreate by the "report" extra, which is null if the extra is absent; a null
	 * report makes the send button only close the screen.
	 */
	String report = "";
	boolean causedByRootActivity = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.report_alert);
		
		report = getIntent().getStringExtra("report");
		// Defaults to false when the extra is missing, so onDestroy then restarts nothing.
		causedByRootActivity = getIntent().getBooleanExtra("causedByRoot", false);
		
		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		initUI();
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("alert-report");
	}

	private void initUI() {
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A false result means a null report or no email app, and the screen closes at
				// once; on true it stays open until onActivityResult sees request code 1.
				if(!sendCrashReport(report)){
					finish();
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If this alert was triggered by the root Activity, then we want to restart it.
		if (causedByRootActivity) {
	        Intent restartIntent = new Intent(Intent.ACTION_MAIN);
	        restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	        restartIntent.setClass(getBaseContext(), SplashActivity.class);
	        startActivity(restartIntent); 
	        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the
	        // alarm carries this restart intent.
	        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
	                restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        // RTC counts wall-clock time and does not wake a sleeping device; the launch is due
	        // about 2000 ms from now.
	        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
	                pendingIntent);
		}
	}

	/* Email Handling */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Matches the request code given to startActivityForResult in sendCrashReport; the
			// result code and data are not checked.
			case 1:
				// Close this screen when the email client returns
				finish();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Turn the received crash report into an email message, and offer to send
	 * it by email if possible.
	 * 
	 * @param report
	 *            the detailed crash report
	 * @return whether an email client application was found to send the crash
	 *         report
	 */
	Boolean sendCrashReport(String report) {
		Boolean result = false;
		if (report != null) {
			// For an app name of "Foo" the subject reads "Foo Exception Report".
			String subject = String.format("%s %s", getString(R.string.app_name), MSG_SUBJECT_TAG);
			String body = String.format("\n%s\n\n%s\n\n", MSG_BODY, report);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MSG_SENDTO });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.setType(MSG_TYPE);
			
			// Check whether an email client application is available
			Boolean availableResponse = getPackageManager().queryIntentActivities(intent, 0).size() > 0;
			// An empty list from queryIntentActivities means nothing handles message/rfc822, so
			// nothing is started and false is returned.
			if (availableResponse) {
				this.startActivityForResult(intent, 1);
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void unbindService() {
	}
}
