/*
 * Holds the argument rows of an item editor and the actions its subclasses share. A subclass calls
 * initLayout in onCreate, then setupRows to inflate the rows and record each row's views in the
 * per-index arrays. It then wires them with bindArg, showArgOptions and initSpinner. A view a row
 * lacks is removed from the layout and its slot stays null. File picks go out through pickFile,
 * which remembers the row in pendingIndex, and come back through applyFilePath; help items open
 * HTMLView pages.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Base of the editors whose item has a row per argument (the event editor): builds the rows into
 * the layout's args_layout, fills option spinners, offers variable and file pickers, and adds the
 * help and cancel menu items. A row is a label, a text editor, a value label, an icon, an option
 * spinner and buttons (clear, pick, select/browse, options, extra); setupRows' flags say which of
 * them the rows have.
 */
public abstract class HasArgsEdit extends MyActivity
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private static final String TAG = "HasArgsEdit";

	/** The most rows an editor can have. */
	static final int MAX_ARGS = 10;

	// setupRows flag bits: the views each row has
	static final int ROW_LABEL = 1;
	/**
	 * Each ROW_* is its own bit, so flags combine with |; for example ROW_LABEL|ROW_EDITOR is 3.
	 */
	static final int ROW_EDITOR = 1 << 1;
	static final int ROW_VALUE = 1 << 2;
	static final int ROW_ICON = 1 << 3;
	static final int ROW_SPINNER = 1 << 6;
	static final int ROW_CLEAR = 1 << 9;
	static final int ROW_PICK = 1 << 10;
	static final int ROW_SELECT = 1 << 11;
	static final int ROW_OPTIONS = 1 << 12;
	static final int ROW_EXTRA = 1 << 15;

	/** Menu items addHelpMenu adds: cancel (6), the help index and this screen's help. */
	static final int ITEM_CANCEL = 6;
	static final int ITEM_HELP_INDEX = 7775;
	static final int ITEM_HELP_SCREEN = 7776;

	/** Request code of the file picker (its result carries the extra "path"). */
	static final int REQUEST_FILE = 7;

	/** The app's settings. */
	SharedPreferences prefs;
	/** Not in beginner mode: the rows get their extra buttons. */
	boolean proMode;
	/** The row a picker's result goes to. */
	int pendingIndex;
	/** The type chooser while it is shown. */
	Dialog eventDialog;

	/**
	 * Index a holds row a's views; a slot is null when its row lacks that view or was never set
	 * up.
	 */
	View[] argRows = new View[MAX_ARGS];
	TextView[] labels = new TextView[MAX_ARGS];
	EditText[] editors = new EditText[MAX_ARGS];
	TextView[] valueLabels = new TextView[MAX_ARGS];
	ImageView[] icons = new ImageView[MAX_ARGS];
	View[] iconContainers = new View[MAX_ARGS];
	Spinner[] spinners = new Spinner[MAX_ARGS];
	View[] clearButtons = new View[MAX_ARGS];
	View[] pickButtons = new View[MAX_ARGS];
	View[] selectButtons = new View[MAX_ARGS];
	View[] optionButtons = new View[MAX_ARGS];
	View[] extraButtons = new View[MAX_ARGS];

	/**
	 * Does the activity's onCreate work and sets the layout; subclasses call it first in their own
	 * onCreate.
	 */
	protected void initLayout(Bundle savedInstanceState, int layoutId)
	{
		// prefs must be read before proMode, which is derived from it.
		super.onCreate(savedInstanceState);
		prefs = AppUtil.getPrefs(this);
		proMode = !Settings.isBeginnerMode(prefs);
		// the editor names events (title, type chooser), also when started after a process restart
		EventSpecs.loadEventNames(this);
		setContentView(layoutId);
		ActionBars.setHomeAsUp(this, true);
	}

	/**
	 * Adds count rows to the layout's args_layout, each with the views flags names (ROW_*); the
	 * others stay null.
	 */
	protected void setupRows(int count, int flags)
	{
		ViewGroup container = (ViewGroup) findViewById(R.id.args_layout);
		LayoutInflater inflater = getLayoutInflater();
		// Rows are appended to the container, and the array slots are filled from 0 on each call;
		// a count above MAX_ARGS is cut to MAX_ARGS.
		for (int a = 0; a < count && a < MAX_ARGS; a++)
		{
			// Inflated with the container for its layout params, but added by hand.
			View row = inflater.inflate(R.layout.hasargs_row, container, false);
			container.addView(row);
			argRows[a] = row;
			labels[a] = (TextView) keep(row, R.id.arg_label, flags, ROW_LABEL);
			editors[a] = (EditText) keep(row, R.id.arg_editor, flags, ROW_EDITOR);
			valueLabels[a] = (TextView) keep(row, R.id.arg_value, flags, ROW_VALUE);
			iconContainers[a] = keep(row, R.id.arg_icon_container, flags, ROW_ICON);
			// The icon is looked up only when its container is kept, so icons[a] is null whenever
			// the container was dropped.
			icons[a] = iconContainers[a] == null ? null : (ImageView) row.findViewById(R.id.arg_icon);
			spinners[a] = (Spinner) keep(row, R.id.arg_spinner, flags, ROW_SPINNER);
			clearButtons[a] = keep(row, R.id.arg_clear, flags, ROW_CLEAR);
			pickButtons[a] = keep(row, R.id.arg_pick, flags, ROW_PICK);
			selectButtons[a] = keep(row, R.id.arg_select, flags, ROW_SELECT);
			optionButtons[a] = keep(row, R.id.arg_options, flags, ROW_OPTIONS);
			extraButtons[a] = keep(row, R.id.arg_extra, flags, ROW_EXTRA);
			// The extra button starts hidden even when kept; nothing in this class shows it.
			if (extraButtons[a] != null)
				extraButtons[a].setVisibility(View.GONE);
		}
	}

	// the view, or null after removing it from the row when flags lack its bit
	private static View keep(View row, int id, int flags, int bit)
	{
		// Every id must be in the row layout; a missing view whose bit is clear would make
		// getParent throw NullPointerException.
		View v = row.findViewById(id);
		if ((flags & bit) != 0)
			return v;
		((ViewGroup) v.getParent()).removeView(v);
		return null;
	}

	protected void setEditorLines(int index, int lines)
	{
		editors[index].setMinLines(Math.min(lines, 2));
		editors[index].setMaxLines(lines);
	}

	/** Connects the row's buttons and icon to onClick. */
	protected void bindArg(int index, EventInstance event)
	{
		// Only select, options and the icon get this activity as listener, so a subclass's onClick
		// tells them apart by view. Null slots are skipped.
		View[] clickable = { selectButtons[index], optionButtons[index], icons[index] };
		for (View v : clickable)
			if (v != null)
				v.setOnClickListener(this);
	}

	/** After a row was refilled: a visible editor gets its cursor at the end of its text. */
	protected void refreshArg(int index)
	{
		EditText e = editors[index];
		// Skipped for hidden or non-focusable editors.
		if (e != null && e.getVisibility() == View.VISIBLE && e.isFocusable())
			AppUtil.moveCursorToEnd(e);
	}

	/** Fills the row's spinner with string array optionsTable and selects entry selected. */
	protected void showArgOptions(int index, int optionsTable, int selected)
	{
		Spinner s = spinners[index];
		s.setAdapter(AppUtil.makeAdapter(this, optionsTable));
		// A selected value out of range, such as -1, leaves the adapter's default first entry.
		if (selected >= 0 && selected < s.getCount())
			s.setSelection(selected);
	}

	protected void initSpinner(AdapterView.OnItemSelectedListener listener, int index)
	{
		spinners[index].setOnItemSelectedListener(listener);
	}

	/**
	 * Lets the user choose a variable name (titled titleId) and puts it into the focused editor:
	 * it replaces the text when replace is set, otherwise it goes in at the cursor (a lone "%" is
	 * taken over).
	 */
	protected void launchArgPicker(int titleId, final boolean replace, EventInstance event, Object extra)
	{
		// Captured now, so the name goes to the editor focused when the picker opened, even if
		// focus moves. Without a focused EditText nothing is shown.
		final View focused = getCurrentFocus();
		if (!(focused instanceof EditText))
			return;
		List names = TaskerVariables.getSortedVarNames(this, null);
		if (names.isEmpty())
		{
			AppUtil.showMessage(this, R.string.hasargs_no_variables);
			return;
		}
		// toArray into String[] needs every name to be a String.
		final String[] items = (String[]) names.toArray(new String[0]);
		new AlertDialog.Builder(this)
			.setTitle(ResourceStrings.get(this, titleId))
			.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					EditText et = (EditText) focused;
					if (replace)
						et.setText(items[which]);
					else
						TaskerVariables.insertVarName(items[which], et);
				}
			})
			.show();
	}

	/** Opens the file picker for row index; the path comes back to onActivityResult (request 7). */
	protected void pickFile(int index, FileSelectMode mode, String extension)
	{
		// Only one file pick can be pending; its result goes to this row.
		pendingIndex = index;
		File dir = AppUtil.getExternalStorageDir();
		// Starts in external storage, or "/" when there is none, titled with the row's label text.
		startActivityForResult(
			FileSelect.makeIntent(AppUtil.getText(labels[index]), dir == null ? "/" : dir.toString(), mode, extension, false, false),
			REQUEST_FILE);
	}

	/** Puts a picked path into the row pendingIndex names. */
	protected void applyFilePath(String path, String argKind)
	{
		// A null path leaves the row unchanged; editors[pendingIndex] must exist.
		if (path == null)
			return;
		editors[pendingIndex].setText(path);
		AppUtil.moveCursorToEnd(editors[pendingIndex]);
	}

	/** The help page of topic in section prefix ("eh" events), e.g. "help/eh_alarm.html". */
	protected String buildHelpUrl(String prefix, String topic)
	{
		return "help/" + prefix + "_" + topic + ".html";
	}

	/** Adds cancel, the help index (labelled helpLabel) and this screen's help (screenLabel). */
	protected boolean addHelpMenu(Menu menu, int helpLabel, int screenLabel)
	{
		// Returning true lets the options menu be shown.
		menu.add(Menu.NONE, ITEM_CANCEL, Menu.NONE, android.R.string.cancel);
		menu.add(Menu.NONE, ITEM_HELP_INDEX, Menu.NONE, ResourceStrings.get(this, helpLabel));
		menu.add(Menu.NONE, ITEM_HELP_SCREEN, Menu.NONE, ResourceStrings.get(this, screenLabel));
		return true;
	}

	/** Shows indexPage or help/screenPage for the help items; false for any other item. */
	protected boolean handleHelpItem(MenuItem item, String indexPage, String screenPage)
	{
		if (item.getItemId() == ITEM_HELP_INDEX)
			HTMLView.show(this, indexPage, -1, HtmlMode.Inform);
		else if (item.getItemId() == ITEM_HELP_SCREEN)
			HTMLView.show(this, "help/" + screenPage, -1, HtmlMode.Inform);
		else
			return false;
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Dismissed before super.onDestroy so that the open dialog does not outlive its window.
		if (eventDialog != null && eventDialog.isShowing())
			eventDialog.dismiss();
		eventDialog = null;
		super.onDestroy();
	}
}
