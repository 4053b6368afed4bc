/*
 * Base for screens about one family member, identified by a uid string in the launching Intent's
 * "uid" extra. The static createIntent methods build such intents, and the instance overloads pass
 * on the current uid so the next screen shows the same member. The wrapper reads the uid lazily
 * and looks the member up through Model. On an empty or absent uid, or an unknown member, it shows
 * a toast and finishes the activity, but it still returns the bad value.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;

public class BaseFamilyMemberActivity extends BaseActivity{
	
	 static final private String UID_EXTRA_KEY = "uid";
	 
	 /**
	  * Built at construction, before any intent is available, which is why the wrapper reads the
	  * intent only when first asked.
	  */
	 private FamilyMemberActivityWrapper fmInfo = new FamilyMemberActivityWrapper(this);

	/**
	 * Should unbind service (if it was bound at onStart()).<br>
	 * Declared in BaseActivity because onStop() and onDestroy() too common (to reduce code)
	 */
	@Override
	protected void unbindService() {
	}
	
	
	/**
	 * Example: createIntent(ctx, X.class, "42") returns an intent that targets X and carries uid
	 * "42".
	 */
	static public Intent createIntent(Context context, Class<?> cl, String uid ) {
		Intent i = createIntent(context, uid );
		i.setClass(context, cl);
		return i;
	}
	
	static public Intent createIntent(Context context, String uid ) {
		Intent i = new Intent();
		i.putExtra(UID_EXTRA_KEY, uid );
		return i;
	}
	
	public Intent createIntent( Class<?> cl ) {
		return createIntent(this, cl, getUid() );
	}
	
	public Intent createIntent() {
		return createIntent(this, getUid() );
	}
	
	protected FamilyMember getFamilyMember(){
		return fmInfo.getFamilyMember();
	}
	
	protected String getUid(){
		return fmInfo.getUid();
	}
	
	public static class FamilyMemberActivityWrapper{
		private FamilyMember fm = null;
		private String uid = null;
		private final Activity activity;
		
		public FamilyMemberActivityWrapper(Activity activity){
			this.activity = activity;
		}
		
		public FamilyMember getFamilyMember(){
			// A null lookup is not cached, so each call retries it and, on failure, shows another
			// toast and calls finish again.
			if(fm == null){
				String uid = getUid();
				fm = Model.getFamilyMember(uid);
			}
			if(fm == null){
				memberNotFound();
			}
			return fm;
		}
		
		public String getUid(){
			if(uid == null){
				// An empty uid is cached here but still reported as not found on every call.
				uid = activity.getIntent().getStringExtra(UID_EXTRA_KEY);
			}
			if(uid == null || uid.length() == 0){
				memberNotFound();
			}
			return uid;
		}
		
		private void memberNotFound(){
			Toast toast = Toast
			.makeText(activity, "No info for the member", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// finish does not stop the caller, which still receives the null or empty value.
			activity.finish();
		}
	}
}
