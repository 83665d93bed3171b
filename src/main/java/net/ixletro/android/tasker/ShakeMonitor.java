package net.ixletro.android.tasker;

/**
 * The shake detector of one profile's shake event (3001). The shake listener passes it each
 * accelerometer sample; while active, a sample whose acceleration beyond gravity exceeds the
 * sensitivity reports a shake (SHAKUM) for the profile, at most once a second.
 */
class ShakeMonitor {

	static final String ACTION = "net.ixletro.android.tasker.SHAKUM";
	private static final float GRAVITY = 9.80665F;
	private static final long HOLD_OFF_MS = 1000L;

	private final MonitorService service;
	private final int profileId;
	private final EventInstance event;
	private final float sensitivity;
	private boolean active = false;
	private long lastShakeTime = 0L;

	ShakeMonitor(MonitorService service, int profileId, EventInstance event, float sensitivity) {
		this.service = service;
		this.profileId = profileId;
		this.event = event;
		this.sensitivity = sensitivity;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	void onAcceleration(float x, float y, float z) {
		if (!active)
			return;
		float force = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - GRAVITY);
		long now = System.currentTimeMillis();
		if (force > sensitivity && now - lastShakeTime > HOLD_OFF_MS) {
			lastShakeTime = now;
			MonitorService.queueActionEvent(service, ACTION, profileId);
		}
	}
}
