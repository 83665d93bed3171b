/*
 * An activity that edits a time range condition. onCreate fills two sets of checkbox, time picker
 * and variable field from the incoming ContextValue. accept builds a new ContextValue from those
 * views and returns it serialized under the same extra, and makeIntent builds the starting intent.
 * Each end comes from either a variable name or a ticked time, and the condition's name is carried
 * over unchanged.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.ArrayList;

/**
 * The time range picker: a start and an end, each a time of day (ticked to count) or the name of
 * a variable holding the time; either may be left out. In: "sTsc" (the time context's state),
 * "dvn" (variable names offered for the variable fields); out: "sTsc".
 */
public class TimeSelect extends MyActivity {

    /** Extra, in and out: the time context's state. */
    static final String EXTRA_CONTEXT = "sTsc";

    private CheckBox fromOn;
    private CheckBox toOn;
    private TimePicker from;
    private TimePicker to;
    private AutoCompleteTextView fromVar;
    private AutoCompleteTextView toVar;
    /**
     * The incoming condition's name, put back on the result; null when started without a
     * condition.
     */
    private String contextName;

    public static Intent makeIntent(ContextValue condition) {
        Intent intent = new Intent();
        // The class name together with R's package targets this activity without needing a
        // Context.
        intent.setClassName(R.class.getPackage().getName(), TimeSelect.class.getName());
        if (condition != null)
            intent.putExtra(EXTRA_CONTEXT, condition.serialize(0).toBundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeselect);

        fromOn = (CheckBox) findViewById(R.id.time_from_on);
        toOn = (CheckBox) findViewById(R.id.time_to_on);
        from = (TimePicker) findViewById(R.id.time_from);
        to = (TimePicker) findViewById(R.id.time_to);
        fromVar = (AutoCompleteTextView) findViewById(R.id.time_from_var);
        toVar = (AutoCompleteTextView) findViewById(R.id.time_to_var);

        // Without the list, the variable fields still take typed names, just without suggestions.
        ArrayList names = getIntent().getStringArrayListExtra("dvn");
        if (names != null) {
            fromVar.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names));
            toVar.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names));
        }

        Bundle state = getIntent().getBundleExtra(EXTRA_CONTEXT);
        // With no incoming state, the boxes stay unticked and the pickers keep their default time.
        if (state != null) {
            ContextValue start = new ContextValue(new ElementState(state));
            contextName = start.getName();
            // Both ends are filled the same way, and a variable name takes precedence over a time.
            fill(fromOn, from, fromVar, start.isFromSet(), start.getFromVar(), start.getFromMinutes(this));
            fill(toOn, to, toVar, start.isToSet(), start.getToVar(), start.getToMinutes(this));
        }
        bind(fromOn, from);
        bind(toOn, to);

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

    /**
     * Minutes since midnight split into hour and minute, so 570 gives 9:30. A negative minute or
     * an unset end leaves the box and picker untouched.
     */
    private void fill(CheckBox on, TimePicker picker, AutoCompleteTextView var, boolean set, String varName, int minute) {
        if (varName != null)
            var.setText(varName);
        else if (set && minute >= 0) {
            on.setChecked(true);
            picker.setCurrentHour(minute / 60);
            picker.setCurrentMinute(minute % 60);
        }
    }

    /** Turning a time ticks its box. */
    private void bind(final CheckBox on, TimePicker picker) {
        // Follows the device's 12/24-hour setting.
        picker.setIs24HourView(DateFormat.is24HourFormat(this));
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            // Any change ticks the box, so touching a picker counts as choosing that time.
            public void onTimeChanged(TimePicker view, int hour, int minute) { on.setChecked(true); }
        });
    }

    /** A variable name wins over the ticked time; neither end set, or a bad variable name, is refused. */
    private void accept() {
        ContextValue condition = new ContextValue();
        String fv = fromVar.getText().toString().trim();
        String tv = toVar.getText().toString().trim();
        // Both names are checked before anything is set, so one bad name refuses the whole result
        // and the screen stays open.
        for (String v : new String[] { fv, tv })
            if (v.length() > 0 && !TaskerVariables.isValidVarName(v)) {
                AppUtil.showError(this, R.string.timeselect_bad_var, v);
                return;
            }
        // A variable end is stored as -1 minutes plus the name. A ticked time is stored as minutes
        // since midnight, so 22:15 gives 1335.
        if (fv.length() > 0)
            condition.setFrom(-1, fv);
        else if (fromOn.isChecked())
            condition.setFrom(from.getCurrentHour() * 60 + from.getCurrentMinute(), null);
        if (tv.length() > 0)
            condition.setTo(-1, tv);
        else if (toOn.isChecked())
            condition.setTo(to.getCurrentHour() * 60 + to.getCurrentMinute(), null);
        // With neither end set, an error is shown and the screen stays open.
        if (!condition.isFromSet() && !condition.isToSet()) {
            AppUtil.showError(this, R.string.timeselect_none);
            return;
        }
        // The condition is built fresh, so the name is all it takes from the incoming state.
        condition.setName(contextName);
        // The result uses the same extra key and bundle form as makeIntent, so the caller reads it
        // back the same way.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTEXT, condition.serialize(0).toBundle()));
        finish();
    }
}
