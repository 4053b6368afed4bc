/*
 * Creates an account from an email and a password typed twice. Submit runs checkFillData, which
 * toasts the first failed check or, when all checks pass, opens the progress screen and returns
 * true. Only then does a worker thread call SignUp.sendCreate, and the outcome reaches the handler
 * as SUCCESS or FAILED. Success opens AddMemberActivity, sets result 101 and closes this screen.
 * Failure closes the progress screen and toasts SignUp.statusMessage, or the server_fail text when
 * that is empty.
 */
package com.miritec.android.ui.signin;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.alerts.MultipleAccountsAlert;
import com.miritec.android.ui.alerts.ProgressAlert;
import com.miritec.android.utils.Utils;

/** Screen to create a new family circle account with email address and password */

public class CreateAccountActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.create_account_screen);
		initUI();//set up listeners and controls
	}

	@Override
	protected void unbindService() {}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-signup");
	}

	/** Set up controls and listeners */
	private void initUI() {
		//get all user provided information
		v_login = (EditText) findViewById(R.id.reg_login);
		// The login field is prefilled with whatever Utils.retrieveEmail returns.
		v_login.setText(Utils.retrieveEmail(this));
		
		//back button
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
			
		});
		
		//set up text as hyperlink - brings you to screen showing what multiple accounts can do 
		TextView learn_more = (TextView) findViewById(R.id.reg_info_text);
		// The span offsets below depend on this exact text. 0–7 is "WARNING" (without the colon),
		// 0–55 runs through "family!", and 56–66 is "Learn More", with 66 the text length.
		// Changing the text means recomputing all of them.
		SpannableString text = new SpannableString("WARNING: Only create one account for your whole family! Learn More");
		text.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 55, 0);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent i = new Intent();
				i.setClass(CreateAccountActivity.this, MultipleAccountsAlert.class);
				startActivity(i);
			}
		};
		
		text.setSpan(new StyleSpan(Typeface.BOLD),0 , 7, 0);
		text.setSpan(clickableSpan, 56, 66, 0);
		text.setSpan(new ForegroundColorSpan(Color.BLUE), 56, 66, 0);
		text.setSpan(new StyleSpan(Typeface.BOLD), 56, 66, 0);
		// Without LinkMovementMethod the clickable span would not receive taps.
		learn_more.setMovementMethod(LinkMovementMethod.getInstance());
		learn_more.setText(text, TextView.BufferType.SPANNABLE);
		
		
		v_pwd = (EditText) findViewById(R.id.reg_password);
		v_cpwd = (EditText) findViewById(R.id.reg_c_password);
		
		//do not let spaces be entered in these fields
		InputFilter filter = new InputFilter() {
		    // Drops an insertion only when it is exactly one space; null keeps the input as typed.
		    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		        return source.subSequence(start, end).toString().equals(" ") ? "" : null;
		    }
		};
		v_login.setFilters(new InputFilter[] { filter });
		v_pwd.setFilters(new InputFilter[] { filter });
		v_cpwd.setFilters(new InputFilter[] { filter });

		//submit account information
		findViewById(R.id.reg_submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkFillData opens the progress screen itself when it returns true, so that
				// screen is already showing when the thread starts.
				if (checkFillData())
					new Thread(new Runnable() {
						@Override
						public void run() {
							String login = v_login.getText().toString();
							String pwd = v_pwd.getText().toString();
							// The invite code sent is the app's package name.
							String invite_code = getApplicationContext().getPackageName();
							String invite_src = getResources().getString(R.string.invite_src);
							if (SignUp.sendCreate(login, pwd, invite_code, invite_src))
								handler.sendMessage(handler.obtainMessage(SUCCESS));
							else
								handler.sendMessage(handler.obtainMessage(FAILED));
						}
					}).start();
			}
		});		

	}

	/** Error checking - make sure all info is present and valid */
	protected boolean checkFillData() {
		//email address and passwords must be filled in 

		if (v_login != null && v_pwd != null && v_cpwd != null) {
			// All three fields must be non-empty before any other check runs; otherwise the
			// combined email-and-password message is shown.
			if (v_login.getText().length() > 0 && v_pwd.getText().length() > 0
					&& v_cpwd.getText().length() > 0) {
				// check email
				if (!Utils.isValidEmailAddress(v_login.getText().toString())) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.pwd_error_enter_valid_email), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} 
				// check password
				else if (v_pwd.getText().length() < 6 || v_cpwd.getText().length() < 6) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.pwd_error_email_length), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				// password matching
				else if (!v_pwd.getText().toString().equals(v_cpwd.getText().toString())) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.pwd_error_not_match), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					
					// This side effect is why the caller does not open the progress screen itself.
					Intent i = new Intent();
					i.setClass(this, ProgressAlert.class);
					startActivityForResult(i, PROGRESS);
					return true;
				}
			} else {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.pwd_error_enter_valid_email_pwd), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		}

		// Also reached when any of the three views is null, and in that case no toast is shown.
		return false;
	}
	
	private EditText v_login = null;
	private EditText v_pwd = null;
	private EditText v_cpwd = null;
	
	final int FAILED = 0;
	final int SUCCESS = 1;
	final int ADD_MEMBER = 2;
	final int PROGRESS = 3;
	
	/**
	 * Built as the activity is constructed, so it exists before any submit click.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				finishActivity(PROGRESS);
				// Reads the static SignUp.statusMessage, because FAILED messages here carry no
				// obj.
				String message = SignUp.statusMessage;
				if (message == null || message.length() == 0)
					message = getString(R.string.server_fail);
				Toast toast = Toast.makeText(CreateAccountActivity.this, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
				
			case SUCCESS:
				finishActivity(PROGRESS);
				Intent i = new Intent();
				i.setClass(CreateAccountActivity.this, AddMemberActivity.class);
				i.putExtra("signup", true);
				startActivity(i);
				// Result code 101 is handed back to the starting activity, the same code
				// AcceptInvitationActivity uses on success.
				setResult(101);
				finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
}
