/*
 * Shows a dialog-styled screen where the user checks or edits a member's email address and sends
 * an invitation to it. The field starts with the base class's getMemberEmail(); on send, the
 * address is checked locally, then SendEmailTask runs inviteByEmail off the UI thread while
 * ProgressAlert is shown. The result is reported by a toast, and the screen then closes.
 */
package com.miritec.android.ui.alerts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.miritec.android.ui.addmember.BaseInviteMemberActivity;
import com.miritec.android.utils.Utils;

public class SendInviteAlert extends BaseInviteMemberActivity {
	@Override
	protected void unbindService() {
	}

	/**
	 * Request code used both to start ProgressAlert and to close it with finishActivity, so the
	 * two calls must use the same value.
	 */
	private static final int PROGRESS = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.send_invite_alert);

		// A translucent window background lets the calling screen show through around the alert.
		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		initUI();
	}

	/** Initialization of UI */
	private void initUI() {
		// X Close button
		findViewById(R.id.xclose_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		final EditText emailEditor = (EditText) findViewById(R.id.email);
		emailEditor.setText(getMemberEmail());
		// Send email
		findViewById(R.id.send_invite).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final String email = emailEditor.getText().toString();
						// Empty text is rejected before the validator runs; on any rejection the
						// screen stays open so the user can correct the address.
						if ((email.length() == 0)
								|| (!Utils.isValidEmailAddress(email))) {
							Toast toast = Toast.makeText(
									SendInviteAlert.this,
									"Please, enter valid email",
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							// A new task is built per tap because an AsyncTask instance can run
							// only once; each tap that passes validation starts its own send.
							SendEmailTask async = new SendEmailTask(email);
							async.execute();
						}
					}
				});
	}

	/**
	 * Send email with invitation
	 */
	private class SendEmailTask extends AsyncTask<Void, Void, Boolean> {
		private final String email;

		public SendEmailTask(String email) {
			this.email = email;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			return inviteByEmail(email);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the progress screen is up before the
			// send begins.
			Intent i = new Intent();
			i.setClass(SendInviteAlert.this, ProgressAlert.class);
			startActivityForResult(i, PROGRESS);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Closes the ProgressAlert started in onPreExecute; the screen then finishes whether
			// the send succeeded or not.
			finishActivity(PROGRESS);
			final String m = (result ? "Your email was sent successfully"
					: "An error occured");
			Toast toast = Toast
					.makeText(SendInviteAlert.this, m, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}
	}

}
