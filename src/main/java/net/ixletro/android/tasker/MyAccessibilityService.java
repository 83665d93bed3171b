package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. The monitor sets which accessibility event types it wants
 * (a mask of AccessibilityEvent.TYPE_* bits, as EventSpecs.getRequiredFlags gives them); the
 * running service listens for exactly those.
 */
public class MyAccessibilityService extends AccessibilityService
{
	private static MyAccessibilityService instance = null;
	private static int accessTypes = 0;

	/**
	 * Whether the device offers accessibility services at all.
	 */
	public static boolean isAvailable(Context context)
	{
		return context.getSystemService(Context.ACCESSIBILITY_SERVICE) != null;
	}

	public static synchronized boolean isRunning()
	{
		return instance != null;
	}

	public static String eventTypeName(int eventType)
	{
		return AccessibilityEvent.eventTypeToString(eventType);
	}

	/**
	 * 0 asks for no events. Applied at once when the service is running, else when it connects.
	 */
	public static synchronized void setAccessTypes(int types)
	{
		accessTypes = types;
		if (instance != null)
			instance.applyAccessTypes();
	}

	private void applyAccessTypes()
	{
		AccessibilityServiceInfo info = getServiceInfo();
		if (info == null)
			info = new AccessibilityServiceInfo();
		info.eventTypes = accessTypes;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		setServiceInfo(info);
	}

	@Override
	protected void onServiceConnected()
	{
		synchronized (MyAccessibilityService.class)
		{
			instance = this;
			applyAccessTypes();
		}
	}

	@Override
	public void onDestroy()
	{
		synchronized (MyAccessibilityService.class)
		{
			if (instance == this)
				instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event)
	{
		Logger.debug("Access", "event: " + eventTypeName(event.getEventType()));
	}

	@Override
	public void onInterrupt()
	{
	}
}
