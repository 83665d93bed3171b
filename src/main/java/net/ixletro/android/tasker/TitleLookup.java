package net.ixletro.android.tasker;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/** The title of the default sound of a RingtoneManager type (ringtone, notification, alarm). */
final class TitleLookup {

	private TitleLookup() {
	}

	/** Null when no default is set or it can't be read. */
	static String getDefaultTitle(Context context, int soundType) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, soundType);
		if (uri == null)
			return null;
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		return ringtone == null ? null : ringtone.getTitle(context);
	}
}
