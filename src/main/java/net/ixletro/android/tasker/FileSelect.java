package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Intent;

/**
 * The file (or folder) picker. Out: "path".
 * Its screen comes with a later issue: opened now, it closes at once with RESULT_CANCELED, and
 * the caller goes on as after a cancel.
 */
public class FileSelect extends MyActivity {

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_DIR = "dir";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_EXTENSION = "extn";
    static final String EXTRA_FLAG_ONE = "f1";
    static final String EXTRA_FLAG_TWO = "f2";
    /** Result extra: the path picked. */
    static final String EXTRA_PATH = "path";

    /** Picks under dir a file (or folder, by mode) ending with extension (null: any). */
    public static Intent makeIntent(String title, String dir, FileSelectMode mode, String extension, boolean f1, boolean f2) {
        Intent intent = new Intent();
        intent.setClassName(R.class.getPackage().getName(), FileSelect.class.getName());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DIR, dir);
        intent.putExtra(EXTRA_MODE, mode.toString());
        intent.putExtra(EXTRA_EXTENSION, extension);
        intent.putExtra(EXTRA_FLAG_ONE, f1);
        intent.putExtra(EXTRA_FLAG_TWO, f2);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
