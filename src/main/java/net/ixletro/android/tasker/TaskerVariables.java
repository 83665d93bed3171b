/*
 * Keeps and resolves the automation variables: global names in one private SharedPreferences file,
 * local names (those with no upper-case letter) in a caller's Bundle, and the built-in names of
 * BUILT_IN_VARS, most of which getValue computes on demand from Android services. doReplacements
 * expands plain %name, indirect %%name, escaped and array references in text, using
 * getValueOrDefault and getArrayValues, which rely on resolveIndirectName, countArrayElements and
 * the regex patterns below. Arrays are ordinary keys named stem plus index, so the push, pop,
 * count and match methods scan stored key names for integer suffixes. Writes and clears send
 * VSETUM or VCLEARUM intents through sendVarBroadcast, and the scanning methods record referenced
 * special built-ins in flaggedIndices. Most methods synchronize on the class, which also guards
 * the static last-location, cached-slot and title state.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TaskerVariables
{
	/**
	 * The leading character of every variable name; two in a row mark an indirect reference,
	 * handled by resolveIndirectName and doReplacements.
	 */
	public static final char PREFIX_CHAR = "%".charAt( 0 );

	/**
	 * Indexed directly by the value of TelephonyManager.getSimState(); getValue range-checks
	 * before indexing, so a state outside this table leaves the default.
	 */
	private static final String[] SIM_STATES = { "unknown", "absent", "pinrequired", "pukrequired", "netlocked", "ready" };

	/**
	 * Maps the seven %VOL names to AudioManager stream types; getValue reads a volume through it
	 * by name, and getVolumeName searches it in reverse.
	 */
	private static final Map STREAM_VOLUMES = new HashMap ();
	static
	{
		STREAM_VOLUMES.put("%VOLA", AudioManager.STREAM_ALARM );
		STREAM_VOLUMES.put("%VOLC", AudioManager.STREAM_VOICE_CALL );
		STREAM_VOLUMES.put("%VOLM", AudioManager.STREAM_MUSIC );
		STREAM_VOLUMES.put("%VOLN", AudioManager.STREAM_NOTIFICATION );
		STREAM_VOLUMES.put("%VOLR", AudioManager.STREAM_RING );
		STREAM_VOLUMES.put("%VOLS", AudioManager.STREAM_SYSTEM );
		STREAM_VOLUMES.put("%VOLD", AudioManager.STREAM_DTMF );
	}

	/**
	 * A name's position in this array is its index everywhere in the class (for example 39 is %GPS
	 * and 58 is %MTRACK), and labels from resource array 74 are read at the same positions, so
	 * inserting or reordering entries shifts every numeric index used below.
	 */
	private static final String[] BUILT_IN_VARS =
	{
		  "%AIR",
		  "%AIRR",
		  "%BATT",
		  "%BLUE",
		  "%CALS",
		  "%CALTITLE",
		  "%CALDESCR",
		  "%CALLOC",
		  "%CDATE",
		  "%CNAME",
		  "%CNUM",
		  "%CTIME",
		  "%CODATE",
		  "%CODUR",
		  "%CONAME",
		  "%CONUM",
		  "%COTIME",
		  "%CELLID",
		  "%CELLSIG",
		  "%CELLSRV",
		  "%CLIP",
		  "%CPUFREQ",
		  "%CPUGOV",
		  "%DATE",
		  "%DAYM",
		  "%DAYW",
		  "%DEVID",
		  "%DEVMAN",
		  "%DEVMOD",
		  "%DEVPROD",
		  "%DEVTID",
		  "%BRIGHT",
		  "%DTOUT",
		  "%EFROM",
		  "%ECC",
		  "%ESUBJ",
		  "%EDATE",
		  "%ETIME",
		  "%MEMF",
		  "%GPS",
		  "%HTTPR",
		  "%HTTPD",
		  "%HTTPL",
		  "%HUMIDITY",
		  "%IMETHOD",
		  "%KEYG",
		  "%LAPP",
		  "%FOTO",
		  "%LIGHT",
		  "%LOC",
		  "%LOCACC",
		  "%LOCALT",
		  "%LOCSPD",
		  "%LOCTMS",
		  "%LOCN",
		  "%LOCNACC",
		  "%LOCNTMS",
		  "%MFIELD",
		  "%MTRACK",
		  "%MUTED",
		  "%NIGHT",
		  "%NTITLE",
		  "%PNUM",
		  "%PRESSURE",
		  "%PACTIVE",
		  "%PENABLED",
		  "%ROAM",
		  "%ROOT",
		  "%SCREEN",
		  "%SDK",
		  "%SILENT",
		  "%SIMNUM",
		  "%SIMSTATE",
		  "%SPHONE",
		  "%SPEECH",
		  "%TRUN",
		  "%TNET",
		  "%SMSRF",
		  "%SMSRN",
		  "%SMSRB",
		  "%SMSRD",
		  "%MMSRS",
		  "%SMSRT",
		  "%TEMP",
		  "%TIME",
		  "%TIMEMS",
		  "%TIMES",
		  "%UIMODE",
		  "%UPS",
		  "%VOICE",
		  "%VOLA",
		  "%VOLC",
		  "%VOLD",
		  "%VOLM",
		  "%VOLN",
		  "%VOLR",
		  "%VOLS",
		  "%WIFII",
		  "%WIFI",
		  "%WIMAX",
		  "%WIN",
	};
	
	/**
	 * One slot per built-in, but only slot 39 (%GPS) is ever read or written, through
	 * setCachedValue and getCachedValue.
	 */
	private static String[] varValues = new String[ BUILT_IN_VARS.length ];

	// built-in variable name -> index in BUILT_IN_VARS
	public static Map BUILT_IN_INDEX = new HashMap();
	/**
	 * Runs after BUILT_IN_VARS is assigned because static initializers run in textual order, which
	 * lets getBuiltInIndex find each name's position.
	 */
	static
	{
		for(int i=0; i< BUILT_IN_VARS.length; i++)
			BUILT_IN_INDEX.put( BUILT_IN_VARS[i], i );
	}

	// built-in variable indices that get flagged when referenced
	private static int SPECIAL_INDICES[] =
	{
		8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 39, 43, 57, 61, 58,
		77, 78, 79, 80, 81, 82, 46, 48, 63, 76, 83, 87, 100,
	};

	/**
	 * Built-in indexes whose values are numbers; addSortedNames offers only these when asked for
	 * numeric names, and isNumericIndexed tests a name's index against the list after autoboxing.
	 */
	private static List NUMERIC_INDICES = new ArrayList();
	static
	{
		NUMERIC_INDICES.add( 0 );
		NUMERIC_INDICES.add( 3 );
		NUMERIC_INDICES.add( 8 );
		NUMERIC_INDICES.add( 9 );
		NUMERIC_INDICES.add( 10 );
		NUMERIC_INDICES.add( 11 );
		// Adds 12 through 16, which are %CODATE to %COTIME.
		for (int i=12; i<= 16; i++ )
			NUMERIC_INDICES.add( i );
		NUMERIC_INDICES.add( 17 );
		NUMERIC_INDICES.add( 18 );
		NUMERIC_INDICES.add( 19 );
		NUMERIC_INDICES.add( 20 );
		NUMERIC_INDICES.add( 39 );
		NUMERIC_INDICES.add( 33 );
		NUMERIC_INDICES.add( 34 );
		NUMERIC_INDICES.add( 35 );
		NUMERIC_INDICES.add( 36 );
		NUMERIC_INDICES.add( 37 );
		NUMERIC_INDICES.add( 40 );
		NUMERIC_INDICES.add( 41 );
		NUMERIC_INDICES.add( 42 );
		NUMERIC_INDICES.add( 43 );
		NUMERIC_INDICES.add( 48 );
		NUMERIC_INDICES.add( 49 );
		NUMERIC_INDICES.add( 50 );
		NUMERIC_INDICES.add( 51 );
		NUMERIC_INDICES.add( 52 );
		NUMERIC_INDICES.add( 53 );
		NUMERIC_INDICES.add( 54 );
		NUMERIC_INDICES.add( 55 );
		NUMERIC_INDICES.add( 56 );
		NUMERIC_INDICES.add( 57 );
		NUMERIC_INDICES.add( 58 );
		NUMERIC_INDICES.add( 61 );
		NUMERIC_INDICES.add( 63 );
		NUMERIC_INDICES.add( 64 );
		NUMERIC_INDICES.add( 65 );
		NUMERIC_INDICES.add( 68 );
		NUMERIC_INDICES.add( 70 );
		NUMERIC_INDICES.add( 74 );
		NUMERIC_INDICES.add( 75 );
		NUMERIC_INDICES.add( 76 );
		NUMERIC_INDICES.add( 83 );
		// Adds 77 through 82, which are %SMSRF to %SMSRT.
		for (int i=77; i<= 82; i++ )
			NUMERIC_INDICES.add( i );
		NUMERIC_INDICES.add( 87 );
		NUMERIC_INDICES.add( 98 );
		NUMERIC_INDICES.add( 89 );
		NUMERIC_INDICES.add( 90 );
		NUMERIC_INDICES.add( 91 );
		NUMERIC_INDICES.add( 92 );
		NUMERIC_INDICES.add( 93 );
		NUMERIC_INDICES.add( 94 );
		NUMERIC_INDICES.add( 95 );
		NUMERIC_INDICES.add( 96 );
		NUMERIC_INDICES.add( 100 );
	}
	
	/**
	 * Matches a bare name: one or more percent signs, then at least three word characters whose
	 * first and last are not underscores; %ab is too short, %a_b passes and %ab_ does not.
	 */
	private static Pattern VAR_NAME_PATTERN = Pattern.compile("%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]]", 0 );
	/**
	 * Same as VAR_NAME_PATTERN plus an optional parenthesised suffix without nested parentheses,
	 * so %arr(2) and %arr(1:%n) match as one reference.
	 */
	private static Pattern VAR_ARRAY_PATTERN = Pattern.compile("%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](\\([^()]*?\\))?", 0);
	/**
	 * Allows up to two leading backslashes so doReplacements can recognise escapes before a
	 * reference.
	 */
	private static Pattern ESCAPED_VAR_PATTERN = Pattern.compile("\\\\{0,2}%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](\\([^()]*?\\))?", 0);
	/**
	 * Built-in indexes from SPECIAL_INDICES that scanForFlagged has seen referenced; entries stay
	 * until clearFlaggedIndices.
	 */
	private static Set flaggedIndices = new HashSet();

	/**
	 * Previous fixes kept by updateGpsLocation and updateNetLocation and compared with the next
	 * fix to decide which location variables to announce.
	 */
	private static Location lastGpsLocation= null;
	private static Location lastNetLocation= null;
	
	/**
	 * Null until isSignatureValid first runs; afterwards it holds that method's cached answer.
	 */
	private static Boolean signatureOk = null;

	/**
	 * Scans stored names (bundle keys for a local array, global preferences otherwise) that are
	 * the array name followed by an integer suffix. Mode -5 returns the lowest index, -6 the
	 * highest, and any other value the number of elements. Example: with %arr1, %arr3, %arr10 and
	 * %array1 stored, counting gives 3, -6 gives 10 and -5 gives 1; %array1 is skipped because
	 * "ay1" is not an integer. When the scan runs and finds no element, every mode yields 0.
	 */
	public static final synchronized int countArrayElements(Context c, String arrayName, int checkArrayIndexStatus, Bundle vars)
	{
		final boolean local = TaskerVariables.isLocalVarName(arrayName);
		
		// Mode -5 starts at the largest int so the first index found is always smaller; the other
		// modes start from 0.
		int elements = checkArrayIndexStatus == -5 ? Integer.MAX_VALUE : 0;
		
		// A local name can only be scanned through a bundle; global names always read the
		// preferences.
		if(!local || vars != null)
		{
			final int prefixLen = arrayName.length();

			final Set nameSet = local ? vars.keySet() : getVarPrefs(c).getAll().keySet ();

			for(final Object key: nameSet )
			{
				final String thisName = (String)key;
				if( thisName.length() > prefixLen && thisName.startsWith( arrayName ) )
				{
					final Integer suffixNum = AppUtil.toInteger( thisName.substring( prefixLen ) );
					if( suffixNum != null )
					{
						if(checkArrayIndexStatus == -5)
						{// looking for smallest index
							if (suffixNum < elements )
								elements = suffixNum;
						}
						else if (checkArrayIndexStatus == -6)
						{// looking for greatest index
							if (suffixNum > elements )
								elements = suffixNum;
						}
						else // just counting
						{
							++elements;
						}
					}
				}
			}
			
			// Turns the lowest-index starting value back into 0 so an empty array does not report
			// Integer.MAX_VALUE.
			if(checkArrayIndexStatus == -5 && elements == Integer.MAX_VALUE)
			{// no indexed element found
				elements = 0;
			}
		}

		return elements;
	}


	/**
	 * Shared "on"/"off" formatting for the boolean built-ins in getValue.
	 */
	private static final String onOff(boolean b)
	{
		return b ? "on" : "off";
	}

	
	/**
	 * Every global read and write in this class goes through this one private preferences file,
	 * including built-ins that were stored explicitly.
	 */
	public static final SharedPreferences getVarPrefs(Context c)
	{
		return c.getSharedPreferences( PrefKeys.VARIABLES, Context.MODE_PRIVATE );
	}


	/**
	 * Out-of-range indexes are logged and mapped to %UNKNOWNVAR instead of throwing, so callers
	 * such as clearVarByIndex and notifyVarSet then act on that placeholder name.
	 */
	public static final String getVarName(int index)
	{
		String varName = null;
		if(index >= BUILT_IN_VARS.length)
		{
			Logger.error("Variables", "variable index "+index+" too large" );
			varName = "%UNKNOWNVAR";
		}
		else if(index < 0)
		{
			Logger.error("Variables", "variable index "+index+" < 0" );
			varName = "%UNKNOWNVAR";
		}
		else
			varName = BUILT_IN_VARS[index];
	
		return varName;
	}

	
	/**
	 * Expands references using the bundle's local variables as well as globals; an unset name is
	 * left as written.
	 */
	public static final synchronized String substituteVars(Context c, String input, Bundle vars)
	{
		return replaceVars( c, input, false, vars );
	}


	/**
	 * Expands with no bundle, so local names read as empty and therefore stay as written in the
	 * output.
	 */
	public static final synchronized String substituteVars(Context c, String input)
	{
		return doReplacements( c, input, false, false, null );
	}

	
	/**
	 * Resolves a name with a doubled prefix (e.g. %%name) to the variable name
	 * held in the value of the single-prefixed variable. Returns null if that
	 * doesn't give a valid, non-built-in name.
	 */
	public static final synchronized String resolveIndirectName(Context c, String ind, Bundle vars, String caller)
	{
		String indirectName = ind;

		String lastOkName = null;
		boolean extracted = false;
		// Each pass expands the single-prefixed form of the original argument, not of the latest
		// result, so a result that is still double-prefixed repeats on the next pass and is caught
		// as a loop. Example: with %abc unset, %%abc expands to %%abc, which is valid and not
		// built-in, so it is recorded; the second pass gives it again and null is returned.
		while(TaskerVariables.isDoublePrefixed( indirectName ))
		{
			indirectName = substituteVars( c, ind.substring( 1 ), vars );
			if( indirectName != null )
			{
				indirectName = PREFIX_CHAR + indirectName;
				// The same name twice in a row means no progress, so resolution stops with null.
				if( indirectName.equals( lastOkName ) )
				{
					Logger.warn( "Variables", caller+": "+ ind + ": stuck in loop at " + indirectName );
					indirectName = null;
				}
				else if( ! TaskerVariables.isValidVarName( indirectName ) )
				{
					Logger.warn( "Variables", caller+": "+ ind + ": invalid variable name at " + indirectName );
					indirectName = null;
				}
				else if( TaskerVariables.isBuiltIn( indirectName ) )
				{
					Logger.warn( "Variables", caller+": "+ ind + ": refusing to modify built-in variable " + indirectName );
					indirectName = null;
				}
				else
				{
					lastOkName = indirectName;
				}
			}

			extracted = true;
		}

		// Logs only when a double prefix was actually processed; a single-prefixed name comes back
		// unchanged.
		if(extracted)
			Logger.debug( "Variables", "prefix resolution: "+ ind + " -> " + indirectName );
		
		return indirectName;
	}


	/**
	 * Reads a global from preferences. SharedPreferences.getString throws ClassCastException when
	 * the stored entry is not a String, so the entry is then found by scanning all entries and
	 * converted with toString; a stored Integer 5 yields "5". A missing key yields def.
	 */
	private static final synchronized String getStoredValue( Context c, String key, String def )
	{
		final SharedPreferences sp = getVarPrefs(c);

		String value = def;

		try{	value = sp.getString( key, def ); }
		catch(ClassCastException cce)
		{
			// stored value isn't a string, find it among all entries
			Object obj = null;
			for(final Object entry: sp.getAll().entrySet () )
			{
				final Map.Entry e = (Map.Entry)entry;
				final String k = (String)e.getKey();
				if(k.equals( key ))	
				{
					obj = e.getValue();
					break;
				}
			}

			if(obj == null)
			{
				Logger.warn( "Variables", "getStoredValue: "+key+" cce: value null, return default "+ def );
				value = def;			
			}
			else
			{
				value = obj.toString();
				Logger.warn( "Variables", "getStoredValue: "+key+": cce: value is a "+obj.getClass().getName()+" ("+obj+")" );
			}
		}
		return value;
	}

	
	/**
	 * Resolves an indirect name first, then reads a local name only from the bundle and any other
	 * name through getValue, which computes built-ins. A failed indirect resolution, a null bundle
	 * or an absent local key all give def.
	 */
	public static final synchronized String getValueOrDefault(Context c, String key, String def, Bundle vars)
	{
		String value = def;

		final String resolvedName = resolveIndirectName( c, key, vars, "getValueLOrG" );
		if(resolvedName != null )
		{
			if( isLocalVarName( resolvedName ) )
			{
				if( vars != null && vars.containsKey( resolvedName ) )
					value = vars.getString( resolvedName );
			}
			else
			{
				value = getValue( c, resolvedName, def );
			}
		}
		return value;
	}


	/**
	 * forNumber makes unset references expand to "0" so the result can be parsed as a number.
	 */
	public static final synchronized String replaceVars(Context c, String input, boolean forNumber, Bundle vars)
	{
		return doReplacements(c, input, forNumber, false, vars );
	}


	/**
	 * Walks every ESCAPED_VAR_PATTERN match left to right, copying the text between matches and
	 * appending either a value or the original reference. Set names become their value, unset ones
	 * stay as written or become "0" with forNumber, and array references become their values
	 * joined with commas; with ignoreGlobals only local names expand. Example: with %n = 5 and %m
	 * unset, "a %n b %m" becomes "a 5 b %m", or "a 5 b 0" for a number.
	 */
	public static final synchronized String doReplacements(Context c, String input, boolean forNumber, boolean ignoreGlobals, Bundle vars)
	{
		if(!TextUtils.isEmpty(input))
		{
			final Matcher m = ESCAPED_VAR_PATTERN.matcher(input);

			final StringBuilder sb = new StringBuilder();
			int lastEnd = 0;
			while (m.find())
			{
				final int start = m.start();
				final int end = m.end();

				sb.append( input.substring( lastEnd, start ) );

				
				final String fullName = m.group();
				String replacement = null;
				String nameOnly = fullName;

				// One backslash is dropped and the reference is kept literally, so \%n stays %n in
				// the output.
				if( fullName.charAt( 0 ) == '\\')
				{
					// Two backslashes: one is emitted and the name after them is still expanded.
					if( fullName.charAt( 1 ) == '\\')
					{
						sb.append("\\");
						nameOnly = fullName.substring( 2 );
					}
					else
						replacement = fullName.substring( 1 );
				}
				else if(TaskerVariables.isDoublePrefixed(fullName))
				{
					// resolve and use if it turns out to be a valid name
					
					final String varStringRaw = fullName.substring( 1 );
					final String arrayEndSpec;
					String varString = varStringRaw;
					// An array suffix is split off so only the name part is resolved and then
					// reattached: with %p = arr, %%p(2) becomes %arr(2) before lookup.
					final int i = varStringRaw.indexOf( '(' );
					if( i != -1 )
					{
						arrayEndSpec = varStringRaw.substring( i, varStringRaw.length() );
						varString = varStringRaw.substring( 0, i );
					}
					else
						arrayEndSpec = null;
					
					// Recursive call expands the inner single-prefixed name; it re-enters the
					// class lock, which Java allows for the same thread.
					final String resolvedNameNoPrefix = doReplacements( c, varString, false, ignoreGlobals, vars );
					if(resolvedNameNoPrefix == null)
					{
						Logger.warn( "Variables", "doReplacements: "+fullName.substring(1)+" didn't resolve" );
						replacement = fullName;
					}
					else
					{
						final String resolvedName = PREFIX_CHAR + resolvedNameNoPrefix;
						// When the value does not form a valid name, the whole reference is
						// emitted unchanged.
						if(!TaskerVariables.isValidVarName( resolvedName ))
						{
							Logger.warn( "Variables", "doReplacements: "+fullName.substring(1)+" resolved to invalid variable name "+resolvedName );
							replacement = fullName;
						}
						else
						{
							// fine, override what we were working on
							nameOnly = arrayEndSpec != null ?
									resolvedName + arrayEndSpec  :
									resolvedName;
						}
					}
				}

				// Reached for plain names, double-backslash names and successfully resolved
				// indirect names.
				if( replacement == null )
				{					
					if(ignoreGlobals && ! TaskerVariables.isLocalVarName( nameOnly ))
					{
						replacement = nameOnly; // leave as it is
					}
					else if(nameOnly.contains( "(" ))
					{ // array
						// Array reference: getArrayValues produces the elements and they are
						// joined with commas, so %arr(1:2) holding a and b gives "a,b".
						replacement = AppUtil.join(getArrayValues(c, nameOnly, vars), ",");
					}
					else
					{
						replacement = getVarValueLocal( c, nameOnly, vars);
						if(TextUtils.isEmpty(replacement) || replacement.equals(""))
						{
							// unset: zero for numbers, otherwise the name stays
							if(forNumber)
								replacement = "0";
							else
								replacement = null;
						}
					}
				}

				// A null replacement means the reference text itself, held in nameOnly, is
				// emitted.
				if( replacement != null )
					nameOnly = replacement;

				sb.append( nameOnly );

				lastEnd = end;
			}

			// lastEnd stays 0 only when nothing matched, since every match is non-empty and ends
			// after position 0.
			if( lastEnd == 0 )
			{
				// nothing replaced
				input = new String( input );
			}
			else
			{
				// Copies the text after the last match.
				sb.append( input.substring( lastEnd, input.length() ) );
				Logger.debug( "Variables", "|" + input+"| -> |"+sb.toString()+ "|" );
				input = sb.toString();
			}
		}

		return input;
	}

	
	/**
	 * Turns arbitrary text into a name body: characters outside word characters become
	 * underscores, a leading underscore or digit gets "a" in front and a trailing underscore gets
	 * "a" after. Example: "9 lives!" becomes "9_lives_", then "a9_lives_", then "a9_lives_a". The
	 * input must be non-empty because charAt(0) is read.
	 */
	public static final String sanitizeName(String s)
	{
		s = s.replaceAll("[^\\w0-9_]", "_");
		final char c = s.charAt(0);
		if(c == '_' || Character.isDigit(c) )
			s = "a"+s;
		
		if( s.charAt( s.length() -1 ) == '_' )
			s = s + "a";
		return s;
	}


	/**
	 * Looks one folder deep under the external storage DCIM directory and keeps the newest .jpg
	 * file (lower-case extension only). Returns the display path of its folder joined with the
	 * file name, or null when nothing qualifies.
	 */
	private static String findLatestPhoto()
	{
		File latestFile = null;

		final File extDir = AppUtil.getExternalStorageDir();
		if( extDir != null )
		{
			final File dcimDir = new File(extDir, "DCIM");
			if(dcimDir.exists())
			{
				final File[] files = dcimDir.listFiles();
				if(files != null)
				{
					// The comparison below is strictly greater, so ties keep the first file seen
					// and a file dated 0 is never chosen.
					long photoAge = 0;
					for(int f=0; f< files.length; f++)
					{
						// Files directly inside DCIM are ignored; only its subfolders are
						// searched.
						if(!files[f].isDirectory()) continue;
						
						final String dcimScan = files[f].getName();
						// Folders whose name starts with a dot are skipped.
						if(dcimScan.charAt(0) == '.') continue;

						final File cameraDir = new File(dcimDir, dcimScan);
						
						final File[] pictures = cameraDir.listFiles();
						if(pictures != null)
						{
							for(int p=0; p< pictures.length; p++)
							{
								final File pictureFile = pictures[p];
								final String name = pictureFile.getName();
								if( (pictureFile.isFile()) &&
									name.endsWith(".jpg") &&
									(pictureFile.lastModified() > photoAge) )
								{
									photoAge = pictureFile.lastModified();
									latestFile = new File( AppUtil.getDisplayPath( files[f] ), name );
								}
							}
						}
					}
				}
			}
		}

		return latestFile == null ? null : latestFile.toString();
	}


	/**
	 * Starts from stored global names without built-ins or digit-ending names, adds extra names
	 * not already stored, and sorts everything with UserVarComparator, so the insertion order of
	 * extras does not affect the result.
	 */
	public static final synchronized ArrayList getSortedVarNames(Context c, List extraNames)
	{
		final ArrayList output = new ArrayList ();
		final Set nameSet = getVarNameSet(c, false, false);
		output.addAll(nameSet);

		if (extraNames != null)
		{
			for (int i = extraNames.size() - 1; i >= 0; i--)
			{
				final String varName = (String) extraNames.get(i);

				if (!nameSet.contains(varName))
					output.add(0, varName);
			}
		}

		sortUserVarNames(output);
		return output;
	}
	
	
	/**
	 * Merges names from the scope, from the bundle store's parent and the store itself when a
	 * store is given, and any extra names; the set drops duplicates before the list is sorted with
	 * UserVarComparator.
	 */
	private static final synchronized ArrayList buildVarNameList( Context context, VarScope localVars, int includePredefs, BundleVarStore bundleVars, Collection otherNames )
	{
		context.getPackageManager();

		final Set nameSet = localVars.getVarNames( -2, false );

		if(bundleVars != null)
		{
			localVars.addVarNames( bundleVars.getParent(), -2, nameSet );
			bundleVars.collectVarNames( false, nameSet, true, false, true );
		}

		if(otherNames != null)
		{
			for(final Object name: otherNames )
				nameSet.add((String) name);
		}
		
		final ArrayList output = AppUtil.toArrayList( nameSet );
		sortUserVarNames(output);
		return output;
	}


	/**
	 * Attaches the merged, sorted name list to the intent as the string-list extra "dvn".
	 */
	public static final synchronized void putVarNames(Context context, VarScope localVars, BundleVarStore bundleVars, Intent intent, Collection otherNames)
	{
		intent.putStringArrayListExtra( "dvn", buildVarNameList( context, localVars, -2, bundleVars, otherNames ) );
	}
	
	
	/**
	 * Lists names stored in preferences. Built-ins are left out unless includeBuiltIn, and names
	 * ending in a digit, which is how array elements are stored, are left out unless includeLocal.
	 */
	public static final synchronized Set getVarNameSet(Context c, boolean includeBuiltIn, boolean includeLocal)
	{
		final Set resultSet = new HashSet();
		final SharedPreferences sp = getVarPrefs(c);

		for (final Object key : sp.getAll().entrySet())
		{
			final Map.Entry entry = (Map.Entry) key;
			final String varName = (String) entry.getKey();

			if (includeBuiltIn || !isBuiltIn(varName))
				if (includeLocal || !endsWithDigit(varName))
					resultSet.add(varName);
		}

		return resultSet;
	}

	
	/**
	 * Empties the set filled by scanForFlagged, so the next scan flags every special reference
	 * afresh.
	 */
	public static final synchronized void clearFlaggedIndices()
	{
		flaggedIndices.clear();
	}
		
	
	// only the %GPS slot is cached
	public static final synchronized void setCachedValue(int index, String value)
	{
		varValues[39] = value;
	}
	
	/**
	 * Long.MAX_VALUE marks the offset as unknown; getValue leaves %LOCTMS at its default until
	 * setTimeOffset supplies a value. Volatile so a write from one thread is seen by readers
	 * without the class lock.
	 */
	private static volatile long timeOffset = Long.MAX_VALUE;
	public static void setTimeOffset( long i ) { timeOffset = i; }

	
	/**
	 * Clears a built-in by index with includeBuiltIn and notification on; a bad index becomes
	 * %UNKNOWNVAR through getVarName.
	 */
	public static final synchronized void clearVarByIndex(Context c, int index)
	{
		clearVars(c, getVarName(index), false, true, true, null);
	}


	/**
	 * Goes through storeVar, so the write is followed by a change broadcast.
	 */
	public static final synchronized void storeVarByIndex(Context c, int index, String value)
	{
		storeVar(c, getVarName(index), value, null);
	}
	
	
	/**
	 * Clears one name without a bundle: a global is removed from preferences with built-ins
	 * allowed, while a local name only logs an error and removes any preference entry of the same
	 * name.
	 */
	public static final synchronized void clearVar(Context c, String key)
	{
		clearVars(c, key, false, true, true, null);
	}


	/**
	 * Removes the element at index and moves each later element down one place, then stores the
	 * removed value in poppedVar or clears poppedVar when nothing was there. An index above the
	 * highest is clamped to it. Example: %arr1=a, %arr2=b, %arr3=c, popping 2 gives b and leaves
	 * %arr1=a, %arr2=c.
	 */
	public static final synchronized void popArray(Context c, String arrayName, int index, String poppedVar, Bundle localVars)
	{
		final int arraySize = countArrayElements(c, arrayName, -6, localVars);
		if (index > arraySize )
			index = arraySize;
		
		String poppedValue = null;
		String prevKey = null;
		final String key = arrayName + String.valueOf(index);

		if(TaskerVariables.isLocalVarName( arrayName ))
		{
			poppedValue = localVars.getString( key );
			localVars.remove( key );
			
			// Copies slot index+1 into slot index up to the highest; a missing source removes the
			// destination, so gaps move down with the elements.
			for(; index < arraySize; ++index)
			{
				prevKey = arrayName + String.valueOf(index + 1);
				final String newKey = arrayName + String.valueOf(index);
				final String value = localVars.getString( prevKey );
				if( value == null )
					localVars.remove( newKey );
				else
					localVars.putString(newKey, value);
			}
			// After the loop prevKey names the old highest slot, which is now a duplicate; when
			// nothing shifted it is null and the popped key was already removed.
			if( prevKey != null )
				localVars.remove(prevKey);
		}
		else
		{
			final SharedPreferences sp = getVarPrefs(c);
			final SharedPreferences.Editor editor = sp.edit();

			// Reads come from sp while writes go to the editor, and editor changes are not visible
			// until commit, so every read sees the array as it was before this pop.
			poppedValue = sp.getString(key, null);
			editor.remove(key);

			for(; index < arraySize; ++index)
			{
				prevKey = arrayName + String.valueOf(index + 1);
				final String newKey = arrayName + String.valueOf(index);
				final String value = sp.getString(prevKey, null);
				if( value == null )
					editor.remove( newKey );
				else
					editor.putString(newKey, value);
			}

			if( prevKey != null )
				editor.remove( prevKey );
			
			editor.commit();
		}

		// An empty poppedVar means the caller only wants the element removed.
		if(poppedVar.length() > 0)
		{
			if(poppedValue == null)
			{ // nothing was popped
				// Nothing was at that index, so the result variable is cleared rather than keeping
				// an older value.
				clearVars(c, poppedVar, false, false, true, localVars);
			}
			else
			{
				storeVarLogged(c, poppedVar, poppedValue, true, localVars,"popArray");
			}
		}

		// One broadcast for the array name, not one per moved element.
		broadcastVarSetLocal( c, arrayName, localVars );
	}


	/**
	 * Inserts value at index and moves existing elements up; an index above the highest appends at
	 * highest+1. With shiftOffEnd the move stops at the first empty slot, which absorbs it;
	 * without it every slot up to highest+1 is rewritten. Example: %a1=x, %a3=z, pushing n at 1
	 * gives n, x, z with shiftOffEnd and n, x, empty, z without.
	 */
	public static synchronized void pushArray(Context c, String key, int index, String value, boolean shiftOffEnd, Bundle localVars)
	{
		final int arraySize = countArrayElements(c, key, -6, localVars);

		if(index > arraySize)
			index = arraySize +1;
		
		final boolean local = TaskerVariables.isLocalVarName( key );
		final SharedPreferences sp;
		final SharedPreferences.Editor editor;
		int next;

		if( ! local )
		{
			sp = getVarPrefs(c);
			editor = sp.edit();
			next = index;
		}
		else
		{
			sp = null;
			editor = null;
			next = index;
		}

		// Each pass writes the carried value and picks up the slot's previous occupant, which
		// moves up one place on the next pass.
		while( shiftOffEnd && value != null
				|| ! shiftOffEnd && next <= arraySize +1 )
		{
			final String arrayKey = key + String.valueOf(next);
			final String previous;
			if( local )
			{
				previous = localVars.getString( arrayKey );
				if( value == null )
					localVars.remove( arrayKey );
				else
					localVars.putString( arrayKey, value );
			}
			else
			{
				// Reads use sp, so they still see pre-push values even for keys the editor has
				// already rewritten.
				previous = sp.getString(arrayKey, null);
				if( value == null )
					editor.remove( arrayKey );
				else
					editor.putString( arrayKey, value );
			}

			value = previous;
			++next;
		}

		if( ! local )
			editor.commit();

		// Broadcasts the name of the first written element, such as %a1.
		broadcastVarSetLocal(c, key + index, localVars);
	}

	/**
	 * Stores the title as %MTRACK (index 58); with taskerToo it is also remembered in
	 * taskerPlaying so updateTaskerPlaying can restore or clear it later.
	 */
	public static final synchronized void setReportedTitle(Context c, String title, boolean taskerToo)
	{
		Logger.debug( "Variables", "rpt: got title "+title );

		storeVarByIndex(c, 58, title );

		if(taskerToo) taskerPlaying = title;
	}
		
	
	public static final synchronized void storeVar(Context c, String key, String value, String caller)
	{
		storeVarLogged( c, key, value, true, null, caller );
	}
	
	/**
	 * Checks, in order, for a null key, an empty key, a null value and a missing percent prefix;
	 * the first failure is logged and nothing is stored. A local name goes into the bundle through
	 * BundleVarStore.putVar and needs a non-null bundle; any other name is committed to
	 * preferences at once. canBroadcast controls the change notice in both cases.
	 */
	public static final synchronized void storeVarLogged(Context c, String key, String value, boolean canBroadcast, Bundle localVars, String caller)
	{
		final String prefix = caller == null ? "store:" :
			"store: "+caller+": ";

		if(key == null)
			Logger.warn( "Variables", prefix + "ignoring null key, value "+value  );
		else if(key.length() == 0)
			Logger.error( "Variables", prefix + "ignoring zero-length key, value "+value  );
		else if(value == null)
			Logger.warn( "Variables", prefix + "ignoring key "+key+" with null value" );
		else if(key.charAt( 0 ) != PREFIX_CHAR)
			Logger.error( "Variables", prefix + "ignoring bad key name "+key+", value "+value );
		else
		{
			if(isLocalVarName( key ))
			{
				if(localVars == null)
					Logger.error( "Variables", prefix + "attempt to store local name ("+key+") with null bundle" );
				else
				{
					BundleVarStore.putVar( localVars, key, value );
					if( canBroadcast ) broadcastVarSetLocal( c, key, localVars );
				}
			}
			else
			{
				final SharedPreferences sp = getVarPrefs(c);
				// commit writes synchronously, so a reader right after this call sees the new
				// value.
				sp.edit().putString(key, value).commit();
				if( canBroadcast ) broadcastVarSet( c, key );
			}
		}
	}


	/**
	 * Writes values as name1, name2 and so on, starting at 1, into the bundle for a local name or
	 * preferences for a global one. Existing elements above the list's size are left in place, and
	 * no broadcast is sent.
	 */
	public static final synchronized void storeArray(Context c, String key, List values, Bundle localVars)
	{
		if( isLocalVarName( key ) )
		{
			int i = 1;
			for(final Object value: values )
			{
				localVars.putString( key + i, (String)value );
				++i;
			}
		}
		else
		{
			final SharedPreferences.Editor editor = getVarPrefs(c).edit();
			int i = 1;
			for(final Object value: values )
			{
				editor.putString(key + i, (String) value);
				++i;
			}
			editor.commit();
		}
	}

	
	/**
	 * Works in two phases. The bundle phase runs for a local name, an empty key or a glob; the
	 * preferences phase runs for a global name, an empty key or a glob. So an empty key clears
	 * every local and every global, and a glob is applied to both stores. Local clears are
	 * announced only with notify and a bundle holding %scene_name; global clears whenever notify
	 * is set.
	 */
	public static final synchronized void clearVars(Context c, String key, boolean matchesGlob, boolean includeBuiltIn, boolean notify, Bundle localVars)
	{
		final int keyLen = key.length();
		final boolean local = TaskerVariables.isLocalVarName( key );

		if( local || keyLen == 0 || matchesGlob )
		{
			final String sceneName = ( notify && localVars != null && localVars.containsKey( "%scene_name" ) ) ? localVars.getString( "%scene_name" ) : null;
			final boolean notifyLocal = notify && sceneName != null;
			
			if(keyLen == 0)
			{
				if( localVars != null )
				{
					Object[] keys = null;
					// Keys are copied before the bundle is cleared, and only when they will be
					// announced.
					if(notifyLocal)
						keys = localVars.keySet().toArray();

					if(keys != null)
					{
						final int keyCount = keys.length;
						for(int i=0; i< keyCount; i++)
							broadcastVarClearLocal( c, (String)keys[i], localVars );
					}

					localVars.clear();
				}
			}
			else if( localVars == null )
			{
				// Without a bundle the local name cannot be cleared, but a preference entry under
				// that name is still removed.
				Logger.error( "Variables", "attempt to clear local variable "+key+" with null bundle" );

				if( getVarPrefs(c).contains( key ) )
				{
					getVarPrefs(c).edit().remove( key ).commit();
				}				
			}
			else if( matchesGlob )
			{
				// Iterates over a copy of the keys because entries are removed during the loop.
				for( final Object keyObj: localVars.keySet().toArray())
				{
					final String k = (String)keyObj;
					
					if(GlobMatcher.matches( key, k ))
					{
						localVars.remove( k );
						if(notifyLocal)
							broadcastVarClearLocal( c, k, localVars );
					}
				}
			}
			else
			{
				localVars.remove( key );
				if(notifyLocal)
					broadcastVarClearLocal(c, key, localVars );
			}
		}
		
		if( ! local || keyLen == 0 || matchesGlob )
		{
			final SharedPreferences sp = getVarPrefs(c);

			// empty key clears everything
			if(keyLen == 0)
			{
				key = "*";
				matchesGlob = true;
			}

			SharedPreferences.Editor editor = null;

			if(matchesGlob)
			{
				// Candidates are stored names including digit-ending ones; built-ins join only
				// with includeBuiltIn, and "*" selects every candidate without consulting
				// GlobMatcher.
				final Set keys = getVarNameSet(c, includeBuiltIn, true);
				for(final Object o: keys)
				{
					final String k = (String) o;
					if(key.equals("*") || GlobMatcher.matches(key, k))
					{
						// The editor is created on the first match, so nothing is committed when
						// no name matched.
						if(editor == null) editor = sp.edit();
						editor.remove(k);
						if(notify) broadcastVarClear(c, k );
					}
				}
			}
			else
			{
				// A single built-in name is protected unless includeBuiltIn is set.
				if(!includeBuiltIn && isBuiltIn(key))
					Logger.warn("Variables", "ignoring attempted clear of built-in variable "+key);
				else if( sp.contains(key) )
				{
					editor = sp.edit();
					editor.remove(key);
					if(notify) broadcastVarClear(c, key );
				}
			}

			if(editor != null)
				editor.commit();	
		}
	}


	/**
	 * Writes keys[i] = values[i] to preferences in one commit; values must have at least as many
	 * entries as keys. Names are written as given and no broadcast is sent.
	 */
	public static final synchronized void storePairs(Context c, List keys, List values)
	{
		final SharedPreferences settings = getVarPrefs(c);

		final SharedPreferences.Editor editor = settings.edit();
		int i = 0;
		for(final Object key: keys)
			editor.putString((String) key, (String) values.get(i++));
		
		editor.commit();
	}


	/**
	 * Inserts built-in labels into sortedNames in ascending String order and their built-in
	 * indexes into sortedCodes at the same position, keeping the two lists parallel. With
	 * onlyNumeric only NUMERIC_INDICES are added. sortedCodes must be non-null and already
	 * parallel to sortedNames.
	 */
	public static final void addSortedNames(final Context c, List sortedNames, List sortedCodes, boolean onlyNumeric)
	{
		if(sortedNames == null)
			sortedNames = new ArrayList();

		// Labels are indexed by built-in index, so this array must cover every index used below.
		final String[] labels = ResourceStrings.getArray(c, 74 );
		if(onlyNumeric)
		{
			for(int i=0; i< NUMERIC_INDICES.size(); i++)
			{
				final int idx = (Integer) NUMERIC_INDICES.get( i );
				final String label = labels[idx];

				int nameIdx = 0;
				// Linear scan to the first name greater than the label; equal labels stay ahead,
				// so inserting "B" into [A, B, C] puts it at position 2.
				while(nameIdx < sortedNames.size() && ((String)sortedNames.get(nameIdx)).compareTo(label) <=0)
					++nameIdx;
				sortedNames.add(nameIdx, label);
				sortedCodes.add(nameIdx, idx);
			}
		}
		else
		{
			for( int i=0; i< labels.length; i++)
			{
				final String label = labels[i];
				int nameIdx = 0;
				while(nameIdx < sortedNames.size() && ((String)sortedNames.get(nameIdx)).compareTo(label) <=0)
					++nameIdx;
				sortedNames.add(nameIdx, label);
				sortedCodes.add(nameIdx, i);
			}
		}
	}


	/**
	 * Adds one search result per built-in whose name, label or name without the percent sign
	 * matches the query; the result text reads "label [%NAME]".
	 */
	public static final void addMatchingBuiltIns(Context c, ExtraConfig query, List results)
	{
		final String[] labels = ResourceStrings.getArray( c.getResources(), 74 );
		for(int i=0; i< BUILT_IN_VARS.length; i++)
		{
			final String varName = BUILT_IN_VARS[i];
			final String nameNoPrefix = varName.substring( 1 );
			final String label = labels[i];
			if( query.matches( varName ) || query.matches( label ) || query.matches( nameNoPrefix ) )
				results.add( new SearchResult( FeatureKind.FeatureVar, label + " [" + varName + "]", true, null ) );
		}
	}


	/**
	 * Collects the integer suffixes of array elements whose values glob-match matchPattern, from
	 * the bundle for a local name or preferences otherwise, and returns them sorted ascending.
	 */
	private static final synchronized List findArrayIndexes(Context context, String arrayName, String matchPattern, Bundle localVars)
	{
		final List sortedIdxs = new ArrayList();

		final SharedPreferences sp = getVarPrefs(context);
		final int prefixLen = arrayName.length();
		final boolean local = isLocalVarName( arrayName );
		
		// A local array with no bundle yields an empty list.
		final Set nameSet = local ?
				( localVars == null ? null : localVars.keySet() ) :
				sp.getAll().keySet ();

		if( nameSet != null )
		{
			for(final Object key: nameSet)
			{
				final String thisName = (String)key;
				if( thisName.length() > prefixLen && thisName.startsWith( arrayName ) )
				{
					final Integer suffixNum = AppUtil.toInteger( thisName.substring( prefixLen ) );
					if( suffixNum != null &&
							GlobMatcher.matches( matchPattern, local ? localVars.getString( thisName ) : sp.getString( thisName, null ) ) )
					{
						sortedIdxs.add( suffixNum );
					}
				}
			}

			// Sorted because the key sets come back in no useful order.
			Collections.sort( sortedIdxs );
		}

		return sortedIdxs;		
	}


	/**
	 * Compares the current GPS fix with the previous one and announces only the location variables
	 * that changed. A first fix announces %LOC and %LOCACC, plus %LOCALT and %LOCSPD when the fix
	 * has them. A later fix with a new timestamp announces %LOCTMS and then whichever of accuracy,
	 * position, altitude and speed differ; a fix with the same timestamp announces nothing.
	 */
	public static final synchronized void updateGpsLocation(Context c)
	{
		final Location mgrLoc = ContextProfile.getLastLocation(c, LocationManager.GPS_PROVIDER);
		if(mgrLoc == null)
			Logger.debug("Variables", "got null fix from location manager for GPS");
		else
		{
			// A previous value of null, including after a null fix, makes the next fix count as
			// new.
			if(lastGpsLocation == null)
			{ // new gps fix
				notifyVarSet(c, 49);
				notifyVarSet(c, 50);

				if( mgrLoc.hasAltitude() )
					notifyVarSet(c, 51);

				if( mgrLoc.hasSpeed() )
					notifyVarSet(c, 52);
			}
			else if( mgrLoc.getTime() != lastGpsLocation.getTime() )
			{
				notifyVarSet( c, 53);

				if( lastGpsLocation.getAccuracy() != mgrLoc.getAccuracy() )
					notifyVarSet( c, 50 );

				if(lastGpsLocation.getLatitude() != mgrLoc.getLatitude() || lastGpsLocation.getLongitude() != mgrLoc.getLongitude() )
					notifyVarSet( c, 49 );

				if( mgrLoc.getAltitude() != lastGpsLocation.getAltitude() )
					notifyVarSet( c, 51 );

				if( mgrLoc.getSpeed() != lastGpsLocation.getSpeed() )
					notifyVarSet( c, 52 );
			}
		}

		// Saved even when null, so the next non-null fix is treated as a first fix.
		lastGpsLocation = mgrLoc;
	}


	/**
	 * %CLIP is built-in index 20.
	 */
	public static final boolean isClipFlagged()
	{
		return isFlagged(20);
	}

	
	/**
	 * %LAPP (46) is never reported as supported and %VOICE (89) depends on ActionSpecs; %LIGHT,
	 * %PRESSURE, %TEMP, %HUMIDITY and %MFIELD need the matching sensor. Every other index counts
	 * as supported.
	 */
	public static final boolean isIndexSupported(Context context, int varIndex)
	{
		boolean supported;

		if( varIndex == 46 )
			supported = false;
		else if( varIndex == 89 )
			supported = ActionSpecs.isAvailable( 903 );
		else
		{
			supported = true;

			if(varIndex == 48)
				supported = AppUtil.hasSensor(context, Sensor.TYPE_LIGHT);
			else if(varIndex == 63)
				supported = AppUtil.hasSensor(context, Sensor.TYPE_PRESSURE);
			else if(varIndex == 83)
				supported = AppUtil.hasSensor(context, Sensor.TYPE_AMBIENT_TEMPERATURE);
			else if(varIndex == 43)
				supported = AppUtil.hasSensor(context, Sensor.TYPE_RELATIVE_HUMIDITY);
			else if(varIndex == 57)
				supported = AppUtil.hasSensor(context, Sensor.TYPE_MAGNETIC_FIELD);
		}

		return supported;
	}

	
	/**
	 * Only checks preferences, so a computed built-in that was never stored reports false.
	 */
	public static final synchronized boolean hasStoredVar(Context c, String key)
	{
		return getVarPrefs(c).contains(key);
	}


	/**
	 * Whole-string match with no array suffix; the percent sign is required.
	 */
	public static final boolean matchesVarName(String input)
	{
		return VAR_NAME_PATTERN.matcher(input).matches();
	}

	
	/**
	 * Stored global only; unlike getValueOrEmpty, built-ins are not computed here.
	 */
	public static final synchronized String getStoredOrEmpty(Context c, String key)
	{
		return getStoredValue( c, key, "" );
	}
	
	
	/**
	 * Network counterpart of updateGpsLocation. A first fix announces only %LOCN; a later fix with
	 * a new timestamp announces %LOCNTMS and, when they changed, %LOCNACC and %LOCN.
	 */
	public static final synchronized void updateNetLocation(Context c)
	{
		final Location mgrLoc = ContextProfile.getLastLocation(c, LocationManager.NETWORK_PROVIDER);

		if(mgrLoc == null)
			Logger.debug("Variables", "got null fix from location manager for net");
		else if(lastNetLocation == null)
		{ // new net fix
			notifyVarSet(c, 54);
		}
		else if(mgrLoc.getTime() != lastNetLocation.getTime())
		{
			notifyVarSet( c, 56);

			if(lastNetLocation.getAccuracy() != mgrLoc.getAccuracy())
				notifyVarSet( c, 55 );

			if(lastNetLocation.getLatitude() != mgrLoc.getLatitude() ||
					lastNetLocation.getLongitude() != mgrLoc.getLongitude())
			{
				notifyVarSet( c, 54 );
			}
		}

		// Saved even when null, so the next fix after a gap counts as a first fix.
		lastNetLocation = mgrLoc;
	}


	/**
	 * Built-in names contain upper-case letters, so sendVarBroadcast always treats them as global
	 * and sends the notice.
	 */
	public static final void notifyVarSet(Context c, int index)
	{
		sendVarBroadcast( c, "net.ixletro.android.tasker.VSETUM", getVarName(index), null );
	}


	/**
	 * True when any of indexes 77 to 82, %SMSRF through %SMSRT, is flagged.
	 */
	public static final boolean isNetworkRangeFlagged()
	{
		boolean flagged = false;
		for(int i= 77; i<=82; i++)
			if(isFlagged(i))
			{
				flagged = true;
				break;
			}

		return flagged;
	}


	/**
	 * True when any of indexes 12 to 16, %CODATE through %COTIME, is flagged.
	 */
	public static final boolean isOutgoingCallFlagged()
	{
		boolean flagged = false;
		for(int i= 12; i<=16; i++)
			if(isFlagged(i))
			{
				flagged = true;
				break;
			}

		return flagged;
	}


	/**
	 * Indexes 8 to 11: %CDATE, %CNAME, %CNUM and %CTIME.
	 */
	public static final boolean isCalendarIndex(int varIndex)
	{
		return
			(varIndex == 10 ||
			 varIndex == 8 ||
			 varIndex == 11  ||
			 varIndex == 9);
	}

	
	/**
	 * Key presence only: a local name is looked up in the bundle (false without one) and anything
	 * else in preferences, so a key stored with an empty value still counts.
	 */
	public static final synchronized boolean existsVar(Context c, String name, Bundle localVars)
	{
		return isLocalVarName(name) ?
			localVars != null && localVars.containsKey( name ) :
			hasStoredVar( c, name );
	}


	/**
	 * Accepts a plain name or one with a parenthesised suffix; the suffix content is checked by
	 * isValidIndexedRef, not here.
	 */
	public static boolean isValidVarName( String name )
	{
		return VAR_ARRAY_PATTERN.matcher( name ).matches();
	}
	

	public static final synchronized String getCachedValue(int varIndex)
	{
		return varValues[39];
	}


	/**
	 * Goes through getValue, so most built-ins are computed live rather than read from storage.
	 */
	public static final synchronized String getValueByIndex(Context c, int index)
	{
		return getValueOrEmpty( c, getVarName( index ) );
	}


	public static final synchronized String getValueOrEmpty(Context c, String key)
	{
		return getValue(c, key, "" );
	}
	
	
	/**
	 * Empty string when unset, so callers test with isEmpty.
	 */
	public static final synchronized String getVarValueLocal(Context c, String key, Bundle localVars)
	{
		return getValueOrDefault( c, key, "", localVars );
	}


	/**
	 * Sends a clear notice for %CELLID (index 17); nothing is removed from storage.
	 */
	public static final void clearCellIdVar(Context c, int index)
	{
		broadcastVarClear(c, getVarName(17) );
	}


	/**
	 * True for a valid name containing a parenthesis, such as %arr(1) or %arr(); %arr1 is not an
	 * array reference.
	 */
	public static boolean isArrayReference(String varName)
	{
		return (isValidVarName( varName ) && varName.contains( "(" ));
	}


	/**
	 * An array element has two spellings: "%arr3" and "%arr(3)".
	 */
	public static boolean hasAlternateName(String varName)
	{
		return alternateName( varName ) != null;
	}


	/**
	 * The other spelling of an array element ("%arr3" gives "%arr(3)" and back), or null when
	 * the name is not an element.
	 */
	public static String alternateName(String varName)
	{
		if( varName == null )
			return null;

		final Matcher m = ELEMENT_NAME_PATTERN.matcher( varName );
		// The stem must itself be a valid name, so %ab3 gives null because %ab is too short. The
		// lazy stem leaves every trailing digit to the index, so %arr12 gives %arr(12), not
		// %arr1(2).
		if( ! m.matches() || ! matchesVarName( m.group( 1 ) ) )
			return null;

		// Group 3 set means the parenthesised form was given, so the bare form is returned, and
		// the other way round.
		return m.group( 3 ) != null ?
				m.group( 1 ) + m.group( 3 ) :
				m.group( 1 ) + "(" + m.group( 2 ) + ")";
	}

	// stem, then digits either bare (group 2) or in parentheses (group 3)
	private static final Pattern ELEMENT_NAME_PATTERN = Pattern.compile( "(%.*?)(?:([0-9]+)|\\(([0-9]+)\\))" );


	/**
	 * Number of distinct built-in indexes flagged since the last clear.
	 */
	public static final synchronized int getFlaggedCount()
	{
		return flaggedIndices == null ? 0 : flaggedIndices.size();
	}


	/**
	 * Only %WIN (100) and %NTITLE (61) depend on MyAccessibilityService; for these a message is
	 * shown when the service is not running.
	 */
	public static void warnIfAccessibilityMissing(Context context, int code)
	{
		if (
			(code == 100 ||
			code == 61) &&
			! MyAccessibilityService.isRunning()
		    )
		{
			AppUtil.showMessage(context, 913, new Object[0] );
		}
	}


	/**
	 * Passes no bundle, so a local name is never announced through this method.
	 */
	public static final void broadcastVarSet(Context c, String varName)
	{
		sendVarBroadcast( c, "net.ixletro.android.tasker.VSETUM", varName, null );
	}


	/**
	 * A local name is announced only when the bundle carries %scene_name, which sendVarBroadcast
	 * attaches.
	 */
	public static final void broadcastVarSetLocal(Context c, String varName, Bundle localVars)
	{
		sendVarBroadcast( c, "net.ixletro.android.tasker.VSETUM", varName, localVars );
	}


	/**
	 * Accepts a valid name whose last parenthesised part, if any, is a single-element or count
	 * specifier: #, #<, #>, <, >, #? followed by a pattern, digits only, or a variable name.
	 * Ranges fail: %arr(1:3) has inner text 1:3, which is neither digits nor a name.
	 */
	public static final boolean isValidIndexedRef(String varName)
	{
		boolean valid = false;

		if(TaskerVariables.isValidVarName( varName ))
		{
			valid = true;

			final int i = varName.lastIndexOf("(");
			if(i != -1)
			{
				// Text between the last "(" and the final character; empty parentheses give an
				// empty string and fail.
				final String inner = varName.substring( i +1, varName.length() -1 );
				if(TextUtils.isEmpty( inner ) ||
					!(inner.equals("#") ||
					inner.equals("#<") ||
					inner.equals("#>") ||
					inner.equals("<") ||
					inner.equals(">") ||
					inner.startsWith("#?") ||
					TextUtils.isDigitsOnly( inner ) ||
					matchesVarName( inner )))
				{
					valid = false;
				}
			}
		}

		return valid;
	}

	
	/**
	 * Clear counterparts of broadcastVarSet and broadcastVarSetLocal, using the VCLEARUM action.
	 */
	private static final void broadcastVarClear(Context c, String name)
	{
		sendVarBroadcast( c, "net.ixletro.android.tasker.VCLEARUM", name, null );
	}
	public static final void broadcastVarClearLocal(Context c, String name, Bundle localVars)
	{
		sendVarBroadcast( c, "net.ixletro.android.tasker.VCLEARUM", name, localVars );
	}


	/**
	 * Only the first name found is tested: "%foo %BAR" gives true, "%BAR %foo" gives false.
	 */
	public static final boolean hasLocalVarRef(String input)
	{
		final Matcher m = VAR_NAME_PATTERN.matcher( input );
		return m.find() && isLocalVarName( m.group() );
	}


	/**
	 * Removes every element named pattern plus an integer, from the bundle for a local pattern or
	 * preferences otherwise, and returns how many there were. No broadcast is sent.
	 */
	public static final synchronized int removeVars(Context c, String pattern, Bundle localVars)
	{
		final List removedKeys = getMatchingNames(c, pattern, false, localVars);

		if(removedKeys.size() > 0)
		{
			final boolean local = isLocalVarName( pattern );

			if( local )
			{
				for(final Object key: removedKeys)
				{
					localVars.remove( (String)key );
				}
			}
			else
			{
				final SharedPreferences sp = getVarPrefs(c);
				final SharedPreferences.Editor editor = sp.edit();

				for(final Object key: removedKeys)
				{
					editor.remove((String) key);
				}

				editor.commit();
			}
		}

		return removedKeys.size();
	}


	/**
	 * Stored %MTRACK value, or empty when it is not stored.
	 */
	private static final synchronized String getTaskerPlayingTitle(Context c, int index)
	{
		return getStoredOrEmpty(c, getVarName(58));
	}
	
	
	/**
	 * Null gives false; otherwise true when any name-shaped reference appears, built-in or not.
	 */
	public static final boolean containsAnyVarRef(String input)
	{
		boolean contains = false;
		
		if(input != null)
		{
			final Matcher m = VAR_NAME_PATTERN.matcher( input );
			contains = m.find();
		}

		return contains;
	}


	/**
	 * Exact, case-sensitive lookup; -1 for any name outside BUILT_IN_VARS, %priority included.
	 */
	public static int getBuiltInIndex(String varName)
	{
		final Integer index = (Integer) BUILT_IN_INDEX.get(varName);
		return ( index == null )  ? -1 : index;
	}
	

	/**
	 * Reduces an array reference to an element name first; one that cannot be reduced gives false.
	 * With a bundle, existsVar checks bundle or preferences by name type; without one only
	 * preferences. A built-in that is not stored counts as set when getValue computes a non-null
	 * value, which is why null is passed as its default.
	 */
	public static final synchronized boolean isVarSet(Context c, String key, Bundle localVars)
	{
		boolean isSet = false;

		key = resolveArrayRef(c, key,localVars);
		if(key != null)
		{
			isSet = localVars != null ? 
					existsVar(c, key, localVars) :
					hasStoredVar(c, key);

			if(!isSet && isBuiltIn(key))
			{// check for value, not just key. may still be null!
				isSet = getValue(c, key, null) != null;
			}
		}

		return isSet;
	}

	
	/**
	 * Reduces %arr(N) or %arr(%i) to the element name %arrN and returns other names unchanged. A
	 * range or specifier such as %arr(1:2) or %arr(#), or a negative index, leaves an array
	 * reference behind, which is logged and turned into null.
	 */
	public static final String resolveArrayRef(Context c, String varName, Bundle localVars)
	{
		String resolvedName = varName;
		
		if(isArrayReference(varName))
		{
			final int x = varName.lastIndexOf( "(" );
			if( x != -1 )
			{
				// Text between the last "(" and the final character, which is the closing
				// parenthesis.
				final String index = varName.substring( x +1, varName.length() -1 );
				final String prefix = varName.substring( 0, x );
				final Integer intVal;

				if(TextUtils.isDigitsOnly( index ))
				{
					intVal = AppUtil.toInteger( index );
				}
				else if(matchesVarName( index ))
				{
					intVal = getIndexFromVar(c, index, localVars);
				}
				else
				{
					intVal = null;
				}

				// A variable index was expanded for a number, so an unset %i gives 0 and %arr(%i)
				// becomes %arr0.
				if( intVal != null && intVal >= 0 )
				{
					resolvedName = prefix + intVal;
				}
			}
		}

		// Anything still carrying parentheses cannot name a single element.
		if( isArrayReference( resolvedName ) )
		{
			Logger.warn("Variables", "rsir: complex array reference: "+resolvedName);
			resolvedName = null;
		}
		
		return resolvedName;
	}

	
	/**
	 * A non-built-in yields -1, which is not in the list, so the answer is false.
	 */
	public static final boolean isNumericIndexed(String name)
	{
		return NUMERIC_INDICES.contains( getBuiltInIndex( name ) );
	}


	/**
	 * Expands the reference for a number, so an unset variable becomes "0"; text that still does
	 * not parse also gives 0.
	 */
	private static int getIndexFromVar(Context c, String ref, Bundle localVars)
	{
		int number = 0;
		final String inner = replaceVars(c, ref, true, localVars);
		Integer n = AppUtil.toInteger(inner);
		if( n != null )
			number = n;

		return number;
	}

	/**
	 * Removes the trailing run of digits: %arr12 becomes %arr; a name without trailing digits is
	 * unchanged.
	 */
	public static String stripTrailingDigits(String name)
	{
		return name.replaceFirst("[0-9]+$", "");
	}

	
	/**
	 * The key must be non-empty; only the characters 0 to 9 count as digits here.
	 */
	public static final boolean endsWithDigit(String key)
	{
		final char c = key.charAt(key.length() - 1);
		return c >= '0' && c <= '9';
	}
	

	/**
	 * Same result as stripTrailingDigits.
	 */
	public static final String stripNumericSuffix(String input)
	{
		return input.replaceFirst("[0-9]+$", "");
	}


	/**
	 * A name is local when it has no upper-case letter and is not one prefix character followed
	 * only by digits. Examples: %foo and %foo2 are local, %Foo and %FOO are global. All names in
	 * BUILT_IN_VARS are upper case, so they are never local.
	 */
	public static final boolean isLocalVarName(String name)
	{
		if(name == null)
		{
			Logger.warn("Variables", "ilvn: null name");
			return false;
		}
		
		final int l = name.length();
		int digits = 0;
		for (int i = 0; i < l; i++)
		{
			final char c = name.charAt(i);
			if (Character.isUpperCase(c))
				return false;
			if (Character.isDigit(c))
				++digits;
		}
		
		// %12 is not local because its two digits equal its length minus one; the test assumes a
		// single prefix character.
		return digits != name.length() - 1;
	}


	/**
	 * Upper-cases the first lower-case letter of each local name in the text, which makes
	 * isLocalVarName treat it as global: %foo becomes %Foo and %foo(2) becomes %Foo(2). Global
	 * names and the rest of the text are copied unchanged.
	 */
	public static final String capitalizeLocalNames(String text)
	{
		String capitalized = text;
		
		if(!TextUtils.isEmpty(text))
		{
			final Matcher m = VAR_ARRAY_PATTERN.matcher(text);

			final StringBuilder sb = new StringBuilder();
			int lastEnd = 0;
			while (m.find())
			{
				final int start = m.start();
				final int end = m.end();

				sb.append( text.substring( lastEnd, start ) );


				final String varName = m.group();
				if(TaskerVariables.isLocalVarName( varName ))
				{
					// capitalize the first lower-case letter
					final StringBuilder csb = new StringBuilder();
					boolean capitalizedChar = false;
					for(int c=0; c<varName.length(); c++)
					{
						char ch = varName.charAt( c );
						if(! capitalizedChar && Character.isLowerCase( ch ))
						{
							ch = Character.toUpperCase( ch );
							capitalizedChar = true;
						}
						csb.append( ch );
					}

					sb.append( csb.toString() );
				}
				else
					sb.append( varName );

				lastEnd = end;
			}

			sb.append( text.substring( lastEnd, text.length() ) );
			capitalized = sb.toString();
		}

		return capitalized;
	}


	/**
	 * Drops exactly one character whatever it is, so %%x becomes %x.
	 */
	public static final String stripPrefix( String varName )
	{
		return varName.substring( 1 );
	}


	/**
	 * Membership in the set filled by scanForFlagged.
	 */
	public static final boolean isFlagged(int varIndex)
	{
		return flaggedIndices.contains(varIndex);
	}


	/**
	 * Computed once and cached in signatureOk. It starts as true and stays true for a kid app,
	 * when the package lookup throws, or when the package does not report exactly one signature;
	 * it becomes false only when that single signature's hash code differs from the fixed value.
	 */
	public static final boolean isSignatureValid(Context c)
	{
		if(signatureOk == null)
		{
			signatureOk = new Boolean( true );

			if(!Kid.isKidApp( c ))
			{
				final PackageManager pm = c.getPackageManager();
	
				try
				{
					final PackageInfo pi = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
					if( pi != null && pi.signatures != null && pi.signatures.length == 1 &&
							pi.signatures[0].hashCode() != 362962616 )
						signatureOk = new Boolean( false );
				}
				catch (Exception e)
				{
					// keep the default
				}
			}
		}

		return signatureOk;
	}


	/**
	 * Built-in means listed in BUILT_IN_VARS or exactly %priority.
	 */
	public static final boolean isBuiltIn( String key )
	{
		return getBuiltInIndex( key ) != -1 ||
				key.equals( "%priority" ); 
	}


	/**
	 * Reverse lookup in STREAM_VOLUMES; null for a stream type with no %VOL name.
	 */
	public static String getVolumeName(int streamType)
	{
		String volInfoVar = null;

		final Iterator i = STREAM_VOLUMES.keySet().iterator();
		while(i.hasNext())
		{
			final String vname = (String)i.next();

			if(((Integer)STREAM_VOLUMES.get(vname)).intValue() == streamType)
			{
				volInfoVar = vname;
				break;
			}
		}

		return volInfoVar;
	}


	// for local or global
	public static final synchronized String getVarValueAny(Context c, String name, Bundle localVars)
	{
		// A local name needs a non-null bundle and may give null when unset; a global gives the
		// stored value or empty, without computing built-ins.
		return isLocalVarName( name ) ?
				localVars.getString( name ) :
				getStoredOrEmpty(c, name);
	}


	/**
	 * Returns the value of a global or built-in name. Most built-ins are computed on the spot from
	 * system services, settings or helper classes, chosen by the name's index, and any other name
	 * falls through to the stored preference. def is returned when a double-prefixed name does not
	 * resolve, when a needed service is missing or when the source has nothing. Any exception is
	 * logged and the value reached so far is returned.
	 */
	private static final synchronized String getValue(Context c, String key, String def)
	{
		String value = def;

		// Used only as a check: a plain name passes unchanged, and the key itself, not the
		// resolved name, is looked up below.
		if( resolveIndirectName( c, key, null, "getValue" ) != null )
		{
			final int index = getBuiltInIndex( key );
			try
			{
				// %LOCPRV is not in BUILT_IN_VARS, so it is matched by name and always reads gps.
				if( key.equals( "%LOCPRV" ) )
					value = "gps";
				else if( index == 38 )
				{
					final ActivityManager am = (ActivityManager) ServiceLocator.getService( c, "activity", "Variables", "getValue/mem" );
					if( am == null )
						Logger.error( "Variables", ResourceStrings.getString( c, 1837, new Object[0] ) );
					else
					{
						final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
						am.getMemoryInfo( memInfo );
						// availMem is in bytes; dividing by 1048576 gives whole megabytes, so
						// 536870912 bytes gives "512MB".
						value = Long.toString( memInfo.availMem / 1048576L ) + "MB";
					}
				}
				else if( index == 47 )
				{
					final String photo = findLatestPhoto();
					if( photo != null )
						value = photo;
				}
				else if( STREAM_VOLUMES.containsKey( key ) )
				{
					// Reached for the seven %VOL names, which are matched by name rather than
					// index.
					final AudioManager am = (AudioManager) ServiceLocator.getService( c, "audio", "Variables", "getValue/vs" );
					if( am == null )
						Logger.warn( "Variables", ResourceStrings.getString( c, 451, new Object[0] ) );
					else
					{
						try
						{
							value = Integer.toString( am.getStreamVolume( ((Integer) STREAM_VOLUMES.get( key )).intValue() ) );
						}
						catch( IllegalArgumentException e )
						{
							Logger.warn( "Variables", "audio stream not present on device: " + key );
						}
					}
				}
				else if( index == 44 )
				{
					// %IMETHOD reads "name,subtype display name,mode,locale", with ? standing in
					// for any empty part.
					final InputMethodInfo imi = AppUtil.getCurrentInputMethodInfo( c );
					if( imi != null )
					{
						final PackageManager pm = c.getPackageManager();
						final String packageName = imi.getPackageName();
						final InputMethodSubtype subtype = ((InputMethodManager) ServiceLocator.getService( c,
								"input_method", "Variables", "getVal/imm" )).getCurrentInputMethodSubtype();
						final CharSequence label = imi.loadLabel( pm );
						final String name = label == null ? imi.getPackageName() : label.toString();
						final String mode = subtype.getMode();
						final String modeText = TextUtils.isEmpty( mode ) ? "?" : mode;
						final String locale = subtype.getLocale();
						final String localeText = TextUtils.isEmpty( locale ) ? "?" : locale;
						final CharSequence displayName = subtype.getDisplayName( c, packageName,
								pm.getApplicationInfo( packageName, 0 ) );
						final String displayText;
						if( displayName == null )
							displayText = "?";
						else
							displayText = displayName.toString();
						value = name + "," + ( TextUtils.isEmpty( displayText ) ? "?" : displayText ) + "," + modeText + "," + localeText;
					}
				}
				else if( index == 23 )
					value = CalendarCheck.formatDate( c, CalendarCheck.now() );
				else if( index == 25 )
				{
					// Reuses the default-locale date format with pattern EEEE, which gives the
					// full weekday name.
					final SimpleDateFormat dateInstance = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
					dateInstance.applyPattern( "EEEE" );
					final String day = dateInstance.format( new Date( System.currentTimeMillis() ) );
					if( day != null )
						value = day;
				}
				else if( index == 24 )
					value = String.valueOf( CalendarCheck.now().get( Calendar.DAY_OF_MONTH ) );
				else if( index == 1 )
				{
					final ContentResolver cr = c.getContentResolver();
					if( cr != null )
					{
						// Reads from GlobalSettings when supported and from the older system
						// settings otherwise.
						if( GlobalSettings.isSupported() )
							value = GlobalSettings.getString( cr, "airplane_mode_radios" );
						else
							value = android.provider.Settings.System.getString( cr, "airplane_mode_radios" );
					}
				}
				else if( index == 0 )
				{
					final ContentResolver cr = c.getContentResolver();
					if( cr != null )
						value = onOff( AppUtil.getSettingInt( cr, 333 ) != 0 );
				}
				else if( index == 31 )
				{
					final ContentResolver cr = c.getContentResolver();
					if( cr != null )
						value = String.valueOf( AppUtil.getSystemSettingInt( cr, "screen_brightness" ) );
				}
				else if( index == 32 )
				{
					final ContentResolver cr = c.getContentResolver();
					// The setting is in milliseconds; 30000 gives 30 seconds.
					if( cr != null )
						value = String.valueOf( AppUtil.getSystemSettingInt( cr, "screen_off_timeout" ) / 1000 );
				}
				else if( index == 39 )
				{
					final LocationManager lm = (LocationManager) ServiceLocator.getService( c, "location", "Variables", "getValue/gps" );
					if( lm == null )
						Logger.error( "Variables", ResourceStrings.getString( c, 1400, new Object[0] ) );
					else
						value = onOff( lm.isProviderEnabled( "gps" ) );
				}
				else if( index == 68 )
					value = onOff( MonitorService.isScreenOn() );
				else if( index == 70 )
				{
					final AudioManager am = (AudioManager) ServiceLocator.getService( c, "audio", "Variables", "getValue/sm" );
					if( am == null )
						Logger.warn( "Variables", ResourceStrings.getString( c, 451, new Object[0] ) );
					else
					{
						// Silent maps to on, vibrate to vibrate, and normal or anything else to
						// off.
						switch( am.getRingerMode() )
						{
							case AudioManager.RINGER_MODE_SILENT:
								value = "on";
								break;
							case AudioManager.RINGER_MODE_VIBRATE:
								value = "vibrate";
								break;
							default:
								value = "off";
								break;
						}
					}
				}
				else if( index == 69 )
					value = String.valueOf( AppUtil.getSdkVersion() );
				else if( index == 26 )
					value = Build.ID;
				else if( index == 30 )
				{
					final TelephonyManager tm = (TelephonyManager) ServiceLocator.getService( c, "phone", "Variables", "getVal/tid" );
					if( tm != null )
						value = tm.getDeviceId();
				}
				else if( index == 27 )
					value = Build.MANUFACTURER;
				else if( index == 28 )
					value = Build.MODEL;
				else if( index == 29 )
					value = Build.PRODUCT;
				else if( index == 67 )
					value = RootUtils.isRooted( c ) ? "yes" : "no";
				else if( index == 88 )
					value = Long.toString( SystemClock.elapsedRealtime() / 1000L );
				else if( index == 86 )
					value = Long.toString( System.currentTimeMillis() / 1000L );
				else if( index == 85 )
					value = Long.toString( System.currentTimeMillis() );
				else if( index == 46 )
				{
					final PackageManager pm = c.getPackageManager();
					if( pm != null )
					{
						// %LAPP: launcher activities read Launcher, the contacts package reads
						// Contacts, and other apps read their activity label.
						final ComponentName lastApp = MonitorService.getLastApp();
						if( lastApp == null )
							Logger.debug( "Variables", "no last app" );
						else
						{
							final String packageName = lastApp.getPackageName();
							final String className = lastApp.getClassName();
							if( className.startsWith( "com.android.launcher" ) )
								value = "Launcher";
							else if( packageName.equals( "com.android.contacts" ) )
								value = "Contacts";
							else
							{
								// strip any process suffix
								final int colon = packageName.indexOf( ":" );
								// A package such as a.b:svc becomes a.b before the activity
								// lookup.
								final String basePackage = colon != -1 ? packageName.substring( 0, colon ) : packageName;
								final ComponentName component = new ComponentName( basePackage, className );
								ActivityInfo activityInfo = null;
								try
								{
									activityInfo = pm.getActivityInfo( component, 0 );
								}
								catch( Exception e )
								{
									Logger.warn( "Variables", e.toString() );
								}
								if( activityInfo == null )
									Logger.debug( "Variables", "no activity info for " + component.toShortString() );
								else
								{
									final String appLabel = activityInfo.loadLabel( pm ).toString();
									if( appLabel != null )
										value = appLabel;
								}
							}
						}
					}
				}
				else if( index == 18 )
					value = String.valueOf( MonitorService.getCellSignal() );
				else if( index == 19 )
					value = ResourceStrings.getArray( c, 54 )[MonitorService.getCellServiceState() + 1];
				else if( index == 17 )
				{
					final String cellId = MonitorService.getCellId();
					if( cellId != null )
						value = cellId;
				}
				else if( index == 98 )
				{
					final WifiManager wm = (WifiManager) ServiceLocator.getService( c, "wifi", "Variables", "getVal/wifi" );
					if( wm == null )
						Logger.error( "Variables", ResourceStrings.getString( c, 985, new Object[0] ) );
					else
						value = onOff( wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED );
				}
				else if( index == 99 )
				{
					if( WimaxUtils.isSupported( c ) )
						value = onOff( WimaxUtils.getState( c ) == 3 );
				}
				else if( index == 97 )
				{
					final WifiManager wm = (WifiManager) ServiceLocator.getService( c, "wifi", "Variables", "getVal/wifii" );
					if( wm == null )
						value = ResourceStrings.getString( c, 985, new Object[0] );
					else
					{
						// %WIFII describes the current connection when Wi-Fi reports connected,
						// and otherwise lists the last scan results, each block separated by a
						// blank line.
						final ConnectivityManager cm = (ConnectivityManager) ServiceLocator.getService( c, "connectivity", "Variables",
								"getVal/wifii" );
						boolean connected;
						if( cm != null )
						{
							final NetworkInfo networkInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
							connected = networkInfo != null && networkInfo.isConnected();
						}
						else
							connected = false;

						if( connected )
						{
							final WifiInfo connectionInfo = wm.getConnectionInfo();
							if( connectionInfo == null )
								Logger.warn( "Variables", "CM reports Wifi connection, but no info" );
							else
							{
								// calculateSignalLevel with 10 levels scales the signal to 0
								// through 9.
								value = ">>> CONNECTION <<<\n\n" + connectionInfo.getSSID() + "\n\nMac: "
										+ connectionInfo.getBSSID() + "\nIP : " + AppUtil.formatIpAddress( connectionInfo.getIpAddress() )
										+ "\nSig: " + WifiManager.calculateSignalLevel( connectionInfo.getRssi(), 10 )
										+ "\nSpd: " + connectionInfo.getLinkSpeed() + "Mbps";
							}
						}
						else
						{
							final List<ScanResult> scanResults = wm.getScanResults();
							// A null scan list leaves the default; an empty list gives only the
							// header.
							if( scanResults != null )
							{
								int resultCount = 0;
								value = ">>> SCAN <<<\n\n";
								for( final ScanResult result : scanResults )
								{
									// A blank line goes between entries, not before the first.
									if( resultCount > 0 )
										value = value + "\n\n";
									value = value + result.SSID + "\nMac: " + result.BSSID + "\nCap: " + result.capabilities
											+ "\nSig: " + WifiManager.calculateSignalLevel( result.level, 10 ) + "\nChl: "
											+ Integer.toString( AppUtil.frequencyToChannel( result.frequency ) );
									resultCount++;
								}
							}
						}
					}
				}
				else if( index == 3 )
				{
					BluetoothAdapter adapter;
					// Away from the UI thread the default adapter is tried first; when that
					// returns null, a Looper is prepared for this thread if it has none before
					// BluetoothHelper.getAdapter is used.
					if( BluetoothHelper.canUseDefaultAdapter() && !AppUtil.isUiThread() )
					{
						adapter = BluetoothHelper.getDefaultAdapter();
						Logger.debug( "Variables", "have adapter: " + ( adapter != null ) );
						if( adapter == null )
						{
							Logger.debug( "Variables", "bt: prepare looper, Android bug workaround" );
							if( Looper.myLooper() == null )
								Looper.prepare();
							adapter = BluetoothHelper.getAdapter( c );
						}
					}
					else
						adapter = BluetoothHelper.getAdapter( c );

					// An adapter that is turning off reads as off even while isEnabled still
					// returns true.
					if( adapter == null )
						Logger.error( "Variables", ResourceStrings.getString( c, 152, new Object[0] ) );
					else
						value = onOff( adapter.isEnabled() && adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF );
				}
				else if( index == 45 )
				{
					if( KeyguardUtil.isAvailable( c ) )
						value = onOff( KeyguardUtil.isLocked() );
					else
						Logger.error( "Variables", ResourceStrings.getString( c, 1947, new Object[0] ) );
				}
				else if( index == 75 )
				{
					final String running = ExecuteService.getRunningTaskNames();
					if( running != null )
						value = running;
				}
				else if( index == 84 )
					value = CalendarCheck.formatTime( CalendarCheck.now() );
				else if( index == 20 )
					value = ClipboardUtil.getText( c );
				else if( index == 49 || index == 54 )
				{
					// %LOC and %LOCN share this branch; index 49 selects the gps provider and 54
					// the network provider.
					final Location loc = ContextProfile.getLastLocation( c, index == 49 ? "gps" : "network" );
					if( loc != null )
						value = ContextProfile.formatLocation( loc );
				}
				else if( index == 50 || index == 55 )
				{
					final Location loc = ContextProfile.getLastLocation( c, index == 50 ? "gps" : "network" );
					// The int cast truncates accuracy to whole metres, so 12.8 gives 12.
					if( loc != null )
						value = Integer.toString( (int) loc.getAccuracy() );
				}
				else if( index == 51 )
				{
					final Location loc = ContextProfile.getLastLocation( c, "gps" );
					if( loc != null )
						value = String.valueOf( loc.getAltitude() );
				}
				else if( index == 52 )
				{
					final Location loc = ContextProfile.getLastLocation( c, "gps" );
					if( loc != null )
						value = String.valueOf( loc.getSpeed() );
				}
				else if( index == 66 )
				{
					final TelephonyManager tm = (TelephonyManager) ServiceLocator.getService( c, "phone", "Variables", "getVal/roam" );
					// A missing service reads as off here and in the speakerphone and mute
					// branches.
					value = onOff( tm != null && tm.isNetworkRoaming() );
				}
				else if( index == 73 )
				{
					final AudioManager am = (AudioManager) ServiceLocator.getService( c, "audio", "Variables", "getVal/sp" );
					value = onOff( am != null && am.isSpeakerphoneOn() );
				}
				else if( index == 59 )
				{
					final AudioManager am = (AudioManager) ServiceLocator.getService( c, "audio", "Variables", "getVal/mute" );
					value = onOff( am != null && am.isMicrophoneMute() );
				}
				else if( index == 62 )
				{
					final TelephonyManager tm = (TelephonyManager) ServiceLocator.getService( c, "phone", "Variables", "getVal/pn" );
					if( tm != null )
						value = tm.getLine1Number();
				}
				else if( index == 22 )
				{
					final String governor = CpuUtil.getGovernor( 0 );
					if( !TextUtils.isEmpty( governor ) )
						value = governor;
				}
				else if( index == 72 )
				{
					final TelephonyManager tm = (TelephonyManager) ServiceLocator.getService( c, "phone", "Variables", "getVal/sm" );
					if( tm != null )
					{
						final int simState = tm.getSimState();
						// The range check guards SIM_STATES; a state outside it is logged and the
						// default stays.
						if( simState >= 0 && simState < SIM_STATES.length )
							value = SIM_STATES[simState];
						else
							Logger.warn( "Variables", "bad sim state: " + simState );
					}
				}
				else if( index == 71 )
				{
					final TelephonyManager tm = (TelephonyManager) ServiceLocator.getService( c, "phone", "Variables", "getVal/sn" );
					if( tm != null )
					{
						final String simSerialNumber = tm.getSimSerialNumber();
						if( simSerialNumber != null )
							value = simSerialNumber;
					}
				}
				else if( index == 60 )
				{
					// %NIGHT: yes and no map to on and off, and any other mode reads auto.
					final int nightMode = ((UiModeManager) ServiceLocator.getService( c, "uimode", "Variables", "getVal/nm" ))
							.getNightMode();
					if( nightMode == UiModeManager.MODE_NIGHT_YES )
						value = onOff( true );
					else if( nightMode == UiModeManager.MODE_NIGHT_NO )
						value = onOff( false );
					else
						value = "auto";
				}
				else if( index == 87 )
				{
					// %UIMODE: mode types not listed below, the normal one included, read normal.
					switch( ((UiModeManager) ServiceLocator.getService( c, "uimode", "Variables", "getVal/uim" ))
							.getCurrentModeType() )
					{
						case Configuration.UI_MODE_TYPE_UNDEFINED:
							value = "undef";
							break;
						case Configuration.UI_MODE_TYPE_DESK:
							value = "desk";
							break;
						case Configuration.UI_MODE_TYPE_CAR:
							value = "car";
							break;
						case Configuration.UI_MODE_TYPE_TELEVISION:
							value = "tv";
							break;
						case Configuration.UI_MODE_TYPE_APPLIANCE:
							value = "appliance";
							break;
						default:
							value = "normal";
							break;
					}
				}
				else if( index == 21 )
					value = String.valueOf( CpuUtil.getFrequency( 0 ) );
				else if( index == 53 )
				{
					final Location loc = ContextProfile.getLastLocation( c, "gps" );
					if( loc != null )
					{
						// Copied once from the volatile field so the test and the sum see the same
						// value.
						final long offset = timeOffset;
						if( offset == Long.MAX_VALUE )
							Logger.debug( "Variables", "not setting %LOCTMS, offset not yet known" );
						else
						{
							final long time = loc.getTime();
							// Fix time plus offset, then converted to seconds: a fix at 1000000 ms
							// with offset 5000 gives 1005.
							final long adjusted = time + offset;
							Logger.debug( "Variables",
									"curtime: " + System.currentTimeMillis() + " loctime " + time + " offset "
									+ offset + " adjusted " + adjusted );
							value = String.valueOf( adjusted / 1000L );
						}
					}
				}
				else if( index == 56 )
				{
					final Location loc = ContextProfile.getLastLocation( c, "network" );
					// The network fix time is used without any offset, converted from milliseconds
					// to seconds.
					if( loc != null )
						value = String.valueOf( loc.getTime() / 1000L );
				}
				else if( index == 4 )
				{
					// Calendar names from the map's keys, one per line.
					final Map calendars = CalendarCheck.getCalendars( c.getContentResolver(), -1, true, true );
					if( calendars != null )
						value = AppUtil.join( AppUtil.toArrayList( calendars.keySet() ), "\n" );
				}
				else if( index == 5 || index == 6 || index == 7 )
				{
					// Uses the first current event; a null title, description or location becomes
					// an empty string rather than the default.
					final List events = CalendarCheck.getCurrentEvents( c, System.currentTimeMillis() / 1000L );
					if( !AppUtil.isEmpty( (Collection) events ) )
					{
						final CalendarEvent event = (CalendarEvent) events.get( 0 );
						if( index == 5 )
							value = event.title;
						else if( index == 6 )
							value = event.description;
						else
							value = event.location;

						if( value == null )
							value = "";
					}
				}
				else if( index == 2 )
				{
					final IntentFilter filter = new IntentFilter();
					filter.addAction( "android.intent.action.BATTERY_CHANGED" );
					// Registering a null receiver for the sticky battery broadcast returns the
					// latest battery intent without keeping a receiver.
					final Intent intent = c.registerReceiver( null, filter, null, null );
					if( intent == null )
						Logger.error( "Variables", "null intent from register battery changed receiver" );
					else
						value = Integer.toString( AppUtil.getBatteryPercent( intent.getExtras() ) );
				}
				else
					value = getStoredValue( c, key, value );
			}
			catch( Exception e )
			{
				Logger.error( "Variables", "getValue: variable: " + key, e );
			}
		}

		return value;
	}


	/**
	 * Sends a set or clear notice carrying the name in extra vname, through
	 * MonitorService.sendIntent; names that are not built-in are also broadcast to this app's own
	 * package.
	 */
	private static final void sendVarBroadcast(Context c, String action, String name, Bundle localVars)
	{
		boolean isLocal = TaskerVariables.isLocalVarName( name );

		// Global names always go out; a local name only when the bundle holds %scene_name, whose
		// value is added as extra sc.
		if(!isLocal || (localVars != null && localVars.containsKey( "%scene_name" )))
		{
			final Intent intent = new Intent(action);
			intent.putExtra("vname", name);
			if(isLocal)
			{
				final String sceneName = localVars.getString( "%scene_name" );
				if(sceneName != null)
					intent.putExtra( "sc", sceneName );
			}
	
			MonitorService.sendIntent( c, intent, -1 );
	
			// built-ins aren't sent to our own package
			if( ! isBuiltIn( name ) )
			{
				final Intent siblingIntent = new Intent(action);
				siblingIntent.setPackage(c.getPackageName());
				siblingIntent.putExtra("vname", name);
				c.sendBroadcast(siblingIntent);
			}
		}
	}


	/**
	 * Expands an array reference into a list. Inside the parentheses, empty or ":" gives every
	 * element from 1 to the highest index. "N" gives one element, ":N" gives 1..N, "N:" gives
	 * N..highest and "A:B" gives A..B, counting down when A is above B. Each bound may be a
	 * variable holding a number. "#" gives the element count, "#<" the highest index and "#>" the
	 * lowest index. "<" gives the element at the highest index and ">" the element at the lowest.
	 * "#?pattern" gives the indexes whose values glob-match the pattern; an empty pattern gives
	 * nothing.
	 */
	public static synchronized List getArrayValues(Context context, String arrayRef, Bundle localVars)
	{
		// Integer.MAX_VALUE in start means no values are produced; a start below -1 selects a
		// count mode of countArrayElements.
		int start = Integer.MAX_VALUE;
		// An end of -1 stands for the highest index and is replaced before the loop.
		int end = -6;
		// only a range with both bounds given ("3:1") counts down
		int step = 1;
        
        final int lBracket = arrayRef.indexOf( "(" );
        // Takes the text between the first "(" and the final character, trimmed, so %arr( 2 )
        // gives 2.
        final String inner = arrayRef.substring( lBracket +1, arrayRef.length() -1 ).trim();
       
        final String name = arrayRef.substring( 0, lBracket );

        List values = new ArrayList();

    	// Specifier starts: # sets -7, which countArrayElements treats as plain counting; #< sets
    	// -6 for the highest index and #> sets -5 for the lowest. < and > look that index up here
    	// and then read the single element there.
    	if(inner.length() == 0 || inner.equals(":"))
		{
			end = -1;
			start = 1;
		}
		else if(inner.equals("#"))
			end = start = -7;
		else if(inner.equals("#<"))
			start = -6;
		else if(inner.equals("#>"))
			end = start = -5;
		else if(inner.equals("<"))
			end = start = countArrayElements(context, name, -6, localVars);
		else if(inner.equals(">"))
			end = start = countArrayElements(context, name, -5, localVars);
		else if( inner.startsWith( "#?" ))
		{
			// A bare #? logs and returns an empty list.
			if(inner.length() == 2)
			{
				Logger.warn( "Variables", "empty content specifier" );
				return values;
			}
			else
			{
				// The pattern may itself contain variables, which are expanded before matching.
				final String contentMatch = substituteVars(context, inner.substring( 2 ), localVars);

				final List indexes = findArrayIndexes(context, name, contentMatch, localVars );
				// No matching element gives the single value "0" rather than an empty list.
				if(indexes.isEmpty())
					values.add( "0" );
				else
					for(final Object idx: indexes )
						values.add(String.valueOf(((Integer) idx).intValue()));

				return values;
			}
		}
		else if(inner.startsWith( ":" ))
		{
			final String endVar = inner.substring(1);
			// Each bound is a literal number or a variable expanded to a number, 0 when unset.
			if(TextUtils.isDigitsOnly(endVar))
				end = Integer.parseInt(endVar);
			else
				end = getIndexFromVar(context, endVar, localVars);

			start = 1;
		}
		else if(inner.endsWith(":"))
		{
			final String startVar = inner.substring(0, inner.length()-1);
			if(TextUtils.isDigitsOnly(startVar))
				start = Integer.parseInt(startVar);
			else
				start = getIndexFromVar(context, startVar, localVars);

			end = -1;
		}
		else
		{
			final int i = inner.indexOf(":");
			if(i != -1)
			{   // %var1:%var2
				final String startVar = inner.substring(0, i);
				final String endVar = inner.substring(i+1);
				if(TextUtils.isDigitsOnly(startVar))
					start = Integer.parseInt(startVar);
				else
					start = getIndexFromVar(context, startVar, localVars);

				if(TextUtils.isDigitsOnly(endVar))
					end = Integer.parseInt(endVar);
				else
					end = getIndexFromVar(context, endVar, localVars);
				// A bound variable holding -1 means the highest index, so it does not flip the
				// direction even when start is larger.
				if(end != -1 && start > end)
					step = -1;
			}
			else
			{
				if(TextUtils.isDigitsOnly(inner))	
					end = start = Integer.parseInt(inner);
				else // %var
					end = start = getIndexFromVar(context, inner, localVars);
			}
		}

    	// -1 means up to the last element
    	if(end == -1)
    		end = countArrayElements(context, name, -6, localVars);

    	if(start != Integer.MAX_VALUE)
    	{
    		// Starts of -5, -6 and -7 come from #>, #< and #; the result is that one number.
    		if(start < -1)
    		{
    			final int c = countArrayElements(context, name, start, localVars);
    			values.add( String.valueOf( c ) );
    		}
    		else
    		{
    			// Walks the indexes in order; a missing or empty element contributes its own name,
    			// so %arr(2:4) with %arr3 unset gives the second value, %arr3, then the fourth
    			// value. With start 1 and an empty array the end is 0 and the list stays empty.
    			for( int i = start; step > 0 ? i <= end : i >= end; i += step )
    			{
    				final String subName = name + String.valueOf(i);
    				String value = getVarValueLocal(context, subName, localVars);
    				if(TextUtils.isEmpty(value) || value.equals(""))
    					value = subName;

    				values.add(value);
    			}
			}
		}

		return values;
	}



	/**
	 * Finds element names made of the pattern plus an integer suffix; with sort they are ordered
	 * naturally, so %a2 precedes %a10.
	 */
	public static final synchronized List getMatchingNames(Context c, String pattern, boolean sort, Bundle localVars)
	{
		final List list = new LinkedList();

		final int prefixLen = pattern.length();
		// A local pattern reads bundle keys, so localVars must be non-null for it.
		final Set keys = isLocalVarName( pattern ) ? localVars.keySet() : getVarPrefs(c).getAll().keySet ();
		for(final Object k: keys)
		{
			final String key = (String)k;
			// Same prefix-plus-integer test as countArrayElements, so %array1 does not match the
			// pattern %arr.
			if(key.length() > prefixLen && key.startsWith(pattern) && AppUtil.toInteger(key.substring(prefixLen)) != null)
				list.add(key);
		}
			
		if(sort) TaskerVariables.sortVarNamesNatural(list);
			
		return list;
	}


	/**
	 * Returns element values in the order getMatchingNames gives the names, removing them when
	 * remove is set. No broadcast is sent.
	 */
	public static final synchronized List getAndRemoveValues(Context c, String pattern, boolean sort, boolean remove, Bundle vars)
	{
		List values = new LinkedList();
		List matchingKeys = getMatchingNames(c, pattern, sort, vars);

		final boolean local = isLocalVarName( pattern );

		final SharedPreferences sp = ( local ? null : getVarPrefs(c) );
		// Global removals share one editor, committed once after the loop; no editor is made when
		// nothing is to be removed.
		final SharedPreferences.Editor editor = ( sp == null || !remove ? null : sp.edit() );

		for(final Object key:matchingKeys )
		{
			if( local )
			{
				values.add( vars.getString( (String)key ) );
				if( remove)
					vars.remove( (String) key );
			}
			else
			{
				values.add(sp.getString( (String) key, null));
				if(remove)
					editor.remove((String) key);
			}
		}

		if( editor != null )
			editor.commit();

		return values;
	}
	
	
	/**
	 * Returns the field itself, so changes by the caller affect later flagging.
	 */
	public static Set getFlaggedIndices()
	{
		return flaggedIndices;
	}

			
	/**
	 * Adapts compareNatural to Comparator for sortVarNamesNatural.
	 */
	private static class NaturalOrderComparator implements Comparator
	{
		public final int compare(Object oa, Object ob)
		{
			return compareNatural((String) oa, (String) ob);
		}
	}


	/**
	 * Sorts in place through AppUtil.sort with natural order on numeric suffixes.
	 */
	public static final void sortVarNamesNatural(List vars)
	{
		AppUtil.sort(vars, new NaturalOrderComparator(), "Variables", "sortVarNamesNatural");
	}


	/**
	 * Puts keys[i] = values[i] into the bundle; values must be at least as long as keys.
	 */
	public static final synchronized void putPairsInBundle(List keys, List values, Bundle b)
	{
		int i = 0;
		for(final Object key: keys)
			b.putString((String) key, (String) values.get(i++));
	}


	/**
	 * Adds each match of p to outputNames, putting a percent sign in front when the pattern
	 * matched without one. Built-ins are skipped unless matchBuiltIn, then local names unless
	 * matchLocal.
	 */
	public static final void findVarNames(Pattern p, String input, Set outputNames, boolean matchLocal, boolean matchBuiltIn)
	{
		final Matcher m = p.matcher( input );
		while(m.find())
		{
			String match = m.group();
			if( match.charAt(0) != PREFIX_CHAR )
				match = "%" + match;
			if( ! matchBuiltIn && isBuiltIn( match ) )
				;
			else if( ! matchLocal && isLocalVarName( match ) )
				;
			else
				outputNames.add( match );
		}
	}

	
	/**
	 * Collects names from string arguments (type 1), from integer arguments (type 0) that hold a
	 * variable, and from each condition's left side, plus its right side unless the operator is
	 * unary.
	 */
	public static final synchronized void collectTaskVars(final Action action, Set outputNames, boolean matchLocal, boolean matchBuiltIn)
	{
		for(int i=0; i< action.getArgCount(); i++)
		{
			if(action.getArgType(i) == 1)
			{
				collectVars( action.getStringArg( i ).getValue(), outputNames, matchLocal, matchBuiltIn );
			}
			else if( action.getArgType( i ) == 0 )
			{
				final ActionArg arg = action.getIntArg( i );
				if( arg.isVariable() )
					collectVars( arg.getVariable(), outputNames, matchLocal, matchBuiltIn );
			}
		}
		
		if(action.hasCondition())
		{
			for(final Condition condition: (Iterable<Condition>) action.getConditions() )
			{
				collectVars(condition.getLeftValue(), outputNames, matchLocal, matchBuiltIn);
				if( ! GlobMatcher.isUnary( condition.getOperator() ))
					collectVars(condition.getRightValue(), outputNames, matchLocal, matchBuiltIn);
			}
		}
	}
	
	
	/**
	 * Uses VAR_NAME_PATTERN, so an array reference contributes only its stem: %arr(2) gives %arr.
	 */
	public static final void collectVars(String input, Set outputNames, boolean matchLocal, boolean matchBuiltIn)
	{
		findVarNames( VAR_NAME_PATTERN, input, outputNames, matchLocal, matchBuiltIn );
	}


	/**
	 * Empty names first, then array references, then plain names, each group in natural order.
	 */
	private static void sortUserVarNames(List vars)
	{
		AppUtil.sort(vars, new TaskerVariables.UserVarComparator(), "Variables", "doUserVarSort");
	}


	/**
	 * With updateCheck the text is scanned and any new special built-ins are added to the flagged
	 * set, leaving set untouched; otherwise names are collected into set.
	 */
	public static final synchronized void updateVarSet(String input, boolean updateCheck, Set set, boolean matchLocal, boolean matchBuiltIn)
	{
		if( updateCheck )
			hasVarRef(input, false);
		else
			TaskerVariables.collectVars( input, set, matchLocal, matchBuiltIn );
	}

	/**
	 * Action counterpart of updateVarSet: flag special built-ins with updateCheck, otherwise
	 * collect names.
	 */
	public static final synchronized void updateTaskVarSet(Action actionInfo, boolean updateCheck, Set set, boolean matchLocal, boolean matchBuiltIn)
	{
		if( updateCheck )
			scanActionForVars(actionInfo, false);
		else
			TaskerVariables.collectTaskVars( actionInfo, set, matchLocal, matchBuiltIn );
	}


	/**
	 * With allowDigitSuffix a match also counts when it is varName followed by a digit, so %arr
	 * finds %arr3; without it only an exact match of a whole reference, array suffix included,
	 * counts.
	 */
	public static boolean containsVarRef(String input, String varName, boolean allowDigitSuffix)
	{
		if( input != null )
		{
			final Matcher m = allowDigitSuffix ? VAR_NAME_PATTERN.matcher(input) : VAR_ARRAY_PATTERN.matcher(input);

			while( m.find() )
			{
				final String refName = m.group();
				if( refName.equals( varName ) )
					return true;
				if( allowDigitSuffix && refName.startsWith( varName ) )
				{
					// refName is longer than varName here because equal names returned above, so
					// this index is in range.
					final char ch = refName.charAt( varName.length() );
					if( ch == '(' || Character.isDigit( ch ) )
						return true;
				}
			}
		}

		return false;
	}
	

	/**
	 * updateCheck true only asks whether a new special built-in appears; false also flags every
	 * one found.
	 */
	public static boolean hasVarRef(String input, boolean updateCheck)
	{
		return scanForFlagged( VAR_NAME_PATTERN, input, updateCheck );
	}

	
	/**
	 * Looks for references to built-ins whose index is in SPECIAL_INDICES and is not yet flagged.
	 * Each new one is added to flaggedIndices and makes the result true; with updateCheck the
	 * method returns true at the first one without flagging it. Already flagged indexes do not
	 * count, so a second scan of the same text returns false.
	 */
	public static boolean scanForFlagged(Pattern p, String input, boolean updateCheck)
	{
		boolean hasMatch = false;
		final Matcher m = p.matcher( input );
		while(m.find())
		{
			String match = m.group();
			if( match.charAt(0) != PREFIX_CHAR )
				match = "%" + match;
			if( isBuiltIn( match ) && ! flaggedIndices.contains( getBuiltInIndex( match ) ))
			{
				final int idx = getBuiltInIndex( match );
				// SPECIAL_INDICES is searched linearly, so its order does not matter.
				if( AppUtil.indexOf( idx, SPECIAL_INDICES ) != -1 )
				{
					hasMatch = true;

					// only checking whether there is one
					if( updateCheck )
						return hasMatch;

					flaggedIndices.add( idx );
				}
			}
		}

		return hasMatch;
	}
	
	
	/**
	 * Applies hasVarRef to each string argument and to each condition's sides, the right side only
	 * for non-unary operators, and returns whether any new special built-in was found. Integer
	 * arguments are not scanned, and null string arguments are logged and skipped.
	 */
	public static final synchronized boolean scanActionForVars(Action action, boolean updateCheck)
	{
		boolean changed = false;

		for(int i=0; i< action.getArgCount(); i++)
		{
			if(action.getArgType(i) == 1)
			{
				final String stringArg = action.getStringArg( i ).getValue();
				if(stringArg == null)
					Logger.warn("Variables", "scanForVars: ignoring null string arg");
				else
				{
					if( hasVarRef( stringArg, updateCheck ) )
					{
						changed = true;
						if(updateCheck) break;
					}
				}
			}
		}

		// The condition scan is skipped only when an update check has already found a match.
		if(! ( changed && updateCheck ) )
		{
			if(action.hasCondition())
			{
				for(final Condition condition: (Iterable<Condition>) action.getConditions() )
				{
					changed |= hasVarRef( condition.getLeftValue(), updateCheck );
					if( ! GlobMatcher.isUnary( condition.getOperator() ))
					{
						changed |= hasVarRef( condition.getRightValue(), updateCheck );
					}
					if(updateCheck && changed)
						break;
				}
			}
		}

		return changed;
	}


	/**
	 * Names with the same non-digit stem and a numeric suffix compare by the number, so %a2 comes
	 * before %a10; otherwise a case-insensitive text compare decides. The stems must be equal
	 * case-sensitively and of equal length. A suffix too long for a Long throws
	 * NumberFormatException, which is logged before the text compare is used.
	 */
	private static int compareNatural(String a, String b)
	{
		try
		{
			final int an = findNumericSuffixStart( a );
			final int bn = findNumericSuffixStart( b );

			// Either side without a numeric suffix, or differing stems, falls back to plain text
			// order.
			if( an == -1 || bn == -1 || an != bn || ! a.substring( 0, an ).equals( b.substring( 0, bn ) ))
				return a.compareToIgnoreCase( b );
			
			final Long ad = new Long( a.substring( an ) );
			final Long bd = new Long( b.substring( bn ) );

			return ad.compareTo( bd );
		}
		catch(NumberFormatException nfe)
		{
			Logger.error("Variables", "compareNatural: a: "+a+" b: "+b, nfe );
		}
		
		return  a.compareToIgnoreCase( b );
	}
	

	
	/**
	 * Index where the trailing digits begin, or -1 when the string does not end in a digit: %arr12
	 * gives 4 and 123 gives 0.
	 */
	private static int findNumericSuffixStart(String s)
	{
		int start = s.length();
		while( start > 0 && Character.isDigit( s.charAt( start -1 ) ) )
			--start;
		return start == s.length() ? -1 : start;
	}


	/**
	 * True for strings starting with two percent signs such as %%a; null and shorter strings give
	 * false.
	 */
	private static boolean isDoublePrefixed(String a)
	{
		return a != null && a.length() > 1 && a.charAt( 0 ) == TaskerVariables.PREFIX_CHAR &&
				a.charAt( 1 ) == TaskerVariables.PREFIX_CHAR;
	}


	/**
	 * Title last reported with taskerToo; updateTaskerPlaying uses it to restore or clear %MTRACK.
	 */
	private static volatile String taskerPlaying = null;

	/**
	 * When other is true, %MTRACK is cleared only if it still holds the remembered title, and the
	 * remembered title is dropped either way. When false, the remembered title is stored as
	 * %MTRACK again, or %MTRACK is cleared when nothing is remembered.
	 */
	public static final synchronized void updateTaskerPlaying(Context context, boolean other)
	{
		Logger.debug("Variables", "cpt: Tasker ? "+other+", taskerPlaying: "+taskerPlaying);

		if(other)
		{
			boolean playingTasker = isTaskerPlaying( context, 58 );

			// The equality test keeps a title stored since then by another source from being
			// cleared.
			if( playingTasker &&
					taskerPlaying != null &&
					taskerPlaying.equals( getTaskerPlayingTitle(context, 58) ) )
			{
				Logger.debug("Variables", "playing t currently, clear");
				clearVarByIndex( context, 58 );
			}
			taskerPlaying = null;
		}
		else
		{
			if(taskerPlaying != null)
			{
				Logger.debug("Variables", "not tasker, have TT, record it");
				setReportedTitle(context, taskerPlaying, true);
			}
			else
			{
				clearVarByIndex( context, 58 );
			}
		}
	}

	
	/**
	 * True when a %MTRACK entry exists in preferences, whatever its value.
	 */
	private static final synchronized boolean isTaskerPlaying(Context context, int varIndex)
	{
		return hasStoredVar( context, getVarName( 58 ) );
	}


	/**
	 * Focuses and moves the cursor to the end only when the field was not focused, so an existing
	 * cursor position is kept.
	 */
	public static final void focusEditText(EditText et)
	{
		if(! et.hasFocus())
		{
			et.requestFocus();
			AppUtil.moveCursorToEnd(et);
		}
	}
	
	
	/**
	 * A field holding only "%" is replaced by the name, so picking %foo gives %foo rather than
	 * %%foo; otherwise the name is inserted at the cursor.
	 */
	public static final void insertVarName(String name, EditText et)
	{
		final Editable e = et.getText();
		final String s = e.toString();
		if(s.length() == 1 && s.startsWith("%") )
		{
			e.replace(0, 1, "");
			et.append(name);
			AppUtil.moveCursorToEnd(et);
		}
		else
		{
			AppUtil.insertAtCursor(et, name);
		}
	}

	
	/**
	 * Orders empty names first, then array references, then plain names; within a group
	 * compareNatural decides, and between array references a case-insensitive compare breaks ties.
	 */
	static class UserVarComparator implements Comparator
	{
		public int compare(Object a, Object b)
		{
			final String as = (String)a, bs = (String)b;
			
			int result = 0;

			// empty strings first
			if( as.length() ==0 )
			{
				if( bs.length() > 0 ) 
					result = -1;
			}
			else if( bs.length() == 0 )
				result = 1;
			else
			{
				if(TaskerVariables.isArrayReference(as))
				{
					if(!TaskerVariables.isArrayReference( bs ))
						result = -1;
					else
						result = compareNatural( as, bs );
					if(result==0)
						result = as.compareToIgnoreCase( bs );
				}
				else
				{
					if( TaskerVariables.isArrayReference( bs ) )
						result = 1;
					else
						result =  compareNatural(as, bs);
				}
			}

			return result;
		}
	}
}
