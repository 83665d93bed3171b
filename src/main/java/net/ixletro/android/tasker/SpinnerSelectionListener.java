/*
 * Passes a user's spinner choice to the element: the position is applied as the selection and
 * ItemSelected fires with it. Selections the spinner does not mark as user-initiated, such as
 * those from selectIndex, are ignored.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerSelectionListener 
	implements AdapterView.OnItemSelectedListener {

	final SpinnerElement sp;
	final ElementEventHandler scene;
	
	SpinnerSelectionListener(SpinnerElement sp, ElementEventHandler scene) {
		this.sp = sp;
		this.scene = scene;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View view, int pos, long id) {
        if (((MySpinner)parent).isUserInitiated()) {
           	sp.applySelection(pos);
           	sp.fireItemEvent(scene, ElementEvent.ItemSelected, pos);
        }		
	}

	@Override
	public final void onNothingSelected(AdapterView parent) {
	}

}
