/*
 * A slider element backed by a MySeekBar. Properties hold orientation (int 1), minimum (2),
 * maximum (3), initial value (4), value display mode (5) and thumb image (6). The progress field
 * keeps the current value in element units, while the bar works in offsets from 0 to max minus
 * min, so each hand-off adds or subtracts the minimum. SliderChangeListener writes progress back
 * on user drags and fires ValueSelected.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class SliderElement extends Element implements ElementHost {

	
    protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, 1298, "sename:1", 0, 0, 1104, "", 0, 0, 360, "", 0, 0, 1017, "", 0, 0,
            1171, "", 0, 0, 1571, "", 0, 4, 452, "", 0);

    private static final int[] ids = { 403 };
    private static final ElementEvent[] events = {ElementEvent.ValueSelected};

    public SliderElement(ElementState state) {
    	super(ElementType.SLIDER, state, "SliderElement", 1);
    	// The field initializer for progress runs before this constructor body, so this assignment
    	// wins.
    	progress = getInt(4);
    }
    
    public SliderElement() {
    	super(ElementType.SLIDER);
    	// a new slider runs over the bar's own default range, 0..100
    	setInt(3, 100);
    	progress = getInt(4);
    }
    
	@Override
    public final Element copy(boolean withState) {
        return new SliderElement(serialize(0));
    }

    
	@Override
	public final View createView(Context context, int width) {
		return new MySeekBar(context);
	}

	@Override
	public final String getLabel(Context context) {
		// Reads the live bar, shifted by the minimum, when bound; otherwise returns the stored
		// value.
		return String.valueOf(isBound() ? ((MySeekBar) getBoundView()).getProgress() + getInt(2) : progress);
	}

	/**
	 * The bar maximum: with min 20 and max 120, the bar runs 0 to 100.
	 */
	private int getRange() { return getInt(3) - getInt(2); }
	
	@Override
	public final void bindView(Context context, VarScope vars,
			int buildOrRunModeFlags) {
		MySeekBar slider = (MySeekBar) getBoundView();
		slider.setOrientation(Orientation.values()[getInt(1)]);
		slider.setScale(getScale());
		slider.setMax(getRange());
		slider.setMyMin(getInt(2));
		// Bit 2 of the flags marks read-only. The thumb is then parked at mid-range, for example
		// 50 for range 100, instead of the stored value.
		boolean ro = (buildOrRunModeFlags & 2) != 0;
		setInputDisabled(ro);
		slider.setEnabled(!ro);
		
		if (ro) {
			slider.setProgress(getRange() / 2);
		} else {
			// Converts to a bar offset: value 70 with min 20 puts the bar at 50.
			slider.setProgress(progress - getInt(2));
		}
	
		slider.setIndicatorTextSize(toPixels(16));
		slider.setShowValues(getShowValues() == SliderValueDisplay.Always);

    	// A custom thumb is rendered within the element's maximum size. If rendering yields null,
    	// the thumb is left as it was.
    	if (hasCustomThumb()) {
			Drawable drawable = getProperty(6).getDrawable(context);
			String label = "sliderElement/" + getDisplayTypeName();
			Bitmap bitmap = BitmapUtils.render(context, drawable, getMaxWidth(), getMaxHeight(), label);
			if (bitmap != null) slider.setThumb(new BitmapDrawable(context.getResources(), bitmap));
    	} else {
    		slider.setThumb(context.getResources().getDrawable(R.drawable.cust_scrubber_normal));
    	}
	}

	
	public final void setValue(int n) {
		// Not clamped to min..max. SliderChangeListener calls it with min plus bar progress.
		progress = n; 
	}

	public final SliderValueDisplay getShowValues() { return SliderValueDisplay.values()[getInt(5)]; }
	public final MySeekBar getSeekBar() { return (MySeekBar) getBoundView(); }
	public final int getMax() { return getInt(3); }
	public final int getMin() { return getInt(2); }

	public final ImageRef getThumbSpec() { return getProperty(6); }

	public final boolean hasCustomThumb() { return !getProperty(6).isEmpty(); }
	
	@Override
	public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {
        ((MySeekBar)getBoundView()).setOnSeekBarChangeListener(new SliderChangeListener(this, captureHost, scene));
	}

	@Override
	public final String[] getOptionNames(Resources res, int optionIdx) {
		// Option 5 labels follow SliderValueDisplay order; option 1 names come from MySeekBar.
		if (optionIdx == 5) return ResourceStrings.getStrings(res, labelIds);
		if (optionIdx == 1) return MySeekBar.getOptionNames(res);
		return null;
	}

	
	@Override
	protected final ElementSpec getSpec() { return defaultSpec; }

	public static String getElementName() { return "SliderElement"; }
	public static int getVersion() { return 1; }

	@Override
	public final View getView() { return getBoundView(); }

	@Override
	public final int[] getIds() { return ids; }

	@Override
	public final ElementEvent[] getEvents() { return events; }

	@Override
	public final int getDefaultWidth(int bits) { return 150; }
	@Override
	public final int getDefaultHeight(int bits) { return 48; }
	
	/**
	 * Three labels, one per SliderValueDisplay constant, by ordinal.
	 */
	private static final int[] labelIds = { 1210, 1508, 384 };
	
	@Override
	public final ElementState serialize(int mode) {
		ElementState ss = new ElementState("SliderElement", 1);
		super.saveState(ss, mode);
		return ss;
	}
	
	/**
	 * Current value in element units, not a bar offset.
	 */
	private int progress = 0;
}
