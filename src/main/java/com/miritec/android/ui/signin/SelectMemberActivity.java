/*
 * Lets the user pick a family member from a Spinner filled by
 * Model.getFamilyMembersWithAddMember(); the entry at index equal to the member count opens
 * AddMemberAlert instead. Picking a real member stores it in Model, binds Life360Service and shows
 * a ProgressAlert. When the binding reports onServiceConnected, sign-in uses the member's family
 * and personal PINs. onSignInResult then closes the progress screen and either opens MainActivity
 * or shows the failure reason. After AddMemberAlert returns result code 1, the list is rebuilt and
 * a member near its end is selected.
 */
package com.miritec.android.ui.signin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.safetymap.service.Life360ServiceConnection;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.ui.alerts.AddMemberAlert;
import com.miritec.android.ui.alerts.ProgressAlert;

import java.util.List;

public class SelectMemberActivity extends BaseActivity implements Life360ServiceConnection.Life360ServiceConnectionListener {
    
    /**
     * Request codes: PROGRESS for the progress screen, ADD_MEMBER for the add-member alert;
     * onActivityResult and finishActivity match on them.
     */
    final int PROGRESS = 0;
    final int ADD_MEMBER = 1;
    
    protected final static String LOG_TAG = "SelectMemberActivity";
    
    Spinner login = null;
    
    /**
     * Set on the tap, before bindService, so onServiceConnected can read its PINs.
     */
    FamilyMember  _selectedMember = null;
    FamilyMembersAdapter adapter = null;
    /**
     * Current service binding, or null when none is held; unbindService clears it.
     */
    Life360ServiceConnection _serviceConnection = null;
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == ADD_MEMBER) {
        	if (resultCode == 1) {
        		 // Only result code 1 from the add-member alert rebuilds the list; any other
        		 // result leaves the spinner unchanged.
        		 FamilyMember[] list = Model.getFamilyMembersWithAddMember();
                 
                 adapter = new FamilyMembersAdapter(this, R.layout.familymember_combobox_item, list);
                 login.setAdapter(adapter);
                 // Selects the entry two before the end. Example: three members plus the
                 // add-member entry give length 4, so index 2 is selected.
                 login.setSelection(list.length - 2);
        	}
        }
    }  
    
    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle,  R.layout.select_member_screen);
		
		initUI();
	}
    
    private void initUI() {
    	login = (Spinner)findViewById(R.id.login);
        
        FamilyMember[] list =  Model.getFamilyMembersWithAddMember();
        adapter = new FamilyMembersAdapter(this, R.layout.familymember_combobox_item, list);
        login.setAdapter(adapter);
    	
    	View btlogin = findViewById(R.id.bt_continue);
    	if (btlogin != null) {
		    btlogin.setOnClickListener(new View.OnClickListener() {
		    	
				public void onClick(View arg0) {
					// Positions below the member count are real members, the position equal to it
					// is the add-member entry, and anything higher does nothing.
					int index = login.getSelectedItemPosition();
					
					if (index < Model.getFamilyMembersList().size()) {
						_selectedMember = adapter.getItem(index);
						
						Model.addFamilyMember(_selectedMember, true);
						
						// A binding left from an earlier tap is dropped before the new one replaces it.
						unbindService();
						_serviceConnection = new Life360ServiceConnection(SelectMemberActivity.this);
						
						Intent service = new Intent();
					    service.setAction(Life360Service.getServiceFullName(SelectMemberActivity.this));
				    	
					    bindService(service, _serviceConnection.serviceConnection, BIND_AUTO_CREATE);
					    
					    Intent i = new Intent();
			    		i.setClass(SelectMemberActivity.this, ProgressAlert.class);
			        	// Request code PROGRESS matches finishActivity(PROGRESS) in onSignInResult,
			        	// which closes this progress screen.
			        	startActivityForResult(i, PROGRESS);
					}
					else if (index == Model.getFamilyMembersList().size()) {
						//add new member
						Intent i = new Intent();
			    		i.setClass(SelectMemberActivity.this, AddMemberAlert.class);
			        	startActivityForResult(i, ADD_MEMBER);
					}
				}
			});
		}
    	
    	// The welcome line is set only when at least one member exists.
    	if (Model.getFamilyMembersList().size() != 0) {
		    TextView family_txt = (TextView)findViewById(R.id.family_txt);
		    if (family_txt != null) {
			    String family = "";
			    
			    FamilyMember fm = Model.getAdminUser();
			    
			    if (fm != null)
			    	family = fm.lastName;
			    		
			    // Falls back to the first member's last name when there is no admin user or the
			    // admin's last name is empty. Example: admin "" and first member "Lee" give
			    // "Welcome Lee Family!".
			    if (family.length() == 0)
			    	family = (Model.getFamilyMembersList().get(0)).lastName;
			    
			    String txt = String.format("Welcome %s Family!", family);
			    family_txt.setText(txt);
		    }
    	}
    }
    
   

    
	@Override
	protected void unbindService() {
		// The null check makes a second call do nothing; the listener is detached before
		// unbinding.
		if (_serviceConnection != null) {
			_serviceConnection.removeListener();
			unbindService(_serviceConnection.serviceConnection);
			_serviceConnection = null;
		}
	}

	@Override
	public void onError(int errorNum, String errorMessage) {}

	@Override
	public void onInfoUpdated() {}

	@Override
	public void onLocationUpdated() {}

	@Override
	public void onServiceDisconnected() {}

	/**
	 * Success with signedin opens MainActivity; success without it only closes the progress
	 * screen; failure shows the reason as a centred toast.
	 */
	@Override
	public void onSignInResult(boolean success, boolean signedin, String reason) {
		finishActivity(PROGRESS);
		
		if (success) {
			if (signedin) {
				Intent i = new Intent();
				i.setClass(SelectMemberActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}
		else {
			Toast toast = Toast.makeText(SelectMemberActivity.this, reason, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onServiceConnected() {
		try {
			// A RemoteException from the service call is reported as a failed sign-in with the
			// server_fail text.
			_serviceConnection.api.signin(_selectedMember.familyPin, _selectedMember.personalPin);
 		} catch (RemoteException e) {
			onSignInResult(false, false, getString(R.string.server_fail));
		}
	}
	
	/**
	 * Every constructor sets the platform simple dropdown layout for the open list; getView draws
	 * the rows.
	 */
	public class FamilyMembersAdapter extends ArrayAdapter<FamilyMember> {
		
		public FamilyMembersAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}
		
		public FamilyMembersAdapter(Context context, int resource,
				FamilyMember[] objects) {
			super(context, resource, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}

		public FamilyMembersAdapter(Context context, int resource,
				int textViewResourceId, FamilyMember[] objects) {
			super(context, resource, textViewResourceId, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}

		public FamilyMembersAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}

		public FamilyMembersAdapter(Context context, int resource,
				int textViewResourceId, List<FamilyMember> objects) {
			super(context, resource, textViewResourceId, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}

		public FamilyMembersAdapter(Context context, int textViewResourceId,
				List<FamilyMember> objects) {
			super(context, textViewResourceId, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on each call, and convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.familymember_combobox_item, null);
			
			if (row != null) {
				FamilyMember fm = getItem(position);
				ImageView image = (ImageView)row.findViewById(R.id.familymember_image);
				TextView name = (TextView)row.findViewById(R.id.familymember_name);
				
				if (fm != null) {
					// The photo is loaded only when a file name is present and the bitmap opens;
					// otherwise the layout's default image stays.
					if (image != null && fm.photoFile != null && fm.photoFile.length() > 0) {
						Bitmap bmp = FileProvider.openBitmapFileFromAppStorage(fm.photoFile, SelectMemberActivity.this);
						
						if (bmp != null) {
							image.setImageBitmap(bmp);
						}
					}
					
					if (name != null)
						name.setText(fm.fullName);
				}
			}
			
			return row;
		}
	}

}
