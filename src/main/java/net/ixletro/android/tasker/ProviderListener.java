/*
 * Turns each location fix from one provider into updated location contexts. The fix is stored on
 * the service. Every context in the service's location map that uses this provider gets the
 * coordinates, the accuracy and whether GPS is on. Only the ids of the contexts touched are passed
 * to MonitorService.setProfiles for rechecking.
 */
package net.ixletro.android.tasker;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Location listener for one provider (gps or network): a new fix is stored as the service's
 * last location, the location contexts that use that provider are told of it, and their
 * profiles are rechecked.
 */
class ProviderListener implements LocationListener {

	private final MonitorService service;
	private final String provider;

	ProviderListener(MonitorService service, String provider) {
		this.service = service;
		this.provider = provider;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;
		// Stored for every non-null fix, even when no context uses this provider.
		service.lastLocation = location;
		// the offset of the GPS clock from the system's, which %LOCTMS corrects by
		if (provider.equals(LocationManager.GPS_PROVIDER))
			TaskerVariables.setTimeOffset(System.currentTimeMillis() - location.getTime());
		// Read once per fix and passed to every matching context, so all of them see the same GPS
		// state.
		boolean gpsOn = service.locationManager != null && service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Set changed = new HashSet();
		// Keys are context ids as Integer (cast below), values the ContextProfile for each.
		for (Object o : service.locationMap.entrySet()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) o;
			ContextProfile place = (ContextProfile) entry.getValue();
			// A GPS fix reaches only contexts using GPS and a network fix only those using the
			// network, so a context on both providers is updated by each.
			if (provider.equals(LocationManager.GPS_PROVIDER) ? place.usesGps() : place.usesNetwork()) {
				// The fix is recorded per context id, in the static map and through saveLocation,
				// before the context itself is updated.
				MonitorService.lastLocations.put(entry.getKey(), location);
				MonitorService.saveLocation(service, (Integer) entry.getKey(), location);
				place.updateLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), provider, gpsOn);
				changed.add(entry.getKey());
			}
		}
		// An empty set means the fix concerned no context, so no profile recheck is started.
		if (!changed.isEmpty())
			MonitorService.setProfiles(service, changed, null);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
