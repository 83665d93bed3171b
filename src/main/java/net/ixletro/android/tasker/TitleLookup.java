/*
 * Looks up system sounds of one RingtoneManager type. getDefaultTitle turns the type's current
 * default URI into a display title. findByTitle scans the type's sound list for an exact title and
 * returns that row's URI.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.Cursor;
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

	/** The sound of the type with the title, or null. */
	static Uri findByTitle(Context context, int soundType, String title) {
		RingtoneManager rm = new RingtoneManager(context);
		rm.setType(soundType);
		Cursor c = rm.getCursor();
		if (c == null)
			return null;
		// This is a linear scan in which the first row with an equal title wins, so duplicate
		// titles give the earliest one. The title must not be null.
		while (c.moveToNext())
			if (title.equals(c.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
				return rm.getRingtoneUri(c.getPosition());
		return null;
	}
}
