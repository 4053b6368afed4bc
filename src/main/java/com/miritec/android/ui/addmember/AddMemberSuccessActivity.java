package com.miritec.android.ui.addmember;

import android.os.Bundle;
import android.view.View;

import com.miritec.android.ui.BaseAlert;

/**
 * Tells that the member was added. Its 103 passes up through the add-member screens, and the main
 * screen then refreshes the family gallery.
 */
public class AddMemberSuccessActivity extends BaseAlert {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		hideProgress();
		setMessage("The family member was added");
		setResult(103);
		getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
