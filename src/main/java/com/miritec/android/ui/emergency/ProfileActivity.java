/*
 * Shows a family member's profile: name, status, photo, coordinates, accuracy and address, plus a
 * menu grid that opens EmergencyActivity for each category. The member comes from getFamilyMember
 * in BaseFamilyMemberActivity. Each time the screen starts, a worker thread resolves the address
 * and posts a message back through a Handler, which updates the location text. Tapping the photo
 * starts a chain: an image picker, then ImageUploadActivity, then reloading the photo file once
 * the upload reports RESULT_FIRST_USER.
 */
package com.miritec.android.ui.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.ui.BaseFamilyMemberActivity;
import com.miritec.android.utils.UIUtils;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

public class ProfileActivity extends BaseFamilyMemberActivity {	
	/**
	 * Message code the address thread sends to handler.
	 */
	private static final int UPDATE_ADDRESS = 0;

	/**
	 * Request codes for the upload screen and the image picker, which onActivityResult uses to
	 * tell the results apart.
	 */
	private static final int CHANGE_PICTURE = 1;

	private static final int SELECT_PICTURE = 2;
	
	/**
	 * Worker that resolves the address. It is kept so onStart and onStop can interrupt an earlier
	 * run.
	 */
	Thread thread = null;
	/**
	 * Runs on the thread that created the activity, so views can be changed here. Messages that
	 * arrive after finish() are ignored.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (!isFinishing()) {
	            switch (msg.what) {
	                case UPDATE_ADDRESS:
	                	FamilyMember fm = getFamilyMember();
	                	// With a non-empty locationUpdatedTime the text becomes "<address> (<ago
	                	// text>)"; otherwise only the address is shown.
	                	String loc_time = Utils.formatDateToAgoString(fm.locationUpdatedTime);
	                    String address = fm.getAddress();
	                    if (fm.locationUpdatedTime.length() > 0){
	                    	address += " (" + loc_time + ")";
	                    }
	                    ((TextView)findViewById(R.id.location)).setText(address);
	                    break;
	                default:
	                	break;
	            }
        	}
        }
    };
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.profile_screen);
		
		Log.v("ProfileActivity", "onCreate "+icicle+" intent "+getIntent());
		
		
		// Without a member no UI is built, and the views keep their layout defaults.
		if(getFamilyMember() != null){
			initUI();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onEvent("screen-profile");
		
		// Each start shows "Loading..." and launches a new lookup, interrupting any earlier thread
		// first.
		if (!isFinishing()){
			 
			((TextView)findViewById(R.id.location)).setText("Loading...");
			if (thread != null) {
				try {
					thread.interrupt();
				} catch (Exception ex) {
					Log.v("ProfileActivity", "interrupt exception", ex);
				}
			}

			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					// ensureAddress runs on the worker thread, and its result reaches the screen
					// only through the handler message.
					getFamilyMember().ensureAddress(ProfileActivity.this);


					handler.sendMessage(handler.obtainMessage(UPDATE_ADDRESS));
				}
			});

			thread.start();
		}
	}
	

	protected void onStop() {
		super.onStop();
		// Interrupts the lookup while the screen is hidden.
		if (thread != null){
			try{
				thread.interrupt();
			}catch(Exception ex){
				Log.v("ProfileActivity", "interrupt exception", ex);
			}
		}
	}	

	private void initUI() {
		UIUtils.insertLayout(this, R.layout.profile_data_view, R.id.data_holder);
		
		String status = "UNKNOWN";
		// Status text and its ARGB colour: HELP and OK each have their own colour, and any other
		// status shows UNKNOWN in the default colour.
		int color = 0xff1f5bab;
		if(getFamilyMember().status == FamilyMember.Status.STATUS_HELP){
			status = "HELP";
			color = 0xff87000d;
		} else if(getFamilyMember().status == FamilyMember.Status.STATUS_OK){
			status = "SAFE";
			color = 0xff006126;
		}
		
		((TextView)findViewById(R.id.first_name)).setText(getFamilyMember().firstName);
		((TextView)findViewById(R.id.last_name)).setText(getFamilyMember().lastName);
		TextView statusView = (TextView)findViewById(R.id.status_value);
		statusView.setText(status);
		statusView.setTextColor(color);
		
		String time = Utils.formatDateToAgoString(getFamilyMember().statusUpdatedTime);
		// The status date is set only when a time string came back; otherwise the view keeps its
		// layout text.
		if(time.length() > 0){
			String status_date = String.format("(%s)", time);
			((TextView)findViewById(R.id.status_date)).setText(status_date);
		}
		
		((ImageView)findViewById(R.id.member_photo)).setImageBitmap(getFamilyMember().getProfilePhotoBmp(this));
		
		// Coordinates are stored in microdegrees, so dividing by 1E6 gives degrees; for example
		// 37774929 becomes 37.774929 before it is passed to roundToSignificantFigure with 4.
		if(getFamilyMember().getPoint() != null){
			((TextView)findViewById(R.id.lat)).setText(String.valueOf(Utils.roundToSignificantFigure(getFamilyMember().getPoint().getLatitudeE6() / 1E6, 4)));
			((TextView)findViewById(R.id.lon)).setText(String.valueOf(Utils.roundToSignificantFigure(getFamilyMember().getPoint().getLongitudeE6() / 1E6, 4)));
			
			// Accuracy is treated as metres and converted at 3.28 feet per metre; for example 10
			// gives 32.8, which rounds to 33 feet.
			int feet = (int)Math.round(getFamilyMember().getAccuracy() * 3.28f);
			String txt = String.format("%s feet", feet);
			((TextView)findViewById(R.id.accuracy)).setText(txt);
		}
		
		findViewById(R.id.top_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		GridView grid = (GridView)findViewById(R.id.profile_menu);
		grid.setAdapter(new MenuListAdapter());
		// The grid position is passed as the category code, so the menu order must match
		// EmergencyActivity's codes 0 to 5.
		grid.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent i = createIntent(EmergencyActivity.class);
				i.putExtra("type", pos);
				startActivity(i);
			}
		});
		findViewById(R.id.member_photo).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The picker's answer comes back to onActivityResult with SELECT_PICTURE as its
				// request code.
				startActivityForResult(Intent.createChooser(intent, "Select Profile Picture"), SELECT_PICTURE);
				Log.v("ProfileActivity", "starting photo chooser");
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("ProfileActivity", "onActivityResult: requestCode = " +  requestCode + ", resultCode = " + resultCode + ", data = " + data);
		
		// A picked image goes straight to the upload screen, with its uri passed as the "file"
		// extra.
		if(resultCode==RESULT_OK && requestCode == SELECT_PICTURE)
		{
			Uri selectedImageUri = data.getData();

			Intent i = createIntent(ImageUploadActivity.class);
			i.putExtra("file", selectedImageUri);
			startActivityForResult(i, CHANGE_PICTURE);
		} 
		
		// After a successful upload, the photo is read again from the member's photoFile, which
		// the upload task has just rewritten.
		if(requestCode == CHANGE_PICTURE && resultCode == RESULT_FIRST_USER){
			((ImageView)findViewById(R.id.member_photo)).setImageBitmap(FileProvider.openBitmapFileFromAppStorage(getFamilyMember().photoFile, ProfileActivity.this));
		}
	}
	
	/**
	 * Menu for the profile grid. The count and items come from EmergencyActivity.emergency_titles
	 * while the visible text comes from menu_items, so the two arrays must keep the same length
	 * and order.
	 */
	public class MenuListAdapter extends BaseAdapter{
		final String[] menu_items = new String[]{"Emergency Contacts", "Conditions", "Medications", "Allergies", "Doctors", "Doctor's Emergency Instructions"};
		
        public int getCount() {
            return EmergencyActivity.emergency_titles.length;
        }

        public Object getItem(int position) {
            return EmergencyActivity.emergency_titles[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            // A fresh view is inflated for every row, and convertView is not reused.
            final View view = getLayoutInflater().inflate(R.layout.profile_menu_item, null);
            
			TextView txt_view = (TextView)view.findViewById(R.id.menu_text);
			txt_view.setText(menu_items[pos]);
			
            return view;
        }
	}
}
