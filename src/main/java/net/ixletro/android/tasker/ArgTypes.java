/*
 * Each getter splits the spec on ':' and checks whether it is numeric or named, then reads one
 * field by position through numberAt. A getter asked about the other kind of spec returns its
 * default rather than a misread field. getName strips numeric and bare "?" specs before getKind
 * searches the fixed name list. Nothing is cached, so every call splits the spec again.
 */
package net.ixletro.android.tasker;

/**
 * Reads the value-spec strings of the spec tables and names the argument types.
 * <p>
 * A spec is a list of fields separated by ':'. A numeric spec starts with a number:
 * "min:max" or "min:max:third" ("0:100", "1:600:30", "0:0:3"); an empty field counts as 0. A
 * named spec starts with a name, optionally followed by a number ("t:3", "sname:1", "uvar"). Either
 * kind ends with "?" when the argument may be left empty ("t:3:?", "0:14:?"). An empty spec
 * gives no limits.
 */
public final class ArgTypes {
    /**
     * Argument types, by the type number in the spec runs: 0 int, 1 string, 2 app, 3 bool,
     * 4 icon, 5 bundle.
     */
    private static final String[] TYPE_NAMES = {"int", "string", "app", "bool", "icon", "bundle"};

    /**
     * The names a named spec can start with. getKind gives a name's index here.
     */
    private static final String[] KIND_NAMES = {
            "t", "s", "w", "l", "f", "d", "i", "v", "p", "c", "a", "r", "k", "m", "b",
            "var", "uvar", "sname", "sename", "zelem", "mime", "col", "pv", "js", "jsl",
            "sms", "acc", "btn", "bta", "ssid", "mac", "let", "ctit", "cloc", "ccal",
            "latlong", "light", "score", "act", "iuri", "cpug", "pp", "prof", "psize", "rtn",
            "tz"};

    private ArgTypes() {
    }

    private static String[] fields(String spec) {
        // The -1 limit keeps trailing empty fields, so "0:" gives two fields and its empty max
        // reads as 0; with the default limit it would collapse to one field.
        return spec == null || spec.length() == 0 ? new String[0] : spec.split(":", -1);
    }

    /**
     * True when the first field is a number or empty with more fields after it (":0").
     */
    private static boolean isNumeric(String[] f) {
        // An empty or null spec has no fields and so is treated as named, which leaves every
        // numeric getter at its default.
        if (f.length == 0)
            return false;
        if (f[0].length() == 0)
            return f.length > 1;
        // Integer.MIN_VALUE marks a failed parse, so "t" or "?" yields the marker and the spec
        // counts as named.
        return parse(f[0], Integer.MIN_VALUE) != Integer.MIN_VALUE;
    }

    private static int parse(String s, int def) {
        if (s == null || s.length() == 0)
            return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int numberAt(String spec, int index, int def, boolean numeric) {
        String[] f = fields(spec);
        // The kind check gives getMax("t:3") 0 and getFlags("0:14") 0 rather than 3 and 14. An
        // index past the end gives the default, so getStep("0:100") is 1.
        if (isNumeric(f) != numeric || index >= f.length)
            return def;
        // A non-number field such as the trailing "?" also falls back to the default, so
        // getStep("0:14:?") is 1.
        return parse(f[index], def);
    }

    /**
     * A trailing "?" field marks an argument that may be left empty.
     */
    public static boolean isOptional(String spec) {
        String[] f = fields(spec);
        return f.length > 0 && f[f.length - 1].equals("?");
    }

    /**
     * The name a named spec starts with ("m:1" gives "m"), or "" for a numeric or empty spec.
     */
    public static String getName(String spec) {
        String[] f = fields(spec);
        // Without the "?" test, the spec "?" (not numeric, since "?" fails to parse) would report
        // "?" as its name.
        if (f.length == 0 || isNumeric(f) || f[0].equals("?"))
            return "";
        return f[0];
    }

    /**
     * The index of the spec's name among the known names, or -1 for a numeric, empty or unknown
     * spec.
     */
    public static int getKind(String spec) {
        String name = getName(spec);
        if (name.length() > 0) {
            // The result is the position in KIND_NAMES, so inserting or reordering names renumbers
            // every later kind.
            for (int i = 0; i < KIND_NAMES.length; i++) {
                if (KIND_NAMES[i].equals(name))
                    return i;
            }
        }
        return -1;
    }

    /**
     * The lowest value of a numeric spec ("10:99999" gives 10); 0 for other specs.
     */
    public static int getMin(String spec) {
        return numberAt(spec, 0, 0, true);
    }

    /**
     * The highest value of a numeric spec ("0:100" gives 100); 0 for other specs or when missing.
     */
    public static int getMax(String spec) {
        return numberAt(spec, 1, 0, true);
    }

    /**
     * The third number of a numeric spec ("1:600:30" gives 30); 1 when there is none.
     */
    public static int getStep(String spec) {
        return numberAt(spec, 2, 1, true);
    }

    /**
     * The number after a named spec's name ("t:3:?" gives 3, "sname:1" gives 1); 0 when there is
     * none or the spec is numeric.
     */
    public static int getFlags(String spec) {
        return numberAt(spec, 1, 0, false);
    }

    /**
     * The name of an argument type number; "unknown" for a number outside the table.
     */
    public static String typeName(int type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown";
    }
}
