/*
 * Sorts tasks by getPriority, highest first.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders the tasks the service is about to run by their priority, highest first: settings being
 * restored (+22) before exit tasks (+11) before entry tasks (+0), each offset from the profile's
 * own priority.
 */
class LinkOrderComparator implements Comparator {

	@Override
	public int compare(Object a, Object b) {
		// b is compared with a to reverse the order, so priorities 5 and 3 put 5 first.
		// Integer.compare avoids the overflow that a subtraction could hit.
		return Integer.compare(((BundleVarStore) b).getPriority(), ((BundleVarStore) a).getPriority());
	}
}
