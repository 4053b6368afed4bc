/*
 * Shows a small profile card for a family member, opened through show(), which first centres and
 * zooms the map on that member. On creation it fills in the status bullet and the last-updated
 * time. It then starts a worker thread that resolves the member's address and posts UPDATE_ADDRESS
 * to the handler, which writes the address text on the UI thread. History and Full Profile close
 * the card before opening their screens.
 */
package com.miritec.android.ui.alerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.google.android.maps.MapController;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.ui.emergency.ProfileActivity;
import com.miritec.android.ui.history.HistoryActivity;
import com.miritec.android.ui.map.SafetyMapView;
import com.miritec.android.utils.Utils;

public class MiniProfileAlert extends BaseFamilyMemberActivity
{
	private Thread thread = null;
	/**
	 * Created with the activity, so it handles messages on the main thread, where view updates are
	 * allowed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The address lookup can finish after the card is closed; checking isFinishing skips
			// updates to a dying activity.
			if (!isFinishing())
			{
				switch (msg.what)
				{
					case UPDATE_ADDRESS:
					{
						if (!isFinishing())
						{
							TextView fam_member = (TextView)findViewById(R.id.fam_member);

							FamilyMember fm = getFamilyMember();
							if (!fm.isAddressSpecified())
							{
								fam_member.setText("Unable to load address");
							}
							else
							{
								String famMemberText = getFamilyMember().firstName;

								// The cast truncates the accuracy to whole meters, and any
								// negative value drops the "within N feet" clause.
								int accuracy = (int)getFamilyMember().getAccuracy();
								
								if (accuracy >= 0)
								{
									// Multiplies by 3.28 and rounds to an int. For example, 10 m
									// gives 32.8, which rounds to 33, so the text reads " is
									// within 33 feet of".
									int feet = Math.round((accuracy * 3.28f));		// convert meters to feet
									famMemberText += String.format(" is within %d feet of", feet);
								}
								
								fam_member.setText(famMemberText);
								
								TextView streetAddress = (TextView)findViewById(R.id.streetAddress);
								streetAddress.setText(fm.getAddress1());

								TextView cityAddress = (TextView)findViewById(R.id.cityAddress);
								cityAddress.setText(fm.getAddress2());
							}
						}
					}
					break;
				}
			}
		}
	};	
	
	private static final int UPDATE_ADDRESS = 0;

	
	/**
	 * Centres the map on the member at zoom 16, moves the view vertically by 80 dp, marks the
	 * member as selected and preloads the map. It then starts the card with the member's uid.
	 */
	public static void show(Context context, FamilyMember fm, SafetyMapView mapView)
	{
		MapController mc = mapView.getController();
        mc.setCenter(fm.getPoint());
        mc.setZoom(16);
        mc.scrollBy(0, -Utils.convertDipsToPixels(context, 80));
        
        mapView.setSelected(fm);
        mapView.preLoad();
        
        Intent i = createIntent(context, MiniProfileAlert.class, fm.uid);
        context.startActivity(i);
	}
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle, R.layout.miniprofile_alert);

		getWindow().setBackgroundDrawableResource(R.drawable.translucent);
		initUI();
	}


	private void initUI()
	{
		View xclose = findViewById(R.id.xclose_btn);
		xclose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		
		// Only STATUS_HELP gets the help bullet; every other status shows the safe bullet.
		final int bulletResId = (getFamilyMember().status == FamilyMember.Status.STATUS_HELP) ? R.drawable.bullet_status_help : R.drawable.bullet_status_safe;

		ImageView status_bullet = (ImageView)findViewById(R.id.status_bullet);
		status_bullet.setImageResource(bulletResId);
		
		// Last Updated
		final String time = Utils.formatDateToAgoString(getFamilyMember().locationUpdatedTime);
		// An empty "ago" string leaves the last-updated label as defined in the layout.
		if (time.length() > 0)
		{
			String status_date = String.format("Last Updated: %s", time);
			TextView location_last_updated = (TextView)findViewById(R.id.location_last_updated);
			location_last_updated.setText(status_date);
		}
		
		findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Finishing first keeps the card off the back stack, so Back from history
					// returns to the map.
					finish();
					
					Intent i = createIntent(HistoryActivity.class);
					startActivity(i);
				}
			});
		
		findViewById(R.id.btnFullProfile).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
					
					Intent i = createIntent(ProfileActivity.class);
					startActivity(i);
				}
			});
		
		// ensureAddress runs off the UI thread; the handler message then moves the result display
		// back onto the main thread.
		thread = new Thread(new Runnable() {
            public void run() {
				getFamilyMember().ensureAddress(MiniProfileAlert.this);
				handler.sendMessage(handler.obtainMessage(UPDATE_ADDRESS));
            }
        });
        thread.start();            
		
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Lowers the window's y offset by 90 dp, which moves the card relative to its gravity
		// position.
		p.y -= Utils.convertDipsToPixels(this, 90);
		getWindow().setAttributes(p);
	}
}
