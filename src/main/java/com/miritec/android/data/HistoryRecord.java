package com.miritec.android.data;

import com.google.android.maps.GeoPoint;
import com.miritec.android.utils.DateFormatter;

import java.util.Date;

/**
 * A place where a member stayed, from starting to ending. Records sort newest first.
 */
public class HistoryRecord implements Comparable<HistoryRecord> {
	private final GeoPoint point;
	private final String address;
	private final Date starting;
	private final Date ending;

	public HistoryRecord(GeoPoint point, String address, Date starting, Date ending) {
		this.point = point;
		this.address = address;
		this.starting = starting;
		this.ending = ending;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getAddressText() {
		return address;
	}

	public Date getStarting() {
		return starting;
	}

	/** "start - end", or the start alone when the two read the same. */
	public String getPeriodText() {
		String start = new DateFormatter(starting).formatAsHistoryDate();
		String end = new DateFormatter(ending).formatAsHistoryDate();
		return start.equals(end) ? start : start + " - " + end;
	}

	public int compareTo(HistoryRecord another) {
		return another.starting.compareTo(starting);
	}
}
