/*
 * Shows a help screen whose bottom text carries a tappable span that opens
 * AddMemberWithDeviceActivity, or a centered toast when six or more family members already exist.
 * The activity reports result code 105 by default, set in onCreate and again by the back button,
 * and onActivityResult keeps, replaces or passes on that code depending on what the add-member
 * screen returns.
 */
package com.miritec.android.ui.help;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.addmember.AddMemberWithDeviceActivity;

public class HowToTrackActivity extends BaseActivity {
    /**
     * Request code for the add-member screen; onActivityResult acts only on results carrying it.
     */
    private static final int ADD_MEMBER = 0;

    @Override
    protected void unbindService() {

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.how_to_track_screen);
        // Set up front so that leaving by any path without a later setResult still reports 105.
        setResult(105);
        findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(105);
                finish();
            }
        });

        String text = getString(R.string.how_to_track_bottom_txt);
        SpannableString ss = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View view) {
                // The member count from Model picks the branch: with five members the add screen
                // opens, with six or more only the toast appears.
                if (Model.getFamilyMembersList().size() < 6) {
                    Intent i = new Intent();
                    i.setClass(HowToTrackActivity.this, AddMemberWithDeviceActivity.class);
                    startActivityForResult(i, ADD_MEMBER);
                } else {
                    Toast toast = Toast.makeText(HowToTrackActivity.this, "Please, use www.familymap.example web-site to add more members", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        };

        // Characters 49-67 of the bottom text act as the "add member" link
        ss.setSpan(new StyleSpan(Typeface.BOLD), 49, 67, 0);
        // All four spans share the same range, so the resource text must be at least 67 characters
        // long or setSpan throws IndexOutOfBoundsException.
        ss.setSpan(clickableSpan, 49, 67, 0);
        ss.setSpan(new UnderlineSpan(), 49, 67, 0);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 49, 67, 0);
        TextView send_invitation = (TextView) findViewById(R.id.send_inivitation);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        send_invitation.setMovementMethod(LinkMovementMethod.getInstance());
        send_invitation.setText(ss, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_MEMBER) {
            // For 104 the toast is shown and the activity closes still reporting 105, since
            // setResult is not called on this path; any code other than 104 and 105 is passed on
            // to this activity's caller, while 105 leaves this screen open.
            if (resultCode == 104) {
                Toast toast = Toast.makeText(this, getString(R.string.member_not_added), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            } else if (resultCode != 105) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs a Flurry analytics event on every start, so returning from the add-member screen
        // counts again.
        FlurryAgent.onEvent("screen-how-to-trach");
    }
}
