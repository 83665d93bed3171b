/*
 * Shows a text field over a list and, after every edit, scans the stored data again for the
 * trimmed, lower-cased query. search walks each project's profiles, its tasks with their actions
 * and its scenes, then the global variables, filling the labels adapter and the found list row for
 * row. When a row is picked, its chain is copied into results before RESULT_OK and finish. A
 * static instance lets other code reach or close the open screen.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the user's data (Main's, in the passive slot) for a text, ignoring case: profile, task
 * and scene names, the tasks' actions and the global variables' names and values. A picked result
 * closes the screen with RESULT_OK and leaves its chain in getResults: its project first, then the
 * found items from the least specific to the most (task, then action). A variable has no place to
 * go in the lists: its chain is empty.
 */
public class Search extends MyActivity implements TextWatcher, AdapterView.OnItemClickListener {

    /** The search screen shown last, until finishInstance. */
    private static Search instance;

    /**
     * Filled only by onItemClick; it stays empty until a row is picked.
     */
    private final List<Object> results = new ArrayList<Object>();

    /** Per row of the list: the chain it would give. */
    private final List<List<Object>> found = new ArrayList<List<Object>>();
    /**
     * Row n of labels shows the chain held at n in found, so every add to one is paired with an
     * add to the other.
     */
    private ArrayAdapter<String> labels;
    private ContextStore data;
    private EditText query;

    public static Search getInstance() {
        return instance;
    }

    /** Closes the search screen if one is open (the main screen is exiting). */
    public static void finishInstance(Context context) {
        // Clears the reference even when the screen is already finishing or none is open.
        if (instance != null && !instance.isFinishing())
            instance.finish();
        instance = null;
    }

    public final List<Object> getResults() {
        return results;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Cancelled is the default, so leaving by back or through finishInstance gives
        // RESULT_CANCELED; only onItemClick turns it into RESULT_OK.
        setResult(RESULT_CANCELED);
        // Done before search builds any action description.
        ActionSpecs.initNames(this);
        // Main's data while it is up; else the data file (not put in the slot: Main reads that at its start)
        data = ContextStore.getSlot(DataSlot.Passive, this, false);
        if (data == null)
            data = loadFile(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setId(R.id.search_text);
        query.setHint(R.string.search_hint);
        query.setSingleLine(true);
        query.addTextChangedListener(this);
        root.addView(query);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        labels = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(labels);
        list.setOnItemClickListener(this);
        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setText(R.string.search_none);
        root.addView(empty);
        list.setEmptyView(empty);
        // A height of 0 with weight 1 gives the list all the height the field and the empty text
        // leave.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Lower-casing here and in matches makes the test ignore case: " Wifi " becomes "wifi" and
        // finds "Home WiFi".
        search(s.toString().trim().toLowerCase());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    private void search(String text) {
        // Each search starts from nothing, so rows from an earlier query never survive.
        found.clear();
        labels.clear();
        // An empty query lists nothing, and without data the global variables are not searched
        // either, because this returns before reaching them.
        if (text.length() == 0 || data == null)
            return;
        for (int i = 0; i < data.projectCount(); i++) {
            Project project = data.getProject(i, "search");
            for (Integer id : project.getProfileIds()) {
                ContextData profile = data.getProfile(id);
                if (profile != null && matches(profile.getName(), text))
                    add(R.string.search_profile, profile.getName(), project, profile, null);
            }
            for (Integer id : project.getTaskIds()) {
                BundleVarStore task = data.getTask(id);
                if (task == null)
                    continue;
                // A task can add two kinds of row: one for its name and one for each matching
                // action.
                if (matches(task.getName(), text))
                    add(R.string.search_task, task.getName(), project, task, null);
                for (int a = 0; a < task.getActionCount(); a++) {
                    Action action = task.getAction(a);
                    String descr = action.getDescription(getResources());
                    // Actions are matched on their displayed description, and the label numbers
                    // them from 1, so a task's third action reads "Backup 3: ...".
                    if (matches(descr, text))
                        add(R.string.search_action, task.getName() + " " + (a + 1) + ": " + descr, project, task, action);
                }
            }
            for (String name : project.getSceneNames()) {
                Scene scene = data.getScene(name);
                // A scene is listed only if its name resolves to a scene object in data.
                if (scene != null && matches(name, text))
                    add(R.string.search_scene, name, project, scene, null);
            }
        }
        // Variables come after all projects and match on either their name or their value.
        for (Object name : TaskerVariables.getSortedVarNames(this, null)) {
            String value = TaskerVariables.getValueOrEmpty(this, (String) name);
            if (matches((String) name, text) || matches(value, text)) {
                // An empty chain keeps found in step with labels while giving the picker no
                // project to open.
                found.add(new ArrayList<Object>());
                labels.add(getString(R.string.search_variable) + ": " + name + " = " + value);
            }
        }
    }

    /** The data file, or null when it can't be read (the search then finds no profiles, tasks or scenes). */
    static ContextStore loadFile(Context context) {
        try {
            return ContextStore.loadFromFile(context);
        } catch (DataLoadException e) {
            Logger.warn("Search", "data: " + e.getMessage());
            return null;
        }
    }

    private static boolean matches(String s, String text) {
        // Null names or descriptions never match; text must already be lower case.
        return s != null && s.toLowerCase().contains(text);
    }

    private void add(int kindId, String label, Project project, Object item, Object inner) {
        List<Object> chain = new ArrayList<Object>();
        chain.add(project);
        chain.add(item);
        // Chains are [project, item], or [project, task, action] for an action.
        if (inner != null)
            chain.add(inner);
        found.add(chain);
        labels.add(getString(kindId) + ": " + label);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        results.clear();
        // Any earlier pick is replaced by the chain at the same position in found.
        results.addAll(found.get(position));
        setResult(RESULT_OK);
        finish();
    }
}
