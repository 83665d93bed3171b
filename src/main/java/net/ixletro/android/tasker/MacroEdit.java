/*
 * Loads a task from the shared store, or starts a new one, and edits a working task that goes back
 * into the store only in saveAndExit. onCreate builds the working task from saved state, the
 * stored task or a fresh one. showActions rebuilds one row per action, with listeners bound to
 * that row's index. Results from ActionEdit and ImageSelect come back through onActivityResult,
 * change the working task, and the rows are rebuilt. storeFields must run before the task's name
 * is read, since until then the name lives only in the EditText.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The task editor (requests 1 and 12 from Main). In: "tid" (the task's id, -1 for a new task),
 * "name" (a new task's name, null for none), "son" (started for a profile's task: an unnamed task
 * is kept), "amt" (the profile's task slot, 0 enter, 1 exit, -1 none), "actioncode" (the index of
 * an action to open at once) and the relaunch code. It edits the task's name, priority, icon and
 * its actions (ActionEdit adds and edits one; here they are switched on or off, moved and
 * deleted) and can run the task as it stands through ExecuteService. Back and Up save the task
 * into the store Main works from and return its id in "taskidr"; the cancel item returns nothing.
 */
public class MacroEdit extends MyActivity
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private static final String TAG = "MacroEdit";

	private static final int ITEM_RUN = 1;
	private static final int ITEM_CANCEL = 6;

	// request codes of the editors this one opens
	private static final int REQUEST_ACTION = 1;
	private static final int REQUEST_ICON = 2;

	/** The store Main works from. */
	ContextStore data;
	/** The task as edited; it goes into the store only on save. */
	BundleVarStore task;
	/** The id of the stored task being edited, -1 for a new one. */
	int taskId;
	/** Started for a profile's task (an unnamed task is kept). */
	boolean forProfile;

	EditText nameEdit;
	SeekBar prioritySeek;
	TextView priorityValue;
	ImageView iconView;
	ViewGroup actionList;

	/**
	 * The store Main works from: the passive slot's copy, read from the data file (or empty) when
	 * the slot has none yet.
	 */
	static ContextStore getStore(Context c)
	{
		// The false call only looks at the slot. The true call loads the data file when the slot
		// is still empty, and may throw DataLoadException.
		ContextStore s = ContextStore.getSlot(DataSlot.Passive, c, false);
		if (s == null)
		{
			try
			{
				s = ContextStore.getSlot(DataSlot.Passive, c, true);
			}
			catch (DataLoadException e)
			{
				Logger.warn(TAG, "getStore: " + e.getMessage());
				// After a failed load an empty store is put into the slot, so later calls get that
				// same store instead of retrying the file.
				s = new ContextStore();
				ContextStore.setSlot(DataSlot.Passive, s);
			}
		}
		return s;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Action names must be ready before the action rows describe themselves.
		ActionSpecs.initNames(this);
		setContentView(R.layout.macroedit);
		ActionBars.setHomeAsUp(this, true);

		data = getStore(this);
		Intent in = getIntent();
		taskId = in.getIntExtra("tid", -1);
		int slot = in.getIntExtra("amt", -1);
		// Slots 0 and 1 pick the enter and exit titles; any other value picks the plain task
		// title.
		setTitle(slot == 0 ? R.string.enter_task_title : slot == 1 ? R.string.exit_task_title : R.string.task_title);

		BundleVarStore stored = taskId == -1 ? null : data.getTask(taskId);
		// a task with no profile slot (Main's Tasks tab) is no profile's, unless it is an unnamed
		// (profile's) one already: it needs a name
		forProfile = in.getBooleanExtra("son", false) && (slot != -1 || stored != null && stored.getName() == null);
		// Restored state wins over the stored task, so edits survive a recreation such as a
		// rotation.
		if (savedInstanceState != null && savedInstanceState.containsKey("ttask"))
			task = new BundleVarStore(new ElementState(savedInstanceState.getBundle("ttask")));
		else if (stored != null)
			task = new BundleVarStore(stored.serialize(0));
		else
		{
			// A tid whose task is no longer in the store is treated as a new task, so saving adds
			// it under a new id.
			taskId = -1;
			task = ContextStore.createTask();
			task.setName(in.getStringExtra("name"));
		}

		nameEdit = (EditText) findViewById(R.id.task_name);
		prioritySeek = (SeekBar) findViewById(R.id.task_priority);
		priorityValue = (TextView) findViewById(R.id.priority_value);
		iconView = (ImageView) findViewById(R.id.task_icon);
		actionList = (ViewGroup) findViewById(R.id.action_list);

		nameEdit.setText(task.getName() == null ? "" : task.getName());
		prioritySeek.setMax(TaskPriority.MAX - TaskPriority.MIN);
		// The bar runs from 0 to MAX-MIN; progress p means priority MIN+p. onProgressChanged and
		// storeFields use the same offset.
		prioritySeek.setProgress(task.getPriority() - TaskPriority.MIN);
		prioritySeek.setOnSeekBarChangeListener(this);
		showPriority();
		showIcon();
		iconView.setOnClickListener(this);
		findViewById(R.id.button_add_action).setOnClickListener(this);
		findViewById(R.id.button_run).setOnClickListener(this);
		showActions();

		int open = in.getIntExtra("actioncode", -1);
		// Only on the first creation, so a recreated editor doesn't open ActionEdit again;
		// out-of-range indexes are ignored.
		if (savedInstanceState == null && open >= 0 && open < task.getActionCount())
			editAction(open);
	}

	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		// The name is still only in the EditText, so it is copied into the task before the task is
		// serialized.
		storeFields();
		out.putBundle("ttask", task.serialize(0).toBundle());
	}

	private void showPriority()
	{
		priorityValue.setText(getString(R.string.priority, task.getPriority()));
	}

	private void showIcon()
	{
		TaskerIcon icon = task.getIcon();
		if (icon != null)
			iconView.setContentDescription(icon.toString());
	}

	/** Rebuilds the action list: one row per action (on/off, number and description, up, down, delete). */
	void showActions()
	{
		// Each row's listeners keep the index they were built with. After any insert, move or
		// delete the whole list is rebuilt, so those indexes match the task again.
		actionList.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < task.getActionCount(); i++)
		{
			final int index = i;
			final Action a = task.getAction(i);
			View row = inflater.inflate(R.layout.macroedit_action, actionList, false);
			CheckBox on = (CheckBox) row.findViewById(R.id.action_on);
			on.setChecked(a.isOn());
			on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton b, boolean checked)
				{
					// Changes the action inside the working task at once; no rebuild is needed
					// because no index moves.
					a.setOn(checked);
				}
			});
			TextView label = (TextView) row.findViewById(R.id.action_label);
			String text = (i + 1) + ". " + a.getDescription(getResources());
			if (a.hasCondition())
				text += "\n" + getString(R.string.condition_if) + " " + a.getConditions().describe(getResources());
			label.setText(text);
			label.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					editAction(index);
				}
			});
			View up = row.findViewById(R.id.action_up);
			View down = row.findViewById(R.id.action_down);
			// The first row can't move up and the last can't move down; moveAction also ignores
			// targets outside the list.
			up.setEnabled(i > 0);
			down.setEnabled(i < task.getActionCount() - 1);
			up.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					moveAction(index, index - 1);
				}
			});
			down.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					moveAction(index, index + 1);
				}
			});
			row.findViewById(R.id.action_delete).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					task.removeAction(index);
					showActions();
				}
			});
			actionList.addView(row);
		}
	}

	/** Moves the action at from to position to (both within the list). */
	void moveAction(int from, int to)
	{
		if (to < 0 || to >= task.getActionCount())
			return;
		// Example: [a, b, c] with from 2 and to 1 removes c, giving [a, b], then inserts it at 1,
		// giving [a, c, b].
		task.getActions().add(to, task.getActions().remove(from));
		showActions();
	}

	/** Opens ActionEdit on the action at index (-1: a new action, chosen there). */
	void editAction(int index)
	{
		Intent i = new Intent(this, ActionEdit.class);
		i.putExtra("raf", ActionSource.Task.toString());
		// aidx comes back in the result, which tells onActivityResult which action to replace; -1
		// makes it an append.
		i.putExtra("aidx", index);
		if (index >= 0)
			i.putExtra("act", task.getAction(index).serialize(0).toBundle());
		startActivityForResult(i, REQUEST_ACTION);
	}

	// the name and priority fields into the task
	private void storeFields()
	{
		String name = AppUtil.getText(nameEdit).trim();
		// A name of only whitespace counts as no name.
		task.setName(name.length() == 0 ? null : name);
		task.setPriority(TaskPriority.MIN + prioritySeek.getProgress());
	}

	/** Runs the task as it stands now, as Main's play button does. */
	void runTask()
	{
		storeFields();
		// The fallback name below is set on this separately built task only, so the edited task
		// stays unnamed.
		BundleVarStore run = new BundleVarStore(task.serialize(0));
		if (run.getName() == null)
			run.setName(getString(R.string.task_title));
		ExecuteService.runTask(this, run, 0, -1, -1, TAG, null);
	}

	/**
	 * Checks the name, puts the task into the store (a new one under a new id) and returns its id.
	 * A name another task has is refused, and so is no name for a task not made for a profile (it
	 * could not be found again).
	 */
	boolean saveAndExit()
	{
		storeFields();
		String name = task.getName();
		// Example: saving as "Alarm" while a task with another id already has that name shows the
		// error and returns without finishing. The same name on this task's own id passes.
		if (name != null)
		{
			BundleVarStore same = data.getTaskByName(name);
			if (same != null && same.getId() != taskId)
				return AppUtil.showError(this, 177, name);
		}
		else if (!forProfile)
		{
			AppUtil.showMessage(this, 990);
			return false;
		}

		// The stored entity is updated in place rather than replaced, so its id stays the same.
		BundleVarStore stored = taskId == -1 ? null : data.getTask(taskId);
		if (stored == null)
		{
			stored = ContextStore.createTask();
			taskId = data.addTask(stored);
		}
		stored.setName(task.getName());
		stored.setPriority(task.getPriority());
		stored.setIconName(task.hasIcon() ? task.getIcon().getPath(this) : null);
		// The stored action list is refilled from the working task in its current order, and
		// entityChanged then reports the change to the store.
		stored.getActions().clear();
		for (int i = 0; i < task.getActionCount(); i++)
			stored.addAction(task.getAction(i));
		data.entityChanged(stored);
		Logger.debug(TAG, "saved task " + taskId);

		Intent result = new Intent().putExtra("taskidr", taskId);
		result.putExtra(EXTRA_RELAUNCH_CODE, getIntent().getIntExtra(EXTRA_RELAUNCH_CODE, -1));
		setResult(RESULT_OK, result);
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result)
	{
		super.onActivityResult(requestCode, resultCode, result);
		if (resultCode != RESULT_OK || result == null)
			return;
		if (requestCode == REQUEST_ACTION)
		{
			Bundle b = result.getBundleExtra("act");
			if (b == null)
				return;
			Action a = new Action(new ElementState(b));
			int index = result.getIntExtra("aidx", -1);
			// An index from an existing row replaces that action; -1 or an out-of-range index
			// appends.
			if (index >= 0 && index < task.getActionCount())
				task.getActions().set(index, a);
			else
			{
				task.addAction(a);
				// a new If or For comes with its End If or End For (which can't be chosen)
				if (ActionSpecs.isConditionalStart(a.getCode()))
					task.addAction(new Action(a.getCode() + 1));
			}
			showActions();
		}
		else if (requestCode == REQUEST_ICON)
		{
			TaskerIcon icon = ImageSelect.getIcon(result);
			if (icon != null)
			{
				task.setIconName(icon.getPath(this));
				showIcon();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.button_add_action)
			editAction(-1);
		else if (id == R.id.button_run)
			runTask();
		else if (id == R.id.task_icon)
			startActivityForResult(new Intent(this, ImageSelect.class), REQUEST_ICON);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		task.setPriority(TaskPriority.MIN + progress);
		showPriority();
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, ITEM_RUN, Menu.NONE, R.string.run);
		menu.add(Menu.NONE, ITEM_CANCEL, Menu.NONE, android.R.string.cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case ITEM_RUN:
				runTask();
				return true;
			case ITEM_CANCEL:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case android.R.id.home:
				// When the name check fails, saveAndExit has already told the user and the editor
				// stays open.
				saveAndExit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back saves rather than discards, and a refused save keeps the editor open.
		saveAndExit();
	}
}
