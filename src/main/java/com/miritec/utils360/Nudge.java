package com.miritec.utils360;

import android.content.Context;

/**
 * One nudge handed to NudgeService.registerNudges. NudgeService makes each through a public
 * constructor taking a Context.
 */
public abstract class Nudge {

	protected final Context context;

	public Nudge(Context context) {
		this.context = context;
	}

	/**
	 * Nudges of higher priority are tried first.
	 */
	public abstract int getPriority();

	/**
	 * False once the nudge has nothing more to show.
	 */
	public abstract boolean isAlive();

	public abstract boolean isActive(long now);

	/**
	 * Shows the nudge; false when it did not.
	 */
	public abstract boolean trigger();
}
