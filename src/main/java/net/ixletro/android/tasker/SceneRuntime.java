/*
 * Keeps every scene created for showing in one static map keyed by scene name; each entry is a
 * Created holding its scene and, while shown, its dialog and root view. Callers create a scene
 * first with createScene, then show, hide, reshow or change it by name, and destroyScene removes
 * it. Every public method synchronizes on the class. Each Created entry also handles its elements'
 * events, turning them into task runs with the event's variables in a Bundle, and a scene counts
 * as shown exactly while its dialog field is set.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The scenes created for showing, by name. A created scene is a copy of its stored (or built-in)
 * version; showing it puts its elements, each at its place, in a window of its DisplayMode
 * (Overlay: a window over other apps that lets touches outside through; Dialog: a dialog window;
 * Activity: a full-screen window). Its elements' events run the tasks tied to them through
 * ExecuteService with the event's variables. A scene edited while created is replaced by the new
 * version (updateScene) or destroyed so it is made again from the new one. A scene's Properties
 * give its window's background, its theme and title as an Activity, and its mode when none is
 * asked for; their key filter's keys, pressed while it shows, run the scene's Key task. Windows
 * are made and changed on the main thread only (onMain).
 */
public final class SceneRuntime {

    private static final String TAG = "SceneRuntime";

    /** A created scene: the copy shown, and its window while shown. */
    static final class Created implements ElementEventHandler, ElementListener {
        /**
         * Always the application context (see createScene); it is used for views, the store and
         * task runs.
         */
        final Context context;
        /**
         * Replaced wholesale by updateScene; a shown window keeps the views it was built with
         * until the scene is shown again.
         */
        Scene scene;
        Dialog dialog;
        FrameLayout root;
        /** Set when the scene was ended by a tap (not by Back or a timeout). */
        boolean confirmed;
        /** How and where it was shown last. */
        DisplayMode mode;
        /**
         * Kept so that reshow can put the window back where it was.
         */
        int hPos, vPos;

        Created(Context context, Scene scene) {
            this.context = context;
            this.scene = scene;
        }

        public boolean isListening(ElementEvent event) {
            // strokes would take every touch from the clicks: only an element with a Stroke task
            // gets them (hostFor)
            return event != ElementEvent.Stroke;
        }

        public void onElementEvent(Element element, ElementEvent event, TaskVariable[] vars) {
            // The event's variables become Bundle strings, plus the scene's name and, when it has
            // one, the element's name.
            Bundle b = new Bundle();
            if (vars != null)
                for (TaskVariable v : vars)
                    b.putString(v.name, v.value);
            b.putString("%scene_name", scene.getName());
            if (element.getName() != null)
                b.putString("%element_name", element.getName());
            // a menu item runs its own action, then the menu goes
            if (element instanceof MenuElement && event == ElementEvent.ItemSelected) {
                // %tap_index is 1-based, so index 2 picks item 1. A missing index gives -1, which
                // skips this branch and falls through to the menu's own task.
                int pos = Integer.parseInt(b.getString("%tap_index", "0")) - 1;
                MenuElement menu = (MenuElement) element;
                if (pos >= 0 && pos < menu.getItemCount() && menu.getItem(pos).hasAction()) {
                    ExecuteService.runAction(context, menu.getItem(pos).getAction(), false, null);
                    // The menu scene is destroyed, not just hidden, once its item's action has
                    // started.
                    destroyScene(context, scene.getName(), false);
                    return;
                }
            }
            String taskName = element.getEventTask(event);
            // in the app's own scenes a tap with no task of its own ends the scene (a task
            // button first runs the task it names)
            if (taskName == null && event == ElementEvent.Click && SceneUtils.isBuiltIn(scene.getName())
                    && !(element instanceof TextEditElement)) {
                // In Popup Task Buttons a button's text is the task name, which runs after the
                // scene is hidden.
                if (element instanceof ButtonElement && scene.getName().equals("Popup Task Buttons"))
                    taskName = ((ButtonElement) element).getText();
                // confirmed lets callers tell a tap from Back, which goes through onCancel and
                // leaves it false.
                confirmed = true;
                hideScene(scene.getName());
                if (taskName == null)
                    return;
            }
            if (taskName == null) {
                Logger.debug(TAG, scene.getName() + ": no task for " + event + " of " + element.getName());
                return;
            }
            // The task is looked up by name when the event happens, and a copy of it runs through
            // ExecuteService with the event's variables.
            BundleVarStore task = ContextStore.get(context).getTaskByName(taskName);
            if (task == null) {
                Logger.warn(TAG, scene.getName() + ": no task " + taskName);
                return;
            }
            ExecuteService.runTask(context, task.copy(), 0, -1, -1, null, b);
        }
    }

    /**
     * All created scenes by name, guarded by the class lock that the synchronized methods take.
     */
    private static final Map<String, Created> created = new HashMap<String, Created>();

    private SceneRuntime() {}

    public static synchronized boolean isCreated(String name) {
        return created.containsKey(name);
    }

    public static synchronized boolean isShown(String name) {
        Created c = created.get(name);
        return c != null && c.dialog != null;
    }

    /** Whether the created scene was ended by a tap in it. */
    public static synchronized boolean isConfirmed(String name) {
        Created c = created.get(name);
        return c != null && c.confirmed;
    }

    /** The created scene with the name, or null. */
    public static synchronized Scene getScene(String name) {
        Created c = created.get(name);
        return c == null ? null : c.scene;
    }

    /** The view holding a shown scene's elements, or null. */
    public static synchronized View getSceneView(String name) {
        Created c = created.get(name);
        return c == null || c.dialog == null ? null : c.root;
    }

    /** The window of a shown scene, or null. */
    public static synchronized Window getWindow(String name) {
        Created c = created.get(name);
        return c == null || c.dialog == null ? null : c.dialog.getWindow();
    }

    /** Takes a created scene's new version; a scene not created is left alone. */
    public static synchronized void updateScene(Context context, Scene scene) {
        Created c = created.get(scene.getName());
        // A shown window keeps its old views until the scene is shown again.
        if (c != null)
            c.scene = scene.copy();
    }

    /** Creates (if it isn't already) the scene for showing; the created copy. */
    public static synchronized Scene createScene(Context context, Scene scene) {
        Created c = created.get(scene.getName());
        if (c == null) {
            // The first creation wins: a later createScene with the same name returns the existing
            // scene and ignores the new one.
            c = new Created(context.getApplicationContext(), scene);
            created.put(scene.getName(), c);
        }
        return c.scene;
    }

    /**
     * Shows the created scene in a window of the mode (null: its Properties' mode); hPos and
     * vPos 0-200 place it from the screen's left (top) to its right (bottom), 100 the centre.
     * Main thread only. False when the scene isn't created.
     */
    public static synchronized boolean showScene(Context context, String name, DisplayMode mode, int hPos, int vPos) {
        Created c = created.get(name);
        if (c == null)
            return false;
        // Showing again replaces the old window rather than stacking a second one.
        if (c.dialog != null)
            c.dialog.dismiss();
        Scene scene = c.scene;
        Context ctx = c.context;
        final PropertiesElement props = scene.getProperties();
        if (mode == null)
            mode = props == null ? PropertiesElement.getDefaultDisplayMode() : props.getDisplayMode();
        // The layout used is the one for the current screen orientation.
        boolean land = ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Orientation o = land ? Orientation.Land : Orientation.Port;
        scene.setCurrentOrientation(o);
        FrameLayout root = new FrameLayout(ctx);
        for (Object obj : scene.getElements()) {
            Element e = (Element) obj;
            // a user's web view loads its content once shown
            if (e instanceof WebElement)
                ((WebElement) e).setActive(true);
            // hostFor decides whether the view also reports strokes; events are always handled by
            // c.
            View v = e.makeView(ctx, null, 0, c, hostFor(c, e));
            if (v == null)
                continue;
            root.addView(v, layoutParams(e, o));
        }
        if (props != null)
            root.setBackgroundColor(props.getColor(ctx));
        // Dialog and Overlay use a dialog theme without an action bar; Activity uses the
        // Properties' theme, or full screen when there are no Properties.
        int theme = mode != DisplayMode.Activity ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
                : props == null ? android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
                : PropertiesElement.themeResId(props.getTheme());
        Dialog d = new Dialog(ctx, theme);
        // The title feature must be settled before setContentView; only an Activity whose
        // Properties have a title shows one.
        if (mode == DisplayMode.Activity && props != null && props.hasTitle())
            d.setTitle(props.getTitleText(ctx));
        else
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (props != null)
            d.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first down press of a matching key; releases, repeats and
                    // other keys go on to the dialog.
                    return event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && props.matchesKey(keyCode);
                }
            });
        int w = scene.getWidth(o);
        int h = scene.getHeight(o);
        // An Activity window fills the screen; the other modes get a window of exactly the scene's
        // size.
        if (mode == DisplayMode.Activity)
            d.setContentView(root);
        else
            d.setContentView(root, new ViewGroup.LayoutParams(w, h));
        Window win = d.getWindow();
        // Every mode uses an overlay window type, so the window can show over other apps from a
        // non-activity context: the application overlay type from Android 8 on, the phone type
        // before that.
        win.setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE);
        if (mode != DisplayMode.Activity) {
            win.setLayout(w, h);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int sw = ctx.getResources().getDisplayMetrics().widthPixels;
            int sh = ctx.getResources().getDisplayMetrics().heightPixels;
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            // The position scales the free space: on a 1080-wide screen, a 320-wide window with
            // hPos 100 gets x = 760 * 100 / 200 = 380. 0 is the left edge and 200 the right, and a
            // window larger than the screen goes to 0.
            lp.x = Math.max(0, (sw - w) * hPos / 200);
            lp.y = Math.max(0, (sh - h) * vPos / 200);
            win.setAttributes(lp);
        }
        if (mode == DisplayMode.Overlay) {
            // Not dimming and not being touch-modal lets touches outside the window reach whatever
            // is under it.
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        final String shownName = name;
        // Back, which cancels the dialog, hides the scene but keeps it created.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                hideScene(shownName);
            }
        });
        c.dialog = d;
        c.root = root;
        // Each showing starts out unconfirmed.
        c.confirmed = false;
        c.mode = mode;
        c.hPos = hPos;
        c.vPos = vPos;
        d.show();
        Logger.debug(TAG, "shown " + name + " as " + mode);
        return true;
    }

    /** Whether any scene is shown. */
    public static synchronized boolean isAnyShown() {
        for (Created c : created.values())
            if (c.dialog != null)
                return true;
        return false;
    }

    /**
     * Shows again, as and where they were, the shown scenes (overlaysOnly: the overlays whose
     * window is gone), laying them out for the orientation now. Main thread only.
     */
    public static synchronized void reshow(boolean overlaysOnly) {
        // Iterates a snapshot of the entries. Without overlaysOnly every shown scene is shown
        // again; with it, only overlays still counted as shown whose window is no longer showing.
        for (Map.Entry<String, Created> en : new HashMap<String, Created>(created).entrySet()) {
            Created c = en.getValue();
            if (c.dialog != null && (!overlaysOnly || c.mode == DisplayMode.Overlay && !c.dialog.isShowing()))
                showScene(c.context, en.getKey(), c.mode, c.hPos, c.vPos);
        }
    }

    /**
     * Shows the variable's new value in the shown texts that refer to it, in the scene of the
     * name (null: in every scene). Main thread only.
     */
    public static synchronized void variableChanged(String sceneName, String varName) {
        for (Created c : created.values()) {
            // Only shown scenes (root set) are touched, and only text elements whose text refers
            // to the variable are rebound.
            if (c.root == null || sceneName != null && !sceneName.equals(c.scene.getName()))
                continue;
            for (Object obj : c.scene.getElements()) {
                Element e = (Element) obj;
                if (e instanceof TextElement && TaskerVariables.containsVarRef(((TextElement) e).getText(), varName, true))
                    e.bindView(c.context, null, 0);
            }
        }
    }

    /** Reports the event of the created scene's element as if it happened; false without either. */
    public static synchronized boolean fireEvent(String name, String elementName, ElementEvent event) {
        Created c = created.get(name);
        Element e = c == null ? null : c.scene.getElement(elementName);
        if (e == null)
            return false;
        // c is passed as the event's handler.
        e.fireEvent(c, event);
        return true;
    }

    /** Adds the element to the created scene, and its view when the scene is shown. Main thread only. */
    public static synchronized boolean addElement(String name, Element e) {
        Created c = created.get(name);
        if (c == null)
            return false;
        c.scene.addElement(e);
        // A shown scene gets the new view at once, placed by the element's portrait geometry; a
        // hidden one gets it the next time it is shown.
        if (c.root != null) {
            View v = e.makeView(c.context, null, 0, c, hostFor(c, e));
            if (v != null)
                c.root.addView(v, layoutParams(e, Orientation.Port));
        }
        return true;
    }

    /** Where the shown scene's window is ("x,y" from the screen's top left), or null. */
    public static synchronized String getPosition(String name) {
        Created c = created.get(name);
        if (c == null || c.dialog == null)
            return null;
        // These are the offsets showScene set on the window attributes.
        WindowManager.LayoutParams lp = c.dialog.getWindow().getAttributes();
        return lp.x + "," + lp.y;
    }

    /** The host of the element's view: the scene, or for an element with a Stroke task one that takes strokes too. */
    private static ElementListener hostFor(Created c, Element e) {
        // An element without a Stroke task shares the scene's listener, which turns strokes away;
        // one with a Stroke task gets a listener that accepts every event.
        if (e.getEventTask(ElementEvent.Stroke) == null)
            return c;
        return new ElementListener() {
            public boolean isListening(ElementEvent event) {
                return true;
            }
        };
    }

    static FrameLayout.LayoutParams layoutParams(Element e, Orientation o) {
        // Places the element in a FrameLayout by its margins, at its size and place for the
        // orientation.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(e.getWidth(o), e.getHeight(o));
        lp.leftMargin = e.getX(o);
        lp.topMargin = e.getY(o);
        return lp;
    }

    /** Takes the shown scene's window away; it stays created. False when it wasn't shown. */
    public static synchronized boolean hideScene(String name) {
        Created c = created.get(name);
        if (c == null || c.dialog == null)
            return false;
        Dialog d = c.dialog;
        // The fields are cleared before dismiss, so the scene already counts as hidden while the
        // dialog is being dismissed.
        c.dialog = null;
        c.root = null;
        d.dismiss();
        return true;
    }

    /** Hides and forgets the created scene (and logs it when asked). */
    public static synchronized void destroyScene(Context context, String name, boolean log) {
        // Hiding first takes the window away and removing then forgets the scene; the log line
        // appears only when an entry existed.
        hideScene(name);
        if (created.remove(name) != null && log)
            Logger.debug(TAG, "destroyed " + name);
    }

    /**
     * Runs the job on the main thread and gives its result: at once when called there, else
     * waiting for it (up to 10 s).
     */
    static <T> T onMain(Callable<T> job) throws Exception {
        // On the main thread the job runs inline, because posting it there and waiting would only
        // wait out the timeout.
        if (Looper.myLooper() == Looper.getMainLooper())
            return job.call();
        FutureTask<T> f = new FutureTask<T>(job);
        new Handler(Looper.getMainLooper()).post(f);
        // An exception from the job comes back wrapped in an ExecutionException, and a job not
        // done within 10 s gives a TimeoutException while the job stays queued.
        return f.get(10, TimeUnit.SECONDS);
    }
}
