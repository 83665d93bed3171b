/*
 * run dispatches on the action code, with one branch per Variables action. Each branch reads its
 * arguments through ExecuteService, which substitutes variables, and reads and writes values
 * through TaskerVariables with the task's vars bundle. Bad names, bad ranges and unknown codes
 * throw. The shared helpers work as follows: name resolves and checks a variable argument, target
 * picks an optional result variable, and store writes a value with logging. process and convert
 * carry out the array-processing and conversion options chosen by index.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.text.Html;
import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the actions of the Variables category (120) for ExecuteService, through TaskerVariables'
 * own storage: a local (all lower case) name lives in the task's variables, any other in the
 * global store. A name written %%name is the variable named by %name's value.
 */
final class VariableActions {

	/**
	 * One instance serves both the random action and shuffle processing.
	 */
	private static final Random random = new Random();

	private VariableActions() {
	}

	/**
	 * Returns true after every handled code, with two exceptions: 549 returns false when the name
	 * can't be resolved, and 595 returns whatever SceneActions.showPanel gives. Parse, range and
	 * name errors propagate to the caller as exceptions.
	 */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		switch (action.getCode()) {
		case 547: { // set: name, to, recurse variables, append
			String name = name(service, action, 0, vars);
			String value = ExecuteService.getArgWithVariables(service, 1, action, vars);
			if (action.getArg(2).isTrue()) {
				String last = null;
				// Recursive substitution stops at the first of three points: 10 passes, a pass
				// that returns unchanged text, or no variable reference left. The cap ends text
				// that keeps yielding new references.
				for (int i = 0; i < 10 && !value.equals(last) && TaskerVariables.containsAnyVarRef(value); i++) {
					last = value;
					value = TaskerVariables.replaceVars(service, value, false, vars);
				}
			}
			// Append puts the old value first and the new text after it. This argument is read
			// only when the action has a fourth argument.
			if (action.getArgCount() > 3 && action.getArg(3).isTrue())
				value = TaskerVariables.getVarValueLocal(service, name, vars) + value;
			return store(service, name, value, vars);
		}
		case 549: { // clear: name, pattern matching
			// The name is read raw here rather than through name(), because with pattern matching
			// it is a pattern and is passed on unresolved. Without pattern matching, a %%name is
			// resolved, and an unresolvable name makes the action return false instead of
			// throwing.
			String name = action.getStringArg(0).getValue().trim();
			boolean glob = action.getArg(1).isTrue();
			if (!glob)
				name = TaskerVariables.resolveIndirectName(service, name, vars, "clear");
			if (name == null)
				return false;
			TaskerVariables.clearVars(service, name, glob, false, true, vars);
			return true;
		}
		case 888: // inc: name, value, wrap around
		case 890: { // dec: name, value
			String name = name(service, action, 0, vars);
			String current = TaskerVariables.getVarValueLocal(service, name, vars);
			// A blank current value counts as 0. Any other non-integer text makes parseLong throw.
			long now = current.trim().length() == 0 ? 0 : Long.parseLong(current.trim());
			long by = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			long result = action.getCode() == 888 ? now + by : now - by;
			if (action.getCode() == 888 && action.getArgCount() > 2) {
				int wrap = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				// Wrapping applies only to inc with a positive wrap value, and maps a result above
				// wrap into 1..wrap. Example: now 9, by 3 and wrap 10 give 12, then (12-1)%10+1 =
				// 2. A result equal to wrap is kept.
				if (wrap > 0 && result > wrap)
					result = (result - 1) % wrap + 1;
			}
			return store(service, name, String.valueOf(result), vars);
		}
		case 545: { // random: name, min, max
			int min = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			int max = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
			// Both ends of the range are included. Example: min 1 and max 6 give nextInt(6), which
			// is 0..5, plus 1, which is 1..6. Equal bounds always give min.
			if (max < min)
				throw new IllegalArgumentException("max " + max + " < min " + min);
			return store(service, name(service, action, 0, vars), String.valueOf(min + random.nextInt(max - min + 1)), vars);
		}
		case 590: { // split: name, splitter (empty: white space), delete base
			String name = name(service, action, 0, vars);
			String value = TaskerVariables.getVarValueLocal(service, name, vars);
			String splitter = ExecuteService.getArgWithVariables(service, 1, action, vars);
			// An empty splitter trims the value and splits on runs of white space, so "  a  b "
			// gives [a, b] and an empty value gives one empty part. Otherwise the splitter is
			// literal text because of Pattern.quote, and the -1 limit keeps trailing empty parts,
			// so "a,,b," split on "," gives [a, "", b, ""].
			String[] parts = splitter.length() == 0 ? value.trim().split("\\s+") : value.split(Pattern.quote(splitter), -1);
			List list = new ArrayList();
			Collections.addAll(list, parts);
			// The value was read above, before removeVars and storeArray rewrite the parts under
			// the same name.
			TaskerVariables.removeVars(service, name, vars);
			TaskerVariables.storeArray(service, name, list, vars);
			// With delete base on, clearVars then runs on the name after the parts are stored.
			if (action.getArg(2).isTrue())
				TaskerVariables.clearVars(service, name, false, false, true, vars);
			return true;
		}
		case 592: { // join: name, joiner, delete parts
			String name = name(service, action, 0, vars);
			String joiner = ExecuteService.getArgWithVariables(service, 1, action, vars);
			// The delete-parts option is passed as getAndRemoveValues' last flag. The joined text
			// is then stored under the base name.
			List parts = TaskerVariables.getAndRemoveValues(service, name, true, action.getArg(2).isTrue(), vars);
			return store(service, name, AppUtil.join(parts, joiner), vars);
		}
		case 597: { // section: name, from, length, adapt to fit, store result in
			String name = name(service, action, 0, vars);
			String value = TaskerVariables.getVarValueLocal(service, name, vars);
			// The from argument is 1-based and becomes a 0-based index here.
			int from = ExecuteService.getIntArgWithVariables(service, 1, action, vars) - 1;
			int length = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
			// Example: for "abcdef", from 5 and length 4 give index 4, and 4+4 exceeds 6. Without
			// adapt this throws. With adapt, length shrinks to 2 and the result is "ef". A from of
			// 0 or less becomes index 0, and a from past the end gives "".
			if (from < 0 || from + length > value.length()) {
				if (!action.getArg(3).isTrue())
					throw new IllegalArgumentException("section " + (from + 1) + "+" + length + " outside length " + value.length());
				from = Math.min(Math.max(from, 0), value.length());
				length = Math.min(length, value.length() - from);
			}
			// If "store result in" is empty or absent, the section overwrites the source variable.
			return store(service, target(service, action, 4, name, vars), value.substring(from, from + length), vars);
		}
		case 598: { // search replace: var, search, ignore case, multi-line, one match only,
			// store matches in, replace matches, replace with
			String name = name(service, action, 0, vars);
			String value = TaskerVariables.getVarValueLocal(service, name, vars);
			// The search text, after substitution, is a Java regular expression, so invalid syntax
			// throws PatternSyntaxException. Only the case and multi-line flags can be set.
			int flags = (action.getArg(2).isTrue() ? Pattern.CASE_INSENSITIVE : 0)
					| (action.getArg(3).isTrue() ? Pattern.MULTILINE : 0);
			Pattern p = Pattern.compile(ExecuteService.getArgWithVariables(service, 1, action, vars), flags);
			boolean once = action.getArg(4).isTrue();
			Matcher m = p.matcher(value);
			List matches = new ArrayList();
			while (m.find()) {
				matches.add(m.group());
				if (once)
					break;
			}
			// An empty "store matches in" stores nothing. Otherwise removeVars and then storeArray
			// run on that name, even when the match list is empty.
			String matchesVar = ExecuteService.getArgWithVariables(service, 5, action, vars);
			if (matchesVar.length() > 0) {
				TaskerVariables.removeVars(service, matchesVar, vars);
				TaskerVariables.storeArray(service, matchesVar, matches, vars);
			}
			if (action.getArg(6).isTrue()) {
				// The replacement follows Matcher rules: $1 inserts group 1, and a literal $ or
				// backslash must be escaped. When replace is off, the variable stays unchanged.
				String with = ExecuteService.getArgWithVariables(service, 7, action, vars);
				m.reset();
				String replaced = once ? m.replaceFirst(with) : m.replaceAll(with);
				return store(service, name, replaced, vars);
			}
			return true;
		}
		case 596: { // convert: name, function, store result in
			String name = name(service, action, 0, vars);
			String value = TaskerVariables.getVarValueLocal(service, name, vars);
			int function = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			// The value is trimmed before conversion, and the number picks an entry of
			// ActionSpecs.conversionNames.
			return store(service, target(service, action, 2, name, vars), convert(function, value.trim()), vars);
		}
		case 595: // query: asks the user through a scene
			return SceneActions.showPanel(service, action, vars);
		case 355: { // array push: name, position, value, fill spaces
			String name = name(service, action, 0, vars);
			int position = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			String value = ExecuteService.getArgWithVariables(service, 2, action, vars);
			TaskerVariables.pushArray(service, name, position, value, action.getArg(3).isTrue(), vars);
			return true;
		}
		case 356: { // array pop: name, position, to var
			String name = name(service, action, 0, vars);
			int position = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			TaskerVariables.popArray(service, name, position, ExecuteService.getArgWithVariables(service, 2, action, vars), vars);
			return true;
		}
		case 357: // array clear
			TaskerVariables.removeVars(service, name(service, action, 0, vars), vars);
			return true;
		case 369: { // array process: name, type (ActionSpecs.actionCodes order)
			String name = name(service, action, 0, vars);
			// The values are read and removed with both flags on, then stored again under the same
			// name in processed order.
			List values = TaskerVariables.getAndRemoveValues(service, name, true, true, vars);
			TaskerVariables.storeArray(service, name, process(ExecuteService.getIntArgWithVariables(service, 1, action, vars), values), vars);
			return true;
		}
		default:
			throw new IllegalArgumentException("unknown action code " + action.getCode());
		}
	}

	/** The variable name in text argument i (a %%name resolved); an error when it isn't one. */
	private static String name(ExecuteService service, Action action, int i, Bundle vars) {
		String raw = action.getStringArg(i).getValue().trim();
		String name = TaskerVariables.resolveIndirectName(service, raw, vars, "action");
		if (name == null || !TaskerVariables.isValidVarName(name))
			throw new IllegalArgumentException("bad variable name " + raw);
		return name;
	}

	/** The optional "store result in" name at i, else the given name. */
	private static String target(ExecuteService service, Action action, int i, String name, Bundle vars) {
		if (action.getArgCount() <= i || action.getStringArg(i).getValue().trim().length() == 0)
			return name;
		return name(service, action, i, vars);
	}

	private static boolean store(ExecuteService service, String name, String value, Bundle vars) {
		TaskerVariables.storeVarLogged(service, name, value, true, vars, "action");
		return true;
	}

	/** The array processing of type t: the entries of ActionSpecs.actionCodes in order. */
	private static List process(int t, List values) {
		// Works on a copy, so the list the caller passed in is never reordered.
		List list = new ArrayList(values);
		switch (t) {
		// LinkedHashSet drops duplicates and keeps first-seen order, so [b, a, b] becomes [b, a].
		case 0: return new ArrayList(new LinkedHashSet(list));
		case 1: Collections.reverse(list); return list;
		// A rotation of -1 moves the first entry to the end, turning [a, b, c] into [b, c, a]. A
		// rotation of 1 in case 3 gives [c, a, b].
		case 2: Collections.rotate(list, -1); return list;
		case 3: Collections.rotate(list, 1); return list;
		case 4: Collections.shuffle(list, random); return list;
		// Natural String order compares char values, so "B" sorts before "a". Cases 7 and 8 ignore
		// case.
		case 5: Collections.sort(list); return list;
		case 6: Collections.sort(list, Collections.reverseOrder()); return list;
		case 7: Collections.sort(list, String.CASE_INSENSITIVE_ORDER); return list;
		case 8: Collections.sort(list, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER)); return list;
		case 9:
		case 10: {
			// Sorts by length, shortest first for 9 and longest first for 10. Collections.sort is
			// stable, so entries of equal length keep their order.
			final int sign = t == 9 ? 1 : -1;
			Collections.sort(list, new Comparator() {
				public int compare(Object a, Object b) {
					return sign * (((String) a).length() - ((String) b).length());
				}
			});
			return list;
		}
		// Every other type, including out-of-range numbers, squashes: null and empty entries are
		// dropped.
		default: // squash: drop empty entries
			List squashed = new ArrayList();
			for (Object o : list)
				if (o != null && ((String) o).length() > 0)
					squashed.add(o);
			return squashed;
		}
	}

	/** Conversion number f (ActionSpecs.conversionNames order) of the value. */
	static String convert(int f, String v) throws Exception {
		// f indexes the names array, so an f outside its range throws. A name with no matching
		// case falls to the default, which capitalises the first letter.
		switch (ActionSpecs.conversionNames[f]) {
		// Uses binary units of 1024 per step, so 2048 gives "2" and 1536 gives "1.50".
		case "byteToKbyte": return number(Double.parseDouble(v) / 1024);
		case "byteToMbyte": return number(Double.parseDouble(v) / (1024 * 1024));
		// 1024*1024*1024 is 1073741824, which still fits in an int.
		case "byteToGbyte": return number(Double.parseDouble(v) / (1024 * 1024 * 1024));
		// The date is read in the device's default time zone and turned into whole seconds since
		// the epoch.
		case "datetimeToSec": return String.valueOf(parseDate(v).getTime() / 1000);
		// The input is seconds, multiplied by 1000 for Date's milliseconds, and is formatted in
		// the default locale and time zone.
		case "secToDatetime": return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(Long.parseLong(v) * 1000));
		case "secToDatetimeM": return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(Long.parseLong(v) * 1000));
		case "secToDatetimeL": return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(Long.parseLong(v) * 1000));
		case "htmlToText": return Html.fromHtml(v).toString();
		// Example: 100 gives 212, and 37.5 gives 99.5, printed as "99.50".
		case "celsToFahr": return number(Double.parseDouble(v) * 9 / 5 + 32);
		case "fahrToCels": return number((Double.parseDouble(v) - 32) * 5 / 9);
		case "centToInch": return number(Double.parseDouble(v) / 2.54);
		case "inchToCent": return number(Double.parseDouble(v) * 2.54);
		case "metreToFeet": return number(Double.parseDouble(v) / 0.3048);
		case "feetToMetre": return number(Double.parseDouble(v) * 0.3048);
		case "kgToPound": return number(Double.parseDouble(v) / 0.45359237);
		case "poundToKg": return number(Double.parseDouble(v) * 0.45359237);
		case "kmToMile": return number(Double.parseDouble(v) / 1.609344);
		case "mileToKm": return number(Double.parseDouble(v) * 1.609344);
		// Form encoding, so URLEncoder turns a space into "+" and URLDecoder turns "+" back into a
		// space.
		case "urlDecode": return URLDecoder.decode(v, "UTF-8");
		case "urlEncode": return URLEncoder.encode(v, "UTF-8");
		// Example: "101" in base 2 gives 5. decToBin and decToHex print a negative number in two's
		// complement, so -1 gives 64 ones or 16 "f"s.
		case "binToDec": return String.valueOf(Long.parseLong(v, 2));
		case "decToBin": return Long.toBinaryString(Long.parseLong(v));
		case "hexToDec": return String.valueOf(Long.parseLong(v, 16));
		case "decToHex": return Long.toHexString(Long.parseLong(v));
		// NO_WRAP keeps the encoded text on one line, while decoding with DEFAULT also accepts
		// line breaks.
		case "base64encode": return Base64.encodeToString(v.getBytes("UTF-8"), Base64.NO_WRAP);
		case "base64decode": return new String(Base64.decode(v, Base64.DEFAULT), "UTF-8");
		case "toMd5": return digest("MD5", v);
		case "toSha1": return digest("SHA-1", v);
		// Lower and upper casing use the default locale.
		case "toLowerCase": return v.toLowerCase();
		case "toUpperCase": return v.toUpperCase();
		default: // toUpperCaseFirst
			// Empty text stays empty, and "hello world" becomes "Hello world".
			return v.length() == 0 ? v : v.substring(0, 1).toUpperCase() + v.substring(1);
		}
	}

	/** A number with at most two decimals, without a trailing ".0". */
	private static String number(double d) {
		// Whole values below 1e15 in magnitude print without decimals, so 2.0 gives "2".
		// Everything else is rounded to two decimals with a dot in any locale, so 1/3 gives
		// "0.33".
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return String.valueOf((long) d);
		return String.format(Locale.US, "%.2f", d);
	}

	/** Date times as "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" or "MM-dd-yyyy HH.mm". */
	private static Date parseDate(String v) throws ParseException {
		// Formats are tried in order and the first that parses wins. Longer patterns come first
		// because parse ignores trailing text, so a date-only pattern tried first would accept a
		// full date time and drop its time.
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM-dd-yyyy HH.mm"};
		for (String f : formats) {
			SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
			// Strict parsing rejects a month of 13 instead of rolling it into the next year.
			sdf.setLenient(false);
			try {
				return sdf.parse(v);
			} catch (ParseException e) {
				// next format
			}
		}
		throw new ParseException("not a date time: " + v, 0);
	}

	private static String digest(String algorithm, String v) throws Exception {
		byte[] d = MessageDigest.getInstance(algorithm).digest(v.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
