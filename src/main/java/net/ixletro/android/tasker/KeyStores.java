/*
 * Finds the two signing key store files in the app's files folder and manages them around an
 * export. askUserPassword keeps showing a password dialog and checks each entry with opens, until
 * the user key store opens or the user cancels; it then hands the store name and password to Main.
 * backupKeyStores copies whichever files exist to the transfer folder, and clearTemp deletes
 * leftover cache files by suffix. createAutoKeyStoreIntent builds the request for a CreateKeyStore
 * run and handleCreateResult checks its outcome.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

/**
 * The key stores that sign apps exported through the App Factory: the user's own
 * ("keystore.user", made with CreateKeyStore) and an automatic one ("keystore.auto"), in the
 * app's files folder, with backups in the transfer folder.
 */
public final class KeyStores {

    static final String USER_NAME = "keystore.user";
    static final String AUTO_NAME = "keystore.auto";
    /** Temporary files of an export, in the app's cache. */
    static final String TEMP_SUFFIX = ".tmpks";

    private KeyStores() {}

    public static File userKeyStoreFile(Context context) {
        return new File(context.getFilesDir(), USER_NAME);
    }

    public static File autoKeyStoreFile(Context context) {
        return new File(context.getFilesDir(), AUTO_NAME);
    }

    /**
     * True if either file exists, whereas needsUserKeyStoreChoice tests the user file alone.
     */
    public static boolean hasKeyStores(Context context) {
        return userKeyStoreFile(context).exists() || autoKeyStoreFile(context).exists();
    }

    public static boolean hasAutoKeyStore(Context context) {
        return autoKeyStoreFile(context).exists();
    }

    /** The user has an own key store, so must say which one signs. */
    public static boolean needsUserKeyStoreChoice(Context context) {
        return userKeyStoreFile(context).exists();
    }

    /**
     * Asks for the password of the user's key store (CreateKeyStore gives its key the same one).
     * When the store and its key open with it, Main launches the App Factory signed with them;
     * otherwise the user is told and asked again. Cancel, or the launch, ends an export's edit state.
     */
    static void askUserPassword(final Main main, final boolean export) {
        final EditText entry = new EditText(main);
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Dialogs.create(main, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String pass = entry.getText().toString();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A wrong password shows an error and opens a fresh dialog. Returning here
                    // skips clearEditState, so an export stays in progress until a later dialog
                    // ends it.
                    if (!opens(userKeyStoreFile(main), pass)) {
                        AppUtil.showError(main, R.string.keystore_wrong_password);
                        askUserPassword(main, export);
                        return;
                    }
                    // The same text goes in as both the store password and the key password, which
                    // matches how opens checks them.
                    main.launchAppFactory(USER_NAME, pass, pass);
                }
                // Reached on success and on cancel alike, so for an export the edit state ends
                // whichever way the dialog closes, unless the password was wrong.
                if (export)
                    main.clearEditState();
            }
        }, R.string.keystore_password, null, android.R.string.ok, android.R.string.cancel, -1, 0).setView(entry).show(main);
    }

    /** The key store file and its signing key open with the password. */
    static boolean opens(File file, String password) {
        try (InputStream in = new FileInputStream(file)) {
            // The store is loaded as PKCS12, and the key under CreateKeyStore.ALIAS must also come
            // back non-null. A store that opens but lacks that key counts as not opening.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            return ks.getKey(CreateKeyStore.ALIAS, password.toCharArray()) != null;
        } catch (Exception e) {
            Logger.warn("KeyStores", "open " + file + ": " + e);
            return false;
        }
    }

    /** Removes the temporary key store files an earlier export left. */
    public static void clearTemp(Context context) {
        File[] files = context.getCacheDir().listFiles();
        // listFiles gives null when the cache folder can't be listed, and then nothing is deleted.
        // The results of delete are ignored.
        if (files != null)
            for (File f : files)
                if (f.getName().endsWith(TEMP_SUFFIX))
                    f.delete();
    }

    /** Copies the key stores there are to the transfer folder; false when one can't be copied. */
    public static boolean backupKeyStores(Context context) {
        File dir = AppUtil.transferDir();
        boolean ok = true;
        // Both files are tried even after one fails, so ok tells whether every existing file was
        // copied. With neither file present it stays true.
        for (File f : new File[] { userKeyStoreFile(context), autoKeyStoreFile(context) }) {
            if (!f.exists())
                continue;
            try {
                // The folder is created only when there is a file to copy. Its result is ignored,
                // and a folder that still doesn't exist shows up as the copy's IOException.
                dir.mkdirs();
                // The copy keeps the file's own name, so each backup overwrites the earlier backup
                // of the same store.
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Logger.warn("KeyStores", "backup " + f + ": " + e);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Asks CreateKeyStore for the automatic key store (result handled by handleCreateResult), with
     * the passwords Main's launchAppFactory opens it with.
     */
    public static Intent createAutoKeyStoreIntent(Context context) {
        return new Intent(context, CreateKeyStore.class).putExtra("name", AUTO_NAME)
                .putExtra("storepass", "STORE_PASSWORD_PLACEHOLDER").putExtra("keypass", "KEY_PASSWORD_PLACEHOLDER");
    }

    /** The key store name was made: the result is OK and its file exists. */
    public static boolean handleCreateResult(Context context, int resultCode, Intent result, String name) {
        // Both conditions must hold: RESULT_OK without the file on disk counts as failure. The
        // result intent is not read.
        return resultCode == android.app.Activity.RESULT_OK && new File(context.getFilesDir(), name).exists();
    }
}
