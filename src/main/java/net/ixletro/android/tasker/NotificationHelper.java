package net.ixletro.android.tasker;

import android.app.Notification;
import android.os.Build;

/** Builds the monitor's notification with the platform's notification priority where it has one. */
final class NotificationHelper {

	private NotificationHelper() {
	}

	/** Notification priorities exist from API 16. */
	static boolean hasPriority() {
		return Build.VERSION.SDK_INT >= 16;
	}

	/** Priority from Notification.PRIORITY_MIN (-2) to PRIORITY_MAX (2). */
	static void setPriority(Notification.Builder builder, int priority) {
		builder.setPriority(priority);
	}

	static Notification build(Notification.Builder builder) {
		return builder.build();
	}
}
