/*
 * Keeps a fixed table of built-in event types and answers lookups on it: argument kinds, names,
 * categories, icons, receiver classes, intent actions and accessibility flags. Codes of 10000 and
 * above belong to plugins, which share one spec and are otherwise served by PluginRegistry. At
 * class load, static blocks index the table by code and by category. A synchronized set of
 * disabled events is rebuilt from installed packages, sensors and accessibility support.
 * loadEventNames must run before any method that reads eventNames, and refreshDisabledEvents must
 * run before updateDisabledEvents, because the latter reads disabledEvents without a null check.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static, so every caller shares the same tables, orderings and disabled set.
 */
public final class EventSpecs  {
	/**
	 * A single spec shared by every plugin code, returned by getEventSpec for any code of 10000 or
	 * more, so argument lookups work for plugins that have no entry in the table.
	 */
	private static final EventSpec pluginSpec = 
		new EventSpec(10000, -1, 75, "plugin", null, null, false, false, 5, 1459, "", 0, 1, 500, "", 0, 1, 1298, "", 0 );

	/**
	 * Position matters here: eventNames[i] is the localised name of eventSpecs[i], and the name
	 * lookups rely on that pairing. The static block below throws at class load if any entry's
	 * group is not a key of categoryNames.
	 */
	private final static EventSpec[] eventSpecs = new EventSpec[] {
	new EventSpec(203, 376, 80, "battery_changed", "android.intent.action.BATTERY_CHANGED", null, true, false),
	new EventSpec(205, 1826, 80, null, "android.intent.action.BATTERY_CHANGED", null, true, false),
	new EventSpec(206, 853, 80, null, "android.intent.action.BATTERY_CHANGED", null, true, false),

	new EventSpec(305, 1652, 10, "alarm", null, null, true, true, 1, 1029, "t", 0),
	new EventSpec(306, 335, 10, "alarm_done", null, null, true, true),

	new EventSpec(300, 1904, 10, null, android.content.Intent.ACTION_DATE_CHANGED, null, true, true),
	new EventSpec(302, 1797, 10, "date_set", android.content.Intent.ACTION_TIME_CHANGED, null, true, false),
	new EventSpec(304, 861, 10, null, android.content.Intent.ACTION_TIMEZONE_CHANGED, null, true, false),

	new EventSpec(210, 840, 20, null, android.content.Intent.ACTION_SCREEN_OFF, null, true, false),
	new EventSpec(208, 923, 20, "screen_on", android.content.Intent.ACTION_SCREEN_ON, null, true, false),
	new EventSpec(1000, 1872, 20, "user_present", android.content.Intent.ACTION_USER_PRESENT, null, true, false),

	new EventSpec(230, 1177, 30, "file", null, null, false, false, 1, 795, "f", 0),
	new EventSpec(224, 1217, 30, "file", null, null, false, false, 1, 795, "f", 0),
	new EventSpec(228, 513, 30, "file", null, null, false, false, 1, 795, "f", 0),
	new EventSpec(222, 1257, 30, "file", null, null, false, false, 1, 795, "f", 0),
	new EventSpec(220, 1582, 30, "file", null, null, false, false, 1, 795, "f", 0),
	new EventSpec(226, 1915, 30, "file", null, null, false, false, 1, 795, "f", 0),

	new EventSpec(3000, 811, 50, "accelerometer_gesture", null, null, false, false,
		1, 1298, "", 0, 1, 1015, "acc", 0),

	new EventSpec(3001, 893, 50, "shake", null, null, false, false,	0, 1705, "", 0, 0, 1692, "", 0, 0, 1157, "", 0),

	new EventSpec(2003, 182, 70, "missed_call", "net.ixletro.android.tasker.MCALLMYUM", null, true, false,
		1, 465, "p", 1),
	new EventSpec(4, 595, 70, "phone_idle", "android.intent.action.PHONE_STATE", null, true, false),
	new EventSpec(2, 476, 70, "phone_offhook", "android.intent.action.PHONE_STATE", null, true, false),
	new EventSpec(6, 942, 70, "phone_ringing", "android.intent.action.PHONE_STATE", null, true, false, 
			1, 465, "p", 1),
	new EventSpec(7, 712, 70, "received_sms", "net.ixletro.android.tasker.SMSUM", null, false, false,
			0, 1854, "", 0,
			1, 21, "sms", 1,
			1, 61, "t", 0
			),
	new EventSpec(2010, 1403, 70, "sms_failure", null, null, false, false,
			1, 1412, "sms", 1),
	new EventSpec(2005, 1740, 70, "sms_success", null, null, false, false,
			1, 1412, "sms", 1),

	new EventSpec(215, 150, 40, "camera_button", "android.intent.action.CAMERA_BUTTON", null, true, true),
	new EventSpec(216, 82, 40, "button_search_long", "android.intent.action.SEARCH_LONG_PRESS", null, true, false),
	new EventSpec(134, 294, 40, "media_mounted", "android.intent.action.MEDIA_MOUNTED", "file", true, false,
			1, 1798, "t", 0,
			0, R.string.mount_count, "", 0),
	new EventSpec(136, 1752, 40, "media_removed", "android.intent.action.MEDIA_REMOVED", "file", true, false),
	new EventSpec(135, 271, 40, "media_unmounted", "android.intent.action.MEDIA_UNMOUNTED", "file", true, false),

	new EventSpec(599, 561, 90, "intent_received", null, null, true, true,
			1, 1818, "t:1:?", 0,
			0, 390, "", 0,
			0, 390, "", 0,
			1, 1005, "t:1:?", 0,
			1, 163, "mime:1:?", 0),

	new EventSpec(411, 1430, 90, "boot_completed", "android.intent.action.BOOT_COMPLETED", null, false, true),
	new EventSpec(413, 602, 90, "shutdown", "android.intent.action.ACTION_SHUTDOWN", null, true, true),
	new EventSpec(422, 1149, 90, null, "android.intent.action.DEVICE_STORAGE_LOW", null, true, true),
	new EventSpec(429, 503, 90, null, "android.intent.action.LOCALE_CHANGED", null, true, false),
	new EventSpec(450, 1866, 90, "new_package", "android.intent.action.PACKAGE_ADDED", "package", true, false,
			1, 1298, "t", 0),
	new EventSpec(451, 1004, 90, "package_removed", "android.intent.action.PACKAGE_REMOVED", "package", true, false,
			1, 1298, "t", 0),
	new EventSpec(453, 564, 90, "package_updated", "android.intent.action.PACKAGE_ADDED", "package", true, false,
			1, 1298, "t", 0),
	new EventSpec(307, 1245, 95, null, null, null, false, false),

	new EventSpec(460, 1011, 90, null, android.content.Intent.ACTION_WALLPAPER_CHANGED, null, true, false),

	new EventSpec(3060, 1219, 100, "variable_cleared", null, null, false, false,
			1, 1767, "var", 0),
	new EventSpec(3050, 667, 100, "variable_set", null, null, false, false,
			1, 1767, "var", 0,
			1, 887, "t", 0),

	new EventSpec(462, 461, 105, "button_view_clicked", "net.ixletro.android.tasker.ACCESSY", null, true, false,
			1, 1029, "t", 0,
			0, 409, "", 0,
			0, 886, "", 0,
			0, 1052, "", 0),
	new EventSpec(3071, 569, 105, "zoom_click", "net.ixletro.android.zoom.ACTION_CLICK", 
			"widget", true, false,
			1, 1108, "t", 0,
			1, 1769, "t", 0),

	new EventSpec(463, 1338, 105, "new_window", "net.ixletro.android.tasker.NWINNY", null, true, false,
			1, 1029, "t", 0,
			0, 690, "", 0),

	new EventSpec(461, 1534, 105, "new_notification", "net.ixletro.android.tasker.NNORUM", null, true, false,	
			2, 1716, "", 0,
			1, 580, "t", 0),

	new EventSpec(2000, 425, 105, "notification_clicked", "net.ixletro.android.tasker.NOTORUM", null, false, false,
			2, 1716, "", 0,
			1, 580, "t", 0),

	new EventSpec(425, R.string.en_email_received, 110, "received_email", null, "email", true, true,
			1, 1421, "t", 1,
			1, 1019, "t", 0,
			1, 1105, "t", 1),
	new EventSpec(446, R.string.en_gentlealarm, 110, "gentle_alarm", null, null, true, false,
			0, 1182, "", 0, 
			1, 1298, "t", 0,
			1, 986, "t", 0,
			1, 1886, "t", 0,
			0, 1854, "", 0),
	new EventSpec(428, R.string.en_kaloer_clock, 110, "kaloer_clock", null, null, true, false,
			0, 1182, "", 0, 
			1, 1298, "t", 0),

	new EventSpec(448, R.string.en_notifymyandroid, 110, "notifymyandroid", "com.usk.app.notifymyandroid.NEW_NOTIFICATION"	, null, true, false,
			1, 809, "t", 0,
			1, 1182, "t", 0,
			1, 1035, "t", 0,
			1, 1749, "t", 0),

	new EventSpec(444, R.string.en_pomodroido, 110, "pomodroido", null, null, true, false,
			0, 1182, "", 0),

	new EventSpec(445, R.string.en_radardroid, 110, "radardroid", null, null, true, false,
			0, 1182, "", 0),

	new EventSpec(447, R.string.en_redditnotify, 110, "redditnotify", null, null, true, false,
			0, 1182, "", 0,
			0, 796, "", 0,
			1, 986, "t", 0),

	new EventSpec(424, R.string.en_screebl, 110, "screebl", WidgetPackages.action, null, true, false,
			0, 989, "", 0),

	new EventSpec(426, R.string.en_widgetlocker, 110, "widgetlocker", null, null, true, false, 
			0, 1182, "", 0),

	new EventSpec(427, R.string.en_openwatch, 110, "openwatch", null, null, true, false, 
			0, 1182, "", 0),

	};

	// Category names
	public final static Map<Integer, Integer> categoryNames = new HashMap();
	static {
		// Maps each category code to the string resource of its name. The key set also fixes which
		// categories exist, because the static block builds categoryCodes and categoryEvents from
		// it.
		categoryNames.put(10, 295);
		categoryNames.put(20, 0);
		categoryNames.put(30, 1814);
		categoryNames.put(40, 1563);
		categoryNames.put(50, 1131);
		categoryNames.put(70, 286);
		categoryNames.put(75, 56);
		categoryNames.put(80, 293);
		categoryNames.put(90, 1862);
		categoryNames.put(95, 567);
		categoryNames.put(100, 1373);
		categoryNames.put(105, 269);
		categoryNames.put(110, 54);
		categoryNames.put(999, R.string.blank);
	}

	// Category icons, see categoryNames
	private final static Map<Integer, Integer> categoryIcons = new HashMap();
	static {
		// Holds an icon attribute for each category code it lists, read by getCategoryIcon.
		categoryIcons.put(20, R.attr.iconDisplay);
		categoryIcons.put(30, R.attr.iconDir);
		categoryIcons.put(40, R.attr.iconComputer);
		categoryIcons.put(50, R.attr.iconSensor);
		categoryIcons.put(70, R.attr.iconPhone);
		categoryIcons.put(75, R.attr.iconPlugin);
		categoryIcons.put(80, R.attr.iconBattery);
		categoryIcons.put(90, R.attr.iconAndroid);
		categoryIcons.put(95, R.attr.iconAction);
		categoryIcons.put(100, R.attr.iconVariable);
		categoryIcons.put(110, R.attr.iconThirdParty);
		categoryIcons.put(10, R.attr.iconContextTime);
		categoryIcons.put(105, R.attr.iconHandy);
	}	

	/**
	 * Event codes in table order. appendEventsXml and appendEmptyEvents walk this order.
	 */
	private static List<Integer> eventCodes = new ArrayList();
	/**
	 * Category codes, first in HashMap key order, then reordered by initEventOrder; every
	 * index-based category method depends on this order.
	 */
	private static List<Integer> categoryCodes = new ArrayList();

	/**
	 * The lookup behind getEventSpec for codes below 10000; a duplicated code in the table would
	 * keep only the later spec.
	 */
	private static Map<Integer,EventSpec> eventSpecsByCode = new HashMap();
	/**
	 * For each category code, the list of its event codes. Lists start in table order and are
	 * re-sorted in place by initEventOrder.
	 */
	private static Map<Integer,List<Integer>> categoryEvents = new HashMap();

	public EventSpecs() {}

	static {
		// This block runs after the categoryNames initializer above it in the source, so the key
		// set is already filled. An empty list is made for every category before any event is
		// added, so the get below finds a list.
		for (Integer eventCategoryCode : categoryNames.keySet()) {
			categoryCodes.add(eventCategoryCode);
			categoryEvents.put(eventCategoryCode, new ArrayList());
		}
		for (int i=0; i<eventSpecs.length; i++) {
			EventSpec es = eventSpecs[i];
			eventSpecsByCode.put(es.code , es);
			eventCodes.add(es.code);
			// A group that has no list makes get return null and fails class initialization with a
			// NullPointerException.
			categoryEvents.get(es.group).add(es.code);

		}
	}	

	/**
	 * Stays null until loadEventNames fills it with one localised name per table entry.
	 */
	private static String eventNames[] = null;

	/**
	 * Resolved through getEventSpec, so plugin codes read the kinds from pluginSpec.
	 */
	public static int getArgType(int eventCode, int idx) {
		return getEventSpec(eventCode).getArgKind(idx);
	}

	public static int getCategoryIndex(int code) {
		// Returns -1 for a code that is not a category; the result moves whenever initEventOrder
		// reorders categoryCodes.
		return categoryCodes.indexOf(code);
	}	

	public static int getCategoryCode(int code) {
		// For a code below 10000 with no table entry, getEventSpec returns null and this throws
		// NullPointerException.
		return getEventSpec(code).group;
	}

	public static int getCategoryCodeAt(int idx) {
		return categoryCodes.get(idx);
	}

	public static int getCategoryIcon(int code) {
		return categoryIcons.get(code);
	}	

	public static String getCategoryName(Resources res, int categoryCode) {
		// The resource id comes from categoryNames, so this works only for a code that is one of
		// its keys.
		return ResourceStrings.getString(res, categoryNames.get(categoryCode), new Object[0]);
	}

	public static int getEventCodeByIndex(int catIndex, int eventIndex) {
		// get code for cat index and event index
		int code;
		final int retval;
		// Category 75 has no table entries, so its events come from PluginRegistry by position.
		// Every other category reads its list. Example: before initEventOrder, index 0 of category
		// 30 gives 230, the first file entry in the table.
		code = categoryCodes.get(catIndex);
		if (code == 75)
			retval = PluginRegistry.getCodeByIndex(EventKind.Event, eventIndex);
		else 
			retval = categoryEvents.get(code).get(eventIndex);
		return retval;
	}

	public static int getEventCount(int categoryIndex) {
		// Example: category 30 has six table entries, so its count is 6; for 75 the count is the
		// number of registered event plugins.
		int categoryCode = categoryCodes.get(categoryIndex);	// category list    
		return categoryCode == 75 ? 
				PluginRegistry.getPluginCount(EventKind.Event) :
					categoryEvents.get(categoryCode).size(); // events in category
	}

	public static EventSpec getEventSpec(int code) {
		// Plugin codes never reach the map, and a code below 10000 that is missing from it yields
		// null.
		return isPluginCode(code) ?
				pluginSpec : eventSpecsByCode.get(code);
	}

	public static int getArgCount(int code) {
		return getEventSpec(code).getArgCount();
	}

	public static String getArgDataType(int code, int idx) {
		return getEventSpec(code).getArg(idx);
	}

	public static String getArgName(Resources res, int code, int idx) {
		// The label resource comes from the spec, or from pluginSpec for plugin codes.
		int resId = getEventSpec(code).getArgLabelRes(idx);
		return ResourceStrings.getString(res, resId, new Object[0]);
	}

	public static PrivacyLevel getArgPrivacy(int code, int idx) {
		return getEventSpec(code).getArgPrivacy(idx);
	}

	/**
	 * Returns the string-array resource for an argument's option list, or -1 when the argument has
	 * none. appendEventsXml uses this to make an argument an "option". Codes not listed here give
	 * -1, and some listed codes give -1 for some indices: for 599, only indices 1 and 2 give 55;
	 * for 447, only index 0 gives 20.
	 */
	public static int getArgOptionsResource(int code, int idx) {
		int retval = -1;
		if (code == 462) {
			// Code 462: index 1 gives 51, index 2 gives 31, and any other index, including 0,
			// gives 61.
			if (idx==1)
				retval = 51;
			else if (idx==2)
				retval = 31;
			else
				retval = 61;				
		} else if (code == 599) {
			if (idx == 1 || idx == 2)
				retval = 55;
		} else if (code == 463) {	
			retval = 23;
		} else if (code == 424) {
			retval = 53;				
		} else if (code == 426) {			
			retval = 2;				
		} else if (code == 446) {
			// Code 446: index 0 gives 89, and every other index gives 91.
			retval = idx == 0 ? 
					89 : 91;
		} else if (code == 447 && idx == 0) {
			retval = 20;
		} else if (code == 444) {
			retval = 4;
		} else if (code == 445) {
			retval = 4;
		} else if (code == 427) {
			retval = 83;
		} else if (code == 428) {
			retval = 69;
		} else if (code == 7) {
			retval = 37;
		} else if (code == 3001) {
			// Code 3001: index 2 gives 45, index 0 gives 52, and any other index gives 81.
			retval = idx == 2 ? 45 :
				idx == 0 ? 52 : 81;
		}

		return retval;
	}

	/**
	 * Text arguments are patterns that an empty value leaves open, except a variable name ("var")
	 * and a recorded gesture ("acc"), which say what the event is about.
	 */
	public static boolean isArgRequired(int code, int idx) {
		String kind = getArgDataType(code, idx);
		return kind.equals("var") || kind.equals("acc");
	}

	public static boolean hasOptions(int code) {
		return getEventSpec(code).hasOptions();
	}

	/**
	 * True when the monitor registers the event's broadcast through an event filter of its own.
	 */
	public static boolean usesEventFilter(int code) {
		return getEventSpec(code).usesEventFilter();
	}

	public static boolean isHiddenEvent(int code) {
		// Plugin codes are never hidden; table codes defer to their spec.
		return isPluginCode(code) ?
				false : // visible if loaded at all
					getEventSpec(code).isHidden();
	}

	/**
	 * Returns a new set on each call, holding table codes only; plugin codes are never included.
	 */
	public static Set<Integer> getVisibleEventCodes() {
		Set<Integer> codes = new HashSet<Integer>();
		for (Map.Entry<Integer, EventSpec> entry : eventSpecsByCode.entrySet()) {
			if (!entry.getValue().isHidden())
				codes.add(entry.getKey());
		}
		return codes;
	}

	/**
	 * Matches the exact localised name from eventNames and maps its position back to eventSpecs.
	 * It then falls back to plugin names. Returns -1 for null or unknown names. eventNames must
	 * already be loaded.
	 */
	public static int getEventCodeByName(String str) {
		int retval = -1;
		if (str != null) {
			int index = AppUtil.indexOf(str, eventNames);
			if (index != -1) {
				retval = eventSpecs[index].code;
			} else if (PluginRegistry.hasPluginName(EventKind.Event, str))
				retval = PluginRegistry.nameToCode(EventKind.Event, str);
		}
		return retval;    									  
	}

	public static String getEventName(int code) {
		return getEventSpec(code).getName();
	}

	public static String getEventTag(int code) {
		return getEventSpec(code).getTag();
	}

	public static String getEventLabel(int code) {
		final String retval;
		// Uses the same 10000 threshold as isPluginCode. For a table code, the scan picks the name
		// at the matching position, and a spec in category 999 gets a "[REMOVED] " prefix.
		if (code < 10000) {
			String name = null;
			for (int i=0; i<eventSpecs.length; i++) {
				if (eventSpecs[i].code == code)
					name = eventNames[i];
			}
			if (getCategoryCode(code) == 999)
				name = "[REMOVED] " + name;
			retval = name;
		} else
			retval = PluginRegistry.getPluginNameByCode(EventKind.Event, code);
		return retval;
	}	

	public static List<Integer> searchEventNames(String str) {
		// Searches one array with table names first and plugin names after them.
		return AppUtil.search(
				AppUtil.concat(new String[][]{eventNames, PluginRegistry.getPluginNames(EventKind.Event)}), 
				str);
	}

	// names of events not in the removed category, sorted
	public static List<String> getSortedEventNames() {
		List<String> names = new ArrayList<String>();
		int idx = 0;
		// idx walks eventSpecs in step with eventNames, so each name is tested against its own
		// spec's group. String sort order is case-sensitive.
		for (String name : eventNames) {
			if (eventSpecs[idx].group != 999)
				names.add(name);
			idx++;
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Only phone-state codes 2, 4 and 6 and the notification-click code 2000 have a static
	 * receiver; every other code yields null. The warning is skipped for the listed codes and for
	 * file-category events. For example, 2005 returns null quietly, while 203 returns null and
	 * logs.
	 */
	public static String getReceiverClass(int code) {
		final String retval;
		switch (code) {
		// phone state
		case 2:
		case 4:
		case 6:
			retval = ReceiverStaticPhoneState.class.getName();
			break;
		case 2000:
			retval = ReceiverStaticNotification.class.getName();
			break;
		default:
			if (!(
					code == 2005 ||
					code == 2010 ||
					code == 3000 ||

					code == 3060 ||
					code == 3050 ||

					code == 3001 ||
					code == 7 ||

					EventSpecs.getCategoryCode(code) == 30))	// files
				Logger.warn("EventSpecs", "eventCodeToReceiverClass: unhandled event code: "+code);
			retval = null;
		}
		return retval;
	}

	public static boolean isPluginCode(int code) {		
		return code >= 10000;
	}

	/**
	 * Finds the broadcast actions to listen for. Third-party events pick one action from a per-app
	 * table, using the first argument's int value as the index. The default branch reads
	 * eventSpecsByCode directly, so it resolves table codes only and may return an array that
	 * holds a null action.
	 */
	public static String[] getIntentActions(EventInstance ei) {
		final int code = ei.getCode();
		String[] actions = null;

		int arrayIndex = 0;

		switch (code) {
		case 305:
			actions = AlarmPackages.alarmActions;
			break;
		case 306:
			actions = AlarmPackages.doneActions;
			break;
		case 425:
			actions = new String[EmailPackages.packages.length];
			// Builds one action per email package. A package "a.b" gives
			// "a.b.intent.action.EMAIL_RECEIVED", the exact form getEmailPackage matches against.
			for (String part : EmailPackages.packages) 
				actions[arrayIndex++] = part + 
				".intent.action.EMAIL_RECEIVED";
			break;
		case 446:
			// The argument value must be a valid index into the action table, or this throws
			// ArrayIndexOutOfBoundsException.
			actions = new String[] { 
					GentleAlarmPackages.actions[ei.getArg(0).getIntValue()] 
			};
			break;
		case 428:
			actions = new String[] { 
					KaloerPackages.actions[ei.getArg(0).getIntValue()]
			};
			break;
		case 444:
			actions = new String[] { 
					PomodroidoPackages.actions[ei.getArg(0).getIntValue()] };
			break;
		case 448:
			actions = new String[] { "com.usk.app.notifymyandroid.NEW_NOTIFICATION" };
			break;
		case 445:
			actions = new String[] { "com.ventel.android.radardroid.action.STATUS_CHANGED" };
			break;
		case 427:
			actions = new String[] { 
					OpenWatchPackages.actions[ei.getArg(0).getIntValue()]
			};
			break;
		case 447:
			actions = new String[] { 
					RedditNotifyPackages.actions[ei.getArg(0).getIntValue()] 
			};
			break;
		case 426:
			actions = new String[] { 
					WidgetLockerPackages.actions[ei.getArg(0).getIntValue()]
			};
			break;
		default:
			actions = new String[] { eventSpecsByCode.get(code).getIntentAction() };
			break;
		}

		return actions;
	}

	/**
	 * The same three codes that refreshDisabledEvents disables when the accessibility service is
	 * unavailable.
	 */
	public static boolean isAccessibilityEvent(int code) {
		return 
				code == 461 || 
				code == 463 ||
				code == 462;
	}

	/**
	 * Reverses the suffix built in getIntentActions and returns the first matching package, or
	 * null. action must not be null, because equals is called on it.
	 */
	public static String getEmailPackage(String action) {
		String retval = null;
		for (String pkg : EmailPackages.packages) {
			if (action.equals(pkg + ".intent.action.EMAIL_RECEIVED")) {
				retval = pkg;
				break;
			}
		}
		return retval;
	}

	public static boolean isEmailAction(String action) {
		return getEmailPackage(action) != null;
	}

	/**
	 * Before the first refresh the set is null and every event counts as enabled.
	 */
	public static synchronized boolean isEventEnabled(int code) {
		return disabledEvents == null || !disabledEvents.contains(code);
	}
	private static Set<Integer> disabledEvents = null;

	/**
	 * Rebuilds the set from scratch only on the first call or when forced. Otherwise it keeps the
	 * earlier result. Without a PackageManager, only the sensor and accessibility checks apply, so
	 * the package-dependent events stay enabled.
	 */
	public static synchronized void refreshDisabledEvents(Context ctx, boolean force) {
		if (disabledEvents == null || force) {
			disabledEvents = new HashSet<Integer>();

			PackageManager pm = ctx.getPackageManager();
			if (pm != null) {
				boolean gotAlarm = false;
				// The alarm events need just one known alarm package installed; the loop stops at
				// the first one found.
				for (String ap : AlarmPackages.packages) {
					if (ActivityResolver.isPackageInstalled(pm, ap)) {
						Logger.log("EventSpecs", "alarm package:"+ap);
						gotAlarm = true;
						break;
					}
				}
				if (!gotAlarm) {
					Logger.log("EventSpecs", "no known alarm package found");
					disabledEvents.add(305);
					disabledEvents.add(306);
				}

				updateDisabledEvents(pm);

				if (!AppUtil.hasMessagingSupport(pm)) 
					disabledEvents.add(7); // SMS
			}

			if (!AppUtil.hasSensor(ctx, Sensor.TYPE_ACCELEROMETER)) {
				disabledEvents.add(3000); // gesture
				disabledEvents.add(3001); // shake
			}

			if (!MyAccessibilityService.isAvailable(ctx)) {
				disabledEvents.add(461); // notification
				disabledEvents.add(463); // window
				disabledEvents.add(462); // button click
			}
		}
	}

	/**
	 * Each event is added or removed, never left unchanged, so calling this again after package
	 * changes brings the set up to date. It is not synchronized, unlike the methods that read the
	 * set.
	 */
	public static void updateDisabledEvents(PackageManager pm) {
		// Gentle alarm stays enabled only if any of the three package variants passes the version
		// check with 75.
		if (ActivityResolver.hasPackageVersion(pm, "com.mobitobi.android.gentlealarm", 75) ||
				ActivityResolver.hasPackageVersion(pm, "com.mobitobi.android.gentlealarmbeta", 75) ||
				ActivityResolver.hasPackageVersion(pm, "com.mobitobi.android.gentlealarmtrial", 75))
			disabledEvents.remove(446);
		else 
			disabledEvents.add(446);

		setEventEnabledForPackages(pm, EmailPackages.packages, 425);
		setEventEnabledForPackages(pm, WidgetPackages.packages, 424);

		// Paired by position with events below: basePkg[i] controls events[i], so
		// "net.artifix.pomodroido" controls 444. Both arrays must stay the same length and order.
		String[] basePkg = new String[] {
				"net.ixletro.android.zoom",
				"com.teslacoilsw.widgetlocker", 
				"net.artifix.pomodroido", 
				"com.ventel.android.radardroid2",
				"com.smartmadsoft.openwatch",
				"org.kaloersoftware.kaloerclock",
				"com.gray101.redditnotify",
				"com.usk.app.notifymyandroid"
		};

		int[] events = new int[] {
				3071, 426, 444, 
				445, 427, 428,
				447, 448
		};

		int idx = 0;
		for (String part : basePkg) {
			if (!ActivityResolver.isPackageInstalled(pm, part))
				disabledEvents.add(events[idx]);
			else 
				disabledEvents.remove(events[idx]);
			idx++;
		}
	}

	private static void setEventEnabledForPackages(PackageManager pm, String[] pkgs, int eventCode) {	
		// Enabled when at least one package in the list is installed.
		if (ActivityResolver.isAnyPackageInstalled(pm, pkgs))
			disabledEvents.remove(eventCode);
		else 
			disabledEvents.add(eventCode);
	}

	// intent for the alarm done action of the first installed alarm package
	public static Intent getAlarmDoneIntent(PackageManager pm) {
		// Returns -1 when no alarm package is installed. The index is reused on doneActions, so
		// that array must line up with AlarmPackages.packages.
		int index = ActivityResolver.getInstalledPackageIndex(pm, AlarmPackages.packages);
		return index != -1 ? new Intent(AlarmPackages.doneActions[index]) : null;
	}

	public static int getLastCategoryIndex() {
		// Depends on the current category order, so after initEventOrder it points at whichever
		// category CategoryOrder placed last.
		return categoryCodes.size() - 1;
	}

	public static void initEventOrder(Context ctx) {
		// Passes categoryCodes together with the two codes 110 and 999 to CategoryOrder. It then
		// sorts each category's list in place, which changes what getEventCodeByIndex returns for
		// a given index.
		CategoryOrder.orderCategories(ctx, 110, 999, categoryCodes, categoryNames);

		for (List<Integer> array : categoryEvents.values()) {
			Collections.sort(array, new EventNameComparator());    			
		}
	}

	public static void loadEventNames(Context ctx) {	
		// Builds one name per spec at the same position, the pairing that every name lookup in
		// this class relies on.
		eventNames = new String[eventSpecs.length];
		for (int i=0; i<eventSpecs.length; i++)
			eventNames[i] = ResourceStrings.getString(ctx, eventSpecs[i].getNameRes(), new Object[0]);
	}

	public static void addEventEntries(Context ctx, ExtraConfig extra, boolean checks, List entries) {
		// Table entries are added first, then plugin entries are appended to the same list.
		BaseState.populate(ctx, extra, 
				FeatureKind.FeatureEvent,
				eventNames, 
				"eh", eventSpecs, checks, entries);

		PluginRegistry.searchPlugins(ctx, extra, 
				EventKind.Event,
				FeatureKind.FeatureEventPlugin,
				entries);
	}

	// accessibility flags required by an event, 0 if none
	public static int getRequiredFlags(EventInstance ei) {
		final int code = ei.getCode();
		int f;

		if (code == 463) {
			f = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		} else if (code == 2000)
			f = AccessibilityEvent.TYPE_VIEW_CLICKED;
		else if (code == 461) {
			f = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		} else if (code == 462) {
			// For 462, argument 2 selects the click type: 1 gives a click, 2 a long click, and any
			// other value both flags combined with OR.
			int cmd = ei.getArg(2).getIntValue();
			if (cmd == 1)
				f = AccessibilityEvent.TYPE_VIEW_CLICKED;	
			else if (cmd == 2)
				f = AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
			else
				f = AccessibilityEvent.TYPE_VIEW_CLICKED | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
		} else
			f = 0;

		return f;
	}

	// XML description of events
	public static void appendEventsXml(Resources resources, StringBuilder sb) {
		for (Integer code : eventCodes) {

			int argc = getArgCount(code);

			int parentCatCode = getCategoryCode(code);

			String catName = getCategoryName(resources, parentCatCode);
			appendEventHeader(sb, "event", 
					code, getEventLabel(code),
					argc, catName);

			if (argc > 0) {
				sb.append(">");

				for (int j=0; j<argc; j++) {
					int argType = getArgType(code, j);
					String argTypeName = ArgTypes.typeName(argType);

					final String tempType;
					final String[] options;
					// Kind 0 becomes "option", with the localised option strings, when an options
					// resource exists, and "valueOrVariable" otherwise. Other kinds use their own
					// type name.
					if (argType == 0) {
						int optsRes = getArgOptionsResource(code, j);
						if (optsRes != -1) {
							tempType = "option";
							options = ResourceStrings.getStringArray(resources, optsRes);
						} else {
							tempType = "valueOrVariable";
							options = null;
						}
					} else {
						options = null;
						tempType = argTypeName;
					}

					// True only for kind 1 arguments that are not file arguments, so every
					// argument of 3000 is false. The value is written out as the "optional"
					// attribute.
					final boolean canBeVar = getArgType(code, j) == 1 &&
							!isFileArg(code, j);

					appendArg(sb, j, getArgName(resources, code, j), 
							argTypeName, tempType, options, canBeVar, getArgPrivacy(code, j));

				}
				sb.append("\n</event>\n");
			} else {
				// no args
				sb.append("/>\n");
			}
		}
	}

	public static void appendEmptyEvents(StringBuilder sb) {
		// Table codes first, then every registered plugin code in registry order.
		List<Integer> pluginCodes = new ArrayList(); 
		pluginCodes.addAll(eventCodes);

		for (int i=0; i<PluginRegistry.getPluginCount(EventKind.Event); i++) 
			pluginCodes.add(PluginRegistry.getCodeByIndex(EventKind.Event, i));

		for (Integer code : pluginCodes) { 
			// Without a label, each entry comes out as, for example, <event code="203"/>.
			appendEventOpen(sb, "event", code, null); 
			sb.append("/>\n");
		}
	}

	public static void appendArg(StringBuilder sb, 
			int num, 
			String labelLocal,
			String typeName, 
			String contentType, 
			String[] options,
			boolean canBeVar,
			PrivacyLevel priv) {
		// Writes a tab-indented <arg> element. canBeVar appears as "optional", and privacy as the
		// lower-cased enum name.
		sb.append("\n\t"+"<").append("arg ").
		append("num=\"").append(num).append("\" ").
		append("nameLocal").append("=\"").append(escape(labelLocal)).append("\" ").
		append("dataType").append("=\"").append(typeName).append("\" ").
		append("optional").append("=\"").append(canBeVar).append("\" ").
		append("privacy").append("=\"").append(priv.toString().toLowerCase()).append("\"");

		if (contentType != null)
			sb.append(" contentType").append("=\"").append(contentType).append("\"");

		// With options, each is written as a child <option> numbered from 0 in array order, and
		// the arg gets a closing tag; otherwise the arg is self-closing.
		if (options == null)
			sb.append("/>");
		else {
			sb.append(">\n");
			int optCount=0;
			for (String optionLocal : options) {
				sb.append("\t\t" + "<option").
				append(" num").append("=\"").append(optCount).append("\" ").	
				append("labelLocal").append("=\"").append(escape(optionLocal));
				sb.append("\"/>\n");
				optCount++;
			}
			sb.append("\t" + "</arg>");
		}
	}

	public static void appendEventHeader(StringBuilder sb,
			String tagName, int code, String label, int argc, String catName) {
		// Leaves the tag open with no ">" or "/>", so the caller decides how to close it.
		sb.append("<").append(tagName).append(" ");
		sb.append("code").append("=\"").append(code).append("\" ");
		sb.append("nameLocal").append("=\"").append(escape(label)).append("\" ");
		if (catName != null)
			sb.append("catNameLocal").append("=\"").append(escape(catName)).append("\" ");
		sb.append("argCount").append("=\"").append(argc).append("\"");
	}

	public static void appendEventOpen(StringBuilder sb, String tagName, int eventCode, String label) {
		sb.append("<").append(tagName).append(" ").    		
		                append("code").append("=\"").append(eventCode).append("\"");
		if (label != null)
			sb.append(' ').append("nameLocal").append("=\"").append(escape(label)).append("\"");
	}

	// a localised text as an XML attribute value
	private static String escape(String text) {
		// A null input stays null, and StringBuilder.append writes a null String as the text
		// "null".
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Expects comma-separated x,y,z triples: "1,2,3,4,5,6" gives xs=[1,4], ys=[2,5], zs=[3,6]. A
	 * count that is not a multiple of three returns false, and the lists keep the values added
	 * before the failure.
	 */
	public static boolean parseGestureData(String gestureData, List<Float> xs, List<Float> ys, List<Float> zs) {
		boolean retval = true;

		// split drops trailing empty strings, so "1,2,3," parses as one triple, while "," gives no
		// items and takes the else branch. A null input throws NullPointerException.
		String axes[] = gestureData.split(",");
		if (axes.length > 0) {
			try {
				int index=0;
				while (index < axes.length) {
					// Each pass takes three values. With four values, for example, the second pass
					// adds an x and then fails on y, leaving xs one element longer than ys and zs.
					xs.add(new Float(axes[index++].trim()));
					ys.add(new Float(axes[index++].trim()));
					zs.add(new Float(axes[index++].trim()));
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				Logger.log("EventSpecs", "parseGestureData", e);
				retval = false;
			} catch (NumberFormatException e) {
				Logger.log("EventSpecs", "parseGestureData", e);
				retval = false;
			}
		} else {
			Logger.log("EventSpecs", "parseGestureData: no items");
			retval = false;
		}

		return retval;
	}

	public static boolean isFileArg(int code, int idx) {
		// Code 3000 counts every one of its arguments as a file argument, whatever its kind. Other
		// codes check for kind "f".
		return code == 3000 ||			   
				getArgDataType(code, idx).equals("f");
	}

	public static boolean hasEventSpec(int code) {
		// False for plugin codes, since only table specs are in the map.
		return eventSpecsByCode.containsKey(code);
	}

	/**
	 * Matches exact class names only, so a subclass of a listed widget is not matched.
	 */
	private static Map<String,Integer> viewTypeCodes = new HashMap();
	static {
		viewTypeCodes.put("android.widget.ImageButton", 2);
		viewTypeCodes.put("android.widget.ImageView", 2);
		viewTypeCodes.put("android.widget.ToggleButton", 3);
		viewTypeCodes.put("android.widget.CompoundButton", 3);
		viewTypeCodes.put("android.widget.CheckBox", 4);
		viewTypeCodes.put("android.widget.Button", 1);		
		viewTypeCodes.put("android.widget.TextView", 5);

		viewTypeCodes.put("com.android.launcher2.BubbleTextView", 6);
	}

	public static int getViewType(String className) {
		// Null or unlisted names give 99. For example, "android.widget.Button" gives 1.
		return className != null && viewTypeCodes.containsKey(className) ? 
				viewTypeCodes.get(className) : 99;
	}
}
