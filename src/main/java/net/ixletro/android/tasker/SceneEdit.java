/*
 * Edits one scene in an activity. onCreate finds or builds the scene, refresh draws its elements
 * on a canvas and lists them, and a tapped row opens showProperties, whose dialog fields
 * applyProperties later reads back by position. The fields, choices and consume members are state
 * shared by those two methods and are rebuilt on every showProperties, so applyProperties must run
 * against the dialog that filled them. Add goes through newElement, which other code can also
 * call, and every change ends in refresh. Back runs save, which puts the scene in the store and
 * sets the activity result before finishing.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The scene editor. In: "name" (the scene; a new one when the store has none of that name), "el"
 * (an element's XML: its properties are opened), "flags" (16: a built-in scene, whose elements
 * can't be added or deleted). The scene is drawn at its size with its elements in place (drag one
 * to move it) above the list of its elements; a row opens the element's properties (name,
 * place and size, text, range, items, image, content, colours, the task each of its events runs)
 * with Delete. The Properties row holds the scene's size, display mode, theme, title and
 * background, and its key filter (keys, whether they are consumed, the task they run) is the row
 * under it. Back saves the scene into Main's store and answers "sc" (the scene's name).
 */
public class SceneEdit extends MyActivity {

	private static final String TAG = "SceneEdit";
	/**
	 * Bit in the "flags" extra that marks a built-in scene; it disables Add and Delete and stops
	 * onCreate from adding a Properties element.
	 */
	private static final int FLAG_BUILT_IN = 16;
	/**
	 * Size, in every orientation, of a scene that onCreate makes from nothing.
	 */
	private static final int NEW_WIDTH = 320;
	private static final int NEW_HEIGHT = 480;
	/** What Add offers, in this order (a scene has one Properties, made with it). */
	static final ElementType[] ADDABLE = { ElementType.BUTTON, ElementType.TEXT, ElementType.TEXTEDIT, ElementType.IMAGE,
			ElementType.MENU, ElementType.WEB, ElementType.RECT, ElementType.SLIDER, ElementType.SPINNER, ElementType.KEYFILTER };
	/**
	 * The one event edited for a key filter; its task lives on the scene's Properties, not on the
	 * filter.
	 */
	private static final ElementEvent[] KEY_EVENT = { ElementEvent.Key };

	ContextStore store;
	/**
	 * The scene being edited; it reaches the store only through save.
	 */
	Scene scene;
	int flags;
	FrameLayout canvas;
	ListView elementList;
	/**
	 * Parallel to the list rows: position i in elementList is rows.get(i), which includes a key
	 * filter row that is not one of the scene's elements.
	 */
	final List<Element> rows = new ArrayList<Element>();
	/** The open properties dialog and its fields (name, geometry, then per element kind). */
	AlertDialog propsDialog;
	final List<EditText> fields = new ArrayList<EditText>();
	/** Its choices (the scene's display mode and theme) and the key filter's Consume Keys. */
	final List<Spinner> choices = new ArrayList<Spinner>();
	/**
	 * Set only while a key filter's dialog is open; applyProperties takes it being non-null to
	 * mean a key filter is being edited.
	 */
	CheckBox consume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sceneedit);
		store = MacroEdit.getStore(this);
		Intent in = getIntent();
		String name = in.getStringExtra("name");
		flags = in.getIntExtra("flags", 0);
		// A stored scene wins over a built-in one of the same name. A built-in name that is not in
		// the store is built by ActionSpecs, and anything else (or a build that gives null) falls
		// through to a new empty scene.
		Scene stored = name == null ? null : store.getScene(name);
		if (stored != null)
			scene = stored.copy();
		else if (name != null && SceneUtils.isBuiltIn(name))
			scene = ActionSpecs.createNamedView(this, name);
		if (scene == null) {
			// A null or empty name gives a scene called "Scene", sized 320 by 480 in every
			// orientation.
			scene = new Scene(TextUtils.isEmpty(name) ? "Scene" : name);
			for (Orientation o : Orientation.values())
				scene.setSize(o, NEW_WIDTH, NEW_HEIGHT);
		}
		// Every editable scene gets a Properties element so its size, mode and theme can be
		// edited; a built-in scene that has none stays without one.
		if (scene.getProperties() == null && (flags & FLAG_BUILT_IN) == 0)
			scene.addElement(new PropertiesElement(scene.getName()));
		((TextView) findViewById(R.id.scene_name)).setText(scene.getName());
		canvas = (FrameLayout) findViewById(R.id.scene_canvas);
		elementList = (ListView) findViewById(R.id.element_list);
		elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				showProperties(rows.get(position));
			}
		});
		View add = findViewById(R.id.button_add_element);
		// Add is disabled for built-in scenes, which matches the Delete button that showProperties
		// leaves out for them.
		add.setEnabled((flags & FLAG_BUILT_IN) == 0);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddMenu();
			}
		});
		refresh();
		String xml = in.getStringExtra("el");
		if (xml != null) {
			try {
				// Only the name is taken from the element XML, and the element of this scene with
				// that name is opened. A name not in the scene or a nameless element opens
				// nothing, and XML that throws a RuntimeException is only logged.
				Element wanted = Element.fromState(ElementState.fromXml(xml));
				Element e = wanted.getName() == null ? null : scene.getElement(wanted.getName());
				if (e != null)
					showProperties(e);
			} catch (RuntimeException e) {
				Logger.warn(TAG, "el: " + e.getMessage());
			}
		}
	}

	/** Redraws the scene and its element list. */
	void refresh() {
		// Everything is rebuilt from the scene on each call, so a change to the scene shows only
		// after refresh runs.
		canvas.removeAllViews();
		// The editor always draws the portrait layout; landscape positions change only through
		// moveBy and applyProperties.
		Orientation o = Orientation.Port;
		scene.setCurrentOrientation(o);
		canvas.setMinimumWidth(scene.getWidth(o));
		canvas.setMinimumHeight(scene.getHeight(o));
		rows.clear();
		List<String> labels = new ArrayList<String>();
		for (Object obj : scene.getElements()) {
			final Element e = (Element) obj;
			rows.add(e);
			labels.add(e.getDescription(getResources()));
			Element filter = e.getEventElement(ElementEvent.Key);
			// A Properties element's key filter is listed right after it, so that row opens the
			// filter's own dialog even though the filter is not in the scene's element list.
			if (e instanceof PropertiesElement && filter != null) {
				rows.add(filter);
				labels.add(getString(R.string.scene_type_keyfilter) + ": " + filter.getLabel(this));
			}
			View v = e.makeView(this, null, 2, null, null);
			// An element whose makeView returns null is listed but not drawn.
			if (v == null)
				continue;
			canvas.addView(v, SceneRuntime.layoutParams(e, o));
			v.setOnTouchListener(new View.OnTouchListener() {
				float lastX, lastY;

				public boolean onTouch(View view, MotionEvent ev) {
					// Dragging uses raw screen coordinates, which stay steady while the view
					// itself moves; each move applies only the change since the previous event.
					if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
						lastX = ev.getRawX();
						lastY = ev.getRawY();
					} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
						moveBy(e, Math.round(ev.getRawX() - lastX), Math.round(ev.getRawY() - lastY));
						lastX = ev.getRawX();
						lastY = ev.getRawY();
						view.setLayoutParams(SceneRuntime.layoutParams(e, Orientation.Port));
					}
					// Every touch is consumed here, so the drawn views don't handle touches
					// themselves inside the editor.
					return true;
				}
			});
		}
		elementList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/** Moves the element in both orientations, keeping it inside the scene. */
	void moveBy(Element e, int dx, int dy) {
		for (Orientation o : Orientation.values()) {
			// Clamps x to the range 0 through scene width minus element width. In a scene 320
			// wide, an element 100 wide at x 200 moved by dx 50 gets min(250, 220) = 220, and an
			// element wider than the scene ends up at 0.
			e.setX(o, Math.max(0, Math.min(e.getX(o) + dx, scene.getWidth(o) - e.getWidth(o))));
			e.setY(o, Math.max(0, Math.min(e.getY(o) + dy, scene.getHeight(o) - e.getHeight(o))));
		}
	}

	void showAddMenu() {
		String[] names = new String[ADDABLE.length];
		// getNameIds is indexed by ordinal, so the labels follow ADDABLE's order and the tapped
		// index maps straight back to ADDABLE[which].
		int[] ids = ElementType.getNameIds();
		for (int i = 0; i < names.length; i++)
			names[i] = getString(ids[ADDABLE[i].ordinal()]);
		new AlertDialog.Builder(this).setTitle(R.string.scene_edit_add).setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				addElement(ADDABLE[which]);
			}
		}).show();
	}

	/**
	 * Adds an element of the type under the others, named after its type and number; a key filter
	 * becomes the scene's (replacing any it had).
	 */
	Element addElement(ElementType type) {
		Element e = newElement(this, type, scene);
		// A key filter is not a scene element: it hangs on the Properties under the Key event and
		// replaces any filter already there, so this branch needs a Properties element (Add is
		// disabled for built-in scenes, which may lack one).
		if (e instanceof KeyFilterElement)
			scene.getProperties().setEventElement(ElementEvent.Key, e);
		else
			scene.addElement(e);
		refresh();
		return e;
	}

	/**
	 * A new element of the type (of those Add offers; others give a rectangle) for the scene: named
	 * after its type and the first free number, at its default size, at the left under the
	 * scene's elements (a key filter has no name or place). Not yet added.
	 */
	static Element newElement(android.content.Context context, ElementType type, Scene scene) {
		Element e;
		switch (type) {
		case BUTTON: e = new ButtonElement(""); break;
		case TEXT: e = new TextElement(""); break;
		case TEXTEDIT: e = new TextEditElement(""); break;
		case SLIDER: e = new SliderElement(); break;
		case SPINNER: e = new SpinnerElement(context); break;
		case IMAGE: e = new ImageElement(""); break;
		case MENU: e = new MenuElement("", new Scene("Item")); break;
		case WEB: e = new WebElement(""); break;
		case KEYFILTER: return new KeyFilterElement();
		default: e = new RectElement(new RectShape()); break;
		}
		String base = e.getDisplayTypeName();
		// Counting starts at 1 and takes the first unused name. With Button1 and Button2 in the
		// scene a new button is Button3, and a gap such as a missing Button1 is filled first.
		int n = 1;
		while (scene.hasElement(base + n))
			n++;
		e.setString(0, base + n);
		// The greatest portrait bottom among the elements (0 for an empty scene) becomes the new
		// element's top in every orientation.
		int bottom = 0;
		for (Object obj : scene.getElements())
			bottom = Math.max(bottom, ((Element) obj).getBottom(Orientation.Port));
		for (Orientation o : Orientation.values()) {
			// The size is capped to the scene, and y is clamped so the element stays inside. In a
			// scene 480 high, an element 100 high under a bottom of 450 lands at y 380, not 450.
			e.setWidth(o, Math.min(e.getDefaultWidth(0), scene.getWidth(o)));
			e.setHeight(o, Math.min(e.getDefaultHeight(0), scene.getHeight(o)));
			e.setX(o, 0);
			e.setY(o, Math.max(0, Math.min(bottom, scene.getHeight(o) - e.getHeight(o))));
		}
		// A text element starts out showing its own name as its text.
		if (e instanceof TextElement)
			((TextElement) e).setText(e.getName());
		return e;
	}

	/**
	 * Adds a label and a one-line edit to the box and appends the edit to fields; the order of
	 * these calls decides the index at which applyProperties reads the value back.
	 */
	private EditText field(LinearLayout box, String label, String value) {
		TextView t = new TextView(this);
		t.setText(label);
		box.addView(t);
		EditText et = new EditText(this);
		et.setSingleLine(true);
		et.setText(value);
		box.addView(et);
		fields.add(et);
		return et;
	}

	/** A choice among the slot's option names, set to the slot's value. */
	private void choice(LinearLayout box, Element e, int slot) {
		TextView t = new TextView(this);
		t.setText(label(e.getSpec().getLabelId(slot)));
		box.addView(t);
		// The slot number is kept in the spinner's tag, so applyProperties can write the selection
		// back without knowing which slot each spinner edits.
		Spinner sp = new Spinner(this);
		sp.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, e.getOptionNames(getResources(), slot)));
		// The slot's int value is used as the list position, so the stored value is the option's
		// index in getOptionNames.
		sp.setSelection(e.getInt(slot));
		sp.setTag(slot);
		box.addView(sp);
		choices.add(sp);
	}

	private String label(int id) {
		return ResourceStrings.getString(getResources(), id, null);
	}

	/**
	 * The slots edited as text: a text's text (and a button's background colour and icon), an
	 * image, a web view's content, a spinner's or menu's items, a key filter's keys, the scene's
	 * title and background colour.
	 */
	private static int[] textSlots(Element e) {
		// Each array's order is the order in which the fields appear and are read back; the
		// Properties' two slots come after its size field.
		if (e instanceof PropertiesElement)
			return new int[] { 4, 2 };
		if (e instanceof KeyFilterElement)
			return new int[] { 0 };
		if (e instanceof ButtonElement)
			return new int[] { 1, 3, 6 };
		if (e instanceof TextElement || e instanceof ImageElement)
			return new int[] { 1 };
		if (e instanceof WebElement || e instanceof SelectElement)
			return new int[] { 2 };
		return new int[0];
	}

	/**
	 * The element's properties: name, "x,y,width,height", then its text slots (textSlots), its
	 * "min,max", orientation and value display (slider), its fill and stroke colours (rectangle),
	 * whether its keys are consumed (key filter), and the task of each of its events (a key
	 * filter's is the scene's Key task).
	 * The scene's Properties have its "width,height", display mode and theme instead of a name
	 * and place.
	 */
	void showProperties(final Element e) {
		// Resets the shared lists first, because fields left over from an earlier dialog would
		// shift every index applyProperties reads.
		fields.clear();
		choices.clear();
		consume = null;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		Orientation o = Orientation.Port;
		// Field order here must match applyProperties: size, or name and geometry, then the text
		// slots, then the range or the two colours, then one task per event. Spinners and the
		// checkbox are kept apart and don't count toward that order.
		if (e instanceof PropertiesElement) {
			field(box, getString(R.string.scene_edit_size), scene.getWidth(o) + "," + scene.getHeight(o));
			choice(box, e, 0);
			choice(box, e, 3);
		} else if (e.getName() != null) {
			field(box, getString(R.string.scene_edit_name), e.getName());
			field(box, getString(R.string.scene_edit_geometry), e.getX(o) + "," + e.getY(o) + "," + e.getWidth(o) + "," + e.getHeight(o));
		}
		// Select elements label their items field with a fixed string instead of the slot's label.
		// An icon slot is shown as the text of its property object, and any other slot as its
		// string.
		for (int slot : textSlots(e))
			field(box, e instanceof SelectElement ? getString(R.string.scene_edit_items) : label(e.getSpec().getLabelId(slot)),
					e.getSpec().getKind(slot) == ElementSpec.KIND_ICON ? e.getProperty(slot).toString() : e.getString(slot));
		if (e instanceof SliderElement) {
			field(box, getString(R.string.scene_edit_range), e.getInt(2) + "," + e.getInt(3));
			choice(box, e, 1);
			choice(box, e, 5);
		} else if (e instanceof RectElement) {
			field(box, label(1521), ColorUtils.toHexString(((RectElement) e).getRectShape().getFillColor()));
			field(box, label(357), ColorUtils.toHexString(((RectElement) e).getRectShape().getStrokeColor()));
		} else if (e instanceof KeyFilterElement) {
			// Consume Keys is a checkbox rather than a field, so it does not shift the field
			// indices; its state comes from isInverted.
			consume = new CheckBox(this);
			consume.setText(R.string.scene_slot_inverted);
			consume.setChecked(((KeyFilterElement) e).isInverted());
			box.addView(consume);
		}
		// A key filter's event task is read from and written to the scene's Properties, and the
		// Properties dialog itself edits no event tasks.
		final Element owner = e instanceof KeyFilterElement ? scene.getProperties() : e;
		final ElementEvent[] events = e instanceof KeyFilterElement ? KEY_EVENT
				: e instanceof PropertiesElement ? new ElementEvent[0] : e.getEvents();
		for (ElementEvent ev : events) {
			String task = owner.getEventTask(ev);
			field(box, getString(R.string.scene_edit_task, ev.name()), task == null ? "" : task);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(box);
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.scene_edit_props).setView(scroll)
				.setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);
		// Delete is offered only for scenes that are not built in and never for the Properties.
		// For a key filter it clears the Properties' Key event instead of removing anything from
		// the element list.
		if ((flags & FLAG_BUILT_IN) == 0 && !(e instanceof PropertiesElement))
			b.setNeutralButton(R.string.button_label_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					if (e instanceof KeyFilterElement)
						owner.setEventElement(ElementEvent.Key, null);
					else
						scene.getElements().remove(e);
					refresh();
				}
			});
		// The OK listener must be set after show(), because getButton returns the dialog's buttons
		// only once it has been shown; the null listener given to the builder would dismiss the
		// dialog on every tap.
		propsDialog = b.show();
		// OK closes the dialog only when the values are taken
		propsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (applyProperties(e, owner, events)) {
					propsDialog.dismiss();
					refresh();
				} else
					AppUtil.toast(SceneEdit.this, getString(R.string.scene_edit_bad), android.widget.Toast.LENGTH_SHORT);
			}
		});
	}

	/** Takes the properties dialog's fields into the element; false (nothing changed) when one isn't valid. */
	boolean applyProperties(Element e, Element owner, ElementEvent[] events) {
		// next walks the fields in the order showProperties added them.
		int next = 0;
		String name = null;
		int[] g = null;
		int[] size = null;
		// All checks come before the first write further down, so a bad field returns false with
		// the scene and element untouched. The size must be two positive numbers, such as
		// "320,480"; "320" or "0,480" fails.
		if (e instanceof PropertiesElement) {
			size = ints(fields.get(next++), 2);
			if (size == null || size[0] <= 0 || size[1] <= 0)
				return false;
		} else if (e.getName() != null) {
			name = fields.get(next++).getText().toString().trim();
			Element other = scene.getElement(name);
			// The name must be non-empty after trimming and not used by another element; keeping
			// the element's own name is allowed.
			if (name.length() == 0 || (other != null && other != e))
				return false;
			g = ints(fields.get(next++), 4);
			// Geometry is "x,y,width,height" with a positive width and height; x and y are clamped
			// later.
			if (g == null || g[2] <= 0 || g[3] <= 0)
				return false;
		}
		int[] slots = textSlots(e);
		// The range or colour fields sit right after the text slots, so their index is worked out
		// here, before next has moved past the slots.
		int after = next + slots.length;
		int[] range = null;
		int[] colours = null;
		if (e instanceof SliderElement) {
			range = ints(fields.get(after), 2);
			// The minimum must be strictly below the maximum: "0,10" passes and "5,5" fails.
			if (range == null || range[0] >= range[1])
				return false;
		} else if (e instanceof RectElement) {
			colours = new int[2];
			for (int i = 0; i < 2; i++) {
				try {
					// Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
					// IllegalArgumentException on anything else, which fails the whole apply.
					colours[i] = Color.parseColor(fields.get(after + i).getText().toString().trim());
				} catch (IllegalArgumentException x) {
					return false;
				}
			}
		}
		if (size != null) {
			for (Orientation o : Orientation.values()) {
				// A new size applies to every orientation, and updateLayout runs for each one
				// after it.
				scene.setSize(o, size[0], size[1]);
				scene.updateLayout(o);
			}
		}
		// Each spinner writes its selected position into the slot held in its tag; only the
		// Properties and slider dialogs have spinners.
		for (Spinner sp : choices)
			e.setInt((Integer) sp.getTag(), sp.getSelectedItemPosition());
		if (name != null) {
			e.setString(0, name);
			for (Orientation o : Orientation.values()) {
				// Width and height are capped to each orientation's scene size first, so the
				// position clamp uses the final size. A 400-wide element in a 320-wide scene
				// becomes 320 wide at x 0.
				e.setWidth(o, Math.min(g[2], scene.getWidth(o)));
				e.setHeight(o, Math.min(g[3], scene.getHeight(o)));
				e.setX(o, Math.max(0, Math.min(g[0], scene.getWidth(o) - e.getWidth(o))));
				e.setY(o, Math.max(0, Math.min(g[1], scene.getHeight(o) - e.getHeight(o))));
			}
		}
		// next now points just past the name and geometry (or the size), which is where the text
		// slots begin.
		for (int slot : slots) {
			String value = fields.get(next++).getText().toString();
			if (e.getSpec().getKind(slot) == ElementSpec.KIND_ICON)
				e.setObject(slot, new ImageRef(value.trim()));
			else
				e.setString(slot, value);
		}
		// A select element reloads its items after its slots are written, so the reload sees the
		// new text.
		if (e instanceof SelectElement)
			((SelectElement) e).loadItems(this);
		if (range != null) {
			e.setInt(2, range[0]);
			e.setInt(3, range[1]);
			// The current value in slot 4 is pulled into the new range: with a range of 0,10 a
			// value of 15 becomes 10.
			e.setInt(4, Math.max(range[0], Math.min(e.getInt(4), range[1])));
			// next steps past the one range field so that the event tasks are read from the right
			// index.
			next++;
		} else if (colours != null) {
			((RectElement) e).getRectShape().setFillColor(colours[0]);
			((RectElement) e).getRectShape().setStrokeColor(colours[1]);
			// The colours go both to the shape and to int slots 6 and 7.
			e.setInt(6, colours[0]);
			e.setInt(7, colours[1]);
			next += 2;
		}
		// consume is non-null only in a key filter dialog; slot 1 gets 1 when the box is checked
		// and 0 otherwise.
		if (consume != null)
			e.setInt(1, consume.isChecked() ? 1 : 0);
		// Each event task is the trimmed text; an empty field is written as an empty string, not
		// null.
		for (ElementEvent ev : events)
			owner.setEventTask(ev, fields.get(next++).getText().toString().trim());
		return true;
	}

	/** The field's comma-separated whole numbers, exactly n of them; null otherwise. */
	private static int[] ints(EditText et, int n) {
		// String.split drops trailing empty parts, so "1,2," counts as two numbers. Spaces around
		// each part are trimmed, so " 10, 20" gives {10, 20}, while a part that is not a whole
		// number gives null.
		String[] parts = et.getText().toString().split(",");
		if (parts.length != n)
			return null;
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			Integer v = AppUtil.toInteger(parts[i].trim());
			if (v == null)
				return null;
			r[i] = v;
		}
		return r;
	}

	/** Puts the scene into the store and answers with its name. */
	void save() {
		store.addScene(scene);
		store.entityChanged(scene);
		Intent result = new Intent();
		result.putExtra("sc", scene.getName());
		// The relaunch code is passed back as it was received, or -1 when the caller gave none.
		result.putExtra(EXTRA_RELAUNCH_CODE, getIntent().getIntExtra(EXTRA_RELAUNCH_CODE, -1));
		setResult(RESULT_OK, result);
	}

	@Override
	public void onBackPressed() {
		// Back always saves the scene before finishing.
		save();
		finish();
	}
}
