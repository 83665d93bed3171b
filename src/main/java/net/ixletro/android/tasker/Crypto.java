/*
 * Keeps a static map from slot names to a password, an algorithm name and an iteration count,
 * shared by all callers under the class lock. encrypt draws a fresh 8-byte salt each time, derives
 * a key through makeCipher, and puts the fixed header and the salt in front of the cipher text.
 * decrypt checks the header, takes the salt back from bytes 8 to 15 and derives the same key, so
 * both ends need the same slot settings. Calls need init first and get null after release.
 */
package net.ixletro.android.tasker;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption of small texts (the licence backup file), under named slots: init
 * configures a slot with a password, a PBE algorithm and an iteration count, encrypt and decrypt
 * use it, release forgets it. The text written is Base64 of the OpenSSL salted layout:
 * "Salted__", an 8-byte random salt, then the cipher text.
 */
public final class Crypto
{
	private static final String TAG = "Crypto";
	private static final byte[] MAGIC = "Salted__".getBytes(StandardCharsets.US_ASCII);
	private static final int SALT_LENGTH = 8;

	private static final class Slot
	{
		/**
		 * Held as a char array so that release can overwrite it with zeros.
		 */
		final char[] password;
		final String algorithm;
		final int iterations;

		Slot(String password, String algorithm, int iterations)
		{
			this.password = password.toCharArray();
			this.algorithm = algorithm;
			this.iterations = iterations;
		}
	}

	private static final Map slots = new HashMap();

	private Crypto() {}

	public static synchronized void init(String name, String password, String algorithm, int iterations)
	{
		slots.put(name, new Slot(password, algorithm, iterations));
	}

	public static synchronized void release(String name)
	{
		Slot slot = (Slot) slots.remove(name);
		if (slot != null)
			Arrays.fill(slot.password, '\0');
	}

	/** Null when the slot isn't configured or the platform lacks the algorithm. */
	public static synchronized String encrypt(String name, String clearText)
	{
		Slot slot = (Slot) slots.get(name);
		if (slot == null)
			return null;
		try
		{
			byte[] salt = new byte[SALT_LENGTH];
			// A new random salt on each call, so encrypting the same text twice gives different
			// output.
			new SecureRandom().nextBytes(salt);
			byte[] cipherText = makeCipher(slot, Cipher.ENCRYPT_MODE, salt).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
			// The layout is 8 bytes of ASCII header, 8 of salt, then the cipher text; a 20-byte
			// cipher text gives 36 bytes before Base64.
			byte[] out = new byte[MAGIC.length + SALT_LENGTH + cipherText.length];
			System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
			System.arraycopy(salt, 0, out, MAGIC.length, SALT_LENGTH);
			System.arraycopy(cipherText, 0, out, MAGIC.length + SALT_LENGTH, cipherText.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			Logger.warn(TAG, "encrypt: " + e);
			return null;
		}
	}

	/** Null when the slot isn't configured, or the text isn't in the layout or doesn't decrypt. */
	public static synchronized String decrypt(String name, String encoded)
	{
		Slot slot = (Slot) slots.get(name);
		if (slot == null)
			return null;
		try
		{
			// Android's Base64 throws IllegalArgumentException on malformed input, and the catch
			// below turns that into null.
			byte[] in = Base64.decode(encoded.trim(), Base64.DEFAULT);
			int head = MAGIC.length + SALT_LENGTH;
			// At least one byte must follow the 16-byte head, and the first 8 bytes must match the
			// header.
			if (in.length <= head || !Arrays.equals(Arrays.copyOf(in, MAGIC.length), MAGIC))
				return null;
			byte[] salt = Arrays.copyOfRange(in, MAGIC.length, head);
			// Decrypts only the bytes after the head, read straight from the decoded array.
			byte[] clear = makeCipher(slot, Cipher.DECRYPT_MODE, salt).doFinal(in, head, in.length - head);
			return new String(clear, StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			Logger.warn(TAG, "decrypt: " + e);
			return null;
		}
	}

	private static Cipher makeCipher(Slot slot, int mode, byte[] salt) throws GeneralSecurityException
	{
		// Key and cipher are made anew on each call from the slot's password. The salt and
		// iteration count go in through PBEParameterSpec, so the same salt and count rebuild the
		// same key.
		SecretKey key = SecretKeyFactory.getInstance(slot.algorithm).generateSecret(new PBEKeySpec(slot.password));
		Cipher cipher = Cipher.getInstance(slot.algorithm);
		cipher.init(mode, key, new PBEParameterSpec(salt, slot.iterations));
		return cipher;
	}
}
