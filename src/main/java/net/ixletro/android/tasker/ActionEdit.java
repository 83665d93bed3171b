/*
 * Lets the user pick an action code, edit its parameters and If conditions, and then return or run
 * the result. onCreate sets up a row for every possible parameter, then either rebuilds the action
 * from the saved or passed bundle or opens the category and action choosers, which end in
 * selectAction. The action object is the shared state: storeValues copies the fields into it and
 * updateDisplay rewrites every row from it, so handlers that change one parameter first store the
 * rest and then redisplay. readConditions and showConditions convert between the condition rows
 * and a ConditionList, and saveAndExit validates with checkValues before sending the action back
 * or running it.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The action editor. In: "raf" (ActionSource name: UI runs the action when done, Task returns it),
 * "act" (the action to edit, its saved state; without one the action is first chosen by category
 * from ActionSpecs' catalogue) and "aidx" (its index in the task, handed back). A row per
 * parameter of the action's spec, by the parameter's kind: a choice for ints with options and for
 * booleans, a number or %variable for other ints (with its range), text with a variable picker, an
 * app picker, an icon and a plug-in's configuration screen (PluginRegistry's edit intent); then
 * the If conditions, joined by their LogicOperators. Back and Up check the parameters and return
 * the action in "act" (or run it); the cancel item returns nothing.
 */
public class ActionEdit extends HasArgsEdit
{
	private static final String TAG = "ActionEdit";

	private static final int ITEM_SELECT = 8;
	// request codes of the plug-in configuration screen and the icon picker
	private static final int REQUEST_PLUGIN = 1;
	private static final int REQUEST_ICON = 2;

	/** The action being edited; null until one is chosen. */
	Action action;
	/** The action's index in its task, -1 for a new one. */
	int index;
	/** Started from the main screen to run one action (ActionSource.UI). */
	boolean runOnly;
	/** The category indexes the category chooser offers, in its order. */
	List shownCategories = new ArrayList();
	/** The action codes the action chooser offers, in its order. */
	List shownCodes = new ArrayList();

	ViewGroup ifLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.initLayout(savedInstanceState, R.layout.actionedit);
		// Plug-ins, names and availability are loaded before any chooser or row reads them from
		// ActionSpecs.
		PluginRegistry.initPlugins(this);
		ActionSpecs.initNames(this);
		ActionSpecs.initUnavailable(this, false);
		// Only the exact ActionSource.UI name turns on run mode; a missing extra gives null and
		// the task-editing mode.
		runOnly = ActionSource.UI.toString().equals(getIntent().getStringExtra("raf"));
		index = getIntent().getIntExtra("aidx", -1);
		setTitle(runOnly ? R.string.run_action_title : R.string.action_title);
		// Every row gets every widget kind; updateDisplay later shows only those a parameter's
		// kind needs.
		setupRows(MAX_ARGS, ROW_LABEL | ROW_EDITOR | ROW_VALUE | ROW_ICON | ROW_SPINNER | ROW_PICK | ROW_SELECT | ROW_OPTIONS);
		for (int a = 0; a < MAX_ARGS; a++)
		{
			pickButtons[a].setOnClickListener(this);
			selectButtons[a].setOnClickListener(this);
			optionButtons[a].setOnClickListener(this);
			icons[a].setOnClickListener(this);
			// Rows start hidden until an action fills them.
			argRows[a].setVisibility(View.GONE);
			initSpinner(choiceListener, a);
		}
		ifLayout = (ViewGroup) findViewById(R.id.if_layout);
		findViewById(R.id.button_add_condition).setOnClickListener(this);

		// After a restart the bundle saved under tact is used instead of the intent's act, so
		// edits made before the restart are kept.
		Bundle b = savedInstanceState == null ? getIntent().getBundleExtra("act") : savedInstanceState.getBundle("tact");
		if (b != null)
		{
			action = new Action(new ElementState(b));
			updateDisplay();
			showConditions(action.getConditions());
		}
		else if (savedInstanceState == null)
			showCategoryDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		if (action != null)
		{
			// The fields and condition rows are copied into the action first, since only the
			// action is saved.
			storeValues();
			action.setConditions(readConditions());
			out.putBundle("tact", action.serialize(0).toBundle());
		}
	}

	// --- choosing the action ---

	/** The codes of category index ci a user can choose: no hidden, scene-only or unavailable ones. */
	private static List codesIn(int ci)
	{
		List codes = new ArrayList();
		for (int p = 0; p < ActionSpecs.getActionCountInCategory(ci, 0); p++)
		{
			int code = ActionSpecs.getActionCode(ci, p, 0);
			// Plug-in codes are always kept; other codes are dropped when hidden, scene-only or
			// unavailable.
			if (ActionSpecs.isPluginCode(code) || !(ActionSpecs.hasHiddenFlag(code) || ActionSpecs.isSceneOnly(code) || !ActionSpecs.isAvailable(code)))
				codes.add(code);
		}
		return codes;
	}

	/** Offers the action categories that have actions to choose (the removed ones left out). */
	void showCategoryDialog()
	{
		shownCategories.clear();
		List names = new ArrayList();
		for (int ci = 0; ci <= ActionSpecs.getLastCategoryIndex(); ci++)
		{
			int category = ActionSpecs.getCategoryCode(ci);
			// Category code 140 is never offered, and neither is a category whose codesIn list is
			// empty.
			if (category == 140 || codesIn(ci).isEmpty())
				continue;
			// shownCategories keeps the same order as names, so the dialog position maps back to a
			// category index.
			shownCategories.add(ci);
			names.add(ActionSpecs.getTitleForCode(getResources(), category));
		}
		showChooser(R.string.action_category, names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				showActionDialog(((Integer) shownCategories.get(which)).intValue());
			}
		});
	}

	/** Offers the actions of category index ci. */
	void showActionDialog(int ci)
	{
		// Kept in a field because the click listener maps its position back through it.
		shownCodes = codesIn(ci);
		List names = new ArrayList();
		for (Object code : shownCodes)
			names.add(ActionSpecs.getActionName(((Integer) code).intValue()));
		showChooser(R.string.select_action, names, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				selectAction(((Integer) shownCodes.get(which)).intValue());
			}
		});
	}

	// a list dialog; cancelled with no action chosen yet, the editor closes
	private void showChooser(int titleId, List names, DialogInterface.OnClickListener listener)
	{
		AlertDialog d = new AlertDialog.Builder(this)
			.setTitle(titleId)
			.setItems((String[]) names.toArray(new String[0]), listener)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling once an action exists only closes the dialog, and editing goes
					// on.
					if (action == null)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			})
			.create();
		d.show();
		eventDialog = d;
	}

	/**
	 * Makes a new action of the code (the If conditions of one being edited stay): choices start at
	 * their first entry, numbers at their lowest value, switches as the spec sets them. A plug-in
	 * action keeps its plug-in's package and name, and its configuration opens at once.
	 */
	void selectAction(int code)
	{
		// Conditions are read from the rows before the new action replaces the old one, so a
		// changed action keeps them.
		ConditionList conditions = readConditions();
		action = new Action(code);
		action.setConditions(conditions);
		// An int with options starts at position 0 and one without at its spec minimum; other
		// kinds keep their new defaults.
		for (int a = 0; a < action.getArgCount(); a++)
			if (action.getArgType(a) == 0)
				action.setArg(a, optionsFor(a) != null ? 0 : ActionSpecs.getParamMin(code, a));
			else if (action.getArgType(a) == 3)
				action.setArg(a, ActionSpecs.isParamTrue(code, a));
		if (ActionSpecs.isPluginCode(code))
			PluginRegistry.setActionNames(action, code, EventKind.Action);
		updateDisplay();
		invalidateOptionsMenu();
		// The configuration screen opens right away only when the first parameter is a plug-in
		// bundle.
		if (ActionSpecs.isPluginCode(code) && action.getArgCount() > 0 && action.getArgType(0) == 5)
			configurePlugin(0);
	}

	// --- the parameter rows ---

	private String specOf(int a)
	{
		return ActionSpecs.getSpec(action.getCode()).getArg(a);
	}

	/** The choices of parameter a: Off/On for booleans, the spec's options for ints, else null. */
	private String[] optionsFor(int a)
	{
		int kind = action.getArgType(a);
		if (kind == 3)
			return ResourceStrings.getStrings(getResources(), new int[] { 1102, 308 });
		// The action itself is passed, so an int's options can depend on its other values.
		return kind == 0 ? ActionSpecs.getOptionStrings(getResources(), action.getCode(), a, action) : null;
	}

	/**
	 * A choice the user changes is taken and the rows are filled again: the others can depend on
	 * it (Set Preference's value row on its setting).
	 */
	private final AdapterView.OnItemSelectedListener choiceListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			// Only a change away from the stored value counts. The selection that updateDisplay
			// sets equals the stored value, so it doesn't trigger another refill.
			for (int a = 0; action != null && a < action.getArgCount(); a++)
				if (parent == spinners[a] && action.getArgType(a) == 0 && pos != action.getArg(a).getValue())
				{
					storeValues();
					updateDisplay();
					return;
				}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	/** Fills the rows from the action. */
	void updateDisplay()
	{
		setTitle(ActionSpecs.getActionName(action.getCode()));
		int count = action.getArgCount();
		// All MAX_ARGS rows are visited, so rows left over from an action with more parameters get
		// hidden.
		for (int a = 0; a < MAX_ARGS; a++)
		{
			argRows[a].setVisibility(a < count ? View.VISIBLE : View.GONE);
			if (a >= count)
				continue;
			ActionArg arg = action.getArg(a);
			int kind = arg.getKind();
			String[] options = optionsFor(a);
			// A free-text field is used only for ints without options and for strings.
			boolean text = options == null && (kind == 0 || kind == 1);
			labels[a].setText(ActionSpecs.getParamDescription(getResources(), action.getCode(), a));
			editors[a].setVisibility(text ? View.VISIBLE : View.GONE);
			optionButtons[a].setVisibility(text ? View.VISIBLE : View.GONE);
			spinners[a].setVisibility(options != null ? View.VISIBLE : View.GONE);
			iconContainers[a].setVisibility(kind == 4 ? View.VISIBLE : View.GONE);
			selectButtons[a].setVisibility(kind == 2 ? View.VISIBLE : View.GONE);
			pickButtons[a].setVisibility(kind == 5 ? View.VISIBLE : View.GONE);
			valueLabels[a].setText(valueText(a, options));
			if (options != null)
			{
				spinners[a].setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options));
				// Booleans map false to position 0 and true to 1; an int's value is its position,
				// and a value out of range leaves the spinner as it is.
				int sel = kind == 3 ? (arg.isTrue() ? 1 : 0) : arg.getValue();
				if (sel >= 0 && sel < options.length)
					spinners[a].setSelection(sel);
			}
			else if (text)
			{
				// An int that was never given a value shows an empty field instead of 0.
				editors[a].setText(kind == 0 && !arg.isVariable() && !arg.hasValue() ? "" : arg.getText());
				refreshArg(a);
			}
		}
	}

	// what the row shows beside its field: a number's range and unit, the app, icon or plug-in setting
	private String valueText(int a, String[] options)
	{
		ActionArg arg = action.getArg(a);
		switch (arg.getKind())
		{
			case 0:
				if (options != null)
					return "";
				int max = ActionSpecs.getParamMax(action.getCode(), a);
				String unit = ActionSpecs.getParamUnit(action.getCode(), a);
				// A range is shown only when the spec's max is above 0; the unit, when there is
				// one, follows after a space.
				String range = max > 0 ? getString(R.string.number_range_short, ActionSpecs.getParamMin(action.getCode(), a), max) : "";
				return unit == null ? range : range + " " + unit;
			case 2:
				// An app shows its label, or else its package, or else nothing.
				return arg.getLabel() != null ? arg.getLabel() : arg.getPackage() == null ? "" : arg.getPackage();
			case 4:
				return arg.getText() == null ? "" : arg.getText();
			case 5:
				String s = new ReconProvider(arg.getBundle()).getSummary();
				return s == null ? "" : s;
			default:
				return "";
		}
	}

	/** Reads the fields shown into the action's parameters as they are (checkValues tells what is wrong). */
	void storeValues()
	{
		if (action == null)
			return;
		for (int a = 0; a < action.getArgCount(); a++)
		{
			int kind = action.getArgType(a);
			// The visible spinner decides, since it is shown exactly for parameters with options.
			if (spinners[a].getVisibility() == View.VISIBLE)
			{
				int pos = spinners[a].getSelectedItemPosition();
				if (kind == 3)
					action.setArg(a, pos == 1);
				else
					action.setArg(a, pos);
			}
			else if (kind == 0)
			{
				String t = AppUtil.getText(editors[a]).trim();
				// An empty number field leaves the stored value unchanged, and text that isn't a
				// number becomes a %variable through setArg. Strings are stored even when empty.
				if (t.length() > 0)
					action.setArg(a, t);
			}
			else if (kind == 1)
				action.setArg(a, AppUtil.getText(editors[a]));
		}
	}

	/**
	 * The first problem with the fields, shown, or true when there is none: a string or icon the
	 * spec doesn't mark optional must be given (the rule the spec export marks mandatory ones by),
	 * and a number must be a %variable or within the spec's range.
	 */
	private boolean checkValues()
	{
		int code = action.getCode();
		for (int a = 0; a < action.getArgCount(); a++)
		{
			int kind = action.getArgType(a);
			// Parameters with a choice can't be wrong and are skipped.
			if (optionsFor(a) != null)
				continue;
			String label = labels[a].getText().toString();
			if (kind == 1 || kind == 4)
			{
				// A string is read from its field, but an icon is read from the argument, since
				// icons have no field.
				String t = kind == 1 ? AppUtil.getText(editors[a]) : action.getArg(a).getText();
				if ((t == null || t.length() == 0) && !ActionSpecs.isParamOptional(code, a))
					return AppUtil.showError(this, 966, label);
			}
			else if (kind == 0)
			{
				String t = AppUtil.getText(editors[a]).trim();
				// The check passes when an optional field is empty, or when the text is a valid
				// variable name, whatever the range.
				if (t.length() == 0 && ActionSpecs.isParamOptional(code, a) || TaskerVariables.isValidVarName(t))
					continue;
				Integer i = AppUtil.toInteger(t);
				int min = ActionSpecs.getParamMin(code, a);
				int max = ActionSpecs.getParamMax(code, a);
				// Non-numbers fail, and the range applies only when max is above 0 and includes
				// both ends. With min 0 and max 100, 150 and -5 fail while 100 passes.
				if (i == null || max > 0 && (i.intValue() < min || i.intValue() > max))
					return AppUtil.showError(this, R.string.number_range, label, min, max);
			}
		}
		return true;
	}

	// --- the If conditions ---

	/** Shows the list's conditions as rows (none for null). */
	void showConditions(ConditionList list)
	{
		ifLayout.removeAllViews();
		// The first row's join uses the default operator; row i's join is the list's operator at
		// i-1, the one between conditions i-1 and i.
		for (int i = 0; list != null && i < list.size(); i++)
			addConditionRow((Condition) list.get(i), i == 0 ? ConditionList.getDefaultOperator() : list.getOperator(i - 1));
	}

	/** Adds a condition row; op joins it to the row before (its choice is hidden on the first row). */
	void addConditionRow(Condition c, LogicOperator op)
	{
		final View row = getLayoutInflater().inflate(R.layout.actionedit_condition, ifLayout, false);
		Spinner join = (Spinner) row.findViewById(R.id.cond_bool);
		join.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ConditionList.getLongNames(getResources())));
		// Both spinners select by enum ordinal, so the adapter entries must follow the
		// LogicOperator and Operator order.
		join.setSelection(op.ordinal());
		Spinner ops = (Spinner) row.findViewById(R.id.cond_op);
		ops.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ResourceStrings.getStringArray(getResources(), 84)));
		ops.setSelection(c.getOperator().ordinal());
		((EditText) row.findViewById(R.id.cond_left)).setText(c.getLeftValue());
		((EditText) row.findViewById(R.id.cond_right)).setText(c.getRightValue() == null ? "" : c.getRightValue());
		row.findViewById(R.id.cond_delete).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ifLayout.removeView(row);
				showJoins();
			}
		});
		ifLayout.addView(row);
		// Join visibility is worked out again after every add and delete, since deleting the first
		// row makes another row first.
		showJoins();
	}

	// only rows after the first show how they join the row before
	private void showJoins()
	{
		for (int i = 0; i < ifLayout.getChildCount(); i++)
			ifLayout.getChildAt(i).findViewById(R.id.cond_bool).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
	}

	/** The conditions of the rows (rows without a left value left out), null when there are none. */
	ConditionList readConditions()
	{
		ConditionList list = new ConditionList();
		for (int i = 0; i < ifLayout.getChildCount(); i++)
		{
			View row = ifLayout.getChildAt(i);
			String left = AppUtil.getText((EditText) row.findViewById(R.id.cond_left)).trim();
			if (left.length() == 0)
				continue;
			String right = AppUtil.getText((EditText) row.findViewById(R.id.cond_right));
			Operator op = Operator.values()[((Spinner) row.findViewById(R.id.cond_op)).getSelectedItemPosition()];
			// The join chosen on this row becomes the operator after the previous kept condition;
			// the join of a skipped empty row is lost with it.
			if (list.size() > 0)
				list.setOperator(list.size() - 1, LogicOperator.values()[((Spinner) row.findViewById(R.id.cond_bool)).getSelectedItemPosition()]);
			// Unary operators store no right value.
			list.addCondition(new Condition(op, left, GlobMatcher.isUnary(op) ? null : right));
		}
		// An empty result is null rather than an empty list, as Action.hasCondition treats both
		// alike.
		return list.size() == 0 ? null : list;
	}

	// --- pickers ---

	/** Opens the plug-in's configuration screen for bundle parameter a. */
	void configurePlugin(int a)
	{
		// pendingIndex tells onActivityResult which parameter the result belongs to.
		pendingIndex = a;
		Intent i = PluginRegistry.createEditIntent(this, EventKind.Action, new ReconProvider(action.getArg(a).getBundle()), action.getCode(), null);
		// When there is no edit intent, nothing opens.
		if (i != null)
			startActivityForResult(i, REQUEST_PLUGIN);
	}

	// lets the user choose one of the launchable apps for app parameter a
	private void pickApp(final int a)
	{
		PackageManager pm = getPackageManager();
		// Only activities shown in the launcher are offered.
		final List infos = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
		final String[] names = new String[infos.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = String.valueOf(((ResolveInfo) infos.get(i)).loadLabel(pm));
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_app)
			.setItems(names, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface d, int which)
				{
					ResolveInfo ri = (ResolveInfo) infos.get(which);
					// The fields are stored first because updateDisplay rewrites them from the
					// action.
					storeValues();
					action.setAppArg(a, ri.activityInfo.packageName, ri.activityInfo.name, names[which]);
					updateDisplay();
				}
			})
			.show();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_add_condition)
		{
			addConditionRow(new Condition(), ConditionList.getDefaultOperator());
			return;
		}
		// The clicked view is compared with each row's buttons; nothing happens before an action
		// is chosen.
		for (int a = 0; action != null && a < action.getArgCount() && a < MAX_ARGS; a++)
		{
			if (v == optionButtons[a])
			{
				editors[a].requestFocus();
				launchArgPicker(1121, false, null, null);
			}
			else if (v == selectButtons[a])
				pickApp(a);
			else if (v == icons[a])
			{
				pendingIndex = a;
				startActivityForResult(new Intent(this, ImageSelect.class), REQUEST_ICON);
			}
			else if (v == pickButtons[a])
				configurePlugin(a);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, and results that arrive when there is no action, are ignored.
		if (resultCode != RESULT_OK || action == null)
			return;
		if (requestCode == REQUEST_PLUGIN)
		{
			Bundle b = PluginRegistry.extractResultBundle(data);
			// An oversized plug-in bundle is refused with an error, and the old one stays.
			if (PluginRegistry.isWithinSizeLimit(b))
			{
				storeValues();
				action.getArg(pendingIndex).setBundle(b);
				updateDisplay();
			}
			else
				AppUtil.showError(this, 482);
		}
		else if (requestCode == REQUEST_ICON)
		{
			TaskerIcon icon = ImageSelect.getIcon(data);
			if (icon != null)
			{
				storeValues();
				// The icon is kept as its path in the argument's text.
				action.getArg(pendingIndex).setText(icon.getPath(this));
				updateDisplay();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar)
	{
	}

	/** Checks the fields; then returns the action to the task editor, or runs it (from the main screen). */
	boolean saveAndExit()
	{
		// With nothing chosen there is nothing to check, so the editor closes as cancelled.
		if (action == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		// A failed check keeps the editor open with its error shown.
		if (!checkValues())
			return false;
		storeValues();
		action.setConditions(readConditions());
		// Run mode runs the action and returns no data; otherwise the action and the index it came
		// with go back to the caller.
		if (runOnly)
		{
			ExecuteService.runAction(this, action, false, TAG);
			setResult(RESULT_OK);
		}
		else
			setResult(RESULT_OK, new Intent().putExtra("act", action.serialize(0).toBundle()).putExtra("aidx", index));
		finish();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, ITEM_SELECT, Menu.NONE, R.string.select_action);
		menu.add(Menu.NONE, ITEM_CANCEL, Menu.NONE, android.R.string.cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case ITEM_CANCEL:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case ITEM_SELECT:
				showCategoryDialog();
				return true;
			case android.R.id.home:
				// Up behaves like Back.
				saveAndExit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		saveAndExit();
	}
}
