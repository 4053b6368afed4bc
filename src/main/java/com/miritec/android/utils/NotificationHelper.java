/*
 * Collects a notification's settings on a Notification.Builder through chained setters that each
 * return this, and show() builds it and posts it through the NotificationManager under the stored
 * id. The constructor already sets the app's label as the title and the ONGOING icon, so show()
 * works with no setter called. setType only swaps the small icon.
 */
package com.miritec.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Builds one notification and posts it through the NotificationManager under its id.
 */
public class NotificationHelper {

	/**
	 * The kind of notification: it gives the status bar icon.
	 */
	public enum Type {
		ONGOING(android.R.drawable.stat_notify_sync);

		/**
		 * The drawable resource id that the constructor and setType hand to the builder as the
		 * small icon.
		 */
		final int icon;

		Type(int icon) {
			this.icon = icon;
		}
	}

	private final Context context;
	private final Notification.Builder builder;
	/**
	 * Stays 0 until setId is called. NotificationManager.notify replaces an earlier notification
	 * posted under the same id, so a second show() with an unchanged id updates it instead of
	 * adding one.
	 */
	private int id;

	public NotificationHelper(Context context) {
		this.context = context;
		builder = new Notification.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setSmallIcon(Type.ONGOING.icon);
	}

	public NotificationHelper setId(int id) {
		this.id = id;
		return this;
	}

	public NotificationHelper setText(String text) {
		builder.setContentText(text);
		return this;
	}

	public NotificationHelper setIntent(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public NotificationHelper setPriority(int priority) {
		builder.setPriority(priority);
		return this;
	}

	public NotificationHelper setType(Type type) {
		builder.setSmallIcon(type.icon);
		return this;
	}

	public NotificationHelper setCancelable(boolean cancelable) {
		builder.setAutoCancel(cancelable);
		return this;
	}

	public NotificationHelper setOngoing(boolean ongoing) {
		builder.setOngoing(ongoing);
		return this;
	}

	public void show() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(id, builder.build());
	}
}
