/*
 * Keeps the monitor's notification working across API levels. On API 26 and later, build puts the
 * notification in the "monitor" channel, so createChannel must have run before it is posted.
 * Priority calls need API 16, which callers test with hasPriority.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Builds the monitor's notification with the platform's notification priority where it has one,
 * and from API 26 in the monitor's notification channel.
 */
final class NotificationHelper {

	private NotificationHelper() {
	}

	/** Notification priorities exist from API 16. */
	static boolean hasPriority() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** Priority from Notification.PRIORITY_MIN (-2) to PRIORITY_MAX (2). */
	static void setPriority(Notification.Builder builder, int priority) {
		// Notification.Builder.setPriority appears only at API 16, so callers check hasPriority
		// first.
		builder.setPriority(priority);
	}

	static final String CHANNEL_ID = "monitor";

	/** Creates the monitor's quiet notification channel (API 26 on); creating it again changes nothing. */
	static void createChannel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ActivityResolver.getAppName(context), NotificationManager.IMPORTANCE_LOW));
	}

	static Notification build(Notification.Builder builder) {
		// Below API 26 there are no channels, so the builder is used as is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.setChannelId(CHANNEL_ID);
		return builder.build();
	}
}
