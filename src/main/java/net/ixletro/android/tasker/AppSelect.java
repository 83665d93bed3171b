/*
 * Lets the user pick apps for an app context or an app argument. makeIntent packs five flags and
 * the starting context into extras. onCreate fills four index-aligned lists (package, label,
 * chosen activity, row text), ticks the context's apps, and wires up the list, the long-press and
 * the buttons. A long press can narrow an app to one activity through pickActivity, and accept
 * turns the ticked rows into a ContextVars returned under "ssc".
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The application picker for app contexts and app arguments: lists the installed apps from the
 * package manager, the user ticks some (or one) and, where activities may be chosen, long-presses
 * an app to narrow it to one of its activities. In and out: "ssc" (the app context's state).
 */
public class AppSelect extends MyActivity {

    /** Extra: the five choice flags of makeIntent, in order. */
    static final String EXTRA_FLAGS = "flags";
    /** Extra, in and out: the app context's state. */
    static final String EXTRA_CONTEXT = "ssc";

    // the listed apps, one entry per row: package, label, chosen activity class (null for any)
    private final List packages = new ArrayList();
    private final List labels = new ArrayList();
    private final List activities = new ArrayList();
    /**
     * The adapter's backing list of row texts. Index i always describes packages.get(i), so
     * pickActivity must rewrite a row whenever it changes that row's activity.
     */
    private final List rows = new ArrayList();

    private ListView list;
    private ArrayAdapter adapter;
    /**
     * The starting context's name, handed back on accept so the result keeps it; null when the
     * picker was opened without a context.
     */
    private String contextName;

    /**
     * single: only one app may be chosen; chooseActivity: an app may be narrowed to one of its
     * activities; allApps: all installed apps are listed, not only those with a launcher entry. f2
     * and f4 change nothing here.
     * condition (may be null): the context whose apps start ticked.
     */
    public static Intent makeIntent(boolean single, boolean f2, boolean chooseActivity, boolean f4, boolean allApps, Object unused,
            ContextVars condition) {
        Intent intent = new Intent();
        // The component is this activity, in the package of the app's R class.
        intent.setClassName(R.class.getPackage().getName(), AppSelect.class.getName());
        // onCreate reads the flags by position: 0 is single, 2 is chooseActivity and 4 is allApps.
        intent.putExtra(EXTRA_FLAGS, new boolean[] { single, f2, chooseActivity, f4, allApps });
        if (condition != null)
            intent.putExtra(EXTRA_CONTEXT, condition.serialize(0).toBundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appselect);

        boolean[] flags = getIntent().getBooleanArrayExtra(EXTRA_FLAGS);
        // A missing or short array means all flags are false: several apps may be ticked, only
        // launcher apps are listed, and a long press does nothing.
        if (flags == null || flags.length < 5)
            flags = new boolean[5];
        boolean single = flags[0];

        // Apps must be loaded first, because ticking looks up rows by package in the loaded list.
        loadApps(flags[4]);

        // an app of the context that isn't listed (e.g. no longer installed) is kept, at the end
        Bundle state = getIntent().getBundleExtra(EXTRA_CONTEXT);
        List ticked = new ArrayList();
        if (state != null) {
            ContextVars start = new ContextVars(new ElementState(state));
            contextName = start.getName();
            for (int i = 0; i < start.size(); i++) {
                // A package listed twice in the context keeps one ticked row with the later
                // entry's activity; a package not listed is appended, with its package name as
                // label.
                int row = packages.indexOf(start.getPackage(i));
                if (row < 0) {
                    row = packages.size();
                    addApp(start.getPackage(i), start.getPackage(i));
                }
                activities.set(row, start.getActivity(i));
                ticked.add(row);
            }
        }
        // Row texts are made only now, after the context has set the activities, so a narrowed app
        // shows as "Label (Activity)".
        for (int i = 0; i < packages.size(); i++)
            rows.add(rowText(i));

        list = (ListView) findViewById(R.id.app_list);
        adapter = new ArrayAdapter(this, single ? android.R.layout.simple_list_item_single_choice
                : android.R.layout.simple_list_item_multiple_choice, rows);
        list.setAdapter(adapter);
        list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        // Ticking must follow setChoiceMode, because ListView ignores setItemChecked while no
        // choice mode is set.
        for (Object row : ticked)
            list.setItemChecked((Integer) row, true);

        if (flags[2])
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                    pickActivity(position);
                    // Returning true marks the long press as handled, so it does not also act as a
                    // click.
                    return true;
                }
            });

        findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { accept(); }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Lists the apps with a launcher entry, or all installed apps, sorted by label. */
    private void loadApps(boolean allApps) {
        PackageManager pm = getPackageManager();
        final List found = new ArrayList();
        if (allApps) {
            for (Object o : pm.getInstalledApplications(0)) {
                ApplicationInfo ai = (ApplicationInfo) o;
                found.add(new String[] { ai.packageName, String.valueOf(ai.loadLabel(pm)) });
            }
        } else {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // An app with several launcher activities appears once, under the application's label
            // rather than an activity's.
            List seen = new ArrayList();
            for (Object o : pm.queryIntentActivities(launcher, 0)) {
                ResolveInfo ri = (ResolveInfo) o;
                String pkg = ri.activityInfo.packageName;
                if (!seen.contains(pkg)) {
                    seen.add(pkg);
                    found.add(new String[] { pkg, String.valueOf(ri.activityInfo.applicationInfo.loadLabel(pm)) });
                }
            }
        }
        // Labels are compared ignoring case, so "camera" sorts before "Clock".
        Collections.sort(found, new Comparator() {
            public int compare(Object a, Object b) { return ((String[]) a)[1].compareToIgnoreCase(((String[]) b)[1]); }
        });
        for (Object o : found)
            addApp(((String[]) o)[0], ((String[]) o)[1]);
    }

    private void addApp(String pkg, String label) {
        packages.add(pkg);
        labels.add(label);
        activities.add(null);
    }

    private String rowText(int i) {
        String activity = (String) activities.get(i);
        // Only the part after the last dot is shown: label "Maps" with "com.example.MainActivity"
        // gives "Maps (MainActivity)", and a name without a dot is shown whole.
        return activity == null ? (String) labels.get(i)
                : labels.get(i) + " (" + activity.substring(activity.lastIndexOf('.') + 1) + ")";
    }

    /** Offers the app's activities (and any activity); the choice ticks the app. */
    private void pickActivity(final int position) {
        final String pkg = (String) packages.get(position);
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // An app that isn't installed, such as one kept from the context, offers no choice,
            // and the long press does nothing.
            return;
        }
        ActivityInfo[] acts = info.activities == null ? new ActivityInfo[0] : info.activities;
        // Entry 0 is "any activity", so dialog position which maps to acts[which - 1], and
        // choosing 0 stores null.
        final String[] names = new String[acts.length + 1];
        names[0] = getString(R.string.appselect_any_activity);
        for (int i = 0; i < acts.length; i++)
            names[i + 1] = acts[i].name;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.appselect_activities, labels.get(position)))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activities.set(position, which == 0 ? null : names[which]);
                        rows.set(position, rowText(position));
                        adapter.notifyDataSetChanged();
                        // Choosing an activity ticks the app; in single mode this unticks any
                        // other app.
                        list.setItemChecked(position, true);
                    }
                }).show();
    }

    /** The ticked apps become the context; none ticked is refused. */
    private void accept() {
        ContextVars condition = new ContextVars();
        // The checked positions cover both choice modes; null is treated as nothing ticked.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < packages.size(); i++)
            if (checked != null && checked.get(i))
                condition.addApp((String) packages.get(i), (String) activities.get(i));
        if (!condition.isSet()) {
            // The error toast shows, and the picker stays open with its selection.
            AppUtil.showError(this, R.string.appselect_none);
            return;
        }
        condition.setName(contextName);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTEXT, condition.serialize(0).toBundle()));
        finish();
    }
}
