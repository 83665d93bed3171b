/*
 * Builds an activity screen in code for an exported app's name, version code and launch task,
 * prefilled from the project's stored settings. onCreate decodes the passed data, takes project 0
 * and lists only the tasks that exist in the data. It keeps their ids in taskIds, in the same
 * order as the list rows. onClick checks the fields, writes them into the settings object and
 * returns its serialised state, so taskIds and the list rows must stay aligned.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The app export's configuration: the app's name, its version code and the task it runs on launch
 * (one of the exported data's tasks). In: "d" (the extracted data, Encoding.encode'd XML, its
 * project 0 being the one exported); out: "b" (the KidConfigAction's state) with RESULT_OK. An
 * empty app name or a version code that isn't a number of 1 or more is refused with a message.
 */
public class KidConfig extends MyActivity implements View.OnClickListener {

    private KidConfigAction config;
    /**
     * Row i of the task list is the task with id taskIds.get(i). It is filled only in onCreate.
     */
    private final List<Integer> taskIds = new ArrayList<Integer>();
    private EditText name, version;
    private ListView tasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that every early finish, and the back button, reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        ContextStore data;
        try {
            // Any failure while decoding or parsing the extra ends the activity with the cancelled
            // result.
            data = ContextStore.fromXml(new StringReader(Encoding.decode(getIntent().getStringExtra("d"))));
        } catch (Exception e) {
            Logger.warn("KidConfig", "bad data: " + e);
            finish();
            return;
        }
        Project project = data.getProject(0, "kidconfig");
        if (project == null) {
            finish();
            return;
        }
        config = project.getKidConfig();
        // A project without stored settings starts with an empty name and version code 1. Stored
        // settings go through refresh, so a missing name becomes empty.
        if (config == null) {
            config = new KidConfigAction();
            config.initDefaults();
        } else
            config.refresh();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        name = addField(root, R.string.kid_name, "name");
        name.setText(config.getAppName());
        version = addField(root, R.string.kid_version, "version");
        version.setText(String.valueOf(config.getVersionCode()));
        TextView label = new TextView(this);
        label.setText(R.string.kid_task);
        root.addView(label);
        ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        // Ids whose task is missing from the data are skipped. This is why the ids are kept in
        // their own list instead of being read from the project by row.
        for (Integer id : project.getTaskIds()) {
            BundleVarStore task = data.getTask(id);
            if (task != null) {
                taskIds.add(id);
                names.add(task.getName());
            }
        }
        tasks = new ListView(this);
        tasks.setId(android.R.id.list);
        tasks.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tasks.setAdapter(names);
        int chosen = taskIds.indexOf(config.getTaskId());
        // A stored id that is not in the list, such as the unset -1, checks the first row instead.
        tasks.setItemChecked(chosen < 0 ? 0 : chosen, true);
        // Full width, zero height and weight 1, so the list fills the space left between the
        // fields and the OK button.
        root.addView(tasks, new LinearLayout.LayoutParams(-1, 0, 1f));
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(this);
        root.addView(ok);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        String appName = name.getText().toString().trim();
        int code;
        try {
            // Text that is not a whole number, such as "1.0" or an empty field, becomes 0 and then
            // fails the check below.
            code = Integer.parseInt(version.getText().toString().trim());
        } catch (NumberFormatException e) {
            code = 0;
        }
        // An empty task list is refused as well, since there would be no launch task to store.
        if (appName.length() == 0 || code < 1 || taskIds.isEmpty()) {
            AppUtil.showError(this, R.string.kid_bad);
            return;
        }
        config.setAppName(appName);
        config.setVersionCode(code);
        config.setTaskId(taskIds.get(tasks.getCheckedItemPosition()));
        // The settings are serialised with version 0 and returned to the caller as a Bundle.
        setResult(RESULT_OK, new Intent().putExtra("b", config.serialize(0).toBundle()));
        finish();
    }
}
