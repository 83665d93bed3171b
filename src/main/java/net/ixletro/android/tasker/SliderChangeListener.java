/*
 * Bridges a SeekBar to its SliderElement. User drags set the element's value to min plus bar
 * progress, and touch start records the starting bar position and may show values. Touch stop
 * hides values again and fires ValueSelected with old and new values in element units. For
 * example, min 10 with the bar moving from 5 to 20 gives %old_val 15 and %new_val 30.
 */
package net.ixletro.android.tasker;

import android.widget.SeekBar;

final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Bar position at touch start. It is -1 until the first drag.
	 */
	int lastProgress;
	final ElementListener callback;
	final SliderElement slider;
	final ElementEventHandler scene;

	SliderChangeListener(SliderElement slider, ElementListener callback, ElementEventHandler scene) {
		this.slider = slider;
		this.callback = callback;
		this.scene = scene;
		lastProgress = -1;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic changes report fromUser as false, so setProgress in bindView does not
		// overwrite the stored value.
		if (fromUser) {
			slider.setValue(slider.getMin() + progress);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		if (slider.getShowValues() == SliderValueDisplay.WhileChanging)
			slider.getSeekBar().setShowValues(true);
		lastProgress = slider.getSeekBar().getProgress();
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

		if (slider.getShowValues() == SliderValueDisplay.WhileChanging)
			slider.getSeekBar().setShowValues(false);

        if (callback.isListening(ElementEvent.ValueSelected)) {
            slider.fireEvent(scene, ElementEvent.ValueSelected, 
            		new TaskVariable("%old_val", lastProgress + slider.getMin()), 
            		new TaskVariable("%new_val", slider.getSeekBar().getProgress() + slider.getMin()));
        }
	}
}
