/*
 * Comparator giving the activation order of profiles.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders profiles about to become active: higher priority first, then lower id, so profiles of
 * equal priority activate in the order they were made.
 */
class ProfileSorter implements Comparator {

	private final MonitorService service;

	ProfileSorter(MonitorService service) {
		this.service = service;
	}

	@Override
	public int compare(Object a, Object b) {
		ContextData pa = (ContextData) a;
		ContextData pb = (ContextData) b;
		if (pa.getPriority() != pb.getPriority())
			return pa.getPriority() > pb.getPriority() ? -1 : 1;
		return Integer.compare(pa.getId(), pb.getId());
	}
}
