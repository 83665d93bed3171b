/*
 * Activity that edits one event (tEvent) through up to five argument rows, whose widgets are
 * switched on by each argument's type, and returns the event serialized in the "scntxt" extra.
 * onCreate loads the event from the launching intent or from saved state; if there is none on a
 * fresh launch, it opens the event-type dialog. selectEventType and updateFields then lay out the
 * rows. saveAndExit validates the typed values, then calls readFieldsIntoEvent and
 * finishWithResult; for accessibility events whose service is not running, it shows a confirmation
 * first. For event 3000, held hardware keys start and stop accelerometer listening, and key
 * presses in between add samples that become the text of argument 1.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class EventEdit extends HasArgsEdit implements
			                                          SensorEventListener,
			                                          AdapterView.OnItemSelectedListener
{
	private static final String TAG = "EventEdit";

	/**
	 * Shake recording states. STATE_STOPPED means no listener is registered. STATE_IDLE means
	 * listening but no sample is stored yet. STATE_RECORDED means at least one sample is stored.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_RECORDED = STATE_IDLE+2;
	private static int STATE_STOPPED = STATE_RECORDED+1;

	/**
	 * The event being edited. It stays null until a type is picked in the event dialog or loaded
	 * from a bundle, so the menu and dialog code check for null.
	 */
	EventInstance tEvent;
	private CheckBox abortCheckbox;
	private Spinner prioritySpinner;
	private LinearLayout priLayout, abortLayout;
	/**
	 * Starts as STATE_STOPPED, so onPause only unregisters once setSensorListening(true) has
	 * registered a listener.
	 */
	private int shakeState = STATE_STOPPED;
	/**
	 * Latest accelerometer reading, overwritten on every sensor callback; recordSample copies it
	 * into the sample lists.
	 */
	private float sensorX, sensorY, sensorZ;
	/**
	 * Parallel lists of boxed Floats, one index per sample. They are created only when listening
	 * registers, and set to null after conversion and in onDestroy.
	 */
	private List samplesX, samplesY, samplesZ;

	/**
	 * Index -1 refreshes every argument, hides the unused rows and rebuilds the options menu; any
	 * other index refreshes just that row. Each row starts with every widget GONE, the argument
	 * type picks which widgets to show, and the row is then bound with bindArg and refreshArg.
	 */
	private void updateFields(int index)
	{
		final int t = tEvent.getCode();
		getActionBar().setSubtitle(tEvent.getLabel());
		int priVis = View.GONE, abortVis = View.GONE;
		final boolean simple = Settings.isBeginnerMode(prefs);
		// Priority and abort are shown only outside beginner mode, for event types using an event
		// filter, and never for code 448; abort additionally needs EventSpecs.hasOptions.
		if (!simple && EventSpecs.usesEventFilter(t) && t != 448)
		{
			priVis = View.VISIBLE;
			prioritySpinner.setSelection(tEvent.getPriority(), true);
			if (EventSpecs.hasOptions(t))
			{
				abortVis = View.VISIBLE;
				abortCheckbox.setChecked(tEvent.isOrdered());
			}
		}
		priLayout.setVisibility(priVis);
		abortLayout.setVisibility(abortVis);

	  // Example: index -1 with three arguments covers rows 0 to 2; index 2 covers only row 2.
	  int low = 0, high = 0;
		if (index == -1)
		{
		  low = 0;
		  high = tEvent.getArgCount();
		}
		else
		{
			low = index;
			high = low+1;
		}

		for (int a=low; a<high; a++)
		{
			int browseButtonVis = View.GONE, pickButtonVis = View.GONE, optionButtonVis = View.GONE;
			int labelVis = View.GONE, editorVis = View.GONE, iconVis = View.GONE, valueVis = View.GONE;
			int spinnerVis = View.GONE;
			int rowVis;

			// A single index at or past getArgCount leaves every widget hidden, and only the row
			// visibility below is applied.
			if (a < tEvent.getArgCount())
			{
				labels[a].setText(tEvent.getArgLabel(getResources(), a));

				switch (tEvent.getArgType(a))
				{
					case 0: // integer
						labelVis = View.VISIBLE;
						int optionsTableID = EventSpecs.getArgOptionsResource(t, a);
						ActionArg arg = tEvent.getIntArg(a);
						if (optionsTableID != -1)
						{
							// choices from an options table
						  int argType = arg.getValue();

							// For event 3001, an unset integer in argument 1 or 2 preselects
							// spinner position 2 instead of arg.getValue().
							if (!arg.hasValue() && t == 3001)
                if (a == 1)
                  argType = 2;
                else if (a == 2)
                  argType = 2;


						  showArgOptions(a, optionsTableID, argType);
							spinnerVis = View.VISIBLE;
						}
						else
						{
							// number typed in
							editorVis = View.VISIBLE;
							editors[a].setLines(1);
							// Ten characters hold the digits of any positive int.
							editors[a].setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
							// A variable reference wins over a stored number; with neither, the
							// editor is cleared so text shown for another argument does not
							// remain.
							if (arg.isVariable())
								editors[a].setText(arg.getVariable());
							else if (arg.hasValue())
								editors[a].setText(arg.getText());
							else
								editors[a].setText("");
							editors[a].setHint(ResourceStrings.get(this, 134));

							editors[a].setInputType(InputType.TYPE_CLASS_NUMBER);
							labelVis = View.VISIBLE;
							optionButtonVis = View.VISIBLE;
						}
						break; // integer

					case 1: // string
					{
						String argKind = EventSpecs.getArgDataType(t, a);
						String value = tEvent.getStringArg(a).getValue();
						int lines = 2;
						int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
						// Data kinds p, sms, var, uvar, f and t get plain text input; every other
						// kind also capitalises words.
						if (argKind.equals("p") || argKind.equals("sms") || argKind.equals("var") || argKind.equals("uvar") ||
							  argKind.equals("f") || argKind.equals("t"))
							inputType |= InputType.TYPE_CLASS_TEXT;
						else
							inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

						// String arguments get the option button except for event 3000 and for
						// category 30.
						if (t != 3000 && EventSpecs.getCategoryCode(t) != 30)
							optionButtonVis = View.VISIBLE;

						// The acc kind is filled by recording, not typing. The editor cannot take
						// focus, the screen orientation stops following the sensor, and seven
						// lines are shown.
						if (argKind.equals("acc"))
						{
							editors[a].setFocusable(false);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							editors[a].setHint(ResourceStrings.get(this, 618));
							lines = 7;
							browseButtonVis = View.GONE;
						}
						else
						{
							editors[a].setFocusable(true);
							if (argKind.equals("p") || argKind.equals("sms") || argKind.equals("f"))
								browseButtonVis = View.VISIBLE;
							editors[a].setHint(!EventSpecs.isArgRequired(t, a) ? ResourceStrings.get(this, 134) : "");
							// Empty var and uvar values are prefilled with "%".
							if ((argKind.equals("var") || argKind.equals("uvar")) && value.length() == 0)
								value = "%";
						}

						if (lines > 1)
							inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
						editors[a].setInputType(inputType);
						// Line count goes through the base class so it is applied with the
						// editor's other row settings.
						super.setEditorLines(a, lines);
						editors[a].setText(value);
						labelVis = View.VISIBLE;
						editorVis = View.VISIBLE;
					}
						break; // string

					// Plugin argument: its summary is shown as the value. Only row 0 of a plugin
					// event gets the pick button, which launches the plugin editor in onClick.
					case 5:
						valueLabels[a].setText(tEvent.getPluginArg(a).getSummary());
						valueVis = View.VISIBLE;
						labelVis = View.VISIBLE;
						if (EventSpecs.isPluginCode(t) && a == 0)
							pickButtonVis = View.VISIBLE;
						break;

					// App argument: when set, the app's own icon and label are shown; otherwise
					// the theme's default app icon is used. The icon is always visible because
					// tapping it opens AppSelect in onClick.
					case 2: // app
						final AppArg appArg = tEvent.getAppArg(a);
						final Drawable icon;
						if (appArg.isSet())
						{
							icon = appArg.getIcon(getPackageManager());
							labelVis = View.VISIBLE;
	            valueVis = View.VISIBLE;
							valueLabels[a].setText(appArg.getLabel());
						}
						else
							icon = null;
						if (icon == null)
							icons[a].setImageResource(AttrUtil.getResourceId(this, R.attr.iconContextApp));
						else
							icons[a].setImageDrawable(icon);
						iconVis = View.VISIBLE;
						labelVis = View.VISIBLE;
						break;

					default:
						Logger.error(TAG, "setUIFromEvent: bad arg type");
						labelVis = View.VISIBLE;
						break;
				}
			}

			// Plugin events show only row 0. For event 447, row 2 hides once spinner 0 is past
			// position 1; onItemSelected re-runs updateFields(2) so this follows the spinner.
			if (EventSpecs.isPluginCode(t) && a != 0)
				rowVis = View.GONE;
			else if (t == 447 && a == 2 && spinners[0].getSelectedItemPosition() > 1)
				rowVis = View.GONE;
			else
				rowVis = View.VISIBLE;


			// Beginner mode hides option buttons whatever the argument type.
			if (simple)
				optionButtonVis = View.GONE;

			selectButtons[a].setVisibility(browseButtonVis);
			labels[a].setVisibility(labelVis);
			editors[a].setVisibility(editorVis);
			optionButtons[a].setVisibility(optionButtonVis);
			iconContainers[a].setVisibility(iconVis);
			valueLabels[a].setVisibility(valueVis);
			spinners[a].setVisibility(spinnerVis);
    	argRows[a].setVisibility(rowVis);
			clearButtons[a].setVisibility(View.GONE);
	  	pickButtons[a].setVisibility(pickButtonVis);

	  	// Binding comes after the visibility settings, so it acts on the widgets as laid out for
	  	// this type.
	  	bindArg(a, tEvent);
			refreshArg(a);
		}

		if (index == -1)
		{
			// Rows from the last argument up to the five created in onCreate are hidden; for
			// example, two arguments hide rows 2 to 4.
			for (int a=high; a<5; a++)
			  argRows[a].setVisibility(View.GONE);
		}

		if (index == -1)
		  invalidateOptionsMenu();
	}

	/**
	 * A short vibration confirms each sample. The lists must already exist, which only happens
	 * after listening was enabled.
	 */
	private void recordSample()
	{
		AppUtil.vibrate(this, 50L);
		samplesX.add(sensorX);
		samplesY.add(sensorY);
		samplesZ.add(sensorZ);
	}

	/**
	 * Each failure shows its own error: no sensor service, no accelerometer, or a refused
	 * registration. Enabling moves to STATE_IDLE with fresh sample lists only if registration
	 * succeeds. Disabling sets STATE_STOPPED before unregistering.
	 */
	private void setSensorListening(boolean enable)
	{
		SensorManager sensorManager = (SensorManager) ServiceLocator.getService(this, Context.SENSOR_SERVICE, TAG, "sss");

		if (sensorManager == null)
			AppUtil.showError(this, 1462);
		else
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor == null)
				AppUtil.showError(this, 203);
			else if (enable)
			{
				// Fastest delivery keeps sensorX/Y/Z close to the instant of each key press.
				if (sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST))
				{
					samplesX = new ArrayList();
					samplesY = new ArrayList();
					samplesZ = new ArrayList();
					shakeState = STATE_IDLE;
				}
				else
					AppUtil.showError(this, 622);
			}
			else //disable
			{
				shakeState = STATE_STOPPED;
				sensorManager.unregisterListener(this);
			}
		}
	}

	/**
	 * The section and flags reach the settings screen as the "tno" and "flags" extras.
	 */
	void openSettings(int sectionID, int flags)
	{
		Intent si = new Intent(this, Settings.class);
		si.putExtra("tno", sectionID);
		si.putExtra("flags", flags);
		startActivity(si);
	}

	/**
	 * Returns true only when the activity finished with a result. It returns false when a check
	 * fails, when the accessibility confirmation is shown, or when a NullPointerException is
	 * caught.
	 */
	private boolean saveAndExit()
	{
		try
		{
			boolean didit = true;

			int eventType = tEvent.getCode();
			// Because didit is part of the loop condition, checking stops at the first bad
			// argument, so at most one error is shown.
			for (int a=0; didit && a<tEvent.getArgCount(); a++)
			{
				switch (tEvent.getArgType(a))
				{
					case 1: // string
						String value = AppUtil.getText(editors[a]);
						String label = AppUtil.getText(labels[a]);
						// is user supposed to enter a value?
						if (value.length() == 0)
						{
							// For event 3050, when the first editor holds the variable named by
							// TaskerVariables.getVarName(75), every empty string arg counts as
							// required.
							if (EventSpecs.isArgRequired(eventType, a) ||
								  eventType == 3050 && AppUtil.getText(editors[0]).equals(TaskerVariables.getVarName(75)))
							{
								// The error names the row by its label text.
								AppUtil.showError(this, 966, label);
								didit = false;
							}

						}

						if (didit)
							if (eventType == 3000 && !EventSpecs.parseGestureData(AppUtil.getText(editors[1]), new ArrayList(), new ArrayList(), new ArrayList()))
							{
								AppUtil.showError(this, 839);
								didit = false;
							}


						// Values referring to local variables are rejected.
						if (didit && TaskerVariables.hasLocalVarRef(value))
						{
							AppUtil.showError(this, 730, label);
							didit = false;
						}
						break;
					case 5:
					  if (!tEvent.getPluginArg(a).hasPluginBundle())
					  {
			       didit = AppUtil.showError(this, 1821);
			      }
						break;
				}
			}

			if (didit)
			{
				String firstText = AppUtil.getText(editors[0]);
				// For events 3050 and 3060, if the first field contains any variable reference,
				// the whole text must be a valid variable name.
				if (eventType == 3050 || eventType == 3060)
					if (TaskerVariables.containsAnyVarRef(firstText) && !TaskerVariables.isValidVarName(firstText))
					{
						AppUtil.showError(this, 1267);
						didit = false;
					}
			}

			if (didit)
			{
				// Fields are copied only after every check passed, so a rejected save leaves
				// tEvent unchanged.
				readFieldsIntoEvent();

				// Accessibility events need the service running; otherwise a confirmation dialog
				// is shown and the activity stays open.
				if (tEvent != null)
					if (EventSpecs.isAccessibilityEvent(tEvent.getCode()))
						if (!MyAccessibilityService.isRunning())
						{
							showConfirmDialog();
							return false;
						}
				finishWithResult();
			}
			return didit;
		}
		catch (NullPointerException npe)
		{
			Logger.info(TAG, "saveAndExit: npe");
			return false;
		}
	}

	/**
	 * Uses the same "scntxt" key that onCreate reads from the launching intent.
	 */
	final void finishWithResult()
	{
		Intent si = new Intent();
		si.putExtra("scntxt", tEvent.serialize(0).toBundle());
		setResult(RESULT_OK, si);
		finish();
	}

	/**
	 * Copies the widget state into tEvent without validating it; onSaveInstanceState also relies
	 * on this. Priority and abort are copied even while their rows are hidden.
	 */
	private void readFieldsIntoEvent()
	{
		tEvent.setPriority(prioritySpinner.getSelectedItemPosition());
		tEvent.setAbort(abortCheckbox.isChecked());

		int eventType = tEvent.getCode();

		for (int a=0; a < tEvent.getArgCount(); a++)
		{
			String eText = AppUtil.getText(editors[a]);

			switch (tEvent.getArgType(a))
			{
				case 0: // integer
					int value;

					// Option-table arguments store the spinner position, and empty text stores 0.
					// Example: "42" stores 42, while "%n" fails to parse and is kept as variable
					// text, leaving the int untouched.
					if (EventSpecs.getArgOptionsResource(eventType, a) != -1)
						value = spinners[a].getSelectedItemPosition();
					else if (eText.length() == 0)
					  value = 0;
					else
					{
						Integer parsed = AppUtil.toInteger(eText);
						if (parsed == null)
						{
							// not a number: keep the text
							tEvent.getIntArg(a).setVariable(eText);
							value = Integer.MAX_VALUE; // flag to skip setting the int value
						}
						else
							value = parsed;
					}

					if (value != Integer.MAX_VALUE)
						tEvent.setIntArg(a, value);
					break;

				case 1: // string
					tEvent.setStringArg(a, eText);
					break;

				case 2: // app
					// An app argument left unset is saved with an empty package and activity and
					// the label "*".
					if (!tEvent.getAppArg(a).isSet())
						tEvent.setAppArg(a, "", "", "*");
					break;

				case 5:
					break;

				default:
					Logger.error(TAG, "edit: setEventFromUI: bad arg type");
					break;
			}
		}
	}

	private void showConfirmDialog()
	{
		ConfirmListener cl = new ConfirmListener(this);
		final int eventType = tEvent.getCode();
		// Event 2000 gets its own message text; every other event shares one. The answer goes to
		// ConfirmListener.
		final int resid = eventType == 2000 ? 1358 : 1274;
		Dialogs.create(this, cl, 46, ResourceStrings.get(this, resid), R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
	}

	private void showEventDialog()
	{
		// The content scroller is hidden while the dialog is open and is handed to both the
		// dismiss and cancel listeners.
		final View scroller = findViewById(R.id.content_scroller);
		EventDialog ed = new EventDialog(this);
		// Opens on the current event's category with its code marked, or in initial mode when
		// nothing is being edited yet.
		if (tEvent != null)
			ed.setCurrent(tEvent.getCode());
		if (tEvent == null)
			ed.setInitial(true);
		else
			ed.setCategory(false, EventSpecs.getCategoryCode(tEvent.getCode()));

		ed.setOnDismissListener(new DismissListener(this, ed, scroller));
		ed.setOnCancelListener(new CancelListener(this, scroller));

		scroller.setVisibility(View.INVISIBLE);
		ed.show();
		eventDialog = ed;
	}

	// applies the event type chosen in the event dialog;
	// returns false if there is nothing to edit and the activity has finished
	boolean selectEventType(int eventCode)
	{
		boolean keepOpen = true;

		if (eventCode != -1)
		{
			if (tEvent == null)
				tEvent = new EventInstance(eventCode);
			else
				tEvent.setCode(eventCode);

			invalidateOptionsMenu();

			// An event with no arguments, no event tag and no event filter has nothing to edit, so
			// the result is returned at once and false tells the caller the activity is closing.
			if (tEvent.getArgCount() == 0 && EventSpecs.getEventTag(eventCode) == null && !EventSpecs.usesEventFilter(eventCode))
			{
				keepOpen = false;
				finishWithResult();
			}
			else
			{
				updateFields(-1);
				// Events 3000 and 3001 show an info dialog while the "accMax" preference has never
				// been stored.
				if ((eventCode == 3001 || eventCode == 3000) && !prefs.contains("accMax"))
					Dialogs.showInfo(this, 230, 1917);
			}
		}

		return keepOpen;
	}

	///////////////////////////////////////////////////////////////////
  // menu
  ///////////////////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item 8 (choose type) is always present; the help item needs a help topic, and the
		// settings item is added only for events 3000 and 3001.
		MenuHelper.addItem(this, 8, 1292, menu);

	  if (tEvent != null)
	  {
		  if (tEvent.getHelpTopic() != null)
			  MenuHelper.addHelpItem(this, 7777, menu);

			int eventType = tEvent.getCode();
			if (eventType == 3000 || eventType == 3001)
				MenuHelper.addIconItem(this, 564, menu, 1645, R.attr.iconPrefsAB);
		}

		return super.addHelpMenu(menu, 1316, 922);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean didit = true;

		switch (item.getItemId())
		{
			case ITEM_CANCEL:
				// Cancelling returns RESULT_CANCELED with no data, so no changes reach the caller.
				setResult(RESULT_CANCELED, null);
				finish();
				break;

			case 8: // select type
				showEventDialog();
				break;

			case 564: // prefs
				// When settings are locked, SettingsListener receives the outcome of the unlock
				// dialog.
				if (!LockManager.isLocked(this))
				{
				  openSettings(1, 1);
				}
				else
				{
					LockManager.makeUnlockDialog(this, new SettingsListener(this)).show(this);
				}

		  	break;

		  case 7777:
			  // tEvent needs no null check here because item 7777 is only added when tEvent has a
			  // help topic.
			  HTMLView.show(this, buildHelpUrl("eh", tEvent.getHelpTopic()), -1, HtmlMode.Inform);
			  break;

		  case android.R.id.home:
		  	// The home button saves the same way back does; a failed check keeps the activity
		  	// open.
		  	saveAndExit();
		  	break;

		  default:
			  didit = handleHelpItem(item, "help/eh_index.html", "activity_eventedit.html");
		}

		return didit;
	}

	///////////////////////////////////////////////////////////////////
	// / end menu
	///////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v)
	{
		// Every row is scanned to find which of its buttons was clicked.
		for (int a=0; a < MAX_ARGS; a++)
		{
			if (proMode && v == extraButtons[a])
			{
				// Extra buttons exist only in pro mode; VariableUtil.toggle changes the argument's
				// value and that one row is redrawn.
				tEvent.getArg(a).setValue(VariableUtil.toggle(tEvent.getArgValue(a)));
				updateFields(a);
			}
			else if (v == pickButtons[a])
			{
				// The plugin editor always works on argument 0; its result comes back under
				// request code 1.
				pendingIndex = 0;
				Intent si = PluginRegistry.createEditIntent(this, EventKind.Event, tEvent.getPluginArg(0), tEvent.getCode(), null);
				if (si != null)
					startActivityForResult(si, 1);
			}
			else if (v == selectButtons[a])
			{
				editors[a].requestFocus();
				String argType = EventSpecs.getArgDataType(tEvent.getCode(), a);
				if (argType.equals("p") || argType.equals("sms"))
				{
					// p and sms kinds use the picker that writes straight into the editor;
					// pendingIndex tells onActivityResult which row to fill.
					FileSelectUtil.pick(this, editors[a], true);
					pendingIndex = a;
				}
				else if (argType.equals("acc"))
					AppUtil.showMessage(this, 618);
				else if (argType.equals("f"))
					pickFile(a, FileSelectMode.File, null);
			}
			else if (v == optionButtons[a]) // options picker
			{
				editors[a].requestFocus();

				// The first argument of events 3050 and 3060 opens picker 1300; every other option
				// button opens picker 1121.
				if ((tEvent.getCode() == 3050 || tEvent.getCode() == 3060) && a == 0)
				{
					launchArgPicker(1300, false, tEvent, null);
				}
				else
					launchArgPicker(1121, false, tEvent, null);
			}
			else if (v == icons[a])
			{
				if (tEvent.getArgType(a) == 2)
				{
					pendingIndex = a;
					// The fifth AppSelect flag is set only for event 2000; the choice returns
					// under request code 6 for row pendingIndex.
					Intent intent = AppSelect.makeIntent(true, false, false, false,
						tEvent.getCode() == 2000,
						null, null);
					startActivityForResult(intent, 6);
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Listening stops whenever the activity leaves the foreground. An unfinished recording is
		// lost, because the next start creates fresh lists.
		if (shakeState != STATE_STOPPED)
			setSensorListening(false);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent nt)
	{
		super.onActivityResult(requestCode, resultCode, nt);

  	if (FileSelectUtil.isRequest(requestCode))
	  {
		  // File-picker results go into the editor of row pendingIndex; a warning is shown when
		  // handling fails.
		  if (!FileSelectUtil.handleResult(requestCode, resultCode, nt, getContentResolver(), editors[pendingIndex], FileSelectUtil.FIELD_NUMBER, false))
			  AppUtil.showWarning(this, 1762);
    }

	  else if (requestCode == 1)
		{
			// Plugin results always belong to argument 0. Bundles over the size limit are refused;
			// accepted ones refresh rows 0, 2 and 1.
			pendingIndex = 0;
			if (resultCode == RESULT_OK)
			{
				Bundle b = PluginRegistry.extractResultBundle(nt);
				if (b != null)
		    {
		    	if (PluginRegistry.isWithinSizeLimit(b))
		    	{
						tEvent.setBundleArg(0, b);
						PluginRegistry.setActionNames(tEvent, tEvent.getCode(), EventKind.Event);
		    	  updateFields(pendingIndex);
		    	  updateFields(2);
		    	  updateFields(1);
		    	}
		    	else
					  AppUtil.showError(this, 482);
		  	}
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Logger.info(TAG, "Cancelled");
			}
			else
				Logger.info(TAG, "R: " + resultCode);
		}
		else if (requestCode == REQUEST_FILE)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle extras = nt.getExtras();
				// The chosen path is applied according to the data kind of row pendingIndex.
				applyFilePath(extras.getString(FileSelect.EXTRA_PATH), EventSpecs.getArgDataType(tEvent.getCode(), pendingIndex));
			}
		}

		else if (requestCode == 6)
		{
			if (resultCode == RESULT_OK)
			{
				// The app chosen first fills the argument, described by context.describe. Events
				// 2000 and 461 then ask for the accessibility service if it is not running.
				ContextVars context = new ContextVars(new ElementState(nt.getBundleExtra(AppSelect.EXTRA_CONTEXT)));
				tEvent.setAppArg(pendingIndex, context.getPackage(0), context.getActivity(0), context.describe(getResources()));
				updateFields(pendingIndex);

				int eventType = tEvent.getCode();

				if (eventType == 2000 ||
					  eventType == 461)
					if (!MyAccessibilityService.isRunning())
						showConfirmDialog();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.initLayout(savedInstanceState, R.layout.eventedit);
		PluginRegistry.initPlugins(this);

		setTitle(ResourceStrings.get(this, 805));
		priLayout = (LinearLayout)findViewById(R.id.pri_layout);
		abortLayout = (LinearLayout)findViewById(R.id.abort_layout);

		// The rows must exist before any updateFields call, which indexes these arrays. Five rows
		// match the hard-coded limit in updateFields, and extra buttons exist only in pro mode.
		super.setupRows(5, ROW_LABEL | ROW_EDITOR | ROW_VALUE | ROW_ICON | ROW_SPINNER | ROW_CLEAR | ROW_PICK | ROW_SELECT | ROW_OPTIONS
			| (proMode ? ROW_EXTRA : 0));

		for (int a=0; a < 5; a++)
		{
			pickButtons[a].setOnClickListener(this);
			if (proMode)
				extraButtons[a].setOnClickListener(this);
		}

		abortCheckbox = (CheckBox)findViewById(R.id.abort_checkbox);
		prioritySpinner = (Spinner)findViewById(R.id.priority_spinner);
		prioritySpinner.setAdapter(AppUtil.makeAdapter(this, 78)); // priority strings
		AppUtil.setLabel(this, R.id.priority_label, 673);
		AppUtil.setLabel(this, R.id.abort_label, 1659);

		Bundle b;
		// A fresh launch reads the event from the "scntxt" extra; a recreation reads "tevt", as
		// written by onSaveInstanceState.
		if (savedInstanceState == null)
			b = getIntent().getBundleExtra("scntxt");
		else
			b = savedInstanceState.getBundle("tevt");

		if (b == null)
		{
			// Without an event, the type dialog opens only on a fresh launch.
			if (savedInstanceState == null)
	      showEventDialog();
		}
		else
		{
			tEvent = new EventInstance(new ElementState(b));

			updateFields(-1);
		}

		boolean requestDefault = true;
		// Category 999 runs its own permission check first; the default check then runs only when
		// that check returns false.
		if (tEvent != null && EventSpecs.getCategoryCode(tEvent.getCode()) == 999)
			requestDefault = !PermissionUtil.check(this, 1, 1719, 1);
		if (requestDefault)
			PermissionUtil.check(this, 0, 1299, 2);

		super.initSpinner(this, 0);
	}

	@Override
	public void onDestroy()
	{
		// Views, samples and the event are dropped so nothing outlives the activity.
		super.onDestroy();
		prioritySpinner = null;
		abortCheckbox = null;
		abortLayout = null;
		priLayout = null;

		samplesX = null;
		samplesY = null;
		samplesZ = null;
		tEvent = null;
	}

	///////////////////////////////////////////////////////////////////
	// accelerometer recording
	///////////////////////////////////////////////////////////////////

	@Override
	public void onSensorChanged(SensorEvent se)
	{
		// The first reading in STATE_IDLE with all three axes non-zero becomes sample one and
		// moves to STATE_RECORDED. Later readings only update the current values that key presses
		// sample.
		sensorX = se.values[SensorManager.DATA_X];
		sensorY = se.values[SensorManager.DATA_Y];
		sensorZ = se.values[SensorManager.DATA_Z];

		if (shakeState == STATE_IDLE)
			if (sensorX != 0 && sensorY != 0 && sensorZ != 0)
			{
				AppUtil.showMessage(this, 49);
				recordSample();
				shakeState = STATE_RECORDED;
			}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	///////////////////////////////////////////////////////////////////
	// / end accelerometer recording
	///////////////////////////////////////////////////////////////////


	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (tEvent != null)
		{
			readFieldsIntoEvent();
			outState.putBundle("tevt", tEvent.serialize(0).toBundle());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke)
	{
		// Back saves. If the save fails, the key is consumed so the activity stays; if it
		// succeeds, the key falls through to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	  	if (!saveAndExit())
	  		return true;
		}
		else if (tEvent == null)
			Logger.error(TAG, "onKeyDown: null tEvent");
		else if (ke == null)
		  Logger.error(TAG, "onKeyDown: null event");
	  else if (tEvent.getCode() == 3000)
	  {
	  	// For event 3000 these keys drive recording: a fresh press (repeat 0) adds a sample once
	  	// recording has started. Holding until the first repeat starts listening when stopped, and
	  	// otherwise stops and converts the samples.
	  	if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_CALL ||
				  keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU ||
				  keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
	  	{
		  	if (ke.getRepeatCount() == 0)
		  	{
			  	if (shakeState == STATE_RECORDED)
						recordSample();
		  	}
				else if (ke.getRepeatCount() == 1)
		  	{
			  	if (shakeState == STATE_STOPPED)
			  		setSensorListening(true);
			  	else
			  	{
			  		AppUtil.vibrate(this, 50L);

			  		setSensorListening(false);

			  		// stop at the first sample that hardly differs from the one before
			  		boolean gotShake = false;
						StringBuilder sb = new StringBuilder(1024);
						// The minimum gap comes from preference accMR and defaults to 3.5.
						final float MR_DEF = 3.5f;
						float minGap = prefs.getFloat("accMR", MR_DEF);
			  		float x, y, z, lastX = 0f, lastY = 0f, lastZ = 0f;
			  		int a;
			  		// The walk stops at the first sample that moved less than minGap on all three
			  		// axes. Example: (0, 9.8, 0) then (4, 9.8, 0) continues, since x moved 4. A
			  		// next sample of (4.1, 9.9, 0.2) moved 0.1, 0.1 and 0.2, so gotShake is set
			  		// and the error is shown.
			  		for (a=0; a < samplesX.size() && !gotShake; a++)
			  		{
			  			x = (Float)samplesX.get(a);
			  			y = (Float)samplesY.get(a);
			  			z = (Float)samplesZ.get(a);
			  			float xGap = 0f, yGap = 0f, zGap = 0f;

			  			if (a > 0)
			  			{
			  				xGap = Math.abs(x - lastX);
			  				yGap = Math.abs(y - lastY);
			  				zGap = Math.abs(z - lastZ);
			  			}
			  			gotShake = a != 0 && (xGap < minGap && yGap < minGap && zGap < minGap);

			  			if (!gotShake)
			  			{
			  				// Each kept sample becomes "x, y, z" with two decimals, joined by
			  				// ",\n", for example "0.00, 9.80, 0.00,\n4.00, 9.80, 0.00".
			  				if (a > 0)
			  					sb.append(",\n");
			  				sb.append(AppUtil.formatFloat(((Float)samplesX.get(a)).floatValue(), 2));
			  				sb.append(", ");
			  				sb.append(AppUtil.formatFloat(((Float)samplesY.get(a)).floatValue(), 2));
			  				sb.append(", ");
			  				sb.append(AppUtil.formatFloat(((Float)samplesZ.get(a)).floatValue(), 2));
			  			}

			  			lastX = x;
			  			lastY = y;
			  			lastZ = z;
						}

			  		if (gotShake)
			  			AppUtil.showError(this, 902);
			  		else if (sb.length() > 1024)
			  			AppUtil.showError(this, 1167);
			  		else
			  		{
			  			AppUtil.showMessage(this, 738, a);
							tEvent.setStringArg(1, sb.toString());
							editors[1].setText(sb.toString());
			  		}
						// Samples are released once converted; the next start creates new lists.
						samplesX = null;
						samplesY = null;
						samplesZ = null;
				  }
		  	}
			}
	  	else
	  		return super.onKeyDown(keyCode, ke);
	  	// Handled keys return true, so the system does not also act on them, for example by
	  	// changing the volume.
	  	return true;
	  }
	  else
	  	return super.onKeyDown(keyCode, ke);
		
		return super.onKeyDown(keyCode, ke);
	}

	@Override
	public void onItemSelected(AdapterView parentView, View childView, int position, long id)
	{
		// Row 2 of event 447 depends on spinner 0, so a selection redraws just that row.
		if (tEvent.getCode() == 447)
			updateFields(2);
	}

	@Override
	public void onNothingSelected(AdapterView parentView)
	{
	}

}
