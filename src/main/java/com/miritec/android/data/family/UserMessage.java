package com.miritec.android.data.family;

/**
 * A message of the family feed, as the server sends it and DBProvider stores it.
 */
public class UserMessage {

	public String mid;
	public String sender;
	public String date;
	public String message;
	public boolean unread;
	public String channel;
	public FamilyMember.Status status;

	public UserMessage(String mid, String channel, String message, String date, FamilyMember.Status status, String sender, boolean unread) {
		this.mid = mid;
		this.channel = channel;
		this.message = message;
		this.date = date;
		this.status = status;
		this.sender = sender;
		this.unread = unread;
	}
}
