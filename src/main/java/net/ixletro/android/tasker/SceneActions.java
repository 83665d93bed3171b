/*
 * Every action reaches the UI through SceneRuntime.onMain, which runs a Callable on the main
 * thread while the task thread waits for its result. Waits that follow, for Show Scene or for a
 * panel to end, poll every 20 ms on the task thread with service.sleepFor and stop early when it
 * returns false. runOnMain first handles whole-scene actions (create, show, hide, destroy, test),
 * then Element Create, and then applies each other element action to every element whose name
 * matches the glob in argument 1. showPanel runs showPanelOnce once or twice, sharing the first
 * array between rounds and rememberedLockCode between runs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the scene actions (category 102) for ExecuteService through SceneRuntime, and shows the
 * app's own scenes for the Alert and Variable actions that use one (showPanel). Zoom widget actions
 * (category 125) act on another app's widgets, and the map element actions (60, 63, 64) on a map
 * service this device lacks: they fail here with the reason logged. The work is
 * done on the main thread, the task waiting for it.
 */
final class SceneActions {

	private static final String TAG = "SceneActions";

	private SceneActions() {
	}

	static boolean run(final ExecuteService service, final Action action, final Bundle vars) throws Exception {
		// Zoom widget actions fail before any main-thread work, with the action's name in the log.
		if (ActionSpecs.getActionCategory(action.getCode()) == 125) {
			Logger.warn(TAG, ActionSpecs.getActionName(action.getCode()) + ": no Zoom widgets on this device");
			return false;
		}
		// Blocks this task thread until runOnMain has finished on the main thread.
		boolean ok = SceneRuntime.onMain(new Callable<Boolean>() {
			public Boolean call() {
				return runOnMain(service, action, vars);
			}
		});
		// Show Scene without Continue Task Immediately (6) waits until the scene is hidden or destroyed
		if (ok && action.getCode() == 47 && !action.getBoolArg(6).getValue()) {
			String name = ExecuteService.getArgWithVariables(service, 0, action, vars);
			// Ends when the scene stops being shown or sleepFor returns false, which cuts the wait
			// short.
			while (SceneRuntime.isShown(name))
				if (!service.sleepFor(20))
					break;
		}
		return ok;
	}

	/** The stored scene (a copy) or built-in scene of the name, or null. */
	static Scene findScene(Context context, String name) {
		// The stored scene is copied so that changes made while it is created and shown never
		// reach the store; an unstored name falls back to ActionSpecs.createNamedView, which may
		// give null.
		Scene s = ContextStore.get(context).getScene(name);
		return s != null ? s.copy() : ActionSpecs.createNamedView(context, name);
	}

	/** The created scene of the name, created first when it isn't. */
	private static Scene created(Context context, String name) {
		// An already created scene is reused with its current state; only a name not yet created
		// is looked up and created.
		Scene s = SceneRuntime.getScene(name);
		if (s != null)
			return s;
		Scene found = findScene(context, name);
		return found == null ? null : SceneRuntime.createScene(context, found);
	}

	private static boolean runOnMain(ExecuteService service, Action action, Bundle vars) {
		int code = action.getCode();
		// Argument 0 is the scene name for every action handled here.
		String name = ExecuteService.getArgWithVariables(service, 0, action, vars);
		switch (code) {
		case 46:
			// Succeeds whether the scene was created now or already existed.
			return created(service, name) != null || noScene(name);
		case 47:
			if (created(service, name) == null)
				return noScene(name);
			// Argument 1 indexes DisplayMode.values(), so an out-of-range number throws
			// ArrayIndexOutOfBoundsException; a failed show fails the action before any animation.
			if (!SceneRuntime.showScene(service, name, DisplayMode.values()[ExecuteService.getIntArgWithVariables(service, 1, action, vars)],
					ExecuteService.getIntArgWithVariables(service, 2, action, vars), ExecuteService.getIntArgWithVariables(service, 3, action, vars)))
				return false;
			// 4 the animation (Scene.getAnimationNames: None, Fade, Slide), 5 an Exit button that destroys the scene
			animate(service, SceneRuntime.getSceneView(name), ExecuteService.getIntArgWithVariables(service, 4, action, vars), true);
			if (action.getBoolArg(5).getValue())
				addExitButton(service, name);
			return true;
		case 48: {
			// Needs the scene created, not shown.
			if (!SceneRuntime.isCreated(name))
				return noScene(name);
			// the window goes once the animation (1) has played
			long ms = animate(service, SceneRuntime.getSceneView(name), ExecuteService.getIntArgWithVariables(service, 1, action, vars), false);
			// A final copy the delayed Runnable can capture.
			final String hidden = name;
			// 0 means no view or no animation, so the window goes at once; otherwise the hide is
			// posted to the main looper after the animation's duration, e.g. 300 ms later for a
			// 300 ms fade, and the action returns before the hide.
			if (ms == 0)
				SceneRuntime.hideScene(name);
			else
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						SceneRuntime.hideScene(hidden);
					}
				}, ms);
			return true;
		}
		case 49:
			// Always reports success; what destroyScene does with the name is not checked.
			SceneRuntime.destroyScene(service, name, true);
			return true;
		case 194: {
			// Test Scene: 0 status, 1 position, 2 size
			Scene s = SceneRuntime.getScene(name);
			int test = ExecuteService.getIntArgWithVariables(service, 1, action, vars);
			String result;
			// Status works on an uncreated scene and gives "uncreated"; position and size need it
			// created, and position is the empty string while it is hidden.
			if (test == 0)
				result = s == null ? "uncreated" : SceneRuntime.isShown(name) ? "visible" : "invisible";
			else if (s == null)
				return noScene(name);
			else if (test == 1)
				result = SceneRuntime.isShown(name) ? SceneRuntime.getPosition(name) : "";
			else
				result = s.getWidth() + "," + s.getHeight(Orientation.Port);
			// Argument 2 names the variable for the result.
			return store(service, ExecuteService.getArgWithVariables(service, 2, action, vars), result, vars);
		}
		}
		// Every action below needs the scene created.
		Scene s = SceneRuntime.getScene(name);
		if (s == null)
			return noScene(name);
		if (code == 69) {
			// Element Create: 1 the type (ElementType order), 2 shown, 3 its content (text, or a
			// spinner's items)
			Element e = SceneEdit.newElement(service, ElementType.values()[ExecuteService.getIntArgWithVariables(service, 1, action, vars)], s);
			e.setVisible(ExecuteService.getBoolArgWithVariables(service, 2, action, vars));
			String content = ExecuteService.getArgWithVariables(service, 3, action, vars);
			// Empty content keeps a new text element's default text, while a spinner always gets
			// slot 2 set, even to the empty string.
			if (e instanceof TextElement && content.length() > 0)
				((TextElement) e).setText(content);
			else if (e instanceof SpinnerElement)
				e.setString(2, content);
			// SceneRuntime decides whether adding the element succeeds.
			return SceneRuntime.addElement(name, e);
		}
		// Each element matching the glob gets the same action in drawing order; a false return
		// stops at that element and leaves the ones before it already changed.
		String match = ExecuteService.getArgWithVariables(service, 1, action, vars);
		List elements = matching(s, match);
		if (elements.isEmpty()) {
			Logger.warn(TAG, name + ": no element " + match);
			return false;
		}
		for (Object o : elements) {
			Element e = (Element) o;
			// Null when the element has no bound view; several cases then change only the element.
			View v = e.getBoundView();
			switch (code) {
			case 51: {
				// Element Text: 2 replace/append/prepend, 3 the text
				String text = ExecuteService.getArgWithVariables(service, 3, action, vars);
				String old = e.getLabel(service);
				int pos = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				// Position 1 appends and 2 prepends: old "Hi" with text "!" gives "Hi!" for 1 and
				// "!Hi" for 2; any other value replaces.
				text = pos == 1 ? old + text : pos == 2 ? text + old : text;
				// A non-text element whose view is a TextView is changed only on screen.
				if (e instanceof TextElement)
					((TextElement) e).setText(text);
				else if (v instanceof TextView)
					((TextView) v).setText(text);
				else
					return false;
				break;
			}
			case 50: {
				String value = ExecuteService.getArgWithVariables(service, 2, action, vars);
				if (e instanceof SliderElement) {
					((SliderElement) e).setValue(Integer.parseInt(value.trim()));
					// A bound view is bound again so it shows the new value.
					if (v != null)
						e.bindView(service, null, 0);
				} else if (e instanceof SpinnerElement) {
					((SpinnerElement) e).selectIndex(Integer.parseInt(value.trim()) - 1);
					if (v != null)
						e.bindView(service, null, 0);
				} else if (e instanceof TextElement)
					((TextElement) e).setText(value);
				else
					return false;
				break;
			}
			case 65: {
				// 3 the animation time: a fade in, or a fade out before the element goes
				final boolean visible = ExecuteService.getBoolArgWithVariables(service, 2, action, vars);
				int ms = ExecuteService.getIntArgWithVariables(service, 3, action, vars);
				// With no view, no positive time or no change of state, visibility is set at once
				// without a fade.
				if (v == null || ms <= 0 || visible == e.isVisible()) {
					e.setVisible(visible);
					break;
				}
				// Shown first so the fade in is seen; when hiding, the element stays visible
				// through the fade and is hidden once ms have passed.
				if (visible)
					e.setVisible(true);
				AlphaAnimation fade = new AlphaAnimation(visible ? 0 : 1, visible ? 1 : 0);
				fade.setDuration(ms);
				v.startAnimation(fade);
				if (!visible) {
					final Element hide = e;
					v.postDelayed(new Runnable() {
						public void run() {
							hide.setVisible(false);
						}
					}, ms);
				}
				break;
			}
			case 57:
			case 58: {
				// Argument 2 indexes Orientation.values(); 3 and 4 are x and y for 57, width and
				// height for 58, stored on the element for that orientation.
				Orientation or = Orientation.values()[ExecuteService.getIntArgWithVariables(service, 2, action, vars)];
				int a = ExecuteService.getIntArgWithVariables(service, 3, action, vars);
				int b = ExecuteService.getIntArgWithVariables(service, 4, action, vars);
				if (code == 57) {
					e.setX(or, a);
					e.setY(or, b);
				} else {
					e.setWidth(or, a);
					e.setHeight(or, b);
				}
				if (v == null)
					break;
				// 5 the animation time: from where (or how big) the view was to its new place (size)
				int ms = ExecuteService.getIntArgWithVariables(service, 5, action, vars);
				// The old geometry is read before the new layout params change where the view is
				// laid out.
				int oldX = v.getLeft(), oldY = v.getTop(), oldW = v.getWidth(), oldH = v.getHeight();
				v.setLayoutParams(SceneRuntime.layoutParams(e, or));
				if (ms > 0) {
					// Both animations run from the old geometry to the identity at the new one:
					// moving from left 10 to x 110 starts the view 100 to the left, and growing
					// from 50 to 100 wide starts at scale 0.5; a zero new size uses 1 to avoid
					// dividing by zero.
					Animation move = code == 57 ? new TranslateAnimation(oldX - a, 0, oldY - b, 0)
							: new ScaleAnimation(a == 0 ? 1 : (float) oldW / a, 1, b == 0 ? 1 : (float) oldH / b, 1);
					move.setDuration(ms);
					v.startAnimation(move);
				}
				break;
			}
			case 54:
			case 71: {
				if (!(v instanceof TextView))
					return false;
				TextView tv = (TextView) v;
				// 71 sets the size from argument 2 in sp and keeps the colour; 54 sets the colour
				// and keeps the size, turning the current px size back into sp: 42 px at a scaled
				// density of 3 gives 14 sp.
				int size = code == 71 ? ExecuteService.getIntArgWithVariables(service, 2, action, vars)
						: Math.round(tv.getTextSize() / service.getResources().getDisplayMetrics().scaledDensity);
				int col = code == 54 ? colour(ExecuteService.getArgWithVariables(service, 2, action, vars)) : tv.getCurrentTextColor();
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
				tv.setTextColor(col);
				// a text's format is kept for the next time the scene is shown
				if (e instanceof TextElement)
					e.setObject(2, new TextFormat(size, col, e.getWidth(), e.getCurrentHeight()));
				break;
			}
			case 55: {
				if (v == null)
					return false;
				// 3 the end colour, when set: a gradient from the colour (top) to it (bottom)
				int col = colour(ExecuteService.getArgWithVariables(service, 2, action, vars));
				String end = ExecuteService.getArgWithVariables(service, 3, action, vars).trim();
				if (v.getBackground() instanceof GradientDrawable || end.length() > 0) { // keeps a border Element Border set
					// mutate gives this view its own drawable state, so other views sharing that
					// background keep theirs.
					GradientDrawable g = v.getBackground() instanceof GradientDrawable ? (GradientDrawable) v.getBackground().mutate() : new GradientDrawable();
					if (end.length() > 0)
						g.setColors(new int[] { col, colour(end) });
					else
						g.setColor(col);
					v.setBackground(g);
				} else
					v.setBackgroundColor(col);
				break;
			}
			case 56: {
				// Element Border: 2 width (dp), 3 colour, as a stroke on the view's background
				int width = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				int col = colour(ExecuteService.getArgWithVariables(service, 3, action, vars));
				if (e instanceof RectElement) {
					// a rectangle keeps its stroke colour in slot 7
					((RectElement) e).getRectShape().setStrokeColor(col);
					// Slot 7 keeps the colour when the scene is saved or shown again, and a bound
					// view is rebuilt from it.
					e.setInt(7, col);
					if (v != null)
						e.bindView(service, null, 0);
				}
				// Without a view only a rectangle counts as done, its stroke kept in the element.
				if (v == null)
					return e instanceof RectElement;
				Drawable bg = v.getBackground();
				GradientDrawable border = bg instanceof GradientDrawable ? (GradientDrawable) bg.mutate() : new GradientDrawable();
				// A plain colour background is carried into the new GradientDrawable so the fill
				// survives adding the stroke.
				if (bg instanceof ColorDrawable)
					border.setColor(((ColorDrawable) bg).getColor());
				// Width is in dp: 2 dp at a density of 3 gives a 6 px stroke.
				border.setStroke(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, service.getResources().getDisplayMetrics())), col);
				v.setBackground(border);
				break;
			}
			case 53: {
				// Element Web Control: 2 the control (WebElement.getControlNames order), 3 the URL to load
				if (!(v instanceof WebView))
					return false;
				WebView web = (WebView) v;
				int control = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				// Controls 0 to 4 are back, forward, reload, stop and load URL; any other number
				// fails.
				if (control == 0)
					web.goBack();
				else if (control == 1)
					web.goForward();
				else if (control == 2)
					web.reload();
				else if (control == 3)
					web.stopLoading();
				else if (control == 4)
					web.loadUrl(ExecuteService.getArgWithVariables(service, 3, action, vars));
				else
					return false;
				break;
			}
			case 60:
			case 63:
			case 64:
				Logger.warn(TAG, ActionSpecs.getActionName(code) + ": no map service on this device");
				return false;
			case 66:
				if (!(v instanceof ImageView))
					return false;
				((ImageView) v).setImageURI(Uri.parse(String.valueOf(action.getArg(2).getText())));
				break;
			case 67:
				// 2 the depth: 0 the back, 1 second from the back, ... up to the front
				if (v != null && v.getParent() instanceof ViewGroup) {
					ViewGroup parent = (ViewGroup) v.getParent();
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					parent.removeView(v);
					// The view is taken out and put back at the depth, clamped to the remaining
					// child count so a depth past the top puts it at the front: with 5 children,
					// removal leaves 4 and depth 9 becomes index 4; its layout params are kept.
					parent.addView(v, Math.min(ExecuteService.getIntArgWithVariables(service, 2, action, vars), parent.getChildCount()), lp);
				}
				break;
			case 73:
				if (v != null && v.getParent() instanceof ViewGroup)
					((ViewGroup) v.getParent()).removeView(v);
				s.removeElement(e.getName());
				break;
			case 195: {
				// Element Test: 0 value, 1 visible, 2 position, 3 size
				int test = ExecuteService.getIntArgWithVariables(service, 2, action, vars);
				// Position and size are always the portrait ones.
				Orientation or = Orientation.Port;
				String result = test == 0 ? e.getLabel(service) : test == 1 ? String.valueOf(e.isVisible())
						: test == 2 ? e.getX(or) + "," + e.getY(or) : e.getWidth(or) + "," + e.getHeight(or);
				// Returns at the first matching element, so only that one is tested.
				return store(service, ExecuteService.getArgWithVariables(service, 3, action, vars), result, vars);
			}
			default:
				Logger.warn(TAG, ActionSpecs.getActionName(code) + ": not available for this element");
				return false;
			}
		}
		return true;
	}

	/** Plays a scene animation (None, Fade, Slide), in or out, on the view; gives how long it takes. */
	private static long animate(Context c, View v, int kind, boolean in) {
		// No view, or kind 0 (None) or less, plays nothing and gives 0; kind 1 fades, and any
		// higher kind uses the up and down variants.
		if (v == null || kind <= 0)
			return 0;
		Animation a = AnimationUtils.loadAnimation(c, kind == 1 ? (in ? R.anim.fadein : R.anim.fadeout) : in ? R.anim.fadeinandup : R.anim.fadeoutanddown);
		v.startAnimation(a);
		// The duration lets the hide case wait for the out animation before the window goes.
		return a.getDuration();
	}

	/** An Exit button at the shown scene's top right that destroys it. */
	private static void addExitButton(final Context c, final String name) {
		// The scene's view must be a ViewGroup or the cast throws; the button is added last, so it
		// is drawn above the elements.
		ViewGroup root = (ViewGroup) SceneRuntime.getSceneView(name);
		Button exit = new Button(c);
		exit.setText(R.string.button_label_exit);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping destroys the scene rather than hiding it.
				SceneRuntime.destroyScene(c, name, true);
			}
		});
		root.addView(exit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** Elements whose name matches the pattern (a glob: * and ?). */
	private static List matching(Scene s, String pattern) {
		List l = new ArrayList();
		// Each literal run is quoted with \Q…\E, and * and ? close the quote, add .* or ., and
		// reopen it: "Button*" becomes \QButton\E.*\Q\E; String.matches needs the whole name to
		// match, so it matches "Button1" but not "MyButton1".
		String regex = "\\Q" + pattern.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
		for (Object o : s.getElements()) {
			Element e = (Element) o;
			// Elements without a name never match.
			if (e.getName() != null && e.getName().matches(regex))
				l.add(e);
		}
		return l;
	}

	/** Whether the text in the scene's TextEdit1 is the code (false for no code). */
	private static boolean typed(String name, String code) {
		// A null code never counts as typed, and a missing TextEdit1 or one with no bound view
		// gives false.
		Scene s = code == null ? null : SceneRuntime.getScene(name);
		View v = s == null || s.getElement("TextEdit1") == null ? null : s.getElement("TextEdit1").getBoundView();
		return v instanceof TextView && code.equals(((TextView) v).getText().toString());
	}

	private static int colour(String s) {
		s = s.trim();
		// A leading # is added when missing, so "FF0000" becomes "#FF0000"; Color.parseColor
		// throws IllegalArgumentException on text it can't read.
		return Color.parseColor(s.startsWith("#") ? s : "#" + s);
	}

	private static boolean store(Context c, String var, String value, Bundle vars) {
		// An empty variable name stores nothing; the result is always true.
		if (var.length() > 0)
			TaskerVariables.storeVarLogged(c, var, value, true, vars, "scene");
		return true;
	}

	private static boolean noScene(String name) {
		Logger.warn(TAG, "no scene " + name);
		return false;
	}

	/**
	 * Shows the app's own scene of an action (Popup, Menu, Lock, …): the scene named by its layout
	 * argument (the built-in one by default), configured from the action's arguments, as a dialog.
	 * The task waits until the scene ends (a tap in it, Back, a menu item) or its timeout (the
	 * argument after the layout, in seconds) passes; then it is destroyed. Query (595) stores the
	 * text typed into its variable when the scene was ended by a tap, Get Passphrase (436) keeps
	 * it as the passphrase of its key name (asked twice with Confirm, argument 2). The others' last
	 * argument shows the scene over the lock screen.
	 */
	static boolean showPanel(final ExecuteService service, final Action action, final Bundle vars) throws Exception {
		final int code = action.getCode();
		// index is the argument holding the layout scene name; a timeout, where there is one, is
		// the argument after it.
		final int index = ActionSpecs.getPopupPanelIndex(code);
		// Lock (15) ends when the code typed matches its code (argument 1); with Remember Code (3)
		// a code entered before passes until the user is away
		final String lockCode = code == 15 ? ExecuteService.getArgWithVariables(service, 1, action, vars) : null;
		// A lock code that matches the one remembered skips the panel; rememberedLockCode is
		// written on the main thread in showPanelOnce and read here on the task thread, hence
		// volatile.
		if (lockCode != null && action.getBoolArg(3).getValue() && lockCode.equals(rememberedLockCode))
			return true;
		// Carries the first passphrase from the first round of Get Passphrase with Confirm to the
		// second.
		final String[] first = { null };
		boolean ok = true;
		// Two rounds only for 436 with Confirm; a failed round ends the loop.
		for (int round = code == 436 && action.getBoolArg(2).getValue() ? 2 : 1; ok && round > 0; round--)
			ok = showPanelOnce(service, action, vars, code, index, lockCode, first);
		return ok;
	}

	/** A code the Lock action let pass with Remember Code; forgotten when the user is away. */
	static volatile String rememberedLockCode;

	private static boolean showPanelOnce(final ExecuteService service, final Action action, final Bundle vars, final int code, final int index,
			final String lockCode, final String[] first) throws Exception {
		final String name = SceneRuntime.onMain(new Callable<String>() {
			public String call() {
				// An empty layout argument, or a name found nowhere, falls back to the action's
				// built-in option view.
				String layout = ExecuteService.getArgWithVariables(service, index, action, vars);
				Scene scene = layout.length() > 0 ? findScene(service, layout) : null;
				if (scene == null)
					scene = ActionSpecs.createOptionView(service, code, index);
				ActionSpecs.configureScene(service, ContextStore.get(service), scene, action, index, vars);
				// Any scene already created under the same name is destroyed first, so the panel
				// starts from the scene just configured.
				SceneRuntime.destroyScene(service, scene.getName(), false);
				SceneRuntime.createScene(service, scene);
				// Shown as a dialog; a failed show gives null and the action fails.
				if (!SceneRuntime.showScene(service, scene.getName(), DisplayMode.Dialog, 100, 100))
					return null;
				int last = action.getArgCount() - 1;
				// A boolean (type 3) last argument that is set lets the dialog window show over
				// the lock screen; Lock itself never does this.
				if (code != 15 && action.getArgType(last) == 3 && action.getBoolArg(last).getValue())
					SceneRuntime.getWindow(scene.getName()).addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				return scene.getName();
			}
		});
		if (name == null)
			return false;
		// Lock has no timeout; others read it in seconds from the argument after the layout, so 30
		// gives an end 30000 ms from now, and 0 or less waits with no end.
		int timeout = code != 15 && action.getArgCount() > index + 1 ? ExecuteService.getIntArgWithVariables(service, index + 1, action, vars) : 0;
		long end = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
		// Stops once the scene is no longer shown, the time is up, the lock code has been typed,
		// or sleepFor returns false.
		while (SceneRuntime.isShown(name) && System.currentTimeMillis() < end && !typed(name, lockCode))
			if (!service.sleepFor(20))
				break;
		return SceneRuntime.onMain(new Callable<Boolean>() {
			public Boolean call() {
				Scene s = SceneRuntime.getScene(name);
				boolean ok = true;
				// Text is taken only when the scene was ended by a confirming tap and holds
				// TextEdit1; an edit with no bound view falls back to the element's label.
				if ((code == 595 || code == 436) && s != null && SceneRuntime.isConfirmed(name) && s.getElement("TextEdit1") != null) {
					View edit = s.getElement("TextEdit1").getBoundView();
					String text = edit instanceof TextView ? ((TextView) edit).getText().toString() : s.getElement("TextEdit1").getLabel(service);
					// With Confirm the first round only keeps the text and the second compares it,
					// keeping the passphrase under argument 1's key name when both match and
					// failing when they differ; without Confirm the text is kept at once.
					if (code == 436 && action.getBoolArg(2).getValue() && first[0] == null)
						first[0] = text;
					else if (code == 436 && first[0] != null && !first[0].equals(text))
						ok = FileActions.fail("the passphrases differ");
					else if (code == 436)
						EncryptionActions.keep(ExecuteService.getArgWithVariables(service, 1, action, vars), text);
					else
						ok = store(service, ExecuteService.getArgWithVariables(service, 1, action, vars), text, vars);
				} else if (code == 436)
					ok = FileActions.fail("no passphrase entered");
				else if (code == 15 && action.getBoolArg(3).getValue() && typed(name, lockCode))
					rememberedLockCode = lockCode;
				// The scene is destroyed once the outcome is decided, whatever it is.
				SceneRuntime.destroyScene(service, name, false);
				return ok;
			}
		});
	}
}
