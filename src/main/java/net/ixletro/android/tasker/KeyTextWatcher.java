/*
 * Keeps the Licence screen's validate button label in step with the key field, switching between
 * two labels after every edit.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the Licence screen's key field: once a key is typed the validate button checks it
 * (label 1325); with the field empty again it shows the licence info (label 1087). A revalidate
 * button (1204) is left as it is.
 */
class KeyTextWatcher implements TextWatcher
{
	private final Licence licence;

	KeyTextWatcher(Licence licence)
	{
		this.licence = licence;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Before the button exists there is nothing to update.
		if (licence.validateButton == null)
			return;
		String label = licence.validateButton.getText().toString();
		String info = ResourceStrings.get(licence, 1087);
		String validate = ResourceStrings.get(licence, 1325);
		// Only a button that currently shows one of these two labels is changed, so any other
		// label is left alone. Text made only of whitespace counts as empty because it is trimmed.
		if (label.equals(info) || label.equals(validate))
			licence.validateButton.setText(s.toString().trim().length() == 0 ? info : validate);
	}
}
