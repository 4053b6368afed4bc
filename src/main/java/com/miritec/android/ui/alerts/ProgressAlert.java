package com.miritec.android.ui.alerts;

import android.os.Bundle;

import com.miritec.android.ui.BaseAlert;

/**
 * Shows progress while its caller works; the caller closes it with finishActivity. The text comes
 * from the "message" extra.
 */
public class ProgressAlert extends BaseAlert {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		hideButton();
		String message = getIntent().getStringExtra("message");
		setMessage(message != null ? message : "Please wait");
	}
}
