/*
 * Lists the current user's emergency contacts in a grid and lets each entry start a phone call or
 * an email. The adapter reads two parallel lists on the user, emergencyContact_channel and
 * emergencyContact_data, by the same index, so their order must match, and the count comes from
 * the data list. Each cell is inflated fresh, gets an icon for "Email" or "Voice", shows the data
 * parsed as HTML, and carries a tag with channel and data that its click handler reads. With no
 * current user the screen finishes without building the grid.
 */
package com.miritec.android.ui.checkin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseActivity;

public class EmergencyContactsActivity extends BaseActivity {
	/**
	 * Captured once in onCreate; the adapter reads its lists on every call rather than copying
	 * them.
	 */
	FamilyMember _fm = null;

	/** {@inheritDoc} */
	@Override
	protected void unbindService() {
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.emergency_contacts_screen);

		_fm = Model.getCurrentUser();
		// Finishes before the back button or grid are wired, so the adapter is never created with
		// a null user.
		if (_fm == null) {
			finish();
		} else {
			findViewById(R.id.back_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							finish();
						}
					});
			
			GridView grid=(GridView)findViewById(R.id.emergency_menu);
			EmergencyContactsListAdapter adapter=new EmergencyContactsListAdapter();
			grid.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Logs the screen-view analytics event each time the screen becomes visible.
		FlurryAgent.onEvent("screen-emergency-contacts");
	}
	
	public class EmergencyContactsListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Only the data list is counted, so the channel list must be at least as long for
			// getView's get(pos) to succeed.
			return _fm.emergencyContact_data.size();
		}

		@Override
		public Object getItem(int position) {
			return _fm.emergencyContact_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// List positions serve as item ids.
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// A new view is inflated on every call, with no parent attached, rather than reusing
			// convertView.
			View view = getLayoutInflater().inflate(R.layout.emergency_contact_item, null);
			String channel=_fm.emergencyContact_channel.get(pos);
			String data=_fm.emergencyContact_data.get(pos);
		
			// A channel other than "Email" or "Voice" gets no icon, and its click handler matches
			// neither branch and does nothing.
			if (channel.equals("Email")){
				TextView tw = (TextView) view.findViewById(R.id.data);
				tw.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.mail_icon), null, null, null);	
				view.setTag("Email");
			}
			else if (channel.equals("Voice")){
				TextView tw = (TextView) view.findViewById(R.id.data);
				tw.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.phone_icon), null, null, null);
				view.setTag("Voice");
			}
						
			TextView tw = (TextView) view.findViewById(R.id.data);
			// HTML parsing applies only to the displayed text; the click handler uses the raw data
			// string for the tel: URI or email address.
			tw.setText(new SpannedString(Html.fromHtml(data)));
			
			// This tag replaces the string tags set above and is what the click handler casts and
			// reads.
			view.setTag(new EmergecyListContactTag(channel,data));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					EmergecyListContactTag tag=(EmergecyListContactTag)view.getTag();
					if (tag.type.equals("Voice")){
						Intent i=new Intent();
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						i.setAction(Intent.ACTION_CALL);
						i.setData(Uri.parse("tel:" + tag.data));
						startActivity(i);
					}
					else if (tag.type.equals("Email")){
						 Intent i = new Intent(Intent.ACTION_SEND);
						 i.putExtra(Intent.EXTRA_EMAIL, new String[] { tag.data});
						 i.putExtra(Intent.EXTRA_TEXT, "");
						 String subject="Emergency message";
						 if (Model.getCurrentUser()!=null) {
							 // Appends the current user's first name, looked up again at click
							 // time; without a current user the plain subject is used.
							 subject=String.format("%s from %s",subject,Model.getCurrentUser().firstName);
						 }
						 i.putExtra(Intent.EXTRA_SUBJECT,subject);
						 i.setType("text/plain");
						 // The chooser lets the user pick which app sends the message.
						 startActivity(Intent.createChooser(i, "Send email with:"));
					}					
				}
			});			
			return view;
		}
		/**
		 * Holds a cell's channel and contact data so the shared click handler can act on the
		 * tapped view.
		 */
		class EmergecyListContactTag{
			public String type="";
			public String data="";
			public EmergecyListContactTag(String t,String d){
				type=t; data=d;
			}
		}
	}
}
