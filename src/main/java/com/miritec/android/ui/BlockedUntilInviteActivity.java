/*
 * A screen that blocks the user until they invite someone, with texts looked up through
 * SwrveStrings by the device language. On creation it records an analytics event, hides the action
 * bar and starts EmployeeServiceTask for the current member when one exists. The logout path uses
 * ProceedTask, which shows a progress dialog, clears the session in the background, broadcasts a
 * Swrve user update and opens the intro screen. ContactsCountLoader counts contacts that have a
 * phone number and reports the result through a callback. Any successful activity result opens the
 * main screen.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.app.ActionBar;
import android.widget.Button;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.data.CirclesManager;
import com.miritec.android.data.Model;
import com.flurry.android.FlurryAgent;
import com.miritec.android.fue.LoginScreens.FueSettings;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.swrve.SwrveManager;
import com.miritec.android.swrve.SwrveStrings;
import com.miritec.android.ui.account.EmployeeServiceTask;
import com.miritec.android.ui.base.NewBaseFragmentActivity;
import com.miritec.android.ui.dialogs.ProgressDialogFragment;
import com.miritec.android.ui.share.ShareActivity;
import com.miritec.android.ui.signin.IntroActivity;

import java.util.Locale;

public class BlockedUntilInviteActivity extends NewBaseFragmentActivity{
    ResultHolder resultHolder;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, BlockedUntilInviteActivity.class);
        // Clearing the task removes the activities behind this screen, so Back cannot return to
        // them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // The transition override must follow startActivity to apply to this launch.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FlurryAgent.onEvent("blocked-until-invite");

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // With no current member, no task is started and resultHolder stays null.
        FamilyMember me = CirclesManager.getInstance(this).getCurrentMember();
        if (me != null) {
            resultHolder = new ResultHolder();
            EmployeeServiceTask employeeServiceTask = new EmployeeServiceTask(this, me.getFirstName(), me.getLastName(), me.getEmail(), resultHolder);
            employeeServiceTask.execute();
        }

        Locale current = Locale.getDefault();
        // The two-letter language code, for example "en", selects the localized strings.
        String language = current.getLanguage();

        TextView header = (TextView) findViewById(R.id.header);
        header.setText(SwrveStrings.getString(this, language, SwrveStrings.Key.BlockedUntilInviteHeader));

        TextView body = (TextView) findViewById(R.id.body);
        body.setText(SwrveStrings.getString(this, language, SwrveStrings.Key.BlockedUntilInviteBody));

        Button buttonContinue = (Button) findViewById(R.id.btn_continue);
        buttonContinue.setText(SwrveStrings.getString(this, language, SwrveStrings.Key.BlockedUntilInviteButton));
        buttonContinue.setOnClickListener(new BlockedUntilInviteContinueListener(this));

        Button buttonLogout = (Button) findViewById(R.id.btn_logout);
        buttonLogout.setOnClickListener(new BlockedUntilInviteLogoutListener(this));
    }

    class ProceedTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialogFragment progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialogFragment.newInstance(false);
            // The dialog is shown on the main thread before the background logout starts.
            progressDialog.show(getSupportFragmentManager(), null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread: it stops the service, logs out the share state, logs the
            // user out of the database, then resets the Model singleton.
            stopService(new Intent(Life360Service.getServiceFullName(BlockedUntilInviteActivity.this)));
            ShareActivity.logout(BlockedUntilInviteActivity.this);
            DBProvider.logoutUser();
            Model.resetInstance();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onProceedDone(result);
        }

        protected final void onProceedDone(Void result) {
            // The broadcast goes out only after the background logout has finished.
            SwrveManager.sendUserUpdateBroadcast(BlockedUntilInviteActivity.this);

            // Both branches open IntroActivity.
            if (FueSettings.isFueEnabled()) {
                startActivity(new Intent(BlockedUntilInviteActivity.this, IntroActivity.class));
            } else {
                startActivity(new Intent(BlockedUntilInviteActivity.this, IntroActivity.class));
            }
            dismissProgressDialog();
            BlockedUntilInviteActivity.this.finish();
        }

        protected void dismissProgressDialog() {
            // The dialog is dismissed only while it is resumed, since dismissing a fragment after
            // its state is saved can fail.
            if (progressDialog != null && progressDialog.isResumed())
                progressDialog.dismiss();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.blocked_invite_activity;
    }

    static class ContactsCountLoader extends CallbackTask<Integer> {

        private final Context context;

        public ContactsCountLoader(Activity activity, CallbackTask.Callback<Integer> callback) {
            super(activity, callback);
            this.context = activity;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return countContacts(params);
        }

        protected Integer countContacts(Void... params) {

            // The bare HAS_PHONE_NUMBER column as the selection keeps only rows where that flag is
            // non-zero.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER, null, null);

            if (cursor != null) {
                int totalContacts = cursor.getCount();
                cursor.close();

                return totalContacts;
            }
            // The callback can receive null when the query returns no cursor.
            return null;
        }
    }

    ContactsCountLoader contactsLoader;

    /**
     * Built when the field is initialized, holding this activity.
     */
    CallbackTask.Callback<Integer> contactsCallback = new BlockedUntilInviteContactsCallback(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK opens MainActivity, and this screen is not finished.
        if(resultCode == Activity.RESULT_OK){
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

    }
}
