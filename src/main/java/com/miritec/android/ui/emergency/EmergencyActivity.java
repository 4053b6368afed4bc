/*
 * Shows one category of a family member's emergency profile as a grid of name and data rows. The
 * member and the category come from the "uid" and "type" intent extras. onCreate looks the member
 * up through Model and passes it to initUI. initUI copies the matching FamilyMember lists into the
 * two parallel lists of an EmergencyListAdapter and picks the footer text: an empty-state message
 * that also hides the data holder, or a note on where the data is edited. The adapter reads the
 * activity's _type field to choose its row layout, so _type is set before the grid gets its
 * adapter; tapped contact rows start a call or an email chooser.
 */
package com.miritec.android.ui.emergency;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmergencyActivity extends BaseActivity {
	/**
	 * Category codes, sent as the "type" extra. Each code is also an index into the three string
	 * arrays below, so their order must match these values.
	 */
	public static final int EMERGENCY_CONTACTS = 0;
	public static final int MEDICAL_CONDITIONS = 1;
	public static final int MEDICATIONS = 2;
	public static final int ALLERGIES = 3;
	public static final int DOCTORS = 4;
	public static final int DOCTORS_INSTRUCTIONS = 5;
	
	/**
	 * Short title for the screen header, indexed by category code.
	 */
	public static final String[] emergency_titles = new String[]{"Contacts", "Conditions", "Medications", "Allergies", "Doctors", "Instructions"};
	/**
	 * Long category name. It follows the member's first name in the heading and is put into the
	 * footer text when the category has data.
	 */
	public static final String[] emergency_names = new String[]{"Emergency Contacts", "Conditions and Special Needs", "Medications",  "Allergies", "Physician Info", "Emergency Instructions"};
	/**
	 * Singular label used to number rows, as in "Medication 2". Instructions rows never use it, so
	 * its entry is empty.
	 */
	public static final String[] item_names = new String[]{"Contact", "Condition", "Medication", "Allergy", "Doctor", ""};

	/**
	 * Left empty: this screen does no unbinding of its own.
	 */
	@Override
	protected void unbindService() {
	}
	
	/**
	 * Category being shown, read by EmergencyListAdapter.getView to choose a row layout. It stays
	 * -1 until initUI runs.
	 */
	int _type = -1;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.emergency_screen);

		String uid = getIntent().getStringExtra("uid");
    	
		// Without a non-empty uid there is no member to show, so a toast is shown and the activity
		// closes without building any UI.
		if(uid != null && uid.length() > 0){
			FamilyMember fm = Model.getFamilyMember(uid);
			initUI(fm);
		} else {
			Toast toast = Toast.makeText(EmergencyActivity.this, "Any info for the member", Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
	        
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Logs an analytics event each time the screen becomes visible, not only when it is
		// created.
		FlurryAgent.onEvent("screen-emergency");
	}
	private void initUI(FamilyMember fm){
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});

		// Category code from the caller; ProfileActivity sends the tapped grid position here.
		int type = getIntent().getIntExtra("type", -1);
		
		((TextView)findViewById(R.id.emergency_screen_title)).setText(emergency_titles[type]);

		TextView emergency_title = (TextView)findViewById(R.id.emergency_title);
		// The heading reads "<first name>'s <category name>", for example "...'s Medications".
		emergency_title.setText(String.format("%s's %s", fm.firstName, emergency_names[type]));
		// The member photo is drawn left of the heading at its own intrinsic size.
		Drawable d = new BitmapDrawable(fm.getPhotoBmp(EmergencyActivity.this));
		emergency_title.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		

		
		// Set before the adapter is attached, so every getView call sees the right category.
		_type = type;
		// Stays empty when the category has data. Otherwise it holds an HTML message with one %s
		// for the first name.
		String txt = "";
		GridView grid = (GridView)findViewById(R.id.emergency_menu);
		EmergencyListAdapter adapter = new EmergencyListAdapter();
		switch (type){
			case EMERGENCY_CONTACTS:
				// each channel is a contact type such as Voice or Email, paired with its data
				for (int i = 0; i < fm.emergencyContact_channel.size(); i++) {
					// Channels and data are paired by index, so emergencyContact_data must have at
					// least as many entries as the channel list.
					adapter.data_names.add(fm.emergencyContact_channel.get(i));
					adapter.data_items.add(fm.emergencyContact_data.get(i));
				}
				
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there are any emergency contacts in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				
				break;

			case MEDICAL_CONDITIONS:
				List<String> medical_items = fm.medicalInformation_medicalConditions;
				for (String str : medical_items) {
					// Each entry has the form "name : detail". The first piece becomes the row
					// title and the second the row body; for example "Asthma : uses inhaler" gives
					// "Asthma" and "uses inhaler".
					String[] res = TextUtils.split(str, " : ");
					adapter.data_names.add(res[0]);
					adapter.data_items.add(res[1]);
				}
				
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there are any conditions or special needs in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				break;

			case MEDICATIONS:
				List<String> medications = fm.medicalInformation_medications;
				for (String str : medications) {
					// Same "name : detail" format as the conditions list.
					String[] res = TextUtils.split(str, " : ");
					adapter.data_names.add(res[0]);
					adapter.data_items.add(res[1]);
				}
				
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there are any medications in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				
				break;
			case ALLERGIES:
				List<String> allergies = fm.medicalInformation_allergies;
				for (String str : allergies) {
					String[] res = TextUtils.split(str, " : ");
					adapter.data_names.add(res[0]);
					adapter.data_items.add(res[1]);
				}
				
			
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there are any allergies in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				
				break;
			case DOCTORS:
				List<String> doc_header = fm.doc_header;
				List<String> doc_content = fm.doc_content;
				// Headers and contents are parallel lists, so doc_content must be at least as long
				// as doc_header.
				for (int i = 0; i < doc_header.size(); i++) {
					adapter.data_names.add(doc_header.get(i));
					adapter.data_items.add(doc_content.get(i));
				}
				
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there is any physician information in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				
				break;
			case DOCTORS_INSTRUCTIONS:
				// Instructions form at most one row: a bold heading naming the member, with the
				// whole instructions text as its body.
				if (fm.emergencyInstructions.length() > 0){
					adapter.data_names.add(String.format("<b>If %s needs help, please do the following:</b>", fm.firstName));
					adapter.data_items.add(fm.emergencyInstructions);
				}
				
				if (adapter.data_names.size() == 0){
					txt = "It doesn't look like there are any emergency instructions in %s's profile. Add one at <b>www.familysafety.example</b>";
				}
				break;
			default:
				break;
		}
		
		TextView bottom_txt = (TextView)findViewById(R.id.emergency_bottom_text);
		
		// Empty state: the message replaces the list. The footer becomes a panel 100dp high with
		// weight 0, a 20dp top margin and 10dp side margins, and the data holder is hidden.
		if (txt.length() > 0){
			// Each empty-state message has exactly one %s, and it takes the first name.
			txt = String.format(txt, fm.firstName);
			bottom_txt.setText(new SpannedString(Html.fromHtml(txt)));
			bottom_txt.setBackgroundResource(R.drawable.emergency_menu_background);	
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, Utils.convertDipsToPixels(EmergencyActivity.this, 100));
			params.weight = 0;
			params.topMargin = Utils.convertDipsToPixels(EmergencyActivity.this, 20);
			params.rightMargin = Utils.convertDipsToPixels(EmergencyActivity.this, 10);
			params.leftMargin = Utils.convertDipsToPixels(EmergencyActivity.this, 10);
			bottom_txt.setLayoutParams(params);
			
			findViewById(R.id.data_holder).setVisibility(View.GONE);
		} else {
			// When there is data, the footer names the category instead, for example "Add, remove,
			// and edit Medications using ...".
			txt = "Add, remove, and edit %s using the <b>FamilyID Service</b> <br> at www.familysafety.example";
			txt = String.format(txt, emergency_names[type]);
			bottom_txt.setText(new SpannedString(Html.fromHtml(txt)));
		}
		
		
		// The adapter is attached even when it is empty; with no rows the grid shows nothing.
		grid.setAdapter(adapter);
	}
	
	/**
	 * Holds the rows as two parallel lists that initUI fills before the grid is set. data_names
	 * gives each row's title or contact channel, and data_items gives its body. The row count
	 * follows data_items.
	 */
	public class EmergencyListAdapter extends BaseAdapter{
		public ArrayList<String> data_names = new ArrayList<String>();
		public ArrayList<String> data_items = new ArrayList<String>();

		/**
		 * Bold row title made of the label, the 1-based row number and the entry name; for
		 * position 1 in allergies it gives "<b>Allergy 2: Peanuts</b>".
		 */
		private static final String item_name_template = "<b>%s %s: %s</b>";
		
        public int getCount() {
            return data_items.size();
        }

        public Object getItem(int position) {
            return data_items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Every call inflates a fresh view and ignores convertView, so no state carries over
         * between rows. The layout and the behaviour both depend on the outer _type.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            final View view;
            // Instructions row. Title and body are both rendered as HTML, and the title already
            // carries its own bold tags.
            if(_type == EmergencyActivity.DOCTORS_INSTRUCTIONS){
	            view = getLayoutInflater().inflate(R.layout.emergency_menu_item, null);
	            String txt = data_names.get(pos);
				TextView txt_view = (TextView)view.findViewById(R.id.emergency_name);
				txt_view.setText(new SpannedString(Html.fromHtml(txt)));
				
				txt_view = (TextView)view.findViewById(R.id.emergency_data);
				txt_view.setText(new SpannedString(Html.fromHtml(data_items.get(pos))));
            } else if (_type == EmergencyActivity.EMERGENCY_CONTACTS) {
	            view = getLayoutInflater().inflate(R.layout.emergency_contact_item, null);
	            // Only the "Email" and "Voice" channels get an icon and a tap action; any other
	            // channel shows just its data.
	            if (data_names.get(pos).equals("Email")){
	            	Drawable d = getResources().getDrawable(R.drawable.mail_icon); 
	            	((TextView)view.findViewById(R.id.data)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	            	view.setTag("Email");
	            }else if (data_names.get(pos).equals("Voice")){
	            	Drawable d = getResources().getDrawable(R.drawable.phone_icon); 
	            	((TextView)view.findViewById(R.id.data)).setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	            	view.setTag("Voice");
	            }
				TextView txt_view = (TextView)view.findViewById(R.id.data);
				txt_view.setText(new SpannedString(Html.fromHtml(data_items.get(pos))));
				// The click handler reads the channel and data back from this tag, not from the
				// row position.
				view.setTag(new EmergecyContactTag(data_names.get(pos), data_items.get(pos)));
				
				view.setOnClickListener(new OnClickListener(){
					public void onClick(View view) {
						EmergecyContactTag tag = (EmergecyContactTag)view.getTag();
						// Voice dials the number directly with ACTION_CALL, which Android allows
						// only with the CALL_PHONE permission.
						if (tag.type.equals("Voice")){
							Intent i = new Intent();
							i.setAction(Intent.ACTION_CALL);
							i.setData(Uri.parse("tel:" + tag.data));
							startActivity(i);
						} else if (tag.type.equals("Email")){
							// Email opens a chooser of apps that handle ACTION_SEND for plain
							// text. The contact is the recipient and the body is empty.
							Intent i = new Intent(android.content.Intent.ACTION_SEND);  
				             i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
				            		 tag.data
				             });
				             i.putExtra(android.content.Intent.EXTRA_TEXT, "");
				             String subj = "Emergency message"; 
				             // The subject names the signed-in user when there is one, giving
				             // "Emergency message from <first name>".
				             if (Model.getCurrentUser() != null){
				            	 subj = String.format("%s from %s", subj, Model.getCurrentUser().firstName);
				             }
				             i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
				             i.setType("text/plain");  
				             startActivity(Intent.createChooser(i, "Send email with:"));
						}
					}
				});
	            
            }else {
	            view = getLayoutInflater().inflate(R.layout.emergency_menu_item, null);
	            
	            String txt = data_names.get(pos);
				// Rows are numbered from 1, and the label is taken from item_names by category.
				String item_s = String.format(item_name_template, item_names[_type], String.valueOf(pos+1), txt);
				TextView txt_view = (TextView)view.findViewById(R.id.emergency_name);
				txt_view.setText(new SpannedString(Html.fromHtml(item_s)));
				
				txt_view = (TextView)view.findViewById(R.id.emergency_data);
				txt_view.setText(new SpannedString(Html.fromHtml(data_items.get(pos))));
            }
			
            return view;
        }
        
        /**
         * Pairs a contact's channel name with its data so the click listener can act on the tapped
         * row.
         */
        class EmergecyContactTag {
        	public String type = "";
        	public String data = "";
        	public EmergecyContactTag(String t, String d){
        		this.type = t;
        		this.data = d;
        	}
        }
	}
	
}
