/*
 * Keeps per-profile detection state that setActive resets and onAcceleration advances one sample
 * at a time. That state is the previous sample, the axis of the current run of jolts, when the run
 * started, its latest jolt and the last reported shake. Each report goes to
 * MonitorService.queueActionEvent with the axis and both levels.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * The shake detector of one profile's shake event (3001), set up with the profile's sensitivity
 * (arg 1: Very Low to High) and duration (arg 2: Very Short to Long). The shake listener passes it
 * each accelerometer sample. While active, a sample that changed on one axis by more than the
 * sensitivity's threshold is a jolt on that axis; jolts on one axis, none more than half a second
 * apart, that last the duration report a shake (SHAKUM) on that axis (arg 0: left-right x,
 * up-down y, backwards-forwards z) for the profile, at most once a second.
 */
class ShakeMonitor {

	static final String ACTION = "net.ixletro.android.tasker.SHAKUM";
	private static final long HOLD_OFF_NS = 1000000000L;
	private static final long GAP_NS = 500000000L;
	private static final long DURATION_STEP_NS = 200000000L;

	private final MonitorService service;
	private final int profileId;
	private final int sensitivityLevel;
	private final int durationLevel;
	private final float threshold;
	private boolean active = false;
	private float[] last;
	private int shakeAxis = -1;
	/**
	 * lastShakeNs starts at half of Long.MIN_VALUE so the first shake passes the one-second
	 * hold-off without the subtraction overflowing.
	 */
	private long startNs, lastJoltNs, lastShakeNs = Long.MIN_VALUE / 2;

	/** sensitivity is the threshold at Medium, in m/s^2; High lowers it, Low and Very Low raise it. */
	ShakeMonitor(MonitorService service, int profileId, EventInstance event, float sensitivity) {
		this.service = service;
		this.profileId = profileId;
		sensitivityLevel = event.getIntArg(1).getValue();
		durationLevel = event.getIntArg(2).getValue();
		// With sensitivity 6, level 2 gives 6, level 3 gives 4 and level 0 gives 10.
		threshold = sensitivity * (5 - sensitivityLevel) / 3F;
	}

	void setActive(boolean active) {
		if (active != this.active) {
			// A change of state forgets the previous sample and the run, so samples from before a
			// pause are never compared with new ones.
			last = null;
			shakeAxis = -1;
		}
		this.active = active;
	}

	void onAcceleration(float x, float y, float z, long timestampNs) {
		if (!active)
			return;
		float[] now = {x, y, z};
		if (last != null) {
			int axis = 0;
			// Picks the axis that changed most; on a tie the lower axis stays.
			for (int a = 1; a < 3; a++)
				if (Math.abs(now[a] - last[a]) > Math.abs(now[axis] - last[axis]))
					axis = a;
			if (Math.abs(now[axis] - last[axis]) > threshold) {
				if (axis != shakeAxis || timestampNs - lastJoltNs > GAP_NS) {
					shakeAxis = axis;
					startNs = timestampNs;
				}
				lastJoltNs = timestampNs;
				// Duration level 3 needs 600 ms from the run's first jolt, while level 0 reports
				// on the first jolt of a run.
				if (timestampNs - startNs >= durationLevel * DURATION_STEP_NS && timestampNs - lastShakeNs > HOLD_OFF_NS) {
					lastShakeNs = timestampNs;
					// Clearing the axis makes the next jolt start a fresh run.
					shakeAxis = -1;
					Bundle shake = new Bundle();
					shake.putInt("axis", axis);
					shake.putInt("sens", sensitivityLevel);
					shake.putInt("dur", durationLevel);
					MonitorService.queueActionEvent(service, ACTION, profileId, shake);
				}
			}
		}
		// Updated on every sample, including those below the threshold.
		last = now;
	}
}
