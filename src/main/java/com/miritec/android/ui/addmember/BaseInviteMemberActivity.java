/*
 * Shared base for the add-member screens. It works out who the member is from the launch intent: a
 * "uid" extra loads an existing FamilyMember, and "fname"/"lname" extras set or override the
 * names. The helpers then use that state: passOn forwards it to the next screen, and the invite,
 * checkout and email helpers pick the existing-member or new-member request.
 */
package com.miritec.android.ui.addmember;

import android.content.Intent;
import android.os.Bundle;

import com.miritec.android.communication.http.requests.CheckoutGps;
import com.miritec.android.communication.http.requests.SignUp;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.BaseActivity;

public class BaseInviteMemberActivity extends BaseActivity {

	private String fname = "";
	private String lname = "";
	private FamilyMember fm = null;

	@Override
	protected void onCreate(Bundle icicle, int resId) {
		super.onCreate(icicle, resId);

		Intent i = getIntent();

		// The uid is read first, so name extras that arrive with it take priority over the stored
		// names.
		if (i.hasExtra("uid")) {

			String uid = i.getStringExtra("uid");
			fm = Model.getFamilyMember(uid);

			fname = fm.firstName;
			lname = fm.lastName;
		}

		if (i.hasExtra("fname")) {
			fname = i.getStringExtra("fname");
		}

		if (i.hasExtra("lname")) {
			lname = i.getStringExtra("lname");
		}
	}

	@Override
	protected void unbindService() {
	}

	/**
	 * An existing member travels as its uid alone; a new member travels as names, so the next
	 * screen's onCreate rebuilds the same state.
	 */
	protected void passOn(Intent intent) {
		if (isMemberExisting()) {
			intent.putExtra("uid", fm.uid);
		} else {
			intent.putExtra("fname", fname);
			intent.putExtra("lname", lname);
		}
	}

	/**
	 * An existing member gets the invite email sent again to the given address. A new member is
	 * created, and only a non-null returned id counts as success.
	 */
	protected Boolean inviteByEmail(String email) {
		return isMemberExisting() ? SignUp.resendInviteEmail(fm.uid, email) : (SignUp
				.sendAddMember(fname, lname, email) != null);
	}

	protected String sendGpsCheckout(CheckoutGpsInfo info) {
		return CheckoutGps.send(info, isMemberExisting() ? fm.uid : null);
	}

	/**
	 * Returns an empty string instead of null, so it can go straight into setText.
	 */
	protected String getMemberEmail() {
		return isMemberExisting() ? (fm.email == null ? "" : fm.email) : "";
	}

	protected Boolean isMemberExisting() {
		return fm != null;
	}
}
