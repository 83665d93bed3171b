/*
 * Carries out the passphrase and file encryption actions, chosen by action code in run.
 * Passphrases live in one static map that keep fills and forget clears, so a key must be kept
 * before a file action can use it. crypt derives an AES key from the passphrase and a per-file
 * salt, walks directories recursively, and writes or reads files laid out as salt, IV, then cipher
 * output.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption actions. Passphrases are kept in memory under a key name (empty name: the
 * default key) by Set Passphrase or, typed into a scene, by Get Passphrase; a file is encrypted with AES-GCM (key from the passphrase by
 * PBKDF2, random salt and IV at the head of the file, so a wrong passphrase is detected) into the same path plus ".enc", and
 * decrypted back from it.
 */
final class EncryptionActions {

	private static final String TAG = "EncryptionActions";
	static final String SUFFIX = ".enc";
	private static final String DEFAULT_KEY = "default";
	/**
	 * Maps key name to passphrase chars; every access synchronizes on the map itself, and char
	 * arrays let forget overwrite them.
	 */
	private static final Map keys = new HashMap();

	private EncryptionActions() {}

	/** Runs the action: true done, false failed (reason logged); an exception fails it with its message. */
	static boolean run(ExecuteService service, Action action, Bundle vars) throws Exception {
		final int code = action.getCode();
		switch (code) {
		case 423:
			keep(FileActions.arg(service, 0, action, vars), FileActions.arg(service, 1, action, vars));
			return true;
		case 437:
			// Succeeds only when a passphrase was stored under the name; otherwise the fail call
			// supplies the result.
			return forget(keyName(FileActions.arg(service, 0, action, vars))) || FileActions.fail("no passphrase " + action.getStringArg(0).getValue());
		case 436:
			// asked for in the built-in Enter Key scene; kept by showPanel through keep()
			return SceneActions.showPanel(service, action, vars);
		case 428:
		case 429:
		case 434:
		case 435: {
			File f = FileActions.file(service, FileActions.arg(service, 0, action, vars));
			String name = keyName(FileActions.arg(service, 1, action, vars));
			char[] pass;
			synchronized (keys) {
				pass = (char[]) keys.get(name);
			}
			if (pass == null)
				return FileActions.fail("no passphrase set for key " + name);
			// Codes 428 and 434 encrypt, while 429 and 435 decrypt; 428 and 429 need a directory,
			// and 434 and 435 a plain file.
			boolean encrypt = code == 434 || code == 428;
			if ((code == 428 || code == 429) != f.isDirectory())
				return FileActions.fail((code == 428 || code == 429 ? "not a directory: " : "not a file: ") + f);
			// The delete-original flag in argument 3 is read only when encrypting; decryption
			// never removes the .enc file.
			boolean ok = crypt(f, pass, encrypt, encrypt && action.getBoolArg(3).getValue());
			// Argument 2 forgets the key once crypt returns, whether or not it succeeded.
			if (action.getBoolArg(2).getValue())
				forget(name);
			return ok;
		}
		default:
			throw new IllegalArgumentException("not an encryption action: " + code);
		}
	}

	/** Keeps the passphrase under the key name (empty: the default key), as Set Passphrase does. */
	static void keep(String name, String passphrase) {
		synchronized (keys) {
			keys.put(keyName(name), passphrase.toCharArray());
		}
	}

	private static String keyName(String name) {
		// An empty name and the literal name default share one entry.
		return name.length() == 0 ? DEFAULT_KEY : name;
	}

	private static boolean forget(String name) {
		synchronized (keys) {
			char[] pass = (char[]) keys.remove(name);
			if (pass != null)
				Arrays.fill(pass, '\0');
			return pass != null;
		}
	}

	/** Encrypts (or decrypts) the file, or every file of a directory tree that is (not) encrypted yet. */
	private static boolean crypt(File f, char[] pass, boolean encrypt, boolean deleteOriginal) throws Exception {
		if (f.isDirectory()) {
			// Subdirectories are always entered; files are taken only when their .enc ending
			// matches the direction, and the first failure stops the walk.
			for (File c : f.listFiles())
				if ((c.isDirectory() || c.getName().endsWith(SUFFIX) != encrypt) && !crypt(c, pass, encrypt, deleteOriginal))
					return false;
			return true;
		}
		if (!encrypt && !f.getName().endsWith(SUFFIX))
			return FileActions.fail("not an encrypted file: " + f);
		byte[] data = FileActions.read(f);
		// Layout: bytes 0 to 15 are the salt, 16 to 31 the IV, and the rest cipher output; fresh
		// random values for each encrypted file give each file its own derived key.
		byte[] salt = encrypt ? new byte[16] : Arrays.copyOfRange(data, 0, 16);
		byte[] iv = encrypt ? new byte[16] : Arrays.copyOfRange(data, 16, 32);
		if (encrypt) {
			new SecureRandom().nextBytes(salt);
			new SecureRandom().nextBytes(iv);
		}
		// PBKDF2 with 10000 rounds yields 256 bits, so the cipher uses a 256-bit AES key.
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pass, salt, 10000, 256)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// GCM with a 128-bit tag: decryption checks the tag and throws AEADBadTagException, a
		// BadPaddingException, on a wrong passphrase or an altered file.
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		if (encrypt) {
			File out = new File(f.getPath() + SUFFIX);
			FileActions.write(out, salt, false);
			FileActions.write(out, iv, true);
			FileActions.write(out, cipher.doFinal(data), true);
			return !deleteOriginal || f.delete() || FileActions.fail("can't delete " + f);
		}
		byte[] plain;
		try {
			plain = cipher.doFinal(data, 32, data.length - 32);
		} catch (javax.crypto.BadPaddingException e) {
			return FileActions.fail("wrong passphrase for " + f);
		}
		// Strips the suffix to name the output; for example notes.txt.enc gives notes.txt.
		FileActions.write(new File(f.getPath().substring(0, f.getPath().length() - SUFFIX.length())), plain, false);
		return true;
	}
}
