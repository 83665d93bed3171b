/*
 * Lets the user browse the device's folders and return one path to the activity that started it
 * with makeIntent. onCreate builds a plain ListView and shows the start folder. show fills two
 * parallel lists, the Files in shown and their labels in rows. onItemClick maps a tapped position
 * back through shown, then either opens that folder with show or finishes with its path. The mode,
 * extension, glob and hidden filters are read again from the launching intent on every show.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Intent;

/**
 * The file (or folder) picker: lists a folder, its sub-folders first (and ".." for its parent),
 * then in File mode its files ending with the extension asked for; in Dir mode "./" (the folder
 * shown) comes first. Tapping a folder opens it; tapping a file, or "./", picks it. Out: "path"
 * with RESULT_OK.
 */
public class FileSelect extends MyActivity implements android.widget.AdapterView.OnItemClickListener {

    /**
     * The folder now listed; onItemClick compares against it so that the "./" row, which holds
     * this same folder, is picked rather than reopened.
     */
    private java.io.File dir;
    /**
     * Parallel to rows: entry i is the File behind row i, so the two are always cleared and added
     * to together.
     */
    private final java.util.List<java.io.File> shown = new java.util.ArrayList<java.io.File>();
    private android.widget.ArrayAdapter<String> rows;

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_DIR = "dir";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_EXTENSION = "extn";
    static final String EXTRA_FLAG_ONE = "f1";
    static final String EXTRA_FLAG_TWO = "f2";
    /** Browsing: a glob the files' names must match, and whether names starting with "." show (default true). */
    static final String EXTRA_MATCH = "match";
    static final String EXTRA_HIDDEN = "hidden";
    /** Result extra: the path picked. */
    static final String EXTRA_PATH = "path";

    /** Picks under dir a file (or folder, by mode) ending with extension (null: any). */
    public static Intent makeIntent(String title, String dir, FileSelectMode mode, String extension, boolean f1, boolean f2) {
        Intent intent = new Intent();
        intent.setClassName(R.class.getPackage().getName(), FileSelect.class.getName());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DIR, dir);
        // Stored as the enum's name; isDirMode compares strings, so any mode other than Dir, or
        // none at all, acts as File mode.
        intent.putExtra(EXTRA_MODE, mode.toString());
        intent.putExtra(EXTRA_EXTENSION, extension);
        intent.putExtra(EXTRA_FLAG_ONE, f1);
        intent.putExtra(EXTRA_FLAG_TWO, f2);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by Back returns RESULT_CANCELED with no path.
        setResult(RESULT_CANCELED);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null)
            setTitle(title);
        android.widget.ListView list = new android.widget.ListView(this);
        list.setId(android.R.id.list);
        rows = new android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(rows);
        list.setOnItemClickListener(this);
        setContentView(list);
        String start = getIntent().getStringExtra(EXTRA_DIR);
        // With no dir extra the browse starts at the root "/".
        show(new java.io.File(start == null ? "/" : start));
    }

    private boolean isDirMode() {
        return FileSelectMode.Dir.toString().equals(getIntent().getStringExtra(EXTRA_MODE));
    }

    private void show(java.io.File folder) {
        dir = folder;
        shown.clear();
        rows.clear();
        if (isDirMode()) {
            shown.add(folder);
            rows.add("./");
        }
        // The root has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            shown.add(folder.getParentFile());
            rows.add("..");
        }
        java.io.File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read; it then shows only its "./" and
        // ".." rows.
        if (files == null)
            files = new java.io.File[0];
        java.util.Arrays.sort(files);
        String extn = getIntent().getStringExtra(EXTRA_EXTENSION);
        String match = getIntent().getStringExtra(EXTRA_MATCH);
        boolean hidden = getIntent().getBooleanExtra(EXTRA_HIDDEN, true);
        // Pass 0 adds folders and pass 1 adds files, so each group keeps the sorted order; in Dir
        // mode pass 1 adds nothing. The hidden rule applies to both passes, but the extension
        // (case kept) and the glob (case ignored, empty meaning none) apply only to files. For
        // example, with extn ".txt" and match "a*", "Abc.txt" shows but "b.txt" and "abc.TXT" do
        // not.
        for (int pass = 0; pass < 2; pass++)
            for (java.io.File f : files)
                if ((hidden || !f.getName().startsWith(".")) && (pass == 0 ? f.isDirectory() : !isDirMode() && f.isFile()
                        && (extn == null || f.getName().endsWith(extn)) && (match == null || match.length() == 0 || GlobMatcher.matches(match, f.getName())))) {
                    shown.add(f);
                    rows.add(f.getName() + (f.isDirectory() ? "/" : ""));
                }
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
        java.io.File f = shown.get(position);
        // The "./" row equals dir, so it falls through and is picked; ".." and sub-folders are
        // opened instead. A plain file is always picked.
        if (f.isDirectory() && !f.equals(dir)) {
            show(f);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATH, f.toString()));
        finish();
    }
}
