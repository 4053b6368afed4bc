/*
 * Offers the GPS device and reports the user's choice to the caller through result codes: 105 from
 * back or by default, 106 from no-thanks. Buy opens GpsCheckoutActivity with request code 102, and
 * the link in the description opens GpsDetailsAlert. When checkout returns anything but 105,
 * onActivityResult adopts that code and closes, so an outcome from deeper screens reaches the
 * original caller.
 */
package com.miritec.android.ui.gpscheckout;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.ui.addmember.BaseInviteMemberActivity;
import com.miritec.android.ui.alerts.GpsDetailsAlert;

public class GpsBuyActivity extends BaseInviteMemberActivity
{
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.gps_buy_screen);

        // This default result means that leaving by the system back key reports the same 105 as
        // the back button.
        setResult(105);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(105);
                finish();
            }
        });

        findViewById(R.id.no_thanks_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                setResult(106);
                finish();
            }
        });

        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent();
                passOn(intent);

                intent.setClass(GpsBuyActivity.this, GpsCheckoutActivity.class);
                startActivityForResult(intent, 102);
            }
        });

        TextView text_view = (TextView) findViewById(R.id.gps_txt);
        SpannableString str = new SpannableString("Our palm size GPS tracking device will allow you to track people, pets or things with this app! Full Details");
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent();
                passOn(intent);
                intent.setClass(GpsBuyActivity.this, GpsDetailsAlert.class);
                startActivity(intent);
            }
        };

        // Offsets 96 to 108 cover exactly the trailing "Full Details": the prefix through "app! "
        // is 96 characters and the link adds 12. Editing the sentence means recomputing all three
        // ranges.
        str.setSpan(clickable, 96, 108, 0);
        str.setSpan(new ForegroundColorSpan(0xff0000ff), 96, 108, 0);
        str.setSpan(new StyleSpan(Typeface.BOLD), 96, 108, 0);

        // Without LinkMovementMethod the ClickableSpan would be drawn but would not react to taps.
        text_view.setMovementMethod(LinkMovementMethod.getInstance());
        text_view.setText(str, TextView.BufferType.SPANNABLE);
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onEvent("screen-buy-gps");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Checkout returns 105 from its back button and as its default, so on that code this
        // screen stays open.
        if (requestCode == 102 && resultCode != 105)
        {
            setResult(resultCode);
            finish();
        }
    }
}
