/*
 * Runnable whose only work is MonitorService.sendStartRequest for the service it was built with,
 * so that it can be posted to run later.
 */
package net.ixletro.android.tasker;

/**
 * Posted by onCreate on platforms that need a delayed start: asks the service to start again
 * (eventType 9983) once the system has settled.
 */
class DelayedStartTask implements Runnable {

	private final MonitorService service;

	DelayedStartTask(MonitorService service) {
		this.service = service;
	}

	@Override
	public void run() {
		MonitorService.sendStartRequest(service);
	}
}
