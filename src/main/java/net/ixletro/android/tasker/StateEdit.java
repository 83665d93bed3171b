/*
 * Edits one ActivationState through fixed rows of argument widgets. onCreate restores the state
 * from the saved instance or the intent, or opens StateDialog, whose choice comes back through
 * selectStateType to build fresh arguments. updateDisplay pushes the state into the rows,
 * storeValues reads the rows back, and checkValues must pass before saveAndExit serialises the
 * state into the result. For the cells-near (7) and signal-strength (145) states, a
 * PhoneStateListener registered in watchPhone and dropped in onPause posts reports to
 * phoneHandler; new cells reach the argument text through textHandler. A plugin argument is
 * configured in another activity, whose result bundle is stored at pendingIndex.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The state context editor (request 6 from Main). In and out: "scntxt", the ActivationState. Without
 * one it first offers StateDialog (StateTable's groups, then their states); then a row per argument
 * of the state: a choice for int arguments with options and for booleans, a text field otherwise
 * (numbers or a %variable for ints). Back and Up check the arguments and return the state; the
 * cancel item returns nothing.
 */
public class StateEdit extends HasArgsEdit implements View.OnFocusChangeListener
{
	/**
	 * Tag for the warning logged when the telephony listener cannot be registered.
	 */
	private static final String TAG = "StateEdit";

	/**
	 * Menu id for reopening the state type dialog; onOptionsItemSelected handles it next to the
	 * inherited ITEM_CANCEL.
	 */
	private static final int ITEM_SELECT = 8;
	// request code of the plug-in condition's configuration screen
	private static final int REQUEST_PLUGIN = 1;

	/** The state being edited; null until a type is chosen. */
	ActivationState state;
	/** The row whose text field the device and variable pickers fill. */
	int currentField;
	/** The last signal level the phone reported (state 145 shows it), -1 before any. */
	int signalStrength = -1;

	/**
	 * Gets the listener's messages: what 0 carries the signal level in arg1, while what 1 and what
	 * 3 follow new cell reports.
	 */
	private PhoneStateHandler phoneHandler;
	/**
	 * Non-null only while registered with the telephony service. watchPhone creates it once, and
	 * onPause unregisters and clears it, so each resume registers anew.
	 */
	private PhoneStateListener phoneListener;
	/** The cells the phone reported that showPhoneInfo has not looked at yet. */
	private final List<String> cellsReported = new ArrayList<String>();
	/** The cells already handed to textHandler, each once. */
	private final Set<String> cellsSent = new HashSet<String>();
	/**
	 * Receives each newly seen cell from showPhoneInfo as a "text" string in a what-1 message.
	 */
	private TextHandler textHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.initLayout(savedInstanceState, R.layout.stateedit);
		// The plugin and state name tables are loaded before the dialog or updateDisplay's title
		// lookup needs them.
		PluginRegistry.initPlugins(this);
		StateTable.initNames(this);
		setTitle(R.string.state_title);
		// One row per possible argument, each row with every widget kind; updateDisplay later
		// hides the widgets a given argument does not use.
		setupRows(MAX_ARGS, ROW_LABEL | ROW_EDITOR | ROW_VALUE | ROW_SPINNER | ROW_PICK | ROW_SELECT | ROW_OPTIONS);
		// This activity handles focus and clicks for every row and tells the rows apart by
		// comparing the view with each row's widgets.
		for (int a = 0; a < MAX_ARGS; a++)
		{
			editors[a].setOnFocusChangeListener(this);
			pickButtons[a].setOnClickListener(this);
			selectButtons[a].setOnClickListener(this);
			optionButtons[a].setOnClickListener(this);
		}
		phoneHandler = new PhoneStateHandler(this);
		textHandler = new TextHandler(this);

		// A saved instance wins over the intent extra, so edits survive recreation; both hold a
		// serialised state bundle.
		Bundle b = savedInstanceState == null ? getIntent().getBundleExtra("scntxt") : savedInstanceState.getBundle("tstate");
		// If the activity is recreated before any type was chosen, the saved instance has no
		// "tstate" and no dialog is reopened, so state stays null.
		if (b != null)
		{
			state = new ActivationState(new ElementState(b));
			updateDisplay();
		}
		else if (savedInstanceState == null)
			showStateDialog();
	}

	/**
	 * Code 165 takes its spec from StateTable.variableValueSpec, while every other code is looked
	 * up by number. Needs a non-null state.
	 */
	private BaseState spec()
	{
		return state.getCode() == 165 ? StateTable.variableValueSpec : StateTable.getSpec(state.getCode());
	}

	/**
	 * Boolean arguments (kind 3) get a two-entry list in which position 1 means true. Int
	 * arguments (kind 0) get the table's value options, which may be null. All other kinds get
	 * null and so become text rows.
	 */
	private String[] optionsFor(int a)
	{
		if (state.getArg(a).getKind() == 3)
			return ResourceStrings.getStrings(getResources(), new int[] { 1102, 308 });
		return state.getArg(a).getKind() == 0 ? StateTable.getValueOptions(getResources(), state.getCode(), a) : null;
	}

	void showStateDialog()
	{
		// The content stays invisible while the dialog is up; the dismiss listener is handed both
		// the content view and the dialog.
		View content = findViewById(R.id.content_scroller);
		StateDialog d = new StateDialog(this);
		d.setOnDismissListener(new DialogDismissListener(this, content, d));
		content.setVisibility(View.INVISIBLE);
		d.show();
		eventDialog = d;
	}

	/**
	 * Applies the type chosen in StateDialog (-1: none). With no state yet that closes the editor as
	 * cancelled; a state without arguments is returned at once.
	 */
	void selectStateType(int code)
	{
		// -1 with a state already present keeps that state; with no state, the editor closes as
		// cancelled.
		if (code == -1)
		{
			if (state == null)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			return;
		}
		// Choosing the current type again leaves the state and its values untouched.
		if (state != null && state.getCode() == code)
			return;
		BaseState s = code == 165 ? StateTable.variableValueSpec : StateTable.getSpec(code);
		// Fresh arguments of each kind the spec lists; the old values are dropped and only the
		// name is carried over.
		ActionArg[] args = new ActionArg[s.getArgCount()];
		for (int a = 0; a < args.length; a++)
			args[a] = new ActionArg(s.getArgKind(a));
		String name = state == null ? null : state.getName();
		state = new ActivationState(code, args);
		state.setName(name);
		// Must follow the assignment to state, because optionsFor reads state's arguments. An int
		// argument with options starts at value 0, its first option, so the spinner and the stored
		// value agree.
		for (int a = 0; a < args.length; a++)
			if (optionsFor(a) != null && args[a].getKind() == 0)
				args[a].setValue(0);
		// A type without arguments has nothing to edit and is returned at once.
		if (args.length == 0)
			finishWithResult();
		else
		{
			updateDisplay();
			invalidateOptionsMenu();
			// Starts phone listening if the new type is 7 or 145; watchPhone does nothing for
			// other types or when a listener already exists.
			watchPhone();
		}
	}

	/** Fills the rows from the state. */
	void updateDisplay()
	{
		setTitle(StateTable.getNameFor(state.getCode()));
		int count = state.getArgCount();
		// All MAX_ARGS rows are visited so that rows past the count are hidden; with two
		// arguments, rows 0 and 1 show and the rest are gone.
		for (int a = 0; a < MAX_ARGS; a++)
		{
			argRows[a].setVisibility(a < count ? View.VISIBLE : View.GONE);
			if (a >= count)
				continue;
			ActionArg arg = state.getArg(a);
			String[] options = optionsFor(a);
			labels[a].setText(ResourceStrings.get(this, spec().getArgLabelRes(a)));
			String kind = ArgTypes.getName(spec().getArg(a));
			// A row is a text field unless it has options or is a plugin argument (kind 5), which
			// shows a pick button and its summary instead. An int field with neither a value nor a
			// variable is shown empty.
			boolean text = options == null && arg.getKind() != 5;
			editors[a].setVisibility(text ? View.VISIBLE : View.GONE);
			spinners[a].setVisibility(options != null ? View.VISIBLE : View.GONE);
			pickButtons[a].setVisibility(arg.getKind() == 5 ? View.VISIBLE : View.GONE);
			selectButtons[a].setVisibility(kind.equals("btn") || kind.equals("bta") ? View.VISIBLE : View.GONE);
			optionButtons[a].setVisibility(text ? View.VISIBLE : View.GONE);
			valueLabels[a].setText(arg.getKind() == 5 ? state.getPluginArg(a).getSummary() : "");
			if (options != null)
			{
				spinners[a].setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options));
				// Booleans map false to position 0 and true to 1; ints use their value as the
				// position, and an out-of-range value keeps the spinner's default selection.
				int sel = arg.getKind() == 3 ? (arg.isTrue() ? 1 : 0) : arg.getValue();
				if (sel >= 0 && sel < options.length)
					spinners[a].setSelection(sel);
			}
			else if (text)
				editors[a].setText(arg.getKind() == 0 && !arg.isVariable() && !arg.hasValue() ? "" : arg.getText());
		}
		// Reapplies the latest phone report, because row 0's value label was just cleared.
		showPhoneInfo();
	}

	/**
	 * Shows what the phone last reported, without touching the fields; for cells near (7) each cell
	 * not seen before goes to the text handler, which adds it to the list being edited.
	 */
	void showPhoneInfo()
	{
		// The level shows only for state 145 once a level of 0 or more has arrived. For state 7
		// the queue is drained, and cellsSent stops repeats: cells A, B, A send two messages.
		if (state != null && state.getCode() == 145 && signalStrength >= 0)
			valueLabels[0].setText(ResourceStrings.get(this, R.string.signal_now, signalStrength));
		else if (state != null && state.getCode() == 7)
			while (!cellsReported.isEmpty())
			{
				String cell = cellsReported.remove(0);
				if (cellsSent.add(cell))
				{
					Message m = textHandler.obtainMessage(1);
					m.getData().putString("text", "cell " + cell);
					m.sendToTarget();
				}
			}
	}

	/** Reads the fields into the state's arguments as they are (checkValues tells what is wrong). */
	void storeValues()
	{
		// No type chosen yet, so there is nothing to store.
		if (state == null)
			return;
		// Plugin arguments (kind 5) are never read from a field; only onActivityResult sets their
		// bundle.
		for (int a = 0; a < state.getArgCount(); a++)
		{
			ActionArg arg = state.getArg(a);
			// Spinner positions map back the way updateDisplay set them, with position 1 meaning
			// true for booleans.
			if (optionsFor(a) != null)
			{
				int pos = spinners[a].getSelectedItemPosition();
				if (arg.getKind() == 3)
					arg.setTrue(pos == 1);
				else
					arg.setValue(pos);
			}
			else if (arg.getKind() == 0)
			{
				// A whole number is stored as the value and other non-empty text as a variable
				// name; an empty field leaves the argument as it was.
				String t = AppUtil.getText(editors[a]);
				Integer i = AppUtil.toInteger(t);
				if (i != null)
					arg.setValue(i.intValue());
				else if (t.length() > 0)
					arg.setVariable(t);
			}
			else if (arg.getKind() != 5)
				arg.setText(AppUtil.getText(editors[a]));
		}
	}

	/** Puts value into int argument index, or adds it as a line to a text argument's list (a reported cell). */
	void setArgText(String value, int index)
	{
		// An int argument with a number takes it as its value. An int with other text, or an empty
		// text argument, is replaced. Otherwise the value is appended as a line unless it is
		// already one: "a\nb" plus "b" stays, and plus "c" it becomes "a\nb\nc".
		ActionArg arg = state.getArg(index);
		Integer i = AppUtil.toInteger(value);
		if (arg.getKind() == 0 && i != null)
			arg.setValue(i.intValue());
		else if (arg.getKind() == 0 || TextUtils.isEmpty(arg.getText()))
			arg.setText(value);
		else if (!Arrays.asList(arg.getText().split("\n")).contains(value))
			arg.setText(arg.getText() + "\n" + value);
	}

	// the first problem with the fields, shown, or true when there is none
	private boolean checkValues()
	{
		// Reads the fields rather than the arguments, so it can run before storeValues.
		for (int a = 0; a < state.getArgCount(); a++)
		{
			int kind = state.getArg(a).getKind();
			// A plugin argument that was never configured fails the check.
			if (kind == 5 && !state.getPluginArg(a).hasPluginBundle())
				return AppUtil.showError(this, 1821);
			if (optionsFor(a) != null || kind == 5)
				continue;
			String t = AppUtil.getText(editors[a]);
			String label = AppUtil.getText(labels[a]);
			// An empty field is an error only when the spec does not mark the argument optional.
			if (t.length() == 0)
			{
				if (!ArgTypes.isOptional(spec().getArg(a)))
					return AppUtil.showError(this, R.string.value_needed, label);
			}
			else if (kind == 0 && !TaskerVariables.isValidVarName(t))
			{
				// A non-empty int field that is not a valid variable name must parse. The range is
				// checked only when the spec's max is positive: min 0 and max 100 reject 150,
				// while max 0 accepts any integer.
				Integer i = AppUtil.toInteger(t);
				String vs = spec().getArg(a);
				if (i == null || (ArgTypes.getMax(vs) > 0 && (i.intValue() < ArgTypes.getMin(vs) || i.intValue() > ArgTypes.getMax(vs))))
					return AppUtil.showError(this, R.string.number_needed, label, ArgTypes.getMin(vs), ArgTypes.getMax(vs));
			}
		}
		return true;
	}

	private boolean saveAndExit()
	{
		// With no type chosen, leaving counts as cancelling.
		if (state == null)
		{
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		// A failed check shows its error and keeps the editor open.
		if (!checkValues())
			return false;
		storeValues();
		finishWithResult();
		return true;
	}

	private void finishWithResult()
	{
		// Returned under the same "scntxt" key the input used, serialised the same way as the
		// saved instance.
		setResult(RESULT_OK, new Intent().putExtra("scntxt", state.serialize(0).toBundle()));
		finish();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Remembers the text field that last gained focus so the pickers fill that row; losing
		// focus changes nothing.
		for (int a = 0; hasFocus && a < MAX_ARGS; a++)
			if (v == editors[a])
				currentField = a;
	}

	@Override
	public void onClick(View v)
	{
		for (int a = 0; a < MAX_ARGS; a++)
		{
			if (v == selectButtons[a])
			{
				currentField = a;
				// "bta" rows list device addresses (type 1059) and "btn" rows list names (492);
				// the dialog's title and the handler both follow this type.
				boolean addresses = ArgTypes.getName(spec().getArg(a)).equals("bta");
				showDeviceList(addresses ? 1059 : 492, BluetoothHelper.getDeviceNames(addresses, !addresses));
			}
			else if (v == optionButtons[a])
			{
				// Focus is taken first so that currentField points at this row before the picker
				// opens.
				editors[a].requestFocus();
				launchArgPicker(1121, false, null, null);
			}
			else if (v == pickButtons[a])
			{
				// Tells onActivityResult which argument the plugin's bundle belongs to.
				pendingIndex = a;
				Intent i = PluginRegistry.createEditIntent(this, EventKind.Condition, state.getPluginArg(a), state.getCode(), null);
				// With no edit intent, nothing is started.
				if (i != null)
					startActivityForResult(i, REQUEST_PLUGIN);
			}
		}
	}

	// lets the user pick one of the paired devices; the choice goes to a ListChoiceHandler
	private void showDeviceList(int listType, String[] devices)
	{
		// With no paired devices, a message is shown instead of an empty list.
		if (devices.length == 0)
		{
			AppUtil.showMessage(this, R.string.no_paired_devices);
			return;
		}
		final ListChoiceHandler handler = new ListChoiceHandler(this, listType);
		new AlertDialog.Builder(this)
			.setTitle(listType == 492 ? R.string.device_name : R.string.device_address)
			.setItems(devices, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The tapped position reaches the handler as "index".
					Message m = handler.obtainMessage(1);
					m.getData().putInt("index", which);
					m.sendToTarget();
				}
			})
			.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The fields are stored before the bundle is set, because updateDisplay refills them from
		// the state. A bundle over the size limit is refused with an error, and a missing one is
		// ignored.
		if (requestCode == REQUEST_PLUGIN && resultCode == RESULT_OK && state != null)
		{
			Bundle b = PluginRegistry.extractResultBundle(data);
			if (b != null && PluginRegistry.isWithinSizeLimit(b))
			{
				storeValues();
				state.getArg(pendingIndex).setBundle(b);
				PluginRegistry.setActionNames(state, state.getCode(), EventKind.Condition);
				updateDisplay();
			}
			else if (b != null)
				AppUtil.showError(this, 482);
		}
		else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK)
			applyFilePath(data.getStringExtra(FileSelect.EXTRA_PATH), null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registers again after every resume, because onPause always drops the listener.
		watchPhone();
	}

	// cells near (7) and signal strength (145) show what the phone reports meanwhile
	private void watchPhone()
	{
		// Only one listener at a time, and only for states 7 and 145.
		if (phoneListener == null && state != null && (state.getCode() == 7 || state.getCode() == 145))
		{
			phoneListener = new PhoneStateListener()
			{
				@Override
				public void onSignalStrengthsChanged(SignalStrength s)
				{
					// A null report is passed on as level -1.
					phoneHandler.obtainMessage(0, s == null ? -1 : s.getLevel(), 0).sendToTarget();
				}

				@Override
				public void onCellLocationChanged(CellLocation location)
				{
					// Cells are queued here and taken later by showPhoneInfo.
					cellsReported.addAll(TelephonyHelper.getCellIds(location));
					phoneHandler.sendEmptyMessage(1);
				}

				@Override
				public void onCellInfoChanged(List<CellInfo> info)
				{
					cellsReported.addAll(TelephonyHelper.getCellIds(info));
					phoneHandler.sendEmptyMessage(3);
				}
			};
			// Listens for all three kinds of report, whichever of the two states is shown.
			listenPhone(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
		}
	}

	@Override
	protected void onPause()
	{
		// Unregisters only when registered, but clears the field either way so that watchPhone
		// builds a new listener.
		if (phoneListener != null)
			listenPhone(PhoneStateListener.LISTEN_NONE);
		phoneListener = null;
		super.onPause();
	}

	private void listenPhone(int events)
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing permission only logs a warning, and the editor works without phone reports.
		try
		{
			if (tm != null)
				tm.listen(phoneListener, events);
		}
		catch (SecurityException e)
		{
			Logger.warn(TAG, "listenPhone: " + e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, ITEM_SELECT, Menu.NONE, R.string.select_state);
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
				// The fields are stored first, so cancelling the dialog or choosing the same type
				// keeps the edits.
				storeValues();
				showStateDialog();
				return true;
			case android.R.id.home:
				// Up behaves like Back: check the fields, then return the state.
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

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The fields are stored before serialising so that unsaved typing survives recreation;
		// with no state, only the superclass's data is saved.
		if (state != null)
		{
			storeValues();
			outState.putBundle("tstate", state.serialize(0).toBundle());
		}
	}

	/**
	 * No-ops, because this editor reacts to no seek bar changes.
	 */
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {}
}
