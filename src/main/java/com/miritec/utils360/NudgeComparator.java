/*
 * Sorts nudges so the higher getPriority comes first: lhs 5 and rhs 2 give 2 - 5 = -3, so 5 goes
 * before 2.
 */
package com.miritec.utils360;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders nudges by priority, highest first.
 */
public class NudgeComparator implements Comparator<Nudge> {

	public NudgeComparator(Context context) {
	}

	@Override
	public int compare(Nudge lhs, Nudge rhs) {
		return rhs.getPriority() - lhs.getPriority();
	}
}
