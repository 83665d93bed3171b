/*
 * Packs text into Base64 over its UTF-8 bytes and unpacks it again; null passes through both ways
 * as null.
 */
package net.ixletro.android.tasker;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Text packed for an intent extra (the app export's configuration): UTF-8 in Base64. */
public final class Encoding {

    private Encoding() {}

    public static String encode(String text) {
        // NO_WRAP keeps the result on one line; for example "hi" becomes "aGk=".
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The text encode packed (KidConfig reads its "d" extra so). */
    public static String decode(String packed) {
        return packed == null ? null : new String(Base64.decode(packed, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
