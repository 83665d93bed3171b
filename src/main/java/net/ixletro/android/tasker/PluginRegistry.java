/*
 * Discovers installed plugin apps for each EventKind and builds the intents used to configure and
 * run them. initPlugins queries the package manager for activities answering each kind's edit
 * action and fills three static maps keyed by kind: the ResolveInfo list, a label table and a code
 * table, all parallel by index. Callers name a plugin by a code derived from its label, and
 * getIndexByCode turns that code into the shared index from which the edit intent, receiver
 * intent, icon and names are read. Other helpers reshape bundles a plugin returns and copy its
 * variables into task variables. initPlugins must have run before any index lookup, and
 * requestReload makes its next call rebuild the maps.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PluginRegistry 
{
	/**
	 * Builds the intent that opens a plugin's edit screen, prefilled with its saved configuration
	 * and the local variable names that plugin may use. It returns null, after showing error 1312,
	 * when getEditIntent finds no usable enabled activity. The caller's storedVars list is changed
	 * in place: every name that is not a local variable name is removed from it.
	 */
	public static Intent createEditIntent
	(
			Activity act, 
			EventKind kind,
			ReconProvider rp, int code, 
			ArrayList storedVars
	)
	{
        Intent pi = null;

		pi = PluginRegistry.getEditIntent
			(
				act.getPackageManager(), 
				kind, code, act.getString(R.string.app_name)
			);

        if (pi == null)
        	AppUtil.showError
        	(
        			act, 
        			1312,
        			new Object[0]
        	);
        else
        {	
        	// The relevant-variables key is dropped from the stored bundle before it is rebuilt,
        	// so the value saved by an earlier edit is not passed back; the current list is added
        	// again further down from storedVars.
        	if (rp.hasPluginBundle())
        	{
        		rp.getPluginBundle().remove
        			("net.ixletro.android.tasker.RELEVANT_VARIABLES");
        		Logger.logBundle("pre recon", rp.getPluginBundle());

        		Bundle forConfig = rp.buildPluginBundle
        					(
        						null, 
        						null, 
        						null
        					);

        		Logger.logBundle("recon bundle", forConfig);
        		
        		Logger.logBundle("postremove", forConfig);
        		pi.putExtras(forConfig);
        	}

        	// put relevant vars into the edit intent if there are any
        	if (!AppUtil.isEmpty(storedVars))
        	{
        		// The loop walks backwards so each removal only shifts entries that have already
        		// been checked.
        		for (int i = storedVars.size() - 1; i >= 0; i--)
        			if (!TaskerVariables.isLocalVarName((String)storedVars.get(i)))
        				storedVars.remove(i);

        		String serializedVars = AppUtil.serializeList(storedVars);        				
    			VarNameUtil.putRelevantVars(pi, serializedVars);
        	}        	
        }

        return pi;
	}

	/**
	 * Edit intent actions indexed by EventKind ordinal; initPlugins queries each kind's action,
	 * and getEditIntent reuses the same action for the launch.
	 */
	private static final String[] EDIT_ACTIONS = new String[]
	   {
			"com.twofortyfouram.locale.intent.action.EDIT_SETTING",
			"com.twofortyfouram.locale.intent.action.EDIT_CONDITION",
			"net.ixletro.android.tasker.ACTION_EDIT_EVENT"
	   };	

	private static final String[] TYPE_LABELS = new String[]
		{
				"action",
				"condition",
				"event"
		};

	/**
	 * Per-kind offsets added to the label hash in nameToCode: the first two kinds add 1000 and the
	 * third adds 10000.
	 */
	private static final int[] CODE_BASES = new int[] {1000,1000,10000};

	/**
	 * Built-in plugin names; entry i of this table, BUILTIN_DESCR_IDS and BUILTIN_URLS describes
	 * the same plugin, so all three must keep the same order and length (twelve each).
	 */
	private static final String[] BUILTIN_PLUGIN_NAMES = new String[]
	  {
			"AutoNotification", "AutoShortcut", "Bluetooth Connect", 
			"DashClock", "FolderSync", "Google Voice Settings",
			"Minimalistic Text",
			"MTK Control", "NFC Plugin", "Secure Settings", 
			"Synker", "Wol Wake on Lan Wan",
	 };

	private static final int[] BUILTIN_DESCR_IDS = new int[]
	 {
	           R.string.plug_descr_autonotification, R.string.plug_descr_autoshortcut, R.string.plug_descr_btconnect,
			   R.string.plug_descr_dashclock, R.string.plug_descr_foldersync, R.string.plug_descr_gvsettings,
			   R.string.plug_descr_mintext,
			   R.string.plug_descr_mtkcontrol, R.string.plug_descr_nfc, R.string.plug_descr_securesettings,
			   R.string.plug_descr_synker, R.string.plug_descr_lanwan

	 };

	private static final int[] EMPTY_INTS = new int[0];
	private static final String[] EMPTY_STRINGS = new String[0];
	private static final String[] EMPTY_NAMES = new String[0];
	
	private static final String[] BUILTIN_URLS = new String[]
	{
		    "https://play.google.com/store/apps/details?id=com.example.alpha.autonotification",		// auto notification
			"https://play.google.com/store/apps/details?id=com.example.alpha.autoshortcut",			// auto shortcut
			"http://code.google.com/p/a2dp-connect/",												// bluetooth connect
		    "https://play.google.com/store/apps/details?id=net.example.beta.dashclock",				// dash clock
		    "http://www.tacit.dk/foldersync",														// folder sync
		    "http://gvsettings.example/gvsettings.html",											// google voice 
		    "http://wiki.mintext.example/tiki-index.php",											// minimalistic text   
		    "https://play.google.com/store/apps/details?id=pt.example.gamma.mtkcontrol",			// mtk control
		    "https://play.google.com/store/apps/details?id=se.example.delta.locale.nfc",			// nfc
		    "http://securesettings.intangibleobject.com/",											// secure settings
		    "http://www.afterhoursdevelopers.com/applications/android/synker-android-sync-widget",  // synker
		    "https://play.google.com/store/apps/details?id=com.example.epsilon.wol",				// wol wake on lan
	};
	
	/**
	 * A second set of names, parallel with OTHER_DESCR_IDS and OTHER_URLS (two entries each).
	 */
	private static final String[] OTHER_PLUGIN_NAMES = new String[]
    {
		"AutoRemote", "AutoShare",
	};

	private static final int[] OTHER_DESCR_IDS = new int[]
	{
		R.string.plug_descr_autoremote,
		R.string.plug_descr_autoshare,
	};
	private static final String[] OTHER_URLS = new String[]
	{
	    "https://play.google.com/store/apps/details?id=com.example.alpha.autoremote",				
	    "https://play.google.com/store/apps/details?id=com.example.alpha.autoshare",	
	};

	/**
	 * The three BY_KIND tables are indexed by EventKind ordinal: the first kind gets the built-in
	 * lists, the second the other lists, and the third gets empty arrays. searchPlugins and getUrl
	 * index them by both kind and position, so the inner arrays must stay aligned.
	 */
	private static final String[][] PLUGIN_NAMES_BY_KIND = new String[][]
    {
		BUILTIN_PLUGIN_NAMES,
		OTHER_PLUGIN_NAMES,
		EMPTY_NAMES,
	};
	
	private static final int[][] DESCR_IDS_BY_KIND = new int[][]
	{
		BUILTIN_DESCR_IDS,
		OTHER_DESCR_IDS,
		EMPTY_INTS,

	};

	private static final String[][] URLS_BY_KIND = new String[][]
    {
		BUILTIN_URLS,
		OTHER_URLS,
		EMPTY_STRINGS,
     };

	/**
	 * Map from EventKind to the List of ResolveInfo kept by initPlugins; position j matches
	 * position j in the pluginNames and pluginCodes arrays for that kind.
	 */
	private static Map pluginInfos = null;
	private static Map pluginNames = null;
	private static Map pluginCodes = null;
	/**
	 * Starts true so the first initPlugins call loads the tables; requestReload sets it again when
	 * a lookup misses.
	 */
	private static boolean reloadNeeded = true;

	/**
	 * Broadcast sent back to this app's own ReceiverStaticAlwaysOn when a plugin finishes. The
	 * code rides in the data URI, so code 1042 gives "actionid:1042", which getIdFromIntent reads
	 * back as 1042.
	 */
	public static Intent getFinishedIntent(Context context, int code)
	{
        Intent intFinished = new Intent("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED");
        intFinished.setClassName(context.getPackageName(), ReceiverStaticAlwaysOn.class.getName());
        Uri uri = Uri.parse("actionid:"+code);
        intFinished.setData(uri);
        return intFinished;
	}

	/**
	 * Builds an explicit broadcast to the single receiver in the plugin's package that answers the
	 * query-condition action (conditions and events) or the fire action (actions). Returns null
	 * when the code is unknown, the tables are not loaded, or no receiver passes the checks.
	 */
	public static synchronized Intent getPluginIntent
	(
		Context context,
		EventKind kind,
		int code, 
		Bundle bundle
	)
	{
		Intent intentOut = null;
		
		int index = getIndexByCode(kind, code);
		if (index == -1)
			Logger.warn("Plugin", "getPluginIntent: unknown code: "+code);
		else
		{
			if (pluginInfos == null)
				Logger.warn("Plugin", "getPluginIntent: null appInfo");
			else
			{
				PackageManager pm = context.getPackageManager();

				Intent intent = null;
		        switch (kind)
		        {
		        case	Condition:
		        case	Event: 
		        	intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION");
		        	break;

		        // A plugin may name its own fire action in the saved bundle; without that key the
		        // standard fire-setting action is used.
		        case Action:
		        {
		        	String actionToFire;
		        	if 
		        	(
		        		bundle != null
		        		&&
		        		bundle.containsKey
		        		(
		        			"com.twofortyfouram.locale.intent.extra.ACTION_FIRE"
		        		)
		        	) 
		        	{
		        		actionToFire = bundle.getString
		        			(
		        				"com.twofortyfouram.locale.intent.extra.ACTION_FIRE"
		        			);
		        	}
		        	else
		        		actionToFire = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
		        	
		        	intent = new Intent(actionToFire);
		        	break;
		        }
		        
		        default: Logger.error
		        		 (
		        			"Plugin", 
		        			"getReceiverIntent: called unhandled type " + kind
		        		 );
		        		 return null;
		        }

		        String packageName = getPackageNameByIndex(kind, index);
		        // Receivers are queried across all packages and then filtered to the plugin's
		        // package below.
		        List broadcastReceivers = pm.queryBroadcastReceivers(intent, 0);
		        
		        if (AppUtil.isEmpty( broadcastReceivers)) 
		        	Logger.warn("Plugin", "no receivers for package "+packageName+", ignoring");
		        else
		        {
		        	int actCount = 0;
		            for (Iterator iact = broadcastReceivers.iterator(); iact.hasNext();)
		            {
		                ActivityInfo actinf = ((ResolveInfo)iact.next()).activityInfo;
		                if (actinf.packageName.equals(packageName))
		                {
		                	// The count includes receivers that are later rejected, so a package
		                	// with two matching receivers yields null even if only one has the
		                	// permission and is exported.
		                	actCount++;
		                    String permission = actinf.permission;
		                    ComponentName componentName = 
		                    	new ComponentName
		                    	(
		                    		actinf.packageName, 
		                    		actinf.name
		                    	);
		                    ApplicationInfo appInf = 
		                    	ActivityResolver.getApplicationInfo
		                    	(
		                    		pm, 
		                    		actinf.packageName
		                    	);
		                    // FLAG_EXTERNAL_STORAGE set means the plugin app is installed on
		                    // external storage; that is only logged, not rejected.
		                    boolean notInternal= 
		                            !((appInf != null) && ((appInf.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0));

		                    if (!notInternal)
		                        Logger.warn("Plugin", "warning: plugin package "+actinf.packageName+" is not installed internally");

		                    // A receiver that declares a permission this process lacks is skipped,
		                    // since broadcasting to it would fail.
		                    if ((!TextUtils.isEmpty(permission)) && context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED)
		                        Logger.warn("Plugin", "receiver "+actinf.name+" requires permission "+permission+" which we don't have");
		                    else
		                    {
		                        ActivityInfo pluginReceiverInfo = ActivityResolver.getReceiverInfo(pm, componentName);

		                        // When the receiver info cannot be resolved it is treated as
		                        // exported, so only an explicit exported=false rejects it.
		                        boolean pluginExported = (pluginReceiverInfo == null) || pluginReceiverInfo.exported;

		                        if (!pluginExported)
		                        	Logger.warn("Plugin", "receiver "+actinf.name+" not exported");
		                        else
		                        {
		                            intent.setComponent(new ComponentName(packageName, actinf.name));                        	
		                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

		                            BundleUtil.checkIntentFlags(intent, 62);
		                            intentOut = intent;
		                        }
		                    }
		                }
		            }
		            // More than one receiver in the same package is ambiguous, so the result is
		            // discarded rather than picking one.
		            if (actCount > 1)
		            {
		            	intentOut = null;
		            	Logger.warn("Plugin", "multiple receivers for package "+packageName+", ignoring");
		            }
		        }
				if (intentOut == null)
	            	Logger.warn("Plugin", "no acceptable receiver for package "+packageName);
		        
			}
		}
		return intentOut;
	}

	/**
	 * Builds the explicit edit intent for the plugin at the code's index, carrying breadCrumb as
	 * the breadcrumb extra. It expects initPlugins to have filled pluginInfos, and returns null
	 * when the code is unknown or when either the application or the edit activity is not enabled.
	 * A missing icon is only logged.
	 */
	private static synchronized Intent getEditIntent
	(
		PackageManager pm,
		EventKind kind,
		int code, 
		String breadCrumb
	)
	{
		Intent intentOut = null;
        
		List appInfoEdit = (List)pluginInfos.get(kind);
		int index = getIndexByCode(kind, code);
		if (index == -1)
    		Logger.warn("Plugin", "getEditIntent: unknown code: "+code);
        else
        	if (appInfoEdit == null)
        		Logger.warn("Plugin", "getEditIntent: null appInfoEdit");
        	else
        	{	
        		ResolveInfo resolveInfo = (ResolveInfo)appInfoEdit.get(index);
        		ComponentName componentName = 
        			new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        		
        		ActivityInfo actInfo = ActivityResolver.getActivityInfo(pm, componentName);

        		if (!(actInfo != null ? (actInfo.icon != 0) : 
        				false)) 
        			Logger.warn("Plugin", "getEditIntent: activity has no icon: "+componentName);
        		String pkg = componentName.getPackageName();
        		int state = pm.getApplicationEnabledSetting(pkg);
        		// A value of 0 is COMPONENT_ENABLED_STATE_DEFAULT, meaning no runtime override;
        		// the manifest enabled flag from ApplicationInfo decides instead.
        		if (state == 0)
        		{	
        			ApplicationInfo info = ActivityResolver.getApplicationInfo(pm, pkg);
        			state = ((info != null) && (info.enabled)) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        		}

        		if (!(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED))
        			Logger.warn("Plugin", "getEditIntent: application not enabled: "+componentName.getPackageName());
        		else
        		{	
        			state = pm.getComponentEnabledSetting(componentName);

        			// The same default-state fallback, using the activity's manifest enabled flag.
        			if (state == 0)
        			{
        				actInfo = ActivityResolver.getActivityInfo(pm, componentName);
        				state = ((actInfo != null) && (actInfo.enabled)) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        			}

        			if (!(state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED))
        				Logger.warn("Plugin", "getEditIntent: activity not enabled: "+componentName);
        			else
        			{        
        				// The action comes from EDIT_ACTIONS by kind, matching the action
        				// initPlugins used to find this activity.
        				intentOut = new Intent(EDIT_ACTIONS[kind.ordinal()]);
        				intentOut.setComponent(componentName);
        				intentOut.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", breadCrumb); 	 

        				BundleUtil.checkIntentFlags(intentOut, 62);
        			}
        		}
           	}

        return intentOut;
	}

	/**
	 * Returns the icon of the plugin with this code, or null when the code is not in the tables; a
	 * miss also requests a reload so the next initPlugins call rescans installed plugins.
	 */
	public static synchronized Drawable getPluginIcon
	(
		EventKind kind,
		PackageManager pm, 
		int code
	)
	{
		Drawable result = null;
		
		int codeIndex = getIndexByCode(kind, code);
		
		if (codeIndex == -1)
		{
			Logger.warn
				(
					"Plugin", 
					"getIconByCode: no match: type: "+kind+" code "+code
				);
			PluginRegistry.requestReload();
		}
		else
			result = loadPluginIcon(kind, pm, codeIndex);
		
	    return result;
	}

	/**
	 * Turns the result intent from a plugin's edit screen into a flat bundle. It never returns
	 * null: a null intent or one without extras gives an empty bundle.
	 */
	public static Bundle extractResultBundle(Intent resultIntent)
	{
		Bundle bundleOut = null;
		
		if (resultIntent == null)
			Logger.info("Plugin", "onActivityResult: null intent back");
		else
			bundleOut = resultIntent.getExtras();

		if (bundleOut == null) 
			bundleOut = new Bundle();
		else
		{					
			Logger.info("Plugin", "plugin: has extras");
			// BUNDLE inside a bundle? 
			if (bundleOut.containsKey("com.twofortyfouram.locale.intent.extra.BUNDLE"))
			{
				// merge the embedded bundle into the top level
				Logger.info("Plugin", "deconstruct com.twofortyfouram.locale.intent.extra.BUNDLE");
				Bundle subBundle = 
					bundleOut.getBundle
						(
							"com.twofortyfouram.locale.intent.extra.BUNDLE"
						);

				if (subBundle == null)
					Logger.warn
						(
							"Plugin", 
							"com.twofortyfouram.locale.intent.extra.BUNDLE value is null"
						);
				else
					bundleOut.putAll(subBundle);
				// The nested bundle key is removed whether or not its value was null, and the
				// subbundled flag records that flattening took place.
				bundleOut.remove
					(
						"com.twofortyfouram.locale.intent.extra.BUNDLE"
					);
				bundleOut.putBoolean
					(
						"net.ixletro.android.tasker.subbundled", 
						true
					);
			}
			
			// replace null values with a placeholder string
			try
			{
				// Keys with null values are gathered first and changed after the loop, because
				// removing or putting while iterating the key set would change the set under the
				// iterator. A null value becomes the string "<null>".
				Set keys = bundleOut.keySet();

				if (keys != null && !keys.isEmpty())
				{
					boolean fix = false;
					Iterator keysInterator = keys.iterator();
					List<String> badKeys = new ArrayList<String>();
					if (keysInterator != null)
						while (keysInterator.hasNext())
						{
							String key = (String)keysInterator.next();
							if (bundleOut.get(key) == null)
							{
								badKeys.add(key);
								fix = true;
							}
						}

					if (fix)
						for (String key : badKeys)
						{
							bundleOut.remove(key);
							bundleOut.putString(key, "<null>");
						}
				}
			}
			catch (Exception e)
			{
				Logger.error("Plugin", "exception iterating plugin bundle: "+e.toString());
			}

			Logger.logBundle("processed plugin bundle", bundleOut);
		}
		
		return bundleOut;
	}

	/**
	 * Extracts the variable name from the last "%" up to but not including the final character.
	 * For "Plugin: level (%lvl)" the last "%" starts "%lvl)", and dropping the closing parenthesis
	 * gives "%lvl". Input without "%" is returned unchanged.
	 */
	public static String decodeVarName(String variableName)
	{
		int p = variableName.lastIndexOf("%");
		if (p == -1)
			Logger.warn("Plugin", "bad encoded plugin var "+variableName);
		else
			variableName = variableName.substring(p, variableName.length()-1);
		return variableName;
	}

	/**
	 * Formats one relevant-variable spec, a name line optionally followed by a description line,
	 * as a label. "%lvl\nBattery level" with plugin name "Plug" gives "Plug: Battery level
	 * (%lvl)", and "%lvl" alone gives "Plug (%lvl)". Returns null when the first line is not a
	 * local variable name.
	 */
	public static String encodeVarSpec(String pluginName, String varSpec)
	{
		String result = null;
		
		String varName = null;
		String varDescr = null;
		String[] parts = varSpec.split("\n");
		if (parts != null && parts.length > 0)
		{
			varName = parts[0];
			if (parts.length > 1)
				varDescr = parts[1];
		}
		
		if (varName == null)
			Logger.warn("Plugin", "encodePluginVarSpec: bad plugin relevant var spec: "+varSpec);
		else
		{
			if (!TaskerVariables.isLocalVarName(varName))
				Logger.warn("Plugin", "encodePluginVarSpec: not a local var: "+varName);
			else
			{
				if (varDescr != null)
					result = pluginName+": "+varDescr+" ("+varName+")";
				else
					result = pluginName+" ("+varName+")";
			}
		}
		
		return result;
	}

	public static synchronized void requestReload()
	{
		reloadNeeded = true;
	}

	/**
	 * Appends a SearchResult to foundList for each installed plugin label that config matches,
	 * then for each built-in table entry whose name or description matches. The installed part
	 * expects initPlugins to have run; exceptions in the built-in part are logged and end the
	 * search early.
	 */
	public static void searchPlugins
	(
			Context context, 
			ExtraConfig config, 
			EventKind kind, 
			FeatureKind feature,
			List foundList
	)
	{
		String[] names = (String[])pluginNames.get(kind);
		for (int j = 0; j < names.length; j++)
			if (config.matches(names[j]))
			{

				foundList.add
					(
						new SearchResult
						(
							feature,
							names[j],
							true,
							null
						)
						
					);
			}		

		try
		{
			final String[] builtinNames = getBuiltinNames(kind);
			final String[] descr = 
				getDescriptions
				(
					context.getResources(), 
					kind
				);
			for (int j = 0; j < builtinNames.length; j++)
			{
				String name = builtinNames[j];
				boolean nameMatch = config.matches(name);
				// descr is indexed in step with builtinNames, relying on the parallel name and
				// description tables for each kind.
				boolean descrMatch = config.matches(descr[j]);
				if (nameMatch || descrMatch)
				{
					SearchResult result = new SearchResult(feature, name, true, null);
					result.description = descr[j];
					foundList.add(result);
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException("Plugin", "search", e);
		}	
	}


	/**
	 * Copies the variables a plugin returned into taskVars. A string sets the variable, a null
	 * value deletes it, and a String[] or string ArrayList is spread over numbered variables.
	 * Names that fail isValidVarName and values of any other type are skipped with a warning.
	 */
	public static void putReturnedVars(Bundle returnVars, Bundle taskVars) 
	{
		final Bundle taskVarsProposed = BundleUtil.getVarsBundle(returnVars);

		if (taskVarsProposed != null)
		{					
			// copy valid returned variables into the task variables; a null value 
			// deletes the variable
			Set proposedKeys = taskVarsProposed.keySet();
			for (Object keyObject : proposedKeys)
			{
				String key = (String)keyObject;

				if (!TaskerVariables.isValidVarName(key))
				{
					Logger.warn("Plugin", "getReturnedVars: invalid variable name: "+key);
					continue;
				}

				Object value = taskVarsProposed.get(key);
				if (value == null)
				{
					Logger.info("Plugin", "getReturnedVars: var: "+key+" null, delete from task vars");
					taskVars.remove(key);
				}
				else
					if (value.getClass() == String.class)
					{
						String valueString = (String)value;
						Logger.info("Plugin","getReturnedVars: var: "+key+" set: "+valueString);
						taskVars.putString(key, valueString);
					}
					else
						if (value.getClass() == String[].class)
							putStringArrayVars("getReturnedVars: ", key, (String[])value, taskVars);		    			
						else
							if (value.getClass() == ArrayList.class)
								putArrayListVars("getReturnedVars: ", key, value, taskVars);
							else
								Logger.warn("Plugin", "getReturnedVars: var: "+key+": value not a string");
			}
		}
	}
	
	/**
	 * Writes element i of a string ArrayList as key followed by i+1; a null element removes that
	 * numbered variable. When any element is not a String, nothing is written.
	 */
	private static void putArrayListVars(String tag, String key, Object value, Bundle bundle)
	{
		ArrayList list = null;

		try
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> stringList = (ArrayList<String>)value;
			// an element that is not a string throws ArrayStoreException here
			stringList.toArray(new String[stringList.size()]);
			list = stringList;
		}
		catch (Exception e)
		{
			Logger.warn("Plugin", "funcTag: arraylist is not string-based: "+key);
		}

		if (list != null)
		{
			Logger.info("Plugin", tag + "var: " + key + " extract string array list values");
			for (int i = 0; i < list.size(); i++) 
			{
				String varName = key + String.valueOf(i + 1);
				String element = (String)list.get(i);
				if (element == null)
					bundle.remove(varName);
				else
					bundle.putString(varName, element);
			}
		}				
	}

	/**
	 * Spreads an array over numbered variables: key "%arr" with {"a", null, "c"} sets %arr1 to
	 * "a", removes %arr2 and sets %arr3 to "c". The key itself is not written.
	 */
	private static void putStringArrayVars(String tag, String key, String[] value, Bundle bundle)
	{
		Logger.info("Plugin", tag + "var: " + key + " extract string array values");
		for (int i = 0; i < value.length; i++) 
		{
			String varName = key + String.valueOf(i + 1);
			if (value[i] == null)
				bundle.remove(varName);
			else
				bundle.putString(varName, value[i]);
		}		    			
	}

	/**
	 * Fills argument 1 of target with the plugin's package name and argument 2 with its label;
	 * both are empty strings when the code is not found.
	 */
	public static synchronized void setActionNames
	(
		ActionNames target, 
		int code, 
		EventKind type
	)
	{
		String pkg = "";
		String aname = "";
		
		int codeIndex = getIndexByCode(type, code);
		if (codeIndex == -1)
			Logger.warn("Plugin", "setActionNames: missing plugin code "+code);
		else
		{
    			pkg = getPackageNameByIndex(type, codeIndex);
    			aname = getNameByIndex(type, codeIndex);
		}

		target.setArg(1, pkg);
		target.setArg(2, aname);
	}
	
	/**
	 * Rebuilds the three plugin tables when a reload was requested. Returns false only when no
	 * reload was needed; a missing package manager leaves the tables as they were and still
	 * returns true.
	 */
	public static synchronized boolean initPlugins(Context context)
	{
		boolean result = true;
		
		PackageManager pm = context.getPackageManager();
		if (pm == null)
			Logger.warn("Plugin", "init: no package manager");
		else
			if (PluginRegistry.reloadNeeded)
			{
				Logger.info("Plugin", "reload plugin data");
				
				// Fresh maps replace the old ones, so lookups never see a mix of old and new
				// entries for a kind.
				PluginRegistry.pluginInfos = new HashMap();
				PluginRegistry.pluginNames = new HashMap();
				PluginRegistry.pluginCodes = new HashMap();

		        for (EventKind kind : EventKind.values())
		        {
		        	Intent pluginIntent = 
		        		new Intent(EDIT_ACTIONS[kind.ordinal()]);
		            List activitiesInfo = pm.queryIntentActivities(pluginIntent, 0);

		         	// make the list sorted by name       
		            Collections.sort(activitiesInfo, new LabelComparator(pm));

		            if (activitiesInfo == null)
		        	{
		                activitiesInfo = new ArrayList();
		        		Logger.info("Plugin", "no plugins found");
		        	}

		            // j advances only when the entry is kept, because removing entry j shifts the
		            // next one into position j.
		            for (int j = 0; j < activitiesInfo.size();)
		            {
		                boolean acceptable = true;
		                
		                ActivityInfo act_inf = ((ResolveInfo)activitiesInfo.get(j)).activityInfo;
		                CharSequence label = act_inf.loadLabel(pm);

		        		if (label == null || label.toString() == null || label.toString().length() == 0)
		        		{
		        			Logger.warn("Plugin", "skipping plugin with null or empty label for "+act_inf.packageName);
		        			acceptable = false;
		        		}
		                else
		                {
		        			ComponentName editComponent = 
		                        new ComponentName(act_inf.packageName,act_inf.name);
		        			ActivityInfo editInfo = 
		                    	ActivityResolver.getActivityInfo(pm,editComponent);
		                    // An edit activity that cannot be resolved counts as unexported and is
		                    // dropped, since no other app could start it.
		                    if (((editInfo != null) ? (!editInfo.exported) : true))
		                    {
		                        Logger.info("Plugin", "skipping plugin with unexported edit activity" + act_inf.packageName);
		                        acceptable = false;
		                    }
		                }
		        		
		        		// Debuggable packages and packages not marked internalOnly are logged but
		        		// still accepted.
		        		if (ActivityResolver.isDebuggable(pm, act_inf.packageName))
		        			Logger.info("Plugin", "warning: plugin package "+act_inf.packageName+" is debuggable");
		        		
		        		if (!ActivityResolver.isInternalOnly(pm, act_inf.packageName))
		        			Logger.info("Plugin", "warning: plugin package "+act_inf.packageName+" has Manifest install location not internalOnly");

		                if (!acceptable)
		                	activitiesInfo.remove(j);
		                else 
		                   	j++;
		            }
		            
		            String[] pluginNameTable = new String[activitiesInfo.size()];
		            int[] pluginCodeTable = new int[activitiesInfo.size()];
		            
		            pluginNames.put(kind, pluginNameTable);
		            pluginCodes.put(kind, pluginCodeTable);
                    pluginInfos.put(kind,activitiesInfo);
                    
		        	for (int j = 0; j < activitiesInfo.size(); j++)
		            {
		        		ResolveInfo ri = (ResolveInfo) activitiesInfo.get(j);

		                pluginNameTable[j] = 
		                	ri.activityInfo.loadLabel(pm).toString();
		                // Codes come from the label, so two plugins with the same label get the
		                // same code, and getIndexByCode then always finds the first of them.
		                pluginCodeTable[j] 
		                   = nameToCode(kind, pluginNameTable[j]);
		            }

		        	String message = TYPE_LABELS[kind.ordinal()]+": ";
		        	for (int j = 0; j < getPluginCount(kind); j++)
		        	{
		                if (j != 0)
		                	message += ", ";
		                
		                message += 
		                	pluginNameTable[j] + " (" + pluginCodeTable[j] + ")";
		            }

		            if (message.length() > 0)
		            	Logger.info("Plugin", message);
		        }	
		        PluginRegistry.reloadNeeded = false;
			}
			else
				result = false;
		
		return result;
	}
	
	/**
	 * Returns whether a run-time broadcast intent can be built for the plugin, using
	 * getPluginIntent with no bundle.
	 */
	public static synchronized boolean canEditPlugin
	(
		Context context, 
		EventKind kind,
		int code
	)
	{
        Intent pluginIntent = 
        	PluginRegistry.getPluginIntent
			(
				context,
				kind, 
				code,
				null
			);
		return (pluginIntent != null);
	}
	
	/**
	 * Returns whether an edit intent can be built for the plugin; "test" only fills the breadcrumb
	 * extra of an intent that is thrown away.
	 */
	public static boolean canEditPluginWithManager
	(
		PackageManager pm, 
		EventKind kind,
		int code
	)
	{
        Intent pluginIntent = 
        	PluginRegistry.getEditIntent
			(
				pm, 
				kind,
				code,
				"test"
			);

        return (pluginIntent != null);    	
	}

	/**
	 * Measures the bundle by writing it to a Parcel: it is within the limit when the parcel holds
	 * fewer than 100,000 bytes. The parcel is recycled before returning.
	 */
	public static boolean isWithinSizeLimit(Bundle bundle)
	{
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        final boolean inSizeLimit = 
        	(parcel.dataSize() < 100*1000);
        parcel.recycle();
		return inSizeLimit;
	}

	public static synchronized boolean hasCode(EventKind kind, int code)
	{
		return getIndexByCode(kind, code) != -1;
	}

	/**
	 * Exact, case-sensitive match against the installed plugin labels for the kind.
	 */
	public static synchronized boolean hasPluginName(EventKind kind, String name)
	{
		boolean result = false;
		String[] names = getPluginNames(kind);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	public static String[] getDescriptions(Resources r, EventKind kind) 
	{
		return 
			ResourceStrings.getStrings
			(
				r, 
				DESCR_IDS_BY_KIND[kind.ordinal()]
			);
	}
	
	/**
	 * Returns the label table for the kind, or an empty array when that kind has none; it expects
	 * the pluginNames map to exist.
	 */
	public static synchronized String[] getPluginNames
	(
		EventKind type
	)
	{
		if (pluginNames.get(type) == null)
		{
			Logger.warn("Plugin", "getPluginNames: null");
			return new String[0];
		}
		else
			return (String[])pluginNames.get(type);
	}
	
	public static int getCacheLifetime()
	{
		return 60*60;
	}
	
    /**
     * Reads the code that getFinishedIntent put in the data URI; the scheme-specific part of
     * "actionid:1042" is "1042". Integer.MAX_VALUE is returned when the URI, its part or the
     * number is missing.
     */
    public static int getIdFromIntent(Intent intent)
    {
    	int id = Integer.MAX_VALUE;
    	
    	Uri uri = intent.getData();
		if (uri == null)
			Logger.warn("Plugin", "getIDFromIntent: no data in intent");
		else
		{
			final String sspart = uri.getSchemeSpecificPart();
			if (sspart == null)
				Logger.warn("Plugin", "getIDFromIntent: no ID in uri: "+uri);
			else
			{
				Integer idVal = AppUtil.toInteger(sspart); 
		    	if (idVal == null)
		    		Logger.warn("Plugin", "getIDFromIntent: bad ID: "+sspart);
		    	else
		    		id = idVal;
			}
		}
		return id;
    }
	
	/**
	 * Returns 0 rather than failing when the tables were never loaded or the kind has no entry.
	 */
	public static synchronized int getPluginCount
	(
		EventKind kind
	)
	{
		int count;
		
		if (pluginNames == null)
		{
			Logger.warn("Plugin", "noPlugins: null pluginNames");
			count = 0;
		}
		else
		{
			final String[] names = (String[])PluginRegistry.pluginNames.get(kind);
			if (names == null)
			{
				Logger.warn("Plugin", "noPlugins: null pluginNames ("+kind+")");
				count = 0;
			}
			else
				count = names.length;
		}
		return count;
	}

	/**
	 * Tries the activity's own icon first and falls back to the ResolveInfo icon.
	 */
	private static synchronized Drawable loadPluginIcon
	(
		EventKind kind,
		PackageManager pm, 
		int index
	)
	{
        Drawable result = null;
		final ResolveInfo resolveInfo = 
		    (ResolveInfo)((List)pluginInfos.get(kind)).get(index);

        result = resolveInfo.activityInfo.loadIcon(pm);
        if (result == null)
        	result = resolveInfo.loadIcon(pm);           	
        return result;        
    }

	/**
	 * Validates the variables bundle inside procBundle in place and returns it, or null when no
	 * bundle is found or no valid variable remains. Strings are kept; String[] and ArrayList
	 * values are spread into numbered variables in the same bundle and their original key is
	 * removed; null values, bad names and other types are dropped.
	 */
	public static Bundle sanitizeBundle(Bundle procBundle) 
	{
		Bundle taskVarsProposed = BundleUtil.getVarsBundle(procBundle);
		
	    if (taskVarsProposed != null)
	    {
	    	// cull vars with invalid name or value
	    	Object[] proposedKeys = taskVarsProposed.keySet().toArray();
	    	// Iterating over a copy of the keys lets the loop add numbered variables and remove
	    	// keys without disturbing the iteration; the numbered keys added here are not
	    	// revisited.
	    	for (Object keyObject : proposedKeys)
	    	{
	    		boolean varOkay = true;
	    		
	    		String key = (String)keyObject;
	    		if (!TaskerVariables.isValidVarName(key))
	    		{
	    			Logger.warn("Plugin", key+": invalid variable name");
	    			varOkay = false;
	    		}
	    		else
	    		{
	    			Object value = taskVarsProposed.get(key);
	    			if (value == null)
	    			{
	    				Logger.warn("Plugin", key+": null value");
	    				varOkay = false;
	    			}
	    			else
	    			{
	    				if (value.getClass() == String.class)
	    					varOkay = true;
	    				else
			    			if (value.getClass() == String[].class)
			    			{
			    				putStringArrayVars("getReturnedVars: ", key, (String[])value, taskVarsProposed);		    			
			    				varOkay = false;
			    			}
			    			else
			    				if (value.getClass() == ArrayList.class)
			    				{
			    					putArrayListVars("getReturnedVars: ", key, value, taskVarsProposed);
			    					varOkay = false;
			    				}
			    				else
			    				{
			    					Logger.warn("Plugin", key+": bad class");
			    					varOkay = false;
			    				}
	    			}
	    		}
	    		if (!varOkay)
	    			taskVarsProposed.remove(key);
	    	}
	    	
	    	if (taskVarsProposed.size() == 0)
	    	{
	    		Logger.warn("Plugin", "no valid variables specified");
	    		taskVarsProposed = null;
	    	}
	    }
		
	    return taskVarsProposed;
	}

	/**
	 * Returns the plugin label for the code, or "*Missing Plugin*" when the code is unknown, in
	 * which case a rescan is also requested.
	 */
	public static synchronized String getPluginNameByCode
	(
		EventKind type, 
		int code
	)
	{
		final String result;
		
		int index = getIndexByCode(type, code);
		if (index == -1)
		{
			Logger.warn
				(
					"Plugin", 
					"getIndexByCode: no match: type: "
						+type+" code "+code
				);
			PluginRegistry.requestReload();
			result = "*Missing Plugin*";
		}
		else
			result = getNameByIndex(type, index);
		
		return result;
	}

	/**
	 * Collects the edit activity class names from one package for the kind. It returns null when
	 * none match rather than an empty list, and expects pluginInfos to hold a list for the kind.
	 */
	public static synchronized List getActivityNamesForPackage
	(
		EventKind kind,
		String packageName
	)
	{
		List actNames = null;
		
		// return activity names by package name
	       List activitiesInfo = 
	    	   (List)pluginInfos.get(kind);

		for (Object aobj : activitiesInfo)
		{
			ResolveInfo ri = (ResolveInfo)aobj;
			if 
			(
				packageName.equals(ri.activityInfo.packageName)
				&&
				(ri.activityInfo.name != null)
			)
			{
				if (actNames == null)
					actNames = new LinkedList();
				actNames.add(ri.activityInfo.name);
			}
		}
		
		return actNames;
	}
	
	/**
	 * Looks for the variable prefix character after the first position; a text that only starts
	 * with it returns false.
	 */
	public static boolean containsSeparator(String text) 
	{
		return text.indexOf(TaskerVariables.PREFIX_CHAR) > 0;
	}

	/**
	 * Returns the code at index, or 1000 when the code table for the kind is missing. index must
	 * be within the table, as no range check is made.
	 */
	public final static synchronized int getCodeByIndex
	(
		EventKind type, 
		int index
	)
	{
		int result;
		
		if (pluginCodes.get(type) == null)
		{
			Logger.warn("Plugin", "getCodeByIndex: null pluginCodes");
			result = 1000;
		}
		else
			result = ((int[])pluginCodes.get(type))[index];

		return result;
	}
	
	/**
	 * A code is the label hash plus the kind's base from CODE_BASES; a null name gives 0.
	 */
	public static synchronized int nameToCode(EventKind kind, String name)
	{
		int result = 0;

		if (name == null)
		{
			Logger.warn("Plugin", "nameToCode: type "
				+kind+" null name");
		}
		else
			result = AppUtil.nameHash(name)+CODE_BASES[kind.ordinal()];

		return result;
	}

	public static String[] getBuiltinNames
	(
		EventKind kind
	)
	{
		return PLUGIN_NAMES_BY_KIND[kind.ordinal()];
	}

	/**
	 * Maps an edit activity class name to the code of the first plugin entry with that class name,
	 * by walking pluginInfos in index order. Returns -1 for a null name, a missing list or no
	 * match.
	 */
	public static synchronized int editClassNameToCode
	(
		EventKind kind, 
		String aname
	)
	{
            if (aname == null)
            	Logger.warn("Plugin", "editClassNameToCode: ignoring null name");
            else
            	{
                    List appInfoEdit = 
                    	(List)pluginInfos.get(kind);
                    if (appInfoEdit != null)
                    {
                        int index = 0;
                		for (Object resolveInfoO : appInfoEdit)
                        {
                    		ResolveInfo info = 
                    			(ResolveInfo)resolveInfoO;
                            if (info.activityInfo.name.equals(aname))
                            	return getCodeByIndex(kind, index);
                            index++;
                        }
                    }
                    else
                    	Logger.warn("Plugin", "editClassNameToCode: null appInfoEdit");
            	}

				switch (kind)
				{
					case Action:
						return -1;
				
					case Condition:
						return -1;
				
					case Event: 
						return -1;
				}
            
            return -1;
	}


	/**
	 * Returns the link for a built-in entry; index refers to the built-in tables, not to the
	 * installed plugin tables.
	 */
	public static String getUrl(EventKind kind, int index) 
	{
		return URLS_BY_KIND[kind.ordinal()][index];
	}
	
    /**
     * The index must come from getIndexByCode for the same kind, since pluginInfos and the code
     * table share positions.
     */
    private static synchronized String getPackageNameByIndex
    (
    	EventKind kind,
    	int index
    )
    {
        final ResolveInfo resolveInfo = 
            (ResolveInfo)((List)pluginInfos.get(kind)).get(index);
        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        return activityInfo.packageName;
    }

    private static synchronized String getNameByIndex
	(
		EventKind kind, 
		int index
	)
	{
    	String result;
    	
        final String[] pluginNameTable = 
        	(String[])pluginNames.get(kind);
        
        result = pluginNameTable[index];
        return result;
    }

	/**
	 * Linear scan of the kind's code table returning the first matching position, or -1 when the
	 * code is absent or the table is missing.
	 */
	private synchronized static int getIndexByCode
	(
		EventKind type, 
		int code
	)
	{
		int result = -1;
		
		if (pluginCodes.get(type) == null)
			Logger.warn("Plugin", "getIndexByCode: no pluginCodes type "
				+type);
		else
		{	
			for (int j = 0; j < ((int[])pluginCodes.get(type)).length; ++j)
			{
				if (((int[])pluginCodes.get(type))[j] == code)
				{
					result = j;
					break;
				}
			}
		
			if (result == -1)
				Logger.error("Plugin", "non-existing plugin code type "
						+type+": "+code);
	    }

		return result;
	}
}
