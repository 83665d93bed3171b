/*
 * Button listener that hands every click to the static Licence.validateKeyClicked, together with
 * the Licence screen it was built for. The clicked View is not used.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * The Licence screen's validate button: shows the licence info, revalidates, or checks the typed
 * key, as the button's label says (Licence.validateKeyClicked).
 */
class ValidateClickListener implements View.OnClickListener
{
	private final Licence licence;

	ValidateClickListener(Licence licence)
	{
		this.licence = licence;
	}

	@Override
	public void onClick(View v)
	{
		Licence.validateKeyClicked(licence);
	}
}
