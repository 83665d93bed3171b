/*
 * Sorts boxed Long keys ascending. Long.compare avoids the overflow a subtraction could hit, and a
 * null or non-Long key throws.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/** Orders Long keys (times) ascending. */
class LongKeyComparator implements Comparator {

	@Override
	public int compare(Object a, Object b) {
		return Long.compare((Long) a, (Long) b);
	}
}
