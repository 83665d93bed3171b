/*
 * A dropdown list element built on SelectElement's items and selection. On each bind, bindView
 * reloads items when needsReload is set, creates and configures the adapter on the first bind,
 * then makes the spinner show the first stored selection. Stored selection positions are one-based
 * while spinner rows are zero-based, so position 3 in the list shows row 2. User choices come back
 * through SpinnerSelectionListener. selectIndex clears the spinner's user-initiated flag so its
 * own selections do not raise ItemSelected.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Spinner;

import java.util.List;

public class SpinnerElement extends SelectElement implements ElementHost {

	protected static final ElementSpec defaultSpec = new ElementSpec(4, 1, 1298, "sename:1", 0, 0, 1755, "", 0, 1, 1767, "var:1", 0, 6, 1589, "",
            0, 1, 1012, "col:1:?", 0);

	private final static int[] ids = { 372 };
	private final static ElementEvent[] events = { ElementEvent.ItemSelected };
	
    public static String getElementName() { return "SpinnerElement"; }
    public static int getVersion() { return 1; }
	
	public SpinnerElement(ElementState state) {
		super(ElementType.SPINNER, state, "SpinnerElement", 1);
	}

	/** 
	 * create empty spinner with default spec
	 * @param context
	 */
	public SpinnerElement(Context context) {
		super(ElementType.SPINNER);
		// Text format 3 styles the items and sets the default size. An undefined format is
		// replaced by the app default.
		if (!getTextFormat(3).isDefined()) setObject(3, ElementDefaults.getDefault(context));
	}

	@Override
	public final View createView(Context context, int width) {
        return new MySpinner(context, Spinner.MODE_DROPDOWN);
	}

    @Override
    public final Element copy(boolean withState) {
        return new SpinnerElement(serialize(0));
    }

	@Override
	public final void bindView(Context context, VarScope vars, int buildOrRunModeFlags) {
		Spinner spinner = (MySpinner) getBoundView();

        // Bit 2 of the flags locks the spinner against input.
        boolean locked = (buildOrRunModeFlags & 2) != 0;
        boolean needToSelect = false;
        if (needsReload) {
        	// The position is read before loadItems replaces the children. After clamping, only
        	// positions above 0 are applied again: old position 5 with three items becomes 2,
        	// while an empty list gives -1 and nothing is set.
        	int oldSelectedPosition = spinner.getSelectedItemPosition();
        	loadItems(context);
			// keep the previous selection within the reloaded items
			if (oldSelectedPosition >= children.size()) oldSelectedPosition = children.size() - 1; 
	        if (oldSelectedPosition > 0) {
	        	setSelectionPosition(oldSelectedPosition);
	        } 

        	needToSelect = true;
            needsReload = false;
        }

        // First bind only. The adapter is built in edit mode when locked and live mode otherwise,
        // and on Lollipop and later the background colour comes from string 4 after variable
        // substitution.
        if (adapter == null) {
        	createAdapter(context, null, locked ? ElementMode.DisplayEdit : ElementMode.DisplayLive, getVariables());
            adapter.setInputMode(InputMode.None);
            setItemScale(getScale());
            spinner.setAdapter(adapter);
            spinner.setGravity(Gravity.CENTER);
            if (ApiCompat.isJellyBeanOrLater()) {
            	ApiCompat.setDropDownWidth(spinner, -1);
            }
            if (ApiCompat.isLollipopOrLater()) {
                ApiCompat.setBackground(spinner, new ColorDrawable(ColorUtils.toColorInt(Element.resolveVars(context, getString(4), getVariables()))));
            }
            // If there are items but none is selected, the first one is selected.
            needToSelect = getItemCount() > 0 && getSelectedCount() == 0;
            if (needToSelect) {
            	applySelection(0);
            }
        } else {
        	// With an existing adapter, a reload only signals that the data changed.
        	if (needToSelect) adapter.notifyDataSetChanged();
        }

        List<Integer> selectedPositions = getSelectionList();
        if (selectedPositions.size() > 0) {
        	// Converts the first one-based selection to a spinner row. The spinner moves only if
        	// the row differs, without animation.
        	int idx = selectedPositions.get(0) - 1;
        	if (idx != spinner.getSelectedItemPosition()) spinner.setSelection(idx, false);
        }

        if (locked) {
            spinner.setEnabled(false);
            setInputDisabled(true);
        }
		
	}

	@Override
	public final void attachListener(ElementEventHandler scene, ElementListener captureHost) {
    	MySpinner spinner = (MySpinner) getBoundView();
   		if (spinner != null) spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, scene));
	}

	@Override
	public final boolean matchesFilter(String filterText, String filterMode) {
		return super.matchesFilter(filterText, filterMode) || TaskerVariables.containsVarRef(getString(4), filterText, true);
	}

	@Override
	public final ElementEvent[] getEvents() {
		return events;
	}
	
    public final boolean selectIndex(int index) {
        // Clearing the flag first makes SpinnerSelectionListener ignore the selection callback
        // that follows.
        if (isBound()) {
        	((MySpinner)getBoundView()).clearUserInitiated();
        }
        return super.applySelection(index);
    }

	@Override
	public final TextFormat getItemFormat() {
		return getTextFormat(3);
    }

	@Override
	public final void refresh() {
        // Does nothing until the element is ready and has an adapter.
        if (!isReady() || adapter == null) return;
        adapter.notifyDataSetChanged();
	}

    @Override
    public final InputMode getInputMode() { return InputMode.Single; }

    
	@Override
	public final double applyScale(double scale) {
		double f = super.applyScale(scale);
        // Rows are redrawn so they pick up the new scale.
        if (adapter != null) adapter.notifyDataSetChanged();
		return f;
	}

	@Override
	protected final ElementSpec getSpec() { return defaultSpec; }

	@Override
	public final int getDefaultWidth(int spanFlags) {
		// The default size follows text format 3.
		return getTextFormat(3).getWidth();
	}

	@Override
	public final int getDefaultHeight(int spanFlags) {
		return getTextFormat(3).getHeight();
	}

	@Override
	public final int getFirstInputId() { return 1; }
	@Override
	public final int getSecondInputId() { return 2; }
	@Override
	public final int getThirdInputId() {
		return 3; 
	}

	@Override
	public final View getView() {
		return getBoundView();
	}

	@Override
	public final int[] getIds() {
		return ids;
	}

	@Override
	public final ElementState serialize(int mode) {
		ElementState ss = new ElementState("SpinnerElement", 1);
		super.saveState(ss, mode);
		return ss;
	}
}
