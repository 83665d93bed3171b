/*
 * Connects the system's accessibility service lifecycle to the app through static state.
 * accessTypes is the requested event mask and instance is the connected service; both are guarded
 * by the class monitor, so setAccessTypes may run before or after connection and the mask still
 * gets applied. Each incoming event is reduced to its package, class and texts, then turned into
 * one or two broadcasts. Notification titles are remembered per instance so that a later
 * status-bar click can be matched back to the posting app.
 */
package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's accessibility service. The monitor sets which accessibility event types it wants
 * (a mask of AccessibilityEvent.TYPE_* bits, as EventSpecs.getRequiredFlags gives them); the
 * running service listens for exactly those, and hands each event to the monitor as the
 * broadcast that the monitor's receivers wait for: a new notification (NNORUM), a notification
 * clicked (NOTORUM), a new window (NWINNY) or a view clicked or long-clicked (ACCESSY).
 */
public class MyAccessibilityService extends AccessibilityService
{
	/**
	 * Cleared in onDestroy only while it is still this object, so an older instance's destroy
	 * cannot clear a newer one.
	 */
	private static MyAccessibilityService instance = null;
	private static int accessTypes = 0;

	/** The titles of the last notifications posted, each with its app's package. */
	private final Map<String,String> notificationApps = new LinkedHashMap<String,String>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,String> eldest) {
			// Capped at 20 entries: a 21st title drops the oldest. Putting an existing title again
			// keeps its first position, so a recent repeat can still be dropped as oldest.
			return size() > 20;
		}
	};

	/**
	 * Whether the device offers accessibility services at all.
	 */
	public static boolean isAvailable(Context context)
	{
		// A null system service is taken to mean the device has none.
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
		// Kept even when no service runs, so onServiceConnected applies it on connection.
		accessTypes = types;
		if (instance != null)
			instance.applyAccessTypes();
	}

	private void applyAccessTypes()
	{
		AccessibilityServiceInfo info = getServiceInfo();
		// A null info is replaced by a fresh one; an existing info keeps its other fields and only
		// eventTypes and feedbackType are overwritten.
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
			// Set and applied in one locked block so a concurrent setAccessTypes is applied either
			// here or by its own call, never lost in between.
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
		int type = event.getEventType();
		Logger.debug("Access", "event: " + eventTypeName(type));
		// Package and class may be null and are passed on as null.
		String pkg = event.getPackageName() == null ? null : event.getPackageName().toString();
		String cls = event.getClassName() == null ? null : event.getClassName().toString();
		String[] texts = texts(event);

		if (type == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			// the notification's title, else its ticker text (or a toast's text)
			String title = texts.length > 0 ? texts[0] : null;
			if (event.getParcelableData() instanceof Notification) {
				CharSequence t = ((Notification) event.getParcelableData()).extras.getCharSequence(Notification.EXTRA_TITLE);
				if (t != null)
					title = t.toString();
			}
			// Only non-empty titles with a package are remembered, but NNORUM is sent either way,
			// possibly with a null title.
			if (!TextUtils.isEmpty(title) && pkg != null)
				notificationApps.put(title, pkg);
			send(new Intent("net.ixletro.android.tasker.NNORUM")
					.putExtra("title", title).putExtra("pkg", pkg).putExtra("cls", cls));
		} else if (type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			send(new Intent("net.ixletro.android.tasker.NWINNY")
					.putExtra("strgns", texts).putExtra("fscr", event.isFullScreen()));
		} else if (type == AccessibilityEvent.TYPE_VIEW_CLICKED || type == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
			// Only plain clicks in the system UI package are matched against remembered titles;
			// long-clicks and other packages skip the match.
			String title = type == AccessibilityEvent.TYPE_VIEW_CLICKED && "com.android.systemui".equals(pkg)
					? postedTitle(texts) : null;
			// a click in the status bar on a notification posted before; the monitor's receiver for
			// it is in the manifest
			if (title != null)
				sendBroadcast(new Intent("net.ixletro.android.tasker.NOTORUM")
						.setClass(this, ReceiverStaticNotification.class)
						.putExtra("title", title).putExtra("pkg", notificationApps.get(title)));
			// Sent for every click and long-click, including a matched notification click, with
			// acct carrying the event type.
			send(new Intent("net.ixletro.android.tasker.ACCESSY").putExtra("acct", type)
					.putExtra("cls", cls).putExtra("strgns", texts).putExtra("ckd", event.isChecked()));
		}
	}

	/** The title of a notification posted before that one of the texts shows, else null. */
	private String postedTitle(String[] texts)
	{
		// Oldest title first, each against every text by substring, so the first remembered title
		// contained anywhere wins. Example: titles "Mail" then "New Mail" with the text "New Mail"
		// return "Mail".
		for (String title : notificationApps.keySet())
			for (String text : texts)
				if (text.contains(title))
					return title;
		return null;
	}

	/** The event's texts, else its content description; never null. */
	private static String[] texts(AccessibilityEvent event)
	{
		List<CharSequence> text = event.getText();
		// The content description is used only when there are no texts; with neither, the result
		// is an empty array.
		if (text.isEmpty() && event.getContentDescription() != null)
			return new String[] { event.getContentDescription().toString() };
		String[] texts = new String[text.size()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = String.valueOf(text.get(i));
		return texts;
	}

	/** Only this app's receivers get it: the monitor's receivers for its profiles and variables. */
	private void send(Intent intent)
	{
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	@Override
	public void onInterrupt()
	{
	}
}
