/*
 * Turns a Location into one comma-separated line and back, so a saved location survives as a
 * preference string. decode accepts only the five-field shape encode writes and gives null for
 * anything else.
 */
package net.ixletro.android.tasker;

import android.location.Location;

/**
 * The text form the service keeps its last locations in (preferences file of saved locations):
 * "provider,latitude,longitude,accuracy,time".
 */
final class LocationCodec {

	private LocationCodec() {
	}

	static String encode(Location location) {
		return location.getProvider() + "," + location.getLatitude() + "," + location.getLongitude() + ","
				+ location.getAccuracy() + "," + location.getTime();
	}

	/** The location written by encode, or null when the text isn't one. */
	static Location decode(String text) {
		if (text == null)
			return null;
		// Example: "gps,51.5,-0.1,12.0,1700" splits into five parts. Java's number-to-text forms
		// use a dot and never a comma, so the numbers themselves never add parts.
		String[] parts = text.split(",");
		if (parts.length != 5)
			return null;
		try {
			Location location = new Location(parts[0]);
			location.setLatitude(Double.parseDouble(parts[1]));
			location.setLongitude(Double.parseDouble(parts[2]));
			location.setAccuracy(Float.parseFloat(parts[3]));
			location.setTime(Long.parseLong(parts[4]));
			return location;
		} catch (NumberFormatException e) {
			// A field that isn't a number gives null, like a wrong field count.
			return null;
		}
	}
}
