/*
 * Main editing screen. It loads the ContextStore into `data` and shows profiles, tasks, scenes and
 * (outside beginner mode) variables as pages of a ViewPager tied to action-bar tabs, while a row
 * of project tabs limits every list to one project. Clicks, long presses, drags and menu picks
 * change `data` and then call refreshLists, which marks the data changed and reloads the adapters
 * of the types named. Editors start through startActivityForResultSafely with numeric request
 * codes, and onActivityResult switches on those same codes, reading editProfile, editType, editTab
 * and pendingType as they were set before the launch. onSaveInstanceState keeps those fields and
 * onCreate restores them. Locked items go through tryLockAction, and onLockResult replays the
 * stored action code after unlocking; handleExit saves dirty data, releases the passive data slot
 * and restarts the monitor.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the click listener of the three variable filter toggle buttons (onClick) and as all four
 * row listeners of ProfileListAdapter, which onCreate hands this activity through setListeners.
 */
public class Main
                    extends MyActivity
                    implements View.OnClickListener,
                        OnProfileTaskClickListener, OnProfileClickListener,
                        OnProfileTouchListener, OnConditionClickListener
{
    /**
     * Static so other classes can read it through the class or change it through setResumed.
     * onCreate clears it before the first page is shown, the settings result clears it while the
     * pages are rebuilt, and onResume sets it again.
     */
    static boolean resumed = false;

    /**
     * The three tool arrays are parallel: index i pairs a preference key, its default, a label and
     * a view id. updateToolEnabled indexes toolButtons by VariableFilter ordinal, so the order
     * here has to follow the order of VariableFilter.
     */
    private final static String[] toolPrefKeys =
        new String[] { "tsIndexed", "tsEmpty", "tsRef" };
    /**
     * Every filter button starts checked when its key has never been written; onClick stores the
     * user's choice under the same key.
     */
    private final static boolean[] toolPrefDefaults = new  boolean[] { true, true, true };
    private final static int[] toolLabelIds =
                {R.string.bl_indexed, R.string.bl_empty, R.string.bl_referenced};
    /**
     * View ids compared one by one in onClick to tell which filter button was pressed.
     */
    private final static int[] toolButtonIds = new int[]
                { R.id.tool_button_one, R.id.tool_button_two, R.id.tool_button_three };

    /**
     * Used as the log tag, as the tag given to CrashReporter and as the prefix of the
     * notifyStateChange source string in toggleMonitor.
     */
    private final static String TAG = "T";

    /**
     * Modification time of the crash file already reported in this process, so onCreate reports
     * one crash file only once even when the activity is created again; -1 means none handled yet.
     */
    private static long lastCrashTime = -1;
    /**
     * Set after the one automatic backup that checkLicenceState makes when the trial has run a
     * week, so later licence checks in the same process don't back up again.
     */
    static boolean backupWarned = false;

    /**
     * Time of the first onResume since the last exit, handed to saveToDisk by exportBackup;
     * handleExit puts it back to -1 so the next resume records a fresh time.
     */
    private static long resumeTime = -1;

    // flags
    private final static int FLAG_NEEDRESTART = 1 << 1;
    /**
     * When set, onUserLeaveHint does not treat leaving the screen as an exit. setPendingTag sets
     * it for launches of editors, help pages and other activities, and clears it for the exit and
     * result paths.
     */
    private final static int FLAG_LAUNCHEDIT = 1 << 2;
    /**
     * Set once a settings screen has returned OK. With it set, handleExit and the exit menu keep
     * FLAG_NEEDRESTART even when the data is unchanged, because settings may have changed what the
     * monitor does.
     */
    private final static int FLAG_MENUSET = 1 << 3;
    /**
     * Remembers that a condition edit came from the unlock flow, so showConditionMenuIfFromLock
     * can offer the add-condition menu again afterwards.
     */
    private final static int FLAG_CONDFROMLOCK = 1 << 5;
    /**
     * While set, handleExit saves even when called with checkSave false, and onPrepareOptionsMenu
     * leaves out the exit item.
     */
    private final static int FLAG_EXITEXPORTTOKEN = 1 << 6;

    private ViewPager pager;
    /**
     * Rebuilt by setupTabs. Its page lists are reached through listAt, so it must exist before any
     * list lookup.
     */
    private EntityPagerAdapter pagerAdapter;

    /**
     * Meaning depends on the flow that set it: a task slot (0 or 1) in startTaskEdit and
     * onProfileTaskClick, a condition slot or type in onConditionClick and handleConditionSearch,
     * 3 while a location condition waits, a scene position in onSceneClick, or a task id in
     * onTaskClick. onActivityResult codes 1 and 6 and deleteEditCondition read it back, so it must
     * not be overwritten between a launch and its result.
     */
    int editType;
    /**
     * Index of the project tab whose menu was opened last. deleteProject and the icon result
     * (request 13) act on this index rather than on the current tab.
     */
    int editTab;
    /**
     * Type whose tab menu was opened last. showSortMenu picks its labels from it, and the
     * file-select result (request 24) decides what to import from it, with null meaning a whole
     * project.
     */
    EntityType pendingType;
    /**
     * Made in onCreate and cleared in onDestroy. The drag handlers check it for null before
     * scrolling, but resetSelection uses it without a check.
     */
    DragHelper dragHelper;

    EditText filterText;
    ViewGroup toolsGroup;
    LinearLayout projectTabHost;
    ProjectTabBar projectTabs;
    ImageView addButton, bottomLeftButton, bottomRightButton, toolsToggle;

    /**
     * `prefs` holds user settings; `statePrefs` holds screen and app state such as the selected
     * tabs, install and validation dates, the seen version and the one-time disclaimer keys.
     */
    SharedPreferences prefs, statePrefs;
    Resources resources;

    ProfileListAdapter profileAdapter;
    SceneListAdapter sceneAdapter;
    TaskListAdapter taskAdapter;
    VariableListAdapter variableAdapter;

    /**
     * Sized by the number of VariableFilter values; setupToolButtons fills only as many slots as
     * there are tool button ids.
     */
    ToggleButton[] toolButtons = new ToggleButton[VariableFilter.values().length];

    /**
     * delayHandler carries refresh message 1 (queued by scheduleRefresh). mainHandler carries
     * startup message 0, sent 750 ms after onCreate. cancelRefresh removes both kinds, and
     * onDestroy drops both handlers.
     */
    private Handler delayHandler, mainHandler;

    /**
     * Point inside a profile row's drag handle recorded by onProfileTouch; -1 when no press has
     * been recorded or after resetSelection.
     */
    int dragX=-1, dragY=-1;

    /**
     * True from onStart, onResume or onActivityResult until onPause. checkRunning refuses new
     * launches while it is false, so no activity is started from a screen that is in the
     * background.
     */
    private boolean running;
    ContextStore data;
    /**
     * Bit set of the FLAG_ constants, read with hasFlag, written with setFlag and saved under
     * "ssf" in onSaveInstanceState.
     */
    private int stateFlags;

    /**
     * Profile being edited. handleConditionEdit treats null as a request to create a new profile,
     * which onAddClicked and the Task branch rely on by clearing it.
     */
    ContextData editProfile;
    /**
     * Name given before a new profile exists. handleConditionEdit applies it to the profile it
     * creates and then clears it, whether or not it was used.
     */
    String pendingProfileName;
    /**
     * Task or project being turned into an app. applyKidConfig stores the new configuration on it;
     * clearEditState drops it.
     */
    private Packable editObject;
    /**
     * Data extracted for the app export; launchAppFactory sends this instead of the full data when
     * it is set.
     */
    private ContextStore kidData;
    /**
     * List position of the item being dragged or last long-pressed. -2 means no drag, the value
     * the constructor and resetSelection give it; deleteSelected uses it when there is no
     * multi-selection.
     */
    int dragPosition;
    /**
     * Last reason given for leaving the screen. onCreate skips its startup prompts when it is
     * "disclaimer", and onResume checks it for "wikiProfile".
     */
    private String pendingTag;

    /**
     * Starts with an empty ContextStore so `data` is never null before loadData replaces it.
     * pendingTag starts as "" because onCreate and onResume call equals on it.
     */
    public Main()
    {
        profileAdapter = null;
        sceneAdapter = null;
        taskAdapter = null;
        variableAdapter = null;
        delayHandler = null;
        mainHandler = null;
        running = false;
        data = new ContextStore();
        stateFlags = 0;
        editProfile = null;
        pendingProfileName = null;
        editObject = null;
        kidData = null;
        // -2 is the idle value that onProfileTouch checks before it records a drag start.
        dragPosition = -2;
        pendingTag = "";
    }

    /**
     * Guarantees at least one project: with none it builds the default one; otherwise it only logs
     * a failed integrity check and goes on with the data as it is.
     */
    final void initProjects()
    {
        if (data.projectCount() == 0)
            createDefaultProject();
        else
        {
            if (!data.checkIntegrity(true))
                Logger.warn(TAG, "initProjects: project integrity failure");
        }
    }

    /**
     * Builds the first project with the default name and the theme's project icon. Its profile
     * sort comes from the legacy "pSr" preference, which must hold a valid ProfileSort ordinal;
     * the key is then removed so later projects fall back to the default sort.
     * checkIntegrity(false) runs after the project is added so the new project is included.
     */
    private void createDefaultProject()
    {
        Project tab = new Project(
                                    Project.defaultName(this));
        tab.setProfileSort(ProfileSort.values()[prefs.getInt("pSr", PrefDefaults.PROFILE_SORT)]);
        tab.setIcon(
                        new TaskerIcon(
                                                    getResources(),
                                                    ThemeUtils.attrRes(this, R.attr.iconBaseProject)));
        prefs.edit().remove("pSr").commit();

        data.addProject(tab);
        data.checkIntegrity(false);
    }

    /**
     * Queues refresh message 1 for 1.5 s later unless one is already waiting, so a burst of calls
     * within that time produces a single refresh. Before onCreate makes delayHandler, and after
     * onDestroy drops it, nothing happens.
     */
    final void scheduleRefresh()
    {
        if (delayHandler != null && !delayHandler.hasMessages(1))
            delayHandler.sendEmptyMessageDelayed(1, 1500);
    }

    // false if nothing changed
    final boolean syncTaskEnabled()
    {
        // Brings each profile's active flag in line with the monitor's list of active ids. For
        // example, a profile shown active whose id is missing from the list gets state 0, and the
        // method returns true; when every flag already matches, it returns false.
        int[] ids = MonitorService.getActiveProfileIds();
        boolean changed = false;

        if (data.getProfileIds() != null)
        {
            for (int id : (Set<Integer>) data.getProfileIds())
            {
                ContextData p = data.getProfile(id);

                boolean active = p.isActive(),
                    listedActive =
                        AppUtil.indexOf(id, ids) != -1;

                if (active != listedActive)
                {
                    p.setActiveState(listedActive ? 1 : 0);
                    changed = true;
                }
            }
        }

        return changed;
    }

    void showBackupsDialog()
    {
        // Backup times are the keys of the backup map. Item i of the dialog is labelled with the
        // date and time of dates[i], so the order here is the order the restore listener sees.
        Long[] dates = AppUtil.toLongArray(ContextStore.listBackups(ContextStore.backupDir()).keySet(), true);
        String[] labels = new String[dates.length];
        for (int i = 0; i < dates.length; i++)
            labels[i] = CalendarCheck.formatDate(this, CalendarCheck.fromMillis(dates[i].longValue())) + " " + CalendarCheck.formatTime(CalendarCheck.fromMillis(dates[i].longValue()));

        ListDialog.create(this, new RestoreBackupListener(this), 593).setItems(labels).prepare().show(this);
    }

    private boolean isNewerVersionSeen()
    {
        boolean newer = false;

        if (statePrefs != null)
        {
            // -1 stands for a missing "lvs" value and for an unknown installed version code.
            int seenVersion = statePrefs.getInt("lvs", -1),
                installedVersion = PackageUtils.getVersionCode(this);

            // Only a seen version above the installed one counts. For example, "lvs" 120 with
            // installed 118 gives true, so the menu offers the download item instead of the update
            // check. A missing "lvs" (-1) never passes.
            if (installedVersion != -1 && seenVersion > installedVersion)
                newer = true;
        }

        return newer;
    }

    /**
     * Gate for every fade in this class; with "anm" off, visibility changes happen at once.
     */
    final boolean isAnimationEnabled() { return prefs.getBoolean("anm", true); }

    // returns true if the deletion was done immediately
    boolean deleteEditCondition()
    {
        // Deleting the last condition would leave an empty profile, so the whole profile goes
        // through the profile-delete confirmation instead, and false is returned even when that
        // deletion happens at once.
        if (editProfile.getSubContextCount() == 1)
            confirmDeleteProfiles(new int[] { editProfile.getId() });
        else
        {
            // With the "lPdta" confirmation preference off, the slot in editType is cleared now
            // and true tells the caller to update immediately; otherwise DeleteConditionListener
            // finishes the job after the dialog.
            if (!prefs.getBoolean("lPdta", true))
            {
                removeProfileItem(editType);
                return true;
            }
            Dialogs.confirm(this, new DeleteConditionListener(this), 405);
        }
        return false;
    }

    /**
     * Despite the name, it reapplies the haptic feedback preference to each page list; pages the
     * adapter has not built yet give null and are skipped.
     */
    private void refreshTabIcons()
    {
        for (EntityType type : EntityType.values())
            if (listForType(type) != null)
                applyHapticSetting(listForType(type));
    }

    /**
     * Refreshes licence state, and checks for updates only when no newer version has been seen
     * already; checkUpdates itself limits how often it validates.
     */
    final void checkLicenceOrPrompt()
    {
        AppUtil.refreshLicence();
        if (!isNewerVersionSeen())
            checkUpdates(false);
    }

    private void openRunLog()
    {
        // Request 14. The run log reports the chosen profile or task back, and onActivityResult
        // opens it.
        startActivityForResultSafely(new Intent(this, RunLog.class), 14);
    }

    /**
     * Rebuilds the bar with one tab per project, so tab index i always matches project index i,
     * and then fills in labels, icons and lock marks.
     */
    final void rebuildProjectTabs()
    {
        projectTabs.removeAll();
        for (int i = 0; i < data.projectCount(); i++)
            projectTabs.addTab(this);
        refreshProjectTabLabels();
    }

    /**
     * A project with an icon shows only the icon; one without shows its name in bold. Every tab
     * then gets a lock icon from the project's own lock and the global lock state.
     */
    final void refreshProjectTabLabels()
    {
        for (int i = 0; i < projectTabs.count(); i++)
        {
            if (i >= 0)
            {
                Project tab = data.getProject(i, "rpt");

                if (tab.hasIcon())
                {
                    projectTabs.getLabel(i).setVisibility(View.GONE);
                    projectTabs.setIcon(this, i, tab.getIcon());
                }
                else
                {
                    projectTabs.getIconView(i).setVisibility(View.GONE);
                    projectTabs.setLabel(i, tab.getName());
                    projectTabs.getLabel(i).setTypeface(
                                        Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                }
                projectTabs.setLockIcon(
                        this, i, LockManager.lockIcon(
                                                    tab.isLocked(), false, LockManager.isLockSet(this),
                                                    LockManager.isUnlocked()));
            }
        }
    }

    private void setupTabs()
    {
        // Builds the entity pages. The action-bar tabs are added in EntityType order because
        // currentType, listForType and selectTab turn indexes straight into EntityType values. The
        // variable page is added only outside beginner mode, so there are 3 or 4 pages, the counts
        // that the settings result compares against.
        ActionBar bar = getActionBar();

        // The first call finds the pager in the layout; a rebuild reuses it and clears the old
        // adapter before a new one takes over the pager.
        if (pager == null)
            pager = (ViewPager)findViewById(R.id.pager);
        else
        {
            pagerAdapter.clear();
        }

        pagerAdapter = new EntityPagerAdapter(this, this, pager);

        Bundle profileArgs = new Bundle();
        profileArgs.putString("type", EntityType.Profile.toString());

        Bundle taskArgs = new Bundle();
        taskArgs.putString("type", EntityType.Task.toString());

        Bundle sceneArgs = new Bundle();
        sceneArgs.putString("type", EntityType.Scene.toString());

        Bundle variableArgs = new Bundle();
        variableArgs.putString("type", EntityType.Variable.toString());

        pagerAdapter.addTab(
                    bar.newTab().setText(ResourceStrings.get(this, Entity.typeNameId(EntityType.Profile))),
                    EntityListFragment.class, profileArgs);
        pagerAdapter.addTab(
                    bar.newTab().setText(ResourceStrings.get(this, Entity.typeNameId(EntityType.Task))),
                    EntityListFragment.class, taskArgs);
        pagerAdapter.addTab(
                    bar.newTab().setText(ResourceStrings.get(this, Entity.typeNameId(EntityType.Scene))),
                    EntityListFragment.class, sceneArgs);
        if (! Settings.isBeginnerMode(AppUtil.getPrefs(this)))
            pagerAdapter.addTab(
                        bar.newTab().setText(ResourceStrings.get(this, Entity.typeNameId(EntityType.Variable))),
                        EntityListFragment.class, variableArgs);

        // Without this the pager does not pick up the pages just added.
        pagerAdapter.notifyDataSetChanged();
    }

    private void notifyExecuteService()
    {
        // The broadcast goes out only when the execution service is already running, so the
        // service is never started from here.
        if (AppUtil.isServiceRunning(this, ExecuteService.class.getName()))
            sendBroadcast(ExecuteService.broadcastIntent(this));
    }

    /**
     * Reloads each type's adapter for the current project and its sort.
     */
    private void refreshAllLists()
    {
        for (EntityType type : EntityType.values())
            refreshType(type);
    }

    /**
     * Project tabs are built one per project, so this index is also the project index used in
     * `data`.
     */
    final int projectTabIndex() { return projectTabs.currentIndex(); }

    private int selectedPageIndex()
    {
        return getActionBar().getSelectedNavigationIndex();
    }

    /**
     * Reports the visibility of the project tab bar; the variable tools bar is tested by
     * isToolsBarVisible.
     */
    final boolean isToolsVisible() { return projectTabHost.getVisibility() == View.VISIBLE; }

    /**
     * Wires each filter button: the same label for on and off so toggling does not change the
     * text, the checked state read from prefs, and this activity as click listener so onClick can
     * store the new state. The filter box then gets its hint and a watcher that reacts to typing.
     */
    private void setupToolButtons()
    {
        toolsGroup = (ViewGroup)findViewById(R.id.tools);

        toolsGroup.setBackgroundColor(ThemeUtils.toolsBackground(this));

        for (int i = 0; i < toolButtonIds.length; i++)
        {
            toolButtons[i] = (ToggleButton)findViewById(toolButtonIds[i]);
            String label = ResourceStrings.get(this, toolLabelIds[i]);
            toolButtons[i].setTextOn(label);
            toolButtons[i].setTextOff(label);
            toolButtons[i].setChecked(
                    prefs.getBoolean(
                                                toolPrefKeys[i],
                                                toolPrefDefaults[i]));
            toolButtons[i].setOnClickListener(this);
        }

        filterText = (EditText)findViewById(R.id.tool_filter_text);
        filterText.setHint(ResourceStrings.get(this, 875));
        filterText.addTextChangedListener(new FilterTextWatcher(this));
    }

    boolean isBeginnerMode()
    {
        return Settings.isBeginnerMode(prefs);
    }

    /**
     * Relies on the page order from setupTabs; the navigation index must be a valid EntityType
     * ordinal.
     */
    final EntityType currentType()
    {
        int index = getActionBar().getSelectedNavigationIndex();
        return EntityType.values()[index];
    }

    private void refreshUserScenes()
    {
        // Sends each scene from data's user-sorted scene list to SceneRuntime.updateScene; called
        // after a successful save so running scenes follow the saved data.
        for (Scene scene : (ArrayList<Scene>) data.getScenes(
                    -2, SceneSort.User, true))
            SceneRuntime.updateScene(this, scene);
    }

    /**
     * Drag reordering is allowed only for profiles, tasks or scenes under the User sort of the
     * current project. The variable page never allows it.
     */
    final boolean isEditingAllowed()
    {
        return currentType() == EntityType.Task && currentTaskSort() == TaskSort.User ||
                currentType() == EntityType.Scene && currentSceneSort() == SceneSort.User ||
                currentType() == EntityType.Profile && currentProfileSort() == ProfileSort.User;
    }

    final void openKeyStoreCreator()
    {
        // Request 17. On OK, the automatic keystore file is deleted and the key stores are backed
        // up.
        startActivityForResultSafely(new Intent(this, CreateKeyStore.class), 17);
    }

    final void openSearch()
    {
        // Request 20. On OK, onActivityResult walks the search results.
        startActivityForResultSafely(new Intent(this, Search.class), 20);
    }

    private void showFactoryMenu()
    {
            Dialogs.confirm(
                    this,
                    new FactoryDialogListener(this), 975);
    }

    private void showSettingsMenu()
    {
        Dialogs.confirm(
                    this,
                    new SettingsDialogListener(this), 1152);
    }

    /**
     * On the first project every filter is enabled; on any other project the Referenced filter is
     * disabled. For example, with project tab 2 selected, Indexed and Empty stay enabled and
     * Referenced is greyed out.
     */
    final void updateToolEnabled()
    {
        for (VariableFilter t : VariableFilter.values())
        {
            boolean en = projectTabs.currentIndex() == 0 ||
                            t != VariableFilter.Referenced;
            toolButtons[t.ordinal()].setEnabled(en);
        }
    }

    /**
     * Static so any activity can get the same bar: tab navigation, 17 dp of right padding on the
     * home view when it exists, and no title. setDisplayOptions replaces the whole option set with
     * DISPLAY_SHOW_HOME alone.
     */
    public static ActionBar setupActionBar(Activity activity, ImageView home)
    {
        ActionBar bar = activity.getActionBar();

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        if (home != null)
            home.setPadding(0, 0, ThemeUtils.dp(17), 0);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

        return bar;
    }

    // launch edit, restore tab and selection later
    void startMacroEdit(int taskID,
                                int actionIndex,
                                String caller,
                                int relaunchCode)
    {
        // Request 12. "son" is true and "amt" is -1 because no profile slot is involved. The
        // relaunch code lets handleRelaunch reopen the run log (14) or search (20) after the
        // editor returns, and the action index is sent only when an action is to be opened.
        final Intent intent = new Intent(this, MacroEdit.class);
        intent.putExtra("son", true);
        intent.putExtra("amt", -1);
        intent.putExtra("tid", taskID);
        intent.putExtra("name", caller);

        MyActivity.setRelaunchCode(intent, relaunchCode);

        if (actionIndex != -1)
            intent.putExtra("actioncode", actionIndex);
        startActivityForResultSafely(intent, 12);
    }

    /**
     * Sets or clears one bit of stateFlags and leaves the other bits as they are.
     */
    private void setFlag(int flag, boolean set)
    {
        if (set)
            stateFlags |= flag;
        else
            stateFlags &= ~flag;
    }

    /**
     * Handles the scene editor result (request 11). It files the scene in the current project,
     * marks it changed, and files each task linked from the scene that belongs to no project yet.
     * It then refreshes the scene list, scrolls to the scene when it is new in this project,
     * resets scene states and refreshes variables. handleRelaunch runs last, even when a step
     * above fails and is only logged.
     */
    private void handleSceneEditResult(Intent result)
    {
        Logger.debug(TAG, "oar: scene edit");

        if (result == null)
            Logger.error(TAG, "handleOARSE:" + "no result data");
        else if (data == null)
           Logger.error(TAG, "handleOARSE:" + "no data");
        else
        {
            String name = result.getStringExtra("sc");
            Project curProject = data.getProject(projectTabIndex(), "hoars");
            if (curProject == null)
                Logger.error(TAG, "handleOARSE:no project with index " + projectTabIndex());
            else
            {
                Logger.debug(TAG, "have cur project: " + (curProject != null));
                // Tested before the scene is filed: afterwards the project always contains it.
                boolean wasNewScene = ! curProject.containsScene(name);
                Logger.debug(TAG, "was new scene: " + wasNewScene);

                Scene scene = data.getScene(name);
                Logger.debug(TAG, "have data scene: " + (scene != null));
                if (scene == null)
                    Logger.error(TAG, "handleOARSE:" + "no scene");
                else
                {
                    // A scene that is already created at runtime is destroyed before its data is
                    // changed.
                    if (SceneRuntime.isCreated(scene.getName()))
                        SceneRuntime.destroyScene(this, scene.getName(), true);

                    Logger.debug(TAG, "data scene name: " + scene.getName());
                    data.addSceneToProject(
                                scene.getName(), projectTabIndex());

                    Logger.debug(TAG, "reset entity data");
                    data.entityChanged(scene);

                    Logger.debug(TAG, "check links");
                    // Only tasks that already exist are checked, and only those in no project are
                    // filed into the current one; a task that is already filed elsewhere stays
                    // there.
                    for (SceneLink sl : (Set<SceneLink>) scene.getLinks(getPackageManager()))
                    {
                        // don't add new tasks
                        if (sl.getTargetType() ==
                                LinkType.Task &&
                                    data.linkTargetExists(sl))
                        {
                            BundleVarStore task =
                                            (BundleVarStore)data.getLinkTarget(sl);
                            if (data.isTaskUnfiled(task))
                                data.addTaskToProject(
                                        sl.getTaskId(), projectTabIndex());
                        }
                    }
                    Logger.debug(TAG, "handle data changed");
                    refreshTypesFlag(false, EntityType.Scene);

                    Logger.debug(TAG, "handle data changed done");
                    if (wasNewScene)
                    {
                        Logger.debug(TAG, "centre on scene");
                        scrollToScene(name);
                    }

                    // Runs after filing and refresh, and also on cancel (request 11), so edit
                    // states never outlive the editor.
                    data.resetSceneStates();

                    refreshTypes(EntityType.Variable);
                }
            }
        }

        handleRelaunch(result);
    }

    /**
     * Fills the help menu used by the home popup and, when the bottom-right button is hidden, by
     * the options menu. Item ids are matched in onOptionsItemSelected: 3, 25, 2, 29 and 17 at the
     * top level, and 1, 18, 14 and 12 in the submenu.
     */
    private void addOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE,
                    3,
                    Menu.NONE,
                    ResourceStrings.get(this, 1316));
        menu.add(Menu.NONE,
                    25,
                    Menu.NONE,
                    ResourceStrings.get(this, 1948));
        menu.add(Menu.NONE,
                    2,
                    Menu.NONE,
                    ResourceStrings.get(this, 301));
        menu.add(Menu.NONE,
                29,
                Menu.NONE,
                ResourceStrings.get(this, 933));
        menu.add(Menu.NONE,
                    17,
                    Menu.NONE,
                    ResourceStrings.get(this, 193));

        Menu submenu = menu.addSubMenu(Menu.NONE, 9993, Menu.NONE,
                ResourceStrings.get(this, 1952));
        submenu.add(Menu.NONE,
                    1,
                    Menu.NONE,
                    ResourceStrings.get(this, 1691));
        submenu.add(Menu.NONE,
                    18,
                    Menu.NONE,
                    ResourceStrings.get(this, 27));
        submenu.add(Menu.NONE,
                    14,
                    Menu.NONE,
                    ResourceStrings.get(this, 1565));
        submenu.add(Menu.NONE,
                    12,
                    Menu.NONE,
                    ResourceStrings.get(this, 307));
    }

    /**
     * Builds the popup of condition types for editProfile (or a new profile when it is null).
     * Types the profile already has are left out, and of the state types that are still free only
     * the first is offered. For example, if the profile holds no state type, three state slots
     * give one entry instead of three.
     */
    void showAddConditionMenu(View anchor)
    {
        // list of condition type names, with what's already used removed
        // and only one state type
        boolean showHint = true;
        final String[] namesIn = new String[ContextData.SLOT_COUNT];
        int stateCount = 0;
        int count = 0;
        for (int type = 0; type < ContextData.SLOT_COUNT; type++)
        {
            if (editProfile == null || !editProfile.hasContext(type))
            {
                boolean use;
                if (PluginEvent.isStateType(type))
                {
                    // stateCount counts free state types seen so far, so only the first one
                    // passes.
                    use = stateCount <= 0;
                    stateCount++;
                }
                else
                    use = true;

                if (use)
                    namesIn[count++] = PluginEvent.getTypeName(resources, type);
            }
        }

        // remove nulls from list
        final String[] names = new String[count];
        // Copies the filled part of namesIn; with count 0, names is empty and the popup offers
        // only its hint.
        for (int i = count - 1; i >= 0; i--)
            names[i] = namesIn[i];

        final int[] iconIds = new int[names.length];
        final int[] types = new int[names.length];

        for (int i = 0; i < iconIds.length; i++)
        {
            String name = names[i];
            // Icon and type code are found again by matching the display name; each type has its
            // own name (the state slots too), so the free state slot is the one offered.
            for (int j = 0; j < ContextData.SLOT_COUNT; j++)
            {
                if (PluginEvent.getTypeName(resources, j).equals(name))
                {
                    iconIds[i] = PluginEvent.getIconId(j);
                    types[i] = j;
                    break;
                }
            }
        }

        // The beginner hint appears only when the profile has no state condition yet.
        if (editProfile != null && editProfile.stateCount() != 0)
            showHint = false;

        // A null anchor means the call came from outside a row, so the popup hangs off the add
        // button.
        if (anchor == null)
            anchor = addButton;

        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);
        for (int i = 0; i < names.length; i++)
            menu.addItemWithLabel(types[i], names[i], iconIds[i]);

        if (showHint && Settings.isBeginnerMode(prefs))
            menu.setHint(1324);

        menu.setListener(
                    new ConditionTypeSelectListener(this, anchor)).show();
    }

    /**
     * Reads "sHapt" each time, so a settings change takes effect on the next call.
     */
    private void applyHapticSetting(ListView l)
    {
        l.setHapticFeedbackEnabled(
                    prefs.getBoolean("sHapt", true));
    }

    private void scrollToProfile(ListView lv, int pid)
    {
        // Scrolls only while the profile page is showing; the adapter is searched in order and the
        // first row with the id is centred.
        int index = getActionBar().getSelectedNavigationIndex();

        if (EntityType.values()[index] == EntityType.Profile)
        {
            for (int i = 0; i < profileAdapter.getCount(); i++)
            {
                ContextData profile = (ContextData)profileAdapter.getItem(i);

                if (profile != null && profile.getId() == pid)
                {
                    AppUtil.scrollToCentre(lv, i);
                    break;
                }
            }
        }
    }

    // only select or deselect profiles
    private void toggleProfileSelection(ListView lv,
                                        int position,
                                        boolean longClick)
    {
        // A long press vibrates and, outside action mode, checks the row, which starts the
        // selection mode. A short press outside action mode toggles the profile open or closed. If
        // expand() returns false and a profile limit is set, every other profile is collapsed so
        // one stays open. Inside action mode, a short press flips the row's selection.
        boolean checked;

        if (longClick)
        {
            vibrateTap();
            if (inActionMode())
                return;
            checked = true;
        }
        else
        {
            if (!inActionMode())
            {
                // one short press collapses all others
                if (!editProfile.expand() && getProfileLimit() > 0)
                {
                    int currentID = editProfile.getId();
                    for (int id : (Set<Integer>) data.getProfileIds())
                        if (id != currentID)
                            data.getProfile(id).collapse();
                }

                refreshLists(true, false, EntityType.Profile);
                return;
            }
            else
                checked = !profileAdapter.isSelected(position);
        }

        // Checking the row goes through the list's choice mode listener rather than the adapter
        // directly.
        lv.setItemChecked(position, checked);
    }

    /**
     * Converts legacy tabs into projects. Up to six old tabs come from the state preferences
     * (dataSource null) or from usertabs.xml in the import folder. Each valid one becomes a
     * project named P1, P2 and so on, and the old profile placement data is then applied. Always
     * ends with at least one project.
     */
    private void migrateTabs(File dataSource)
    {
        boolean internal = dataSource == null;

        OldTab[] tabs = new OldTab[6];

        if (internal)
            OldTab.loadFromPrefs(
                        AppUtil.getStatePrefs(this), tabs);
        else
            OldTab.loadFromFile(
                        dataSource, "usertabs.xml", tabs);

        // convert to project
        int nextProjectNo = 1;

        for (int i = 0; i < tabs.length; i++)
        {
            OldTab tab = tabs[i];

            // Invalid or missing old tabs use no project number, so names stay consecutive: valid
            // tabs 0 and 3 become P1 and P2.
            if (tab != null && tab.isValid())
            {
                String name = "P" + String.valueOf(nextProjectNo++);

                Logger.debug(TAG, "migrate tab, project name " + name + " sort " + tab.getSort());
                Project project = new Project(name);
                project.setProfileSort(
                                ProfileSort.values()[tab.getSort()]);

                if (tab.hasIcon())
                    project.setIcon(tab.getIcon());

                data.addProject(project);
            }
        }

        // With no valid old tab and no existing project, the default project is made here so the
        // refile step has a project 0.
        if (data.projectCount() == 0)
            createDefaultProject();

        // Only the internal source is cleared, so an imported file is never changed.
        if (internal)
            OldTab.clearPrefs(AppUtil.getStatePrefs(this));

        // refile profiles
        Map<Integer, List<String>> refile = OldTab.getRefileData();

        if (refile != null) // migrating or importing from old data
        {
            Logger.debug(TAG, "have refile data");
            // are we refiling from tabs or flat profile list?
            boolean haveTabProfiles = false;
            // Keys -1 and 0 count as flat data. Any other key means the profiles were stored per
            // tab, and then the -1 entry is ignored while every tab key (including 0) is used.
            // With only flat keys, only -1 is used and goes to project 0.
            for (int i : refile.keySet())
            {
                if (i != -1 && i != 0)
                {
                    Logger.debug(TAG, "found non-flat profile data, tab " + i);
                    haveTabProfiles = true;
                    break;
                }
            }
            Logger.debug(TAG, "have profiles in tabs: " + haveTabProfiles);

            for (int tabID : refile.keySet())
            {
                Logger.debug(TAG, "refile tab no: " + tabID);
                if (tabID == -1)
                {
                    if(haveTabProfiles)
                    {
                        Logger.debug(TAG, "skip tab " + tabID + ", it's flat but we have tab profiles");
                        continue;
                    }
                }
                else
                {
                    if (!haveTabProfiles)
                    {
                        Logger.debug(TAG, "skip tab " + tabID + ", were only handling flat");
                        continue;
                    }
                }

                // don't import nonexistant tabs (if this is not the flat import)
                if (tabID != -1 && data.projectCount() <= tabID)
                {
                    // A tab number at or above the project count has no target, e.g. key 4 with
                    // three projects is skipped with a warning.
                    Logger.warn(TAG, "skip tab " + tabID + ", not that many projects");
                    continue;
                }
                Project tab = data.getProject((tabID == -1) ?
                                                        0 : tabID,
                                                    "iadti");
                // Taken before clearProfiles so profiles already in the project can be added back
                // after the refiled ones.
                List<Integer> existingPIDs = tab.getProfileIds();

                // remove all in target tab
                tab.clearProfiles();

                // create array to place profiles
                int[] ids = new int[refile.get(tabID).size()];
                // -1 marks empty places so gaps left by missing positions are skipped when adding.
                Arrays.fill(ids, -1);

                for (String str : refile.get(tabID))
                {
                    // Each entry is "pid,position": for example "17,2" puts profile 17 third. A
                    // position at or beyond the entry count is logged and dropped, and a malformed
                    // entry would throw NumberFormatException.
                    String[] split = str.split(",");
                    int pid = Integer.parseInt(split[0]),
                        position = Integer.parseInt(split[1]);
                    Logger.debug(TAG, "refile: " + pid + " -> pos " + position);

                    if (position >= ids.length)
                    {
                        Logger.warn(TAG, "pid " + pid + " wants position " + position +
                                ", only " + ids.length + " spaces ");
                    }
                    else
                        ids[position] = pid;
                }

                // add in list order
                for (int pid : ids)
                {
                    if (pid != -1)
                    {
                        Logger.debug(TAG, "add profile " + pid);
                        tab.addProfile(pid);
                    }
                }
                // Profiles that were already in the project come after the refiled ones, in their
                // old order.
                for (int pid : existingPIDs)
                    tab.addProfile(pid);
            }

            // Moves each profile's enter and exit tasks into the profile's project, taking a task
            // out of any other project first. A task shared by profiles in two projects ends in
            // the project visited last.
            for (int i = 0; i < data.projectCount(); i++)
            {
                Logger.debug(TAG, "refile tasks: proj " + i);
                for (ContextData profile : (List<ContextData>) data.getProjectProfiles(i))
                {
                    Logger.debug(TAG, "jave profile: " + profile.getId());

                    for (int slot = 0; slot < 2; slot++)
                    {
                        if (profile.hasTask(slot))
                        {
                            int taskID = profile.getTaskId(slot);
                            int curProj = data.getTaskProject(taskID);
                            if (curProj != i)
                            {
                                if (curProj != -1)
                                    data.removeTaskFromProject(curProj, taskID);

                                data.addTaskToProject(taskID, i);
                            }
                        }
                        Logger.debug(TAG, "jave profile: " + profile.getId() + "DONE");
                    }
                }
                Logger.debug(TAG, "refile tasks: proj " + i + " DONE ");
            }

            // finally, clear any empty projects
            for (int i = data.projectCount() - 1; i > 0; i--)
                if (data.projectEntityCount(i) == 0)
                    data.deleteProject(getPackageManager(), i, false);

            // Empty projects after the first have just been deleted from the highest index down,
            // so deleting one never shifts the index of a project still to be checked.
            data.refreshNamedIcons(this);
            OldTab.clearRefileData();
            data.checkIntegrity(false);
        }
    }

    private void scrollToScene(String name)
    {
        // Scrolls only while the scene page is showing, and centres the first scene with that
        // exact name.
        int position = getActionBar().getSelectedNavigationIndex();

        if (EntityType.values()[position] == EntityType.Scene)
        {
            for (int i = 0; i < sceneAdapter.getCount(); i++)
            {
                if (((Scene)sceneAdapter.getItem(i)).getName().equals(name))
                {
                    AppUtil.scrollToCentre(currentList(), i);
                    break;
                }
            }
        }
    }

    void startSceneEdit(String name,
                                String editXML,
                                int relaunchCode)
    {
        // Request 11, answered by handleSceneEditResult. "el" carries an element to open when
        // given, and built-in scene names get the extra "flags" of 48.
        Intent intent = new Intent(this, SceneEdit.class);
        intent.putExtra("name", name);

        MyActivity.setRelaunchCode(intent, relaunchCode);

        if (editXML != null)
            intent.putExtra("el", editXML);
        if (SceneUtils.isBuiltIn(name))
            intent.putExtra("flags", 48);
        startActivityForResultSafely(intent, 11);
    }

    void launchAppFactory(String storeName, String storePass, String keyPass)
    {
        // Old temporary keystore files are cleared before the factory is prepared for a new run.
        KeyStores.clearTemp(this);
        AppFactory.prepare(this);

        Intent intent;

        try
        {
            // outside an export (the menu's launch) the factory gets all the data
            intent = AppFactory.makeLaunchIntent(
                                    this, kidData != null ? kidData : data,
                                    storeName,
                                    storePass,
                                    CreateKeyStore.ALIAS, keyPass);
        }
        catch (NullPointerException e)
        {
            Logger.errorException(TAG, "launchFactory", e);
            intent = null;
        }

        // Both a failed intent build and a failed start end with an error; only a failed start
        // also clears the export state, since a start that succeeds reports back through request
        // 16.
        if (intent == null)
            AppUtil.showError(this, 339);
        else
        {
            if (!startActivityForResultSafely(intent, 16))
            {
                clearEditState();
                AppUtil.showError(
                                this, 996,
                                ResourceStrings.get(this, R.string.app_factory_name));
            }
        }
    }

    /**
     * Marks the leave as allowed so opening the help page does not count as an exit in
     * onUserLeaveHint; -1 asks for no result.
     */
    private void showHtml(String frag, HtmlMode style)
    {
        setPendingTag(frag, true);
        HTMLView.show(
                    this , frag, -1, style);
    }

    void putPrefBoolean(String key, boolean value)
    {
        // Writes to statePrefs, the store holding the one-time flags "dscl" and "dsclk".
        statePrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Consumes the front of a search result list. An Action is followed by the task that holds it;
     * a button, text or image element is followed by its scene. Any other container is ignored.
     */
    private void handleSearchItem(List<Object> found)
    {
        Object container = found.remove(0);
        if (container.getClass() == Action.class)
        {
            BundleVarStore task = (BundleVarStore)found.remove(0);
            handleTaskAction(task, (Action)container);
        }
        else if (container.getClass() == ButtonElement.class ||
                container.getClass() == TextElement.class ||
                container.getClass() == ImageElement.class)
        {
            Element sceneElement = (Element)container;
            Scene scene = (Scene)found.remove(0);
            handleSceneElement(scene, sceneElement);
        }
    }

    void onAddClicked()
    {
        // The add button does something different on each page. On the profile page, with "apn"
        // on, a name is asked first; otherwise the condition types are offered at once. Clearing
        // editProfile makes the next condition or task start a new profile or stand alone.
        switch (currentType())
        {
        case Profile:
            pendingProfileName = null;
            editProfile = null;
            if (prefs.getBoolean("apn", false))
                showTypeMenu(EntityType.Profile, addButton, -1, null);
            else
                showAddConditionMenu(null);
            break;
        case Task:
            editProfile = null;
            editType = 2;
            showTypeMenu(EntityType.Task, addButton, -1, null);
            break;
        case Scene:
            showTypeMenu(EntityType.Scene, addButton, -1, null);
            break;
        case Variable:
            showTypeMenu(EntityType.Variable, addButton, -1, null);
            break;
        default:
            break;
        }
    }

    void showEntityTabMenu(int position, ActionBar.Tab tab)
    {
        // Page positions follow EntityType order, so the position gives the type; showSortMenu and
        // the import result read it back from pendingType.
        pendingType = EntityType.values()[position];
        // A blank custom view gives the popup something to anchor to inside the tab and is removed
        // after show.
        tab.setCustomView(new View(this));
        View anchor = resolveAnchor(tab.getCustomView(), true);
        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);

        int barHeight = getActionBar().getHeight();
        Logger.debug("ABU", "abh: " + barHeight + " std: " + ThemeUtils.dp(70));

        // Example: with a bar of 168 px on a screen where 70 dp is 140 px, the offset is 168 / 2 -
        // 10 = 74; with a bar of 112 px it is 112 - 10 = 102.
        int offset;
        if (barHeight > ThemeUtils.dp(70))
            offset = barHeight / 2 - 10;
        else
            offset = barHeight - 10;
        menu.setVerticalOffset(offset);

        // The variable tab offers only clearing; the other tabs offer sort and import.
        if (pendingType == EntityType.Variable)
            menu.addItem(TabMenuItem.ClearAll.ordinal(), 394, R.attr.iconTrash);
        else
        {
            menu.addItem(TabMenuItem.SetSort.ordinal(), 645, R.attr.iconSort);
            menu.addItem(TabMenuItem.Import.ordinal(), 563, R.attr.iconImport);
        }
        menu.setListener(new TabMenuListener(this, tab, offset)).show();
        tab.setCustomView(null);
    }

    void animateDeleteProject(int tabIndex, boolean deleteFiles)
    {
        // The delete runs after a 450 ms fade when animations are on, through the listener.
        // Without animation it runs at once; deleteProject removes the project at editTab, so
        // editTab must already point at tabIndex.
        if (isAnimationEnabled())
            Animations.run(this, projectTabs.getTabView(tabIndex), R.anim.fadeout, 0L, 450L,
                    new ProjectDeleteAnimListener(this, tabIndex, deleteFiles));
        else
            deleteProject(deleteFiles);
    }

    void showSortMenu(ActionBar.Tab tab, int offset)
    {
        tab.setCustomView(new View(this));
        View anchor = resolveAnchor(tab.getCustomView(), true);
        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);
        menu.setVerticalOffset(offset);

        // The ticked entry is the current sort of the current project. pendingType must be
        // Profile, Task or Scene here, since no labels are built for any other type.
        int selected = -1;
        String[] labels;
        switch (pendingType)
        {
        case Profile:
            labels = ResourceStrings.getArray(this, 43);
            selected = currentProfileSort().ordinal();
            break;
        case Task:
            labels = BundleVarStore.sortNames(resources);
            selected = currentTaskSort().ordinal();
            break;
        case Scene:
            labels = Scene.sortNames(resources);
            selected = currentSceneSort().ordinal();
            break;
        default:
            labels = null;
            break;
        }

        for (int i = 0; i < labels.length; i++)
            menu.addItemWithIcon(i, labels[i], null);

        menu.setSelection(selected, true, false);
        menu.setListener(new SortSelectListener(this)).show();
        tab.setCustomView(null);
    }

    void showHomeMenu(View anchor)
    {
        // A plain PopupMenu filled with the same help items as the options menu's help submenu.
        PopupMenu menu = new PopupMenu(this, anchor);
        addOptionsMenu(menu.getMenu());
        menu.setOnMenuItemClickListener(new HomeMenuListener(this));
        menu.show();
    }

    void showAddProjectDialog(View anchor, String name)
    {
        new NamePicker(this, null).setListener(new AddProjectListener(this, anchor))
                .setHint(306).setText(name).show(anchor, false);
    }

    void showExportMenu(View anchor, List items)
    {
        // All items are taken to be of the first item's type. "As app" is offered only for a
        // single task and the email choices only for a single item; XML to clipboard and to
        // storage are always offered.
        PopupMenuBuilder menu = new PopupMenuBuilder(this, resolveAnchor(anchor, true));
        EntityType type = ((Entity)items.get(0)).getEntityType();
        boolean single = items.size() == 1;

        if (type == EntityType.Task && single)
            menu.addItemAt(ExportType.AsApp.ordinal(), 688, R.attr.iconContextApp, MenuPosition.Bottom);

        menu.addItemAt(ExportType.DescrToClip.ordinal(), 993, R.attr.iconClipboard, MenuPosition.Bottom);

        if (single)
        {
            menu.addItemAt(ExportType.DescrToEmail.ordinal(), 330, R.attr.iconEmail, MenuPosition.Bottom);
            menu.addItemAt(ExportType.XmlToEmail.ordinal(), 919, R.attr.iconEmail, MenuPosition.Bottom);
        }
        menu.addItemAt(ExportType.XmlToClip.ordinal(), 624, R.attr.iconClipboard, MenuPosition.Bottom);
        menu.addItemAt(ExportType.XmlToSD.ordinal(), 589, R.attr.iconSD, MenuPosition.Bottom);
        menu.setListener(new ExportSelectListener(this, type, items)).show();
    }

    void showTaskNameDialog(View anchor, BundleVarStore task)
    {
        // An unnamed task opens the picker with no text; the listener reads the picker when it
        // closes.
        NamePicker picker = new NamePicker(this, task.hasName() ? task.getName() : null);
        picker.setOnDismissListener(new TaskRenameDismissListener(this, picker, task));
        picker.show(resolveAnchor(anchor, true), true);
    }

    void showEntityNameDialog(View anchor, Entity entity, boolean addMenu, int position)
    {
        NamePicker picker = new NamePicker(this, entity.hasName() ? entity.getName() : null);
        picker.setOnDismissListener(new EntityRenameDismissListener(this, picker, entity, anchor, addMenu, position));
        // With a list position the picker is placed against that row; -1 leaves it at the anchor.
        if (position != -1)
            picker.anchorToList(currentList(), position);
        picker.show(resolveAnchor(anchor, addMenu), addMenu);
    }

    void showSceneNameDialog(View anchor, Scene scene)
    {
        NamePicker picker = new NamePicker(this, scene.getName());
        picker.setOnDismissListener(new SceneRenameDismissListener(this, picker, scene));
        picker.show(resolveAnchor(anchor, true), true);
    }

    void setDragListener(ListView lv)
    {
        // One listener per list; the drop logic itself is in onListDrag.
        lv.setOnDragListener(new ListDragListener(this, lv));
    }

    void exportProfiles(List profiles, ExportType mode)
    {
        // Sharing modes send each profile on its own and never clear ok. Saving to storage stops
        // at the first file that fails, and saveDataFile has already shown the error. For example,
        // with three profiles and the second failing, one file is written and no "done" appears.
        boolean ok = true;

        for (Iterator iterator = profiles.iterator(); iterator.hasNext(); )
        {
            ContextData profile = (ContextData)iterator.next();

            if (mode != ExportType.XmlToSD)
            {
                String text = null;
                if (mode != ExportType.DescrToClip && mode != ExportType.DescrToEmail)
                {
                    // Each XML export holds just this profile's part of the data; a failed
                    // extraction leaves text null, which shareText reports.
                    ContextStore extracted = data.extractProfile(profile);
                    if (extracted != null)
                        text = extracted.toXml(2);
                }
                else
                    text = data.describeProfile(profile, resources, true);

                shareText(text, mode);
                continue;
            }

            if (!saveDataFile(profile.getLabel(resources), data.extractProfile(profile), ContextData.exportDir(), ".prf.xml"))
            {
                ok = false;
                break;
            }
        }

        if (ok)
            AppUtil.showMessage(this, R.string.button_label_done);
    }

    void showConditionNameDialog(ContextData profile, PluginEvent condition, View anchor)
    {
        NamePicker picker = new NamePicker(this, condition.hasName() ? condition.getName() : null);
        // Places the picker against the profile's row in the current list.
        int position = profileAdapter.positionOf(profile.getId());

        if (Settings.isBeginnerMode(prefs))
            picker.setHint(273);

        picker.anchorToList(currentList(), position);
        picker.setListener(new ConditionRenameListener(this, profile, condition, anchor))
                .showWith(resolveAnchor(anchor, true), bottomLeftButton, false);
    }

    void showVariableEditDialog(Variable variable, View anchor, ListView lv, int position)
    {
        // The picker opens with the variable's current value (empty when unset) and input type 15;
        // VariableEditListener applies the result.
        new NamePicker(this, TaskerVariables.getValueOrEmpty(this, variable.getName()))
                .setListener(new VariableEditListener(this, variable))
                .setInputType(15).anchorToList(lv, position)
                .show(resolveAnchor(anchor, true), false);
    }

    void showTaskSelectMenu(TaskSelectMode mode, View anchor, ContextData profile, int slot)
    {
        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);
        // Lists every task alphabetically except the one already in the slot, with a "new task"
        // entry (id 934524) at the top. The last choice stored under "lTsk" is highlighted only
        // when there is more than one task.
        ArrayList tasks = data.getTasksSorted(-2, TaskSort.Alpha);
        ArrayList names = data.getTaskNames(tasks);
        ArrayList icons = data.getTaskIcons(tasks);

        int currentID = profile.getTaskId(slot);

        for (int i = 0; i < tasks.size(); i++)
        {
            int id = ((BundleVarStore)tasks.get(i)).getId();
            if (id != currentID)
                menu.addItemWithIcon(id, (String)names.get(i), (TaskerIcon)icons.get(i));
        }

        menu.addItemAt(934524, R.string.dialog_entry_new_task, R.attr.iconAdd, MenuPosition.Top);

        if (Settings.isBeginnerMode(prefs) && mode == TaskSelectMode.ProfileAddOfType)
            menu.setHintText(ResourceStrings.get(this, slot == 0 ? 223 : 1790) + " " + ResourceStrings.get(this, 515));

        if (tasks.size() > 1)
            menu.setSelection(prefs.getInt("lTsk", -1), true, true);

        menu.setListener(new TaskSelectListener(this, profile, mode, anchor, slot))
                .setEllipsize(TextUtils.TruncateAt.MIDDLE).show();
    }

    void exportProjectAsApp(Project project)
    {
        Logger.debug(TAG, "epaa: " + project.getName());
        // The checks run in order: factory ready, project icon present, at least one task in the
        // extracted data. The disclaimer opens only when all pass.
        ContextStore appData = AppFactory.extractForApp(this, data, project, null);

        if (checkFactoryReady(appData))
        {
            if (!project.hasIcon())
                AppUtil.showError(this, 1126);
            else if (appData.getTasksSorted(0, TaskSort.Alpha).size() == 0)
                AppUtil.showError(this, 1591);
            else
                showKidDisclaimer(appData, project);
        }
    }

    boolean importData(Context context, File dir, String name, boolean unused)
    {
        boolean ok = true;

        // On success the message depends on whether key stores exist. Old tab data in the import
        // folder is migrated, at least one project is ensured, the tab bar is rebuilt and every
        // list is refreshed, in that order because each step reads the project count the previous
        // one settled. updateData runs in both outcomes.
        if (data.importFile(context, new File(dir, name), name, true, false))
        {
            if (!KeyStores.hasKeyStores(this))
                AppUtil.showMessage(this, 1389);
            else
                AppUtil.showMessage(this, 1472);

            migrateTabs(dir);
            initProjects();
            rebuildProjectTabs();
            refreshLists(false, true, EntityType.values());
        }
        else
        {
            AppUtil.showWarning(this, 553);
            ok = false;
        }

        updateData();
        return ok;
    }

    boolean onActionModeChanged(ActionMode mode)
    {
        // actionMode is inherited; storing it here keeps inActionMode in step with the screen.
        actionMode = mode;

        boolean enable = mode == null;

        bottomLeftButton.setEnabled(enable);
        bottomRightButton.setEnabled(enable);
        addButton.setClickable(enable);

        // Leaving action mode reapplies the per-project rule instead of enabling every filter
        // button, so Referenced stays off outside project 0.
        if (enable)
            updateToolEnabled();
        else
        {
            for (ToggleButton button : toolButtons)
                button.setEnabled(enable);
        }

        filterText.setEnabled(enable);
        return true;
    }

    boolean onProjectTabDrag(View view, DragEvent event)
    {
        // Handles drags over the project tab bar. STARTED returns true so the view keeps getting
        // events, LOCATION highlights the tab under the finger, and EXITED clears the highlight. A
        // drop on another tab moves the dragged item, or every selected item in action mode, from
        // the current project to that tab.
        if (projectTabs != null)
        {
            switch (event.getAction())
            {
            case DragEvent.ACTION_DRAG_STARTED:
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                {
                    int tab = projectTabs.tabAt((int)event.getX(), (int)event.getY());
                    projectTabs.highlight(tab);
                }
                break;

            case DragEvent.ACTION_DROP:
                {
                    float x = event.getX();
                    float y = event.getY();
                    int toTab = projectTabs.tabAt((int)x, (int)y);

                    // A drop between tabs returns false so the system reports the drop as not
                    // handled.
                    if (toTab == -1)
                        return false;

                    if (toTab != projectTabs.currentIndex())
                    {
                        int fromTab = projectTabIndex();

                        switch (currentType())
                        {
                        case Profile:
                            if (!inActionMode())
                            {
                                int pid = ((ContextData)profileAdapter.getItem(dragPosition)).getId();
                                data.removeProfileFromProject(fromTab, pid);
                                data.fileProfile(pid, toTab);
                            }
                            else
                            {
                                for (ContextData profile : (List<ContextData>) profileAdapter.getSelectedItems())
                                {
                                    int pid = profile.getId();
                                    data.removeProfileFromProject(fromTab, pid);
                                    data.fileProfile(pid, toTab);
                                }
                            }
                            refreshLists(true, false, EntityType.Profile);
                            break;

                        case Task:
                            if (!inActionMode())
                            {
                                int tid = ((BundleVarStore)taskAdapter.getItem(dragPosition)).getId();
                                data.removeTaskFromProject(fromTab, tid);
                                data.addTaskToProject(tid, toTab);
                            }
                            else
                            {
                                for (BundleVarStore task : (List<BundleVarStore>) taskAdapter.getSelectedItems())
                                {
                                    int tid = task.getId();
                                    data.removeTaskFromProject(fromTab, tid);
                                    data.addTaskToProject(tid, toTab);
                                }
                            }
                            refreshLists(true, false, EntityType.Profile, EntityType.Task);
                            break;

                        case Scene:
                            {
                                int movedCount;
                                boolean builtInSeen;

                                // Built-in scenes are never moved; they only set builtInSeen so
                                // one warning is shown after the loop.
                                if (!inActionMode())
                                {
                                    String name = ((Scene)sceneAdapter.getItem(dragPosition)).getName();
                                    if (SceneUtils.isBuiltIn(name))
                                    {
                                        movedCount = 0;
                                        builtInSeen = true;
                                    }
                                    else
                                    {
                                        data.removeSceneFromProject(fromTab, name);
                                        data.addSceneToProject(name, toTab);
                                        movedCount = 1;
                                        builtInSeen = false;
                                    }
                                }
                                else
                                {
                                    movedCount = 0;
                                    builtInSeen = false;
                                    for (Scene scene : (List<Scene>) sceneAdapter.getSelectedItems())
                                    {
                                        String name = scene.getName();
                                        if (SceneUtils.isBuiltIn(name))
                                        {
                                            builtInSeen = true;
                                            continue;
                                        }
                                        data.removeSceneFromProject(fromTab, name);
                                        data.addSceneToProject(name, toTab);
                                        movedCount++;
                                    }
                                }

                                // The scene list is reloaded only when something moved, but
                                // variables are refreshed after any cross-tab drop.
                                if (movedCount > 0)
                                    refreshLists(true, false, EntityType.Scene);

                                if (builtInSeen)
                                    AppUtil.showWarning(this, 686);
                            }
                            break;

                        default:
                            break;
                        }

                        refreshLists(true, false, EntityType.Variable);
                    }
                    return true;
                }

            case DragEvent.ACTION_DRAG_EXITED:
                projectTabs.clearHighlight();
                break;

            default:
                break;
            }
        }

        return false;
    }

    boolean onListDrag(ListView lv, View view, DragEvent event)
    {
        // Drag handling for the entity lists. STARTED shows the project tabs when they are hidden,
        // there is more than one project and beginner mode is off, and shows the drop hint on the
        // add button. LOCATION scrolls near the edges when reordering is allowed. DROP reorders
        // within the current project. ENDED resets drag state and finishes action mode.
        switch (event.getAction())
        {
        case DragEvent.ACTION_DRAG_STARTED:
            if (!isToolsVisible() && data != null && data.projectCount() > 1 && !Settings.isBeginnerMode(prefs))
                setProjectTabsVisible(true, true, false);
            DragHelper.showDropHint(this, addButton, true, true, false);
            return true;

        case DragEvent.ACTION_DRAG_LOCATION:
            if (dragHelper != null && isEditingAllowed())
            {
                int child = DragHelper.childIndexAt(lv, (int)event.getX(), (int)event.getY());
                if (child != -1)
                {
                    int zone = DragHelper.scrollZoneFor(lv, child);
                    dragHelper.scroll(lv, zone);
                }
            }
            break;

        case DragEvent.ACTION_DROP:
            {
                boolean handled;
                float x = event.getX();
                float y = event.getY();

                if (isEditingAllowed())
                {
                    // A drop below the last visible row gives -1 and goes to the end; otherwise
                    // the child index plus the first visible position gives the adapter position.
                    int child = DragHelper.childIndexAt(lv, (int)x, (int)y);
                    int toPosition;
                    if (child == -1)
                        toPosition = lv.getCount() - 1;
                    else
                        toPosition = child + lv.getFirstVisiblePosition();

                    if (toPosition != dragPosition)
                    {
                        if (!inActionMode())
                        {
                            switch (currentType())
                            {
                            case Profile:
                                data.moveProfile(((ContextData)profileAdapter.getItem(dragPosition)).getId(), projectTabIndex(), toPosition);
                                break;
                            case Task:
                                data.moveTask(((BundleVarStore)taskAdapter.getItem(dragPosition)).getId(), projectTabIndex(), toPosition);
                                break;
                            case Scene:
                                data.moveScene(((Scene)sceneAdapter.getItem(dragPosition)).getName(), projectTabIndex(), toPosition);
                                break;
                            default:
                                break;
                            }
                        }
                        else
                        {
                            SelectableAdapter adapter = (SelectableAdapter)lv.getAdapter();
                            List selected = adapter.getSelectedPositions();

                            // Selected items move from the last to the first, and the target moves
                            // up one when a moved item was above it. Example: selected 1 and 3
                            // dropped at 5: item 3 goes to 5, the target becomes 4, and item 1
                            // goes to 4, which keeps their order.
                            for (int i = selected.size() - 1; i >= 0; i--)
                            {
                                int position = (Integer)selected.get(i);
                                switch (currentType())
                                {
                                case Profile:
                                    data.moveProfile(((ContextData)adapter.getItem(position)).getId(), projectTabIndex(), toPosition);
                                    break;
                                case Task:
                                    data.moveTask(((BundleVarStore)adapter.getItem(position)).getId(), projectTabIndex(), toPosition);
                                    break;
                                case Scene:
                                    data.moveScene(((Scene)sceneAdapter.getItem(position)).getName(), projectTabIndex(), toPosition);
                                    break;
                                default:
                                    break;
                                }
                                toPosition = position < toPosition ? toPosition - 1 : toPosition;
                            }
                        }
                        refreshLists(true, false, currentType());
                    }
                    handled = true;
                }
                else
                    handled = false;

                finishActionMode();
                return handled;
            }

        case DragEvent.ACTION_DRAG_ENDED:
            // The local state is the Boolean startItemDrag passed, true when the project tabs were
            // hidden when the drag began, so they are hidden again at the end.
            resetSelection(((Boolean)event.getLocalState()).booleanValue());
            finishActionMode();
            break;

        case DragEvent.ACTION_DRAG_EXITED:
            if (dragHelper != null)
                dragHelper.scroll(lv, 0);
            break;

        default:
            break;
        }

        return false;
    }

    boolean validateName(String name, boolean exists, EntityType type)
    {
        // Checks in order: empty name, then name already taken, then a built-in scene name for
        // scenes. Only the first failure is shown.
        boolean ok = false;

        if (name.length() == 0)
            AppUtil.showMessage(this, 990);
        else if (exists)
            AppUtil.showError(this, 177, name);
        else if (type != null && type == EntityType.Scene && SceneUtils.isBuiltIn(name))
            AppUtil.showError(this, 429, name);
        else
            ok = true;

        return ok;
    }

    private void handleTaskAction(BundleVarStore task, Action action)
    {
        // Relaunch code 20 sends the user back to search when the task editor closes.
        int taskID = task.getId();
        gotoTaskOrProfile(taskID);
        startMacroEdit(taskID, action == null ? -1 : task.indexOf(action), null, 20);
    }

    void handleConditionEdit(PluginEvent condition)
    {
        // Applies a condition returned by a picker. It creates and files a new profile when
        // editProfile is null, stores the condition in its slot, registers a named condition, then
        // moves on either to the delayed location step or to choosing a task.
        boolean noProfile = editProfile == null;
        if (noProfile)
        {
            editProfile = data.newProfile(getBaseContext());
            if (!TextUtils.isEmpty(pendingProfileName))
                editProfile.setName(pendingProfileName);
        }
        pendingProfileName = null;

        // State conditions carry their own slot, since state types share slots; every other
        // condition is stored under its type.
        editProfile.setContext(condition instanceof ActivationState ? ((ActivationState)condition).getSlot() : condition.getType(), condition);

        data.entityChanged(editProfile);

        if (noProfile)
        {
            // A profile limit of 2 or more makes room in the project first, and 5 or more adds the
            // new profile collapsed. For example, the default limit of 4 makes room but leaves the
            // profile open.
            if (getProfileLimit() >= 2)
                data.makeRoomInProject(projectTabs.currentIndex());

            data.addProfileToProject(editProfile, projectTabs.currentIndex());

            if (getProfileLimit() >= 5)
                editProfile.setCollapsed(true);
        }

        if (condition.hasName())
            data.registerNamedCondition(condition);

        // An unnamed type 3 condition (the type startConditionEdit opens the location picker for)
        // sets editType 3 and continues 200 ms later in TimeConditionRunnable. Otherwise a profile
        // with no task goes to task choice.
        if (condition.getType() == 3 &&
                !condition.hasName())
        {
            editType = 3;

            TimeConditionRunnable runnable = new TimeConditionRunnable(this, editProfile, condition);
            addButton.postDelayed(runnable, 200);
        }
        else if (editProfile.taskCount() == 0)
            runProfileAction(editProfile, true);

        refreshLists(true, true, EntityType.Profile);

        if (noProfile)
            scrollToProfile(currentList(), editProfile.getId());

        // Types 4 to 7 are the state and event types, so the variable page is refreshed after
        // them.
        switch (condition.getType())
        {
            case 4: case 5: case 6: case 7:
                refreshLists(true, false, EntityType.Variable);
                break;
            default:
                break;
        }
    }


    private void handleConditionSearch(PluginEvent condition, List<Object> found)
    {
        // The search result list holds the owning profile next.
        ContextData profile = (ContextData)found.remove(0);
        selectTab(EntityType.Profile, "handleCSR");
        editType = condition.getType();
        startConditionEdit(profile, editType, false);
    }

    private void showKidDisclaimer(ContextStore kd, Packable editObj)
    {
        // Kept for the rest of the export: openKidConfig reads kidData, and applyKidConfig writes
        // to editObject.
        kidData = kd;
        editObject = editObj;
        Logger.debug( TAG, "cdskd");

        // The disclaimer is shown until request 19 returns OK and stores "dsclk"; after that the
        // config step follows at once.
        if (statePrefs.contains("dsclk"))
            openKidConfig();
        else
        {
            Logger.debug(TAG, "show");
            setPendingTag("kidDisclaimer", true);
            HTMLView.show(
                        this, "disclaimer_kid.html", 19, HtmlMode.Confirm);
        }
    }

    private void openLocationSelect(ContextData profile)
    {
        // Type 3 is the location slot; a null profile means a new location with no current value.
        ContextProfile location =
                        profile == null ? null : (ContextProfile)
                            profile.getContext(3);
        int pid = profile == null ? -1 : profile.getId();

        Intent intent = new Intent(this, LocSelect.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // add other locations
        List locProfiles =
                data.getProfilesWithCondition(null, 3);
        ArrayList<String> otherLocations =
                new ArrayList<String>();

        for (int i = 0; i < locProfiles.size(); i++)
        {
            ContextData other = (ContextData)locProfiles.get(i);
            ContextProfile otherLocation =
                            (ContextProfile)other.getContext(3);
            // Other profiles' locations go to the picker as XML; the edited profile's own location
            // goes separately as a bundle. One that fails to serialize is logged and skipped.
            if (pid != other.getId())
            {
                String xml = otherLocation.serialize(0).toXml();
                if (xml == null)
                    Logger.warn(TAG, "failed to pack loc context");
                else
                    otherLocations.add(xml);
            }
        }

        if (otherLocations.size() > 0)
            intent.putStringArrayListExtra(LocSelect.EXTRA_OTHERS, otherLocations);

        if (location != null)
            intent.putExtra(LocSelect.EXTRA_CONTEXT, location.serialize(0).toBundle());

        startActivityForResultSafely(intent, 5);
    }

    void updateProfileItem(ContextData profile, int position)
    {
        // Drops the task link at the given slot and refreshes the profile list.
        data.unlinkTask(this, profile, position);
        data.entityChanged(profile);
        refreshLists(true, false, EntityType.Profile);
    }

    void startTaskEdit(ContextData profile, int slot, int tid, String name)
    {
        Intent intent = new Intent(this, MacroEdit.class);

        // Saved for request 1: the result writes the returned task into editProfile at this slot.
        editType = slot;
        editProfile = profile;

        intent.putExtra("name", name);

        // Integer.MIN_VALUE means no task ID was given. The profile's task for slot is used
        // instead, or -1 when there is no profile.
        int useTaskID = tid == Integer.MIN_VALUE ?
                            (profile == null ?
                                    -1 :
                                    profile.getTaskId(slot)) :
                                    tid;

        // "son" is true for a task edited from a profile; a stand-alone task sends false.
        intent.putExtra("son", profile != null);
        // App profiles are edited with "amt" 0, whatever slot is.
        intent.putExtra("amt",
                    profile != null && profile.isAppProfile(this) ? 0 : slot);

        // An explicit id wins; for example startTaskEdit(p, 1, Integer.MIN_VALUE, null) opens p's
        // exit-slot task.
        intent.putExtra("tid", useTaskID);

        if (editProfile == null)
            Logger.debug(TAG, "null edit profile");
        else
            Logger.debug(TAG, "edit profile " + editProfile.getId());
        Logger.debug(TAG, "start task edit type " + editType);
        startActivityForResultSafely(intent, 1);
    }

    void startConditionEdit(ContextData profile, int condType, boolean fromLock)
    {
        // Every call sets or clears FLAG_CONDFROMLOCK, so an old value never carries into a new
        // edit.
        setFlag(FLAG_CONDFROMLOCK, fromLock);

        editProfile = profile;
        Intent intent;

        // Opens the picker for each condition type: 0 uses request 21, 1 uses 23, 2 uses 22, 3
        // uses 5, 4 to 6 use 6 and 7 uses 4. Any other type shows the add-condition menu. The
        // results come back through onActivityResult into handleConditionEdit.
        switch (condType)
        {
        case 0:
            intent = AppSelect.makeIntent(
                    false, false, true, true, false, null,
                    editProfile == null ?
                        null :
                        (ContextVars)editProfile.getContext(0));
            startActivityForResultSafely(intent, 21);
            break;

        case 1:
            intent = TimeSelect.makeIntent(
                    editProfile == null ? null : (ContextValue)editProfile.getContext(1));
            TaskerVariables.putVarNames(this, data, null, intent, null);
            startActivityForResultSafely(intent, 23);
            break;

        case 2:
            startActivityForResultSafely(
                    DaySelect.makeIntent(
                        editProfile == null ?
                            null :
                            (DayCondition)editProfile.getContext(2)),
                        22);
            break;

        case 3:
            openLocationSelect(profile);
            break;

        case 4: case 5: case 6:
        {
            ActivationState state =
                                profile == null ?
                                        null :
                                        (ActivationState)profile.getContext(condType);
            // A plugin state whose plugin is not installed cannot be edited, so a dialog explains
            // that instead and no editor opens.
            if (state != null && StateTable.isCondition(state.getCode()) && !PluginRegistry.hasCode(EventKind.Condition,
                                state.getCode()))
            {
                Dialogs.showPluginMissing(
                                this, state, 1, 2);
                break;
            }
            intent = new Intent(this, StateEdit.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (state != null)
                intent.putExtra("scntxt", state.serialize(0).toBundle());
            TaskerVariables.putVarNames(this, data, null, intent, null);
            startActivityForResultSafely(intent, 6);
            break;
        }

        case 7:
        {
            EventInstance event =
                                profile == null ?
                                        null :
                                        (EventInstance)profile.getContext(condType);
            // The same rule for plugin events: a missing plugin stops the edit with a dialog.
            if (event != null && EventSpecs.isPluginCode(event.getCode()) && !PluginRegistry.hasCode(EventKind.Event,
                                event.getCode()))
            {
                Dialogs.showPluginMissing(
                                this, event, 1, 2);
                break;
            }

            intent = new Intent(this, EventEdit.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (event != null)
                intent.putExtra("scntxt", event.serialize(0).toBundle());
            TaskerVariables.putVarNames(this, data, null, intent, null);
            startActivityForResultSafely(intent, 4);
            break;
        }

        default:
            showAddConditionMenu(null);
            break;
        }
    }

    void runProfileAction(ContextData profile, boolean selectReq)
    {
        // When the caller needs selection, the run is posted 200 ms later so locks removed just
        // before are seen.
        Runnable r = new ProfileActionRunnable(this, profile);

        if (selectReq)
        {
            // needs some time for UI to notice locks removed here
            addButton.postDelayed(r, 200);
        }
        else
            r.run();
    }

    private void handleActionSearch(Action action, List<Object> found)
    {
        // After an Action the search list holds either its task, which opens at that action, or a
        // further container, which handleSearchItem walks.
        Object o = found.remove(0);
        if (o.getClass() == BundleVarStore.class)
        {
            BundleVarStore task = (BundleVarStore)o;
            handleTaskAction(task, action);
        }
        else if (o.getClass() == SearchContainer.class)
            handleSearchItem(found);
    }

    private void showTypeMenu(EntityType type, View v, int mc,
                                String filterText)
    {
        // Sets the picker icon, hint and default text per type: variables start with "%" and hide
        // the tabs, tasks show the icon only when a profile is being edited. A filterText argument
        // replaces the default text.
        String defaultFilter;
        int iconID, hintID;

        switch (type)
        {
        case Profile:
            iconID = 134;
            hintID = 1368;
            defaultFilter = null;
            break;

        case Task:
            if (editProfile != null)
                iconID = 134;
            else
                iconID = -1;
            hintID = 119;
            defaultFilter = null;
            break;

        case Scene:
            iconID = -1;
            hintID = 803;
            defaultFilter = null;
            break;

        case Variable:
            defaultFilter = "%";
            iconID = -1;
            hintID = 720;
            break;

        default:
            defaultFilter = null;
            iconID = -1;
            hintID = -1;
            break;
        }

        String useFilter = filterText != null ? filterText : defaultFilter;

        NamePicker menu = new NamePicker(this, null);

        // With a list position (not -1) the picker is placed against that row.
        if (mc != -1)
            menu.anchorToList(currentList(), mc);

        if (type == EntityType.Variable)
            menu.disableTabs();

        menu.setListener(new EntityPickListener(this, type, v,
                    mc, filterText)).setText(useFilter).setHint(hintID).setIcon(iconID).showWith(v, addButton, false);
    }

    private void selectTab(EntityType type, String caller)
    {
        // order in enum must match indices of tabs
        setCurrentPage(type.ordinal());
    }

    private void applyKidConfig(KidConfigAction newConfig)
    {
        // The configuration goes to the exported copy's project and to the original task or
        // project, and updateData marks the change. Key store setup follows: ask which store when
        // a choice is needed, use the automatic store when it exists, or create it first through
        // request 18, whose result starts the factory.
        kidData.getProject(0, "ikslf").setKidConfig(newConfig);

        if (editObject.getClass().equals(BundleVarStore.class))
        {
            ((BundleVarStore)editObject).setKidConfig(
                        newConfig);
        }
        else // project
        {
            ((Project)editObject).setKidConfig(
                        newConfig);
        }

        updateData();

        if (KeyStores.needsUserKeyStoreChoice(this))
            Dialogs.create(
                        this,
                        new KeyStoreChoiceListener(this), 1559,
                        null,
                        R.string.button_label_ok, R.string.button_label_cancel, -1,
                        37
                    ).show(this);
        else if (KeyStores.hasAutoKeyStore(this))
        {
            launchAppFactory(KeyStores.AUTO_NAME, "STORE_PASSWORD_PLACEHOLDER", "KEY_PASSWORD_PLACEHOLDER");
            clearEditState();
        }
        else
        {
            Intent intent = KeyStores.createAutoKeyStoreIntent(this);

            if (intent != null)
                startActivityForResultSafely(intent, 18);
            else
            {
                AppUtil.showError(this, 37);
                clearEditState();
            }
        }
    }

    private void handleSceneElement(Scene scene, Element sceneElement)
    {
        selectTab(EntityType.Scene, "handleSSR");

        // A null element opens the scene itself; otherwise the element is passed as XML so the
        // editor opens on it.
        if (sceneElement == null)
            startSceneEdit(scene.getName(), null, 20);
        else
            startSceneEdit(scene.getName(),
                    sceneElement.serialize(0).toXml(), 20);
    }

    private void handleElementSearch(Element sceneElement, List<Object> found)
    {
        Scene scene = (Scene)found.remove(0);
        handleSceneElement(scene, sceneElement);
    }

    public static void setResumed(boolean on)
    {
        resumed = on;
    }

    void handleExit(boolean checkSave, String from)
    {
        // Pending refreshes are cancelled and variable updates paused before saving, so nothing
        // changes the data while it is written.
        cancelRefresh();
        pauseVariables();

        saveUiState();
        RunLog.finishInstance(this);
        Search.finishInstance(this);

        Logger.debug(TAG, "EXIT: from " + from +
                ": save: " + checkSave + " dirty: " + data.isDirty() +
                " must save: " + hasFlag(FLAG_EXITEXPORTTOKEN) +
                " prefsDirty: " + hasFlag(FLAG_MENUSET) +
                " need mrestart: " + hasFlag(FLAG_NEEDRESTART));

        AutoImport.cleanup(this);

        boolean ok = true;

        // Saves when asked to, or always when FLAG_EXITEXPORTTOKEN is set. A failed save clears
        // FLAG_NEEDRESTART and keeps the passive data slot. Clean data only releases the slot with
        // true and keeps the restart flag only when settings were changed.
        if (checkSave || hasFlag(FLAG_EXITEXPORTTOKEN))
        {
            if (data.isDirty())
            {
                if (exportBackup(false))
                {
                    refreshUserScenes();
                }
                else
                {
                    setFlag(FLAG_NEEDRESTART, false);
                    ok = false;
                }
            }
            else // unchanged, only prefs menu
            {
                ContextStore.releaseSlot(DataSlot.Passive, true);
                if (!hasFlag(FLAG_MENUSET))
                    setFlag(FLAG_NEEDRESTART, false);
            }
        }

        // Cleared so the next first resume starts a new save time.
        resumeTime = -1;

        if (ok)
            ContextStore.releaseSlot(DataSlot.Passive, false);

        System.gc();

        // Runs after the save, so a monitor restart uses the data just written.
        restartMonitor();

        setPendingTag("exit", false);
        LockManager.clearUnlock();
        // Exit can be reached while already finishing (after a cancel of the disclaimer, for
        // example), and finish is then not called twice.
        if (!isFinishing())
            finish();
    }

    void setTabsVisible(boolean visible, boolean now)
    {
        // Shows or hides the variable tools bar at once; the toggle icon changes only when asked.
        toolsGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (now)
            setToolsToggleIcon(visible);
    }

    void setProjectTabsVisible(boolean visible,
                                       boolean now,
                                       boolean force)
    {
        // Acts only on a real change unless forced. With animation, showing makes the tabs visible
        // and then fades them in over 300 ms, while hiding fades them out and leaves the final
        // hide to ProjectTabsHideListener.
        if (force || visible != isToolsVisible())
        {
            if (now && isAnimationEnabled())
            {
                if (visible)
                {
                    showProjectTabs(true);
                    Animations.run(
                            this, projectTabs.getContainer(), R.anim.fadein, 0, 300);
                }
                else
                {
                    Animations.run(
                            this, projectTabs.getContainer(), R.anim.fadeout, 0, 300,
                            new ProjectTabsHideListener(this));
                }
            }
            else
                showProjectTabs(visible);
        }
    }

    void setToolsBarVisible(boolean visible,
                                    boolean fade,
                                    boolean force,
                                    boolean moveList)
    {
        // Acts only when the visibility actually changes, unless forced; fades take 200 ms and
        // hand moveList to their listener, and without a fade setTabsVisible applies it directly.
        if (force || visible != (toolsGroup.getVisibility() == View.VISIBLE))
        {
            if (fade && isAnimationEnabled())
            {
                int duration = 200;

                if (visible)
                {
                    toolsGroup.setVisibility(View.VISIBLE);
                    Animations.run(
                                this, toolsGroup,
                            R.anim.fadeinandup, 0,
                            duration,
                            new ToolsShowListener(this, moveList));
                }
                else
                {
                    Animations.run(
                            this, toolsGroup,
                            R.anim.fadeoutanddown, 0,
                            duration,
                            new ToolsHideListener(this, moveList));
                }
            }
            else
                setTabsVisible(visible, moveList);
        }
    }

    /**
     * Reloads the given types for the current project. `big` first marks the data changed and
     * rebuilds the options menu. Profiles only get their sort reapplied, while tasks, scenes and
     * variables reload from `data`. Problem checks run only when packages changed, and locks and
     * status are rechecked on every call.
     */
    void refreshLists(boolean big, boolean changedPackages, EntityType... currentTabs)
    {
        if (big)
            updateData();

        for (EntityType t : currentTabs)
        {
            switch (t)
            {
            case Profile:
                profileAdapter.setSort(currentProfileSort());
                break;
            case Task:
                taskAdapter.load(data, projectTabIndex(), currentTaskSort());
                break;
            case Scene:
                Logger.debug(TAG, "update scene list");
                sceneAdapter.load(data, projectTabIndex(), currentSceneSort());
                Logger.debug(TAG, "update scene list done");
                break;
            case Variable:
                variableAdapter.load(data, projectTabIndex());
                variableAdapter.refresh();
                break;
            default:
                break;
            }
        }

        Logger.debug(TAG, "list hint");

        Logger.debug(TAG, "check problems");

        if (changedPackages)
            data.checkProblems(getPackageManager(), EntityType.values());

        Logger.debug(TAG, "recheck locks");
        data.recheckLocks();

        data.updateStatus(getPackageManager());
    }

    void refreshTypesFlag(boolean changedPackages, EntityType... currentTabs)
    {
        // Always counts as a data change; only the package check is optional.
        refreshLists(true, changedPackages, currentTabs);
    }

    void refreshTypes(EntityType... currentTabs)
    {
        // Data change plus a package problem check, for results that may have added plugins or
        // apps.
        refreshLists(true, true, currentTabs);
    }

    // return true if permitted
    boolean tryLockAction(int code, Object[] args)
    {
        // Returns true at once when nothing is locked. Otherwise the unlock dialog is shown and
        // false is returned; after a successful unlock onLockResult replays the code with args.
        // For example, code 11 with {3} runs selectProjectTabClick(3) again.
        boolean ok = !LockManager.isLocked(this);

        if (!ok)
            showLockDialog(false, code, args);

        return ok;
    }

    // return true if started
    boolean startActivityIfRunning(String tag, Intent intent)
    {
        // Sets the leave tag only when it will actually start something, so a refused launch
        // leaves the current tag alone.
        boolean doStart = checkRunning("activity");

        if (doStart)
        {
            setPendingTag(tag, true);
            return
                AppUtil.startActivitySafely(this, intent);
        }
        else
            return false;
    }

    private boolean saveDataFile(String name, ContextStore data, File dir, String extn)
    {
        boolean ok = false;
        // Cleans the name for the file system and adds the extension, e.g. a profile called
        // "Night" gives "Night.prf.xml"; an existing file of that name is deleted first.
        name = AppUtil.safeFileName(name) + extn;

        File outFile = new File(dir, name);
        if (outFile.exists())
            outFile.delete();

        if (data.saveXml(
                    AppUtil.locationFor(dir.toString()), outFile.toString(), 6))
            ok = true;
        else
            AppUtil.showError(this, 997);

        return ok;
    }

    private boolean shareText(String text, ExportType dtype)
    {
        boolean ok = true;

        // Returns false only for null text. Email modes hand the text to any ACTION_SEND handler,
        // typed as XML or plain text, and request code -1 asks for no result; the other modes copy
        // to the clipboard.
        if (text == null)
        {
            AppUtil.showError(this, 1536);
            ok = false;
        }
        else
        {
            // use ACTION_SEND intent, let user decide handler
            if (dtype == ExportType.DescrToEmail ||
                    dtype == ExportType.XmlToEmail)
            {
                boolean xml = dtype == ExportType.XmlToEmail;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType(xml ? "text/xml" : "text/plain");
                startActivityForResultSafely(intent, -1);
            }
            else
                ClipboardUtil.copy(this, text, ClipFlags.None);
        }

        return ok;
    }

    private boolean checkFactoryReady(ContextStore sData)
    {
        boolean factoryReady = true;

        // Read before prepareForExport, so the icon checked later is the one the project had
        // before preparation.
        TaskerIcon firstIcon =
                        sData.getProject(0, "eaaa").getIcon();

        sData.prepareForExport();

        Logger.debug(TAG, "eaaa");

        // Checks in order, stopping at the first failure: factory installed, factory version at
        // least 5, no use of action code 134, no problems in the data, and the first project's
        // icon file present when the icon is a file.
        if (!AppFactory.isInstalled(this))
        {
            Dialogs.create(
                        this,
                        new FactoryInstallListener(this), 369,
                        ResourceStrings.get(
                                                    this, 1076,
                                            ResourceStrings.get(this, 1297).toLowerCase(),
                                            "Tasker App Factory"),
                                R.string.button_label_ok,
                                R.string.button_label_cancel, -1,
                                196
                    ).show(this);

            factoryReady = false;
        }
        else if (PackageUtils.getPackageVersion(
                    getPackageManager(), AppFactory.PACKAGE_NAME) < 5)
        {
            AppUtil.showError(
                        this, 1336, "Tasker App Factory");
            factoryReady = false;
        }
        else if (sData.usesAction(134))
        {
            AppUtil.showError(this, 1124, ActionSpecs.getActionName(134));
            factoryReady = false;
        }
        else
        {
            if (sData.findProblems(true).size() > 0)
            {
                AppUtil.showError(this, 448);
                factoryReady = false;
            }
            else if (firstIcon != null && firstIcon.isFile() && AppUtil.isMissingFile(firstIcon.getPath(this)))
            {
                // check for icon file
                AppUtil.showError(this, 373);
                factoryReady = false;
            }
        }
        Logger.debug(TAG, "eaaa: " + factoryReady);
        return factoryReady;
    }

    private boolean confirmDeleteProfiles(int[] deletePIDs)
    {
        boolean immediate;

        // With "lPEna" on, a dialog asks first and false is returned. A single profile is named by
        // its name or, failing that, its description; several are counted. With it off, they are
        // deleted now and true is returned.
        if (prefs.getBoolean("lPEna", true))
        {
            immediate = false;

            String summary = null;
            if (deletePIDs.length == 1)
            {
                ContextData profile = data.getProfile(deletePIDs[0]);

                summary = profile.hasName() ?
                                profile.getName() :
                                profile.describe(
                                            getResources(),
                                            false, false, false);
            }

            Dialogs.confirmText(
                        this,
                        new DeleteProfilesListener(
                                                    this,
                                                    deletePIDs),
                        deletePIDs.length == 1 ?
                            ResourceStrings.get(this, 1215, summary) :
                            ResourceStrings.get(this, 224, deletePIDs.length)
                    );
        }
        else
        {
            deleteProfiles(deletePIDs);
            immediate = true;
        }

        return immediate;
    }

    private boolean confirmDeleteScenes(String[] sceneNames)
    {
        boolean immediate = true;

        // With "lPdta" on, the dialog also counts links into the scenes being deleted, adding them
        // up over all names, and shows a different message when any exist.
        if (prefs.getBoolean("lPdta", true))
        {
            int links = 0;
            for (String name : sceneNames)
                links += data.countSceneLinks(
                                                getPackageManager(), name);

            String sceneList = AppUtil.joinList(sceneNames);

            Dialogs.confirmWithTitle(
                        this,
                        new DeleteScenesListener(
                                                    this, sceneNames),
                        -1, links > 0 ?
                        ResourceStrings.get(
                                                    this, 792,
                                                    sceneList,
                                                    links) :
                                                        ResourceStrings.get(
                                                                this, 1492,
                                                                sceneList)
                    );
            immediate = false;
        }
        else
            deleteScenes(sceneNames);

        return immediate;
    }

    View resolveAnchor(View anchor, boolean addMenu)
    {
        // A null anchor falls back to the home view for menus and to the tools bar otherwise.
        if (anchor == null)
            anchor = addMenu ? findViewById(android.R.id.home) : toolsGroup;
        return anchor;
    }

    private void handleRelaunch(Intent intent)
    {
        // Reopens the screen that started the editor: code 14 the run log and 20 search; -1 or
        // anything else does nothing.
        final int relaunchCode = intent.getIntExtra(EXTRA_RELAUNCH_CODE, -1);

        if (relaunchCode == 14)
            openRunLog();
        else if (relaunchCode == 20)
            openSearch();
    }

    private void setPendingTag(String s, boolean leaveAllowed)
    {
        // Every launch helper goes through here, so the tag and the leave flag always change
        // together.
        pendingTag = s;
        setFlag(FLAG_LAUNCHEDIT, leaveAllowed);
    }

    void showLocationMenu(View anchor)
    {
        // Item ids are indexes into names, which the listener keeps; the add item uses id 9535435.
        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);
        List names = data.getNamedConditionNames(3);
        for (int i = 0; i < names.size(); i++)
            menu.addItemWithLabel(i, (String)names.get(i), R.attr.iconContextLoc);

        menu.addItemAt(9535435, 392, R.attr.iconAdd, MenuPosition.Top)
                .setListener(new LocationSelectListener(this, names)).setHint(1648).show();
    }

    void setTouchListener(ListView lv)
    {
        lv.setOnTouchListener(new ListTouchListener(this, lv));
    }

    void startItemDrag(ListView lv, int position)
    {
        // The row view is found relative to the first visible row. The local state records whether
        // the project tabs were hidden, so DRAG_ENDED can hide them again.
        dragPosition = position;
        View child = lv.getChildAt(position - lv.getFirstVisiblePosition());
        lv.startDrag(null, new DragShadow(child), !isToolsVisible(), 0);
    }

    void exportScenes(List scenes, ExportType mode)
    {
        // Same flow as exportProfiles: shared modes go one scene at a time, and saving to storage
        // stops at the first failure.
        boolean ok = true;

        for (Iterator iterator = scenes.iterator(); iterator.hasNext(); )
        {
            Scene scene = (Scene)iterator.next();

            if (mode != ExportType.XmlToSD)
            {
                String text;
                if (mode != ExportType.DescrToClip && mode != ExportType.DescrToEmail)
                {
                    ContextStore extracted = data.extractScene(scene);
                    text = extracted != null ? extracted.toXml(2) : null;
                }
                else
                    text = ContextStore.describeScene(scene, resources);

                shareText(text, mode);
                continue;
            }

            if (!saveDataFile(scene.getName(), data.extractScene(scene), Scene.exportDir(), ".scn.xml"))
            {
                ok = false;
                break;
            }
        }

        if (ok)
            AppUtil.showMessage(this, R.string.button_label_done);
    }

    void exportProject(Project project)
    {
        String name = project.getName();
        // Extraction takes the package manager because project data can depend on installed
        // packages; "done" appears only when the file was written.
        ContextStore extracted = data.extractProject(getPackageManager(), project);
        if (saveDataFile(name, extracted, Project.exportDir(), ".prj.xml"))
            AppUtil.showMessage(this, R.string.button_label_done);
    }

    private void showTimeWarning(ContextData profile)
    {
        // Needs a day condition (slot 2) and a time condition (slot 1). A range whose start is
        // after its end crosses midnight, for example 22:00 to 06:00 gives 1320 > 360 minutes, and
        // a tip is shown when due.
        if (profile != null && profile.hasContext(2) && profile.hasContext(1))
        {
            ContextValue time =
                            (ContextValue)profile.getContext(1);

            // late while staying
            if (time.isFromSet() && time.isToSet() && time.getFromMinutes(this) > time.getToMinutes(this))
                Tips.showIfDue(
                                this, 1, 804,
                                1);
        }
    }

    private void refreshType(EntityType type)
    {
        switch (type)
        {
        case Profile:
            profileAdapter.load(projectTabIndex(),
                            currentProfileSort(), true);
            break;
        case Task:
            taskAdapter.load(data, projectTabIndex(), currentTaskSort());
            break;
        case Scene:
            sceneAdapter.load(data, projectTabIndex(), currentSceneSort());
            break;
        case Variable:
            // Variable updates are paused while the adapter reloads and resumed afterwards.
            pauseVariables();
            variableAdapter.load(data, projectTabIndex());
            variableAdapter.refresh();
            resumeVariables();
            break;
        default:
            break;
        }
    }

    private void openLicence(boolean frompref)
    {
        // Request 8 from preferences, 7 otherwise; onActivityResult takes no action for either.
        startActivityForResultSafely(
                new Intent(this, Licence.class),
                frompref ? 8 : 7);
    }

    // call this if an action requires the data to be unlocked
    private void showLockDialog(boolean forMenu, int code, Object[] args)
    {
        // forMenu, code and args are handed to UnlockListener and come back to onLockResult.
        LockManager.makeUnlockDialog(this,
                new UnlockListener(this, forMenu, code, args)).show(this);
    }

    private void setAdvancedToolsVisible(boolean visible, boolean animate)
    {
        // Acts only on a real change. Fades take 400 ms, and the final visibility of a fade-out is
        // left to ToolsToggleHideListener.
        if ((toolsToggle.getVisibility() ==
                                            View.VISIBLE) != visible)
        {
            if (animate && isAnimationEnabled())
            {
                if (visible)
                {
                    toolsToggle.setVisibility(View.VISIBLE);

                    Animations.run(
                                this, toolsToggle, R.anim.fadein, 0, 400,
                                new ToolsToggleShowListener(this));
                }
                else
                {
                    Animations.run(
                                this, toolsToggle, R.anim.fadeout, 0, 400,
                                new ToolsToggleHideListener(this));
                }
            }
            else
            {
                toolsToggle.setVisibility(
                        visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    void deleteScenes(String[] names)
    {
        // directly from data table
        for (String name : names)
        {
            // Deletes by name; built-in names are not screened here.
            data.deleteScene(name);
        }

        AppUtil.showMessage(this, 157);

        finishActionMode();
        refreshLists(true, true, EntityType.Scene);
    }

    private void showDoneAndRefresh(EntityType... currentTabs)
    {
        // The tip replaces the plain "done" message only when it is due.
        if (!Tips.showIfDue(
                    this, 1, 253, 1))
            AppUtil.showMessage(this, R.string.button_label_done);

        refreshLists(true, true, currentTabs);
    }

    boolean startActivityForResultSafely(Intent intent, int requestCode)
    {
        boolean started = false;
        // if main activity has been destructed
        // due to low resources, then this fails
        if (checkRunning("subactivity " + requestCode))
        {
            try
            {
                startActivityForResult(intent, requestCode);
                // Set after the start succeeds, so the leave hint that follows does not count as
                // exit.
                setPendingTag("startActivityResult", true);
                started = true;
            }
            catch (ActivityNotFoundException x)
            {
                ; // handled at return
            }
        }

        return started;
    }

    private boolean backupData(String filename)
    {
        boolean success = false;

        // Needs external storage and returns false without a message when there is none. After a
        // good save the legacy tab file goes to the transfer folder too, and a key store backup
        // failure turns the result to false. Running out of memory shows an error and returns
        // false.
        try{
            // check for external media
            if (AppUtil.getExternalStorageDir() == null)
                return false;

            if (data.saveXml(StorageLocation.EXTERNAL, filename, 52))
            {
                success = true;

                File transferDir = AppUtil.transferDir();

                if (transferDir != null)
                    OldTab.saveToFile(transferDir, "usertabs.xml");
            }
            else
            {
                AppUtil.showWarning(this, 625);
                success = false;
            }

            if (success && !KeyStores.backupKeyStores(this))
            {
                AppUtil.showError(this, 866);
                return false;
            }
        }
        catch (OutOfMemoryError e)
        {
            AppUtil.showError(this, 541);
        }
        return success;
    }

    private boolean confirmDeleteTasks(int[] taskIDs)
    {
        // disallow if any of tasks being deleted are used elsewhere
        for (int taskID : taskIDs)
        {
            // One task in use anywhere blocks the whole deletion, and the message gives that
            // task's use count.
            int count = data.countTaskUses(taskID);
            if (count > 0)
            {
                AppUtil.showMessage(this, 1353, count);
                return false;
            }
        }

        boolean immediate;

        if (prefs.getBoolean("lPdta", true))
        {
            String [] names = new String[taskIDs.length];
            for (int i = 0; i < names.length; i++)
                names[i] = data.getTaskName(taskIDs[i]);

            Dialogs.confirmText(
                        this,
                        new DeleteTasksListener(
                                                    this, taskIDs),
                                ResourceStrings.get(this, 348,
                                        AppUtil.joinList(names))
                    );
            immediate = false;
        }
        else
        {
            deleteTasks(taskIDs);
            immediate = true;
        }

        return immediate;
    }

    // extract task IDs from task list
    private static int[] taskIds(List tasks)
    {
        // Ids in list order for the delete helpers.
        int[] taskIDs = new int[tasks.size()];
        for (int i = 0; i < taskIDs.length; i++)
            taskIDs[i] = ((BundleVarStore)tasks.get(i)).getId();
        return taskIDs;
    }

    // given an item type, return the associated list view
    private ListView listForType(EntityType t)
    {
        // Page lists are indexed by EntityType ordinal, the page order from setupTabs.
        return listAt(t.ordinal());
    }

    void exportTasks(List tasks, ExportType mode)
    {
        // "As app" starts the factory flow for each task whose checks pass and never shows "done".
        // The other modes behave as in exportProfiles.
        boolean ok = true;
        boolean showDone = true;

        Logger.debug(TAG, "expTasks: mode: " + mode);

        for (BundleVarStore task : (List<BundleVarStore>) tasks)
        {
            if (mode == ExportType.AsApp)
            {
                Logger.debug(TAG, "etaa");
                ContextStore appData = AppFactory.extractForApp(this, data, null, task);
                if (checkFactoryReady(appData))
                {
                    if (!task.hasIcon())
                        AppUtil.showError(this, 1537);
                    else
                        showKidDisclaimer(appData, task);
                }
                showDone = false;
                continue;
            }

            if (mode != ExportType.XmlToSD)
            {
                String text;
                if (mode != ExportType.DescrToClip && mode != ExportType.DescrToEmail)
                {
                    ContextStore extracted = ContextStore.extractTask(task);
                    text = extracted != null ? extracted.toXml(2) : null;
                }
                else
                    text = data.describeTask(task, resources);

                shareText(text, mode);
                continue;
            }

            if (!saveDataFile(task.getName(), ContextStore.extractTask(task), BundleVarStore.exportDir(), ".tsk.xml"))
            {
                ok = false;
                break;
            }
        }

        if (ok && showDone)
            AppUtil.showMessage(this, R.string.button_label_done);
    }

    void deleteProject(boolean deleteFiles)
    {
        // Deletes the project at editTab, not necessarily the current one, so showProjectTabMenu
        // must have set editTab.
        projectTabs.removeTab(editTab);
        data.deleteProject(
                    getPackageManager(), editTab, deleteFiles);

        // The profile adapter reloads for whichever project is now current before every type
        // refreshes.
        profileAdapter.load(projectTabIndex(),
                            currentProfileSort(), false);

        refreshTypes(EntityType.values());
    }

    void deleteTasks(int[] taskIDs)
    {
        // Deleted one by one; profiles and tasks are then refreshed together because profiles show
        // task links.
        for (int taskID : taskIDs)
            data.deleteTask(taskID);

        refreshLists(true, true, EntityType.Profile, EntityType.Task);

        finishActionMode();
        AppUtil.showMessage(this, 157);
    }

    private boolean checkRunning(String purpose)
    {
        // A finishing activity is reported before a paused one; each refusal is logged with its
        // purpose.
        boolean run = false;

        if (isFinishing())
            Logger.debug(TAG, "not starting " + purpose + ", main activity is finished");
        else if (!running)
            Logger.debug(TAG, "not starting " + purpose + ", main activity not running");
        else
            run = true;

        return run;
    }

    // returns true if the task link was removed immediately
    boolean unlinkTask(ContextData profile, int slot)
    {
        // A profile with only one task would be left empty, so the profile delete path is used and
        // false is returned.
        if (profile.taskCount() == 1)
            confirmDeleteProfiles(new int[] { profile.getId() });
        else
        {
            // A named task survives unlinking, so no confirmation is needed. The same is true with
            // "lPdta" off; both cases unlink now and return true.
            if (!prefs.getBoolean("lPdta", true) || data.getProfileTask(profile, slot).hasName())
            {
                updateProfileItem(profile, slot);
                return true;
            }
            Dialogs.confirmText(this, new UnlinkTaskListener(this, profile, slot),
                    ResourceStrings.get(this, 348, ResourceStrings.get(this, 1166)));
        }
        return false;
    }

    // used to get pids array
    private static int[] profileIds(List profiles)
    {
        // Ids in list order for the delete helpers.
        int[] pids = new int[profiles.size()];
        for (int i = 0; i < pids.length; i++)
            pids[i] = ((ContextData)profiles.get(i)).getId();
        return pids;
    }

    void showDeleteProjectMenu(int tabIndex)
    {
        // The choice's ordinal is the item id; the listener gets the tab index.
        new PopupMenuBuilder(this, projectTabs.getTabView(tabIndex))
                .addItem(DeleteProjectOption.DeleteContents.ordinal(), 1247, R.attr.iconTrash)
                .addItem(DeleteProjectOption.KeepContents.ordinal(), 287, R.attr.iconFile)
                .setListener(new ProjectDeleteOptionListener(this, tabIndex))
                .show();
    }

    void setProfileChoiceListener(ListView lv)
    {
        // Each list gets its own choice mode listener bound to its adapter and the add button.
        lv.setMultiChoiceModeListener(new ProfileChoiceModeListener(this, this, profileAdapter, addButton, null, lv));
    }

    void confirmClearVariables(List variables)
    {
        // Dialog text 1934; ClearVariablesListener holds the list until the user answers.
        Dialogs.confirm(this, new ClearVariablesListener(this, variables), 1934);
    }

    void deleteProfiles(int[] pids)
    {
        // Refreshes with the package check, then finishes action mode so selection state does not
        // point at deleted rows.
        for (int pid : pids)
            data.deleteProfile(pid);

        AppUtil.showMessage(this, 157);

        refreshLists(true, true, EntityType.Profile);
        finishActionMode();
    }

    boolean isToolsBarVisible()
    {
        // Tests the variable tools bar, not the project tab bar.
        return toolsGroup.getVisibility() == View.VISIBLE;
    }

    private boolean exportBackup(boolean failSilent)
    {
        boolean saveOK = false;

        // Saves with the first resume time. On failure an emergency backup is tried and false is
        // returned even when that backup works; the argument is not read.
        if (data.saveToDisk(this, prefs, resources, resumeTime, false))
            saveOK = true;
        else
            backupData("emergencybackup.xml");

        return saveOK;
    }

    private static String[] sceneNames(List scenes)
    {
        // Names in list order for confirmDeleteScenes.
        String[] result = new String[scenes.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Scene)scenes.get(i)).getName();
        return result;
    }

    private void openKidConfig()
    {
        // In beginner mode with exactly one task in the exported project, the configuration is
        // filled in without a screen: the stored one is refreshed, or a default one is made for
        // that task. Otherwise the whole export goes to the config screen as encoded XML under
        // request 15.
        if (kidData != null)
        {
            Project kd = kidData.getProject(0, "skk");

            if (Settings.isBeginnerMode(prefs) && kd.taskCount() == 1)
            {
                KidConfigAction kConfAction = kd.getKidConfig();

                if (kConfAction == null)
                {
                    kConfAction = new KidConfigAction();
                    kConfAction.initDefaults();
                    kConfAction.setTaskId(kd.getTaskIds().get(0).intValue());
                }
                else
                    kConfAction.refresh();

                kConfAction.validate();
                applyKidConfig(kConfAction);
            }
            else
            {
                String enc = kidData.serialize(0).toXml();
                startActivityForResultSafely(
                        new Intent(this, KidConfig.class).putExtra(
                                    "d", Encoding.encode(enc)
                        ), 15);
            }
        }
    }

    void showProjectTabMenu(int tabIndex)
    {
        // Stored first so a later delete, icon pick or rename acts on this tab.
        editTab = tabIndex;

        ViewGroup anchor = projectTabs.getTabView(tabIndex);
        PopupMenuBuilder menu = new PopupMenuBuilder(this, anchor);

        // The first project cannot be deleted, exported or shifted. Shift left is offered only
        // from index 2 up, so nothing can move in front of it; shift right only when the tab is
        // not last.
        boolean zero = tabIndex <= 0;

        Project tab = data.getProject(tabIndex, "spm");

        menu.addItem(ProjectMenuItem.Add.ordinal(), 1714, R.attr.iconAdd);

        if (!zero)
        {
            menu.addItem(ProjectMenuItem.Delete.ordinal(), R.string.button_label_delete, R.attr.iconTrash);
            menu.addItem(ProjectMenuItem.Export.ordinal(), 718, R.attr.iconExport);
        }
        menu.addItem(ProjectMenuItem.Rename.ordinal(), R.string.button_label_rename, R.attr.iconName);

        if (tab.isLocked())
            menu.addItem(ProjectMenuItem.Unlock.ordinal(), 524, R.attr.iconUnlocked);
        else
            menu.addItem(ProjectMenuItem.Lock.ordinal(), 540, R.attr.iconLocked);

        menu.addItem(ProjectMenuItem.Import.ordinal(), 563, R.attr.iconImport);

        menu.addItem(ProjectMenuItem.SetIcon.ordinal(), 1542, R.attr.iconIcon);

        if (!zero)
        {
            if (tabIndex > 1)
                menu.addItem(ProjectMenuItem.ShiftLeft.ordinal(), 1916, R.attr.iconPrevious);
            if (tabIndex < (projectTabs.count() - 1))
                menu.addItem(ProjectMenuItem.ShiftRight.ordinal(), 1138, R.attr.iconNext);
        }
        menu.setListener(new ProjectMenuListener(this, anchor, tabIndex));
        menu.show();
    }

    void showProjectExportMenu(int tabIndex)
    {
        // Ordinals of the export choices are the item ids; the listener gets the tab index.
        new PopupMenuBuilder(this, projectTabs.getTabView(tabIndex))
                .addItem(ExportType.AsApp.ordinal(), 688, R.attr.iconContextApp)
                .addItem(ExportType.XmlToSD.ordinal(), 589, R.attr.iconExport)
                .setListener(new ProjectExportListener(this, tabIndex)).show();
    }

    void setSceneChoiceListener(ListView lv)
    {
        lv.setMultiChoiceModeListener(new SceneChoiceModeListener(this, this, sceneAdapter, addButton, null, lv));
    }

    private void checkUpdates(boolean fromPref)
    {
        // Validates when forced or when the interval has passed. The interval comes from the
        // seconds array at index "ups" (default 4). A schedule of 0 uses Integer.MAX_VALUE
        // seconds, over 68 years, and 1000L keeps that product in long arithmetic. The check time
        // is stored on every run.
        long now = System.currentTimeMillis();

        long lastUpdate = statePrefs.getLong(PrefKeys.LAST_UPDATE_CHECK, 0);
        int updateSchedule = prefs.getInt("ups", 4);

        long interval = 1000L *
            (updateSchedule == 0 ? Integer.MAX_VALUE : resources.getIntArray(R.array.update_check_secs)[updateSchedule]);

        if (fromPref || (now - lastUpdate) > interval)
        {
            Licence.validateLicenceWithDialog(this, fromPref);
            statePrefs.edit().putLong(PrefKeys.LAST_UPDATE_CHECK, now).commit();
        }
    }

    final void updateData()
    {
        // Marks the data changed and rebuilds the options menu, whose save and exit entries depend
        // on it.
        data.setChanged();
        invalidateOptionsMenu();
    }

    void handleTabMenu(int itemID)
    {
        // 7 writes a user backup. 46 shares all data as text: under 400000 bytes inside the
        // intent, larger through a temporary file. 47 writes a description of all data to the
        // transfer folder.
        switch (itemID)
        {
        case 7:
            if (backupData("userbackup.xml"))
                AppUtil.showMessage(this, 921);
            break;

        case 46:
        {
            String text = data.toXml(52);
            Intent intent = new Intent();
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND);
            // Size in bytes of the default charset encoding; a 500000-byte export goes through
            // share.txt instead of EXTRA_TEXT.
            long bytes = text.getBytes().length;
            if (bytes < 400000)
                intent.putExtra(Intent.EXTRA_TEXT, text);
            else
            {
                File tempShare = new File(AppUtil.tempDir(), "share.txt");
                Logger.debug(TAG, "share bytes " + bytes + " too large, use temp file " + tempShare);
                if (AppUtil.writeFile(text, tempShare, false))
                    intent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("file://" + tempShare.toString()));
                else
                {
                    AppUtil.showError(this, 1437, tempShare);
                    intent = null;
                }
            }

            if (intent != null)
            {
                // Checked first so a missing share target gives a message instead of an empty
                // chooser.
                if (AppUtil.isEmpty(getPackageManager().queryIntentActivities(intent, 0)))
                {
                    Logger.debug(TAG, "no activities match intent");
                    AppUtil.showError(this, 996, ResourceStrings.get(this, 1604));
                }
                else
                {
                    try
                    {
                        startActivityForResultSafely(Intent.createChooser(intent,
                                            ResourceStrings.get(this, 1604)), 26);
                    }
                    catch (Exception e)
                    {
                        Logger.debugException(TAG, "share", e);
                        AppUtil.showError(this, 996, ResourceStrings.get(this, 1604));
                    }
                }
            }
            break;
        }

        case 47:
        {
            String text = data.describeAll(resources);

            File descrPath = AppUtil.transferDir();
            if (descrPath.exists())
            {
                File outFile = new File(descrPath, "datadescr.txt");
                if (AppUtil.writeFile(text, outFile, false))
                    AppUtil.showMessage(this, 45, outFile);
                else
                    AppUtil.showMessage(this, 339);
            }
            else
                AppUtil.showError(this, 1885);

            break;
        }

        default:
            break;
        }
    }

    void deleteSelected()
    {
        // With no multi-selection the single long-pressed row at dragPosition is deleted;
        // variables have no delete here.
        switch (currentType())
        {
        case Profile:
            if (!profileAdapter.hasSelection())
                confirmDeleteProfiles(new int[] { ((ContextData)profileAdapter.getItem(dragPosition)).getId() });
            else
                confirmDeleteProfiles(profileIds(profileAdapter.getSelectedItems()));
            break;
        case Task:
            if (!taskAdapter.hasSelection())
                confirmDeleteTasks(new int[] { ((BundleVarStore)taskAdapter.getItem(dragPosition)).getId() });
            else
                confirmDeleteTasks(taskIds(taskAdapter.getSelectedItems()));
            break;
        case Scene:
            if (!sceneAdapter.hasSelection())
                confirmDeleteScenes(new String[] { ((Scene)sceneAdapter.getItem(dragPosition)).getName() });
            else
                confirmDeleteScenes(sceneNames(sceneAdapter.getSelectedItems()));
            break;
        default:
            break;
        }
    }

    void showRenameProjectDialog(int tabIndex)
    {
        // The picker starts with the current project name and is anchored to that tab.
        new NamePicker(this, data.getProjectName(tabIndex)).setListener(new ProjectRenameListener(this, tabIndex))
                .show(resolveAnchor(projectTabs.getTabView(tabIndex), false), false);
    }

    void setTaskChoiceListener(ListView lv)
    {
        lv.setMultiChoiceModeListener(new TaskChoiceModeListener(this, this, taskAdapter, addButton, null, lv));
    }

    private void resetSelection(boolean refresh)
    {
        // reset selected mode
        if (dragPosition >= 0)
        {
            projectTabs.clearHighlight();
            dragHelper.hideIndicators();
            dragHelper.clearTarget();
        }

        dragHelper.reset();

        dragPosition = -2;

        dragX = -1;
        dragY = -1;

        if (refresh)
            setProjectTabsVisible(false, true, false);
    }

    private void refreshChangedPackages()
    {
        // check if any projects or tasks have icons from packages which were
        // just removed or updated
        for (Project tab : (List<Project>) data.getProjects())
            if (tab.hasIcon() &&
                    ThemeUtils.isIconStale(this, tab.getIcon()))
                updateData();

        for (BundleVarStore task : (ArrayList<BundleVarStore>) data.getTasks(-2))
            if (task.hasIcon() &&
                ThemeUtils.isIconStale(this, task.getIcon()))
                updateData();
    }

    void removeProfileItem(int position)
    {
        // Clears the condition at that slot and lets the profile recalculate before it is marked
        // changed.
        editProfile.setContext(position, null);
        editProfile.recalculate();
        data.entityChanged(editProfile);
    }

    void setVariableChoiceListener(ListView lv)
    {
        lv.setMultiChoiceModeListener(new VariableChoiceModeListener(this, this, variableAdapter, addButton, null, lv));
    }

    void setToolsToggleIcon(boolean showLess)
    {
        // Shows the "less" icon while the tools are open and "more" while they are closed.
        toolsToggle.setImageResource(ThemeUtils.attrRes(this,
                        showLess ? R.attr.iconLess : R.attr.iconMore));
    }

    View getProfileView(int pid)
    {
        // Position relative to the first visible row; a profile off screen or not in the adapter
        // gives null.
        int relPos = profileAdapter.positionOf(pid) - currentList().getFirstVisiblePosition();
        View view = null;

        if (relPos >= 0 && relPos < currentList().getChildCount())
            view = currentList().getChildAt(relPos);
        else
            Logger.debug(TAG, "bad relpos: " + relPos);

        return view;
    }

    private void scrollToTask(int tid)
    {
        // Matches adapter item ids against the task id while the task page is showing and centres
        // the first match.
        int index = getActionBar().getSelectedNavigationIndex();

        if (EntityType.values()[index] == EntityType.Task)
        {
            Logger.debug(TAG, "Isask");
            for (int i = 0; i < taskAdapter.getCount(); i++)
            {
                Logger.debug(TAG, "pos " + i + " id " + taskAdapter.getItemId(i));
                if (taskAdapter.getItemId(i) == tid)
                {
                    Logger.debug(TAG, "center");
                    AppUtil.scrollToCentre(currentList(), i);
                    break;
                }
            }
        }
    }

    void showProjectTabs(boolean show)
    {
        // Shows or hides the project tab bar and the spacers that take its place.
        projectTabHost.setVisibility(show ? View.VISIBLE : View.GONE);

        // spacer
        findViewById(R.id.bottom_spacer_one).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottom_spacer_two).setVisibility(show ? View.GONE : View.VISIBLE);

        // bottom buttons are hidden when the project tabs need the room
        boolean landscape = AppUtil.isLandscape(this);
        int w = AppUtil.screenWidth(this, -1);

        // The bottom buttons stay only when the tabs are hidden, or in landscape with a width of
        // 800 or more and fewer than 6 projects. For example, portrait with tabs shown hides them,
        // and onPrepareOptionsMenu then adds search and the help submenu to the menu.
        boolean showButtons = !(show && (!landscape || w < 800 || projectTabs.count() >= 6));
        bottomLeftButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
        bottomRightButton.setVisibility(showButtons ? View.VISIBLE : View.GONE);
    }

    private static boolean hasAutoImportFiles()
    {
        File exportsDir = AutoImport.getDir();
        if (exportsDir != null)
        {
            // Deletes files in the auto-import folder that do not end in one of the four export
            // extensions and are more than 3 minutes old, sparing .nomedia. Newer files may still
            // be copying in and are left for a later run. It returns false, so startup goes on to
            // its next check.
            File[] files = exportsDir.listFiles();
            if (!AppUtil.isEmpty(files))
            {
                // clean silently
                for (File f : files)
                {
                    String name = f.getName();
                    if (name.equals(".nomedia"))
                        continue;

                    Logger.debug(TAG, "found auto-import: " + name);

                    if (!name.endsWith(".prf.xml") &&
                            !name.endsWith(".tsk.xml") &&
                            !name.endsWith(".scn.xml") &&
                            !name.endsWith(".prj.xml"))
                    {
                        // check file not written very recently: could be copying in
                        long minutesAgo =
                                 (System.currentTimeMillis() - f.lastModified()) / 60000;
                        if (minutesAgo > 3)
                        {
                            Logger.debug(TAG, "checkAutoImports: delete " + name +
                                ", older than 3 minutes");
                            f.delete();
                        }
                    }
                }
            }
        }
        return false;
    }

    private void toggleMonitor()
    {
        // Flips the monitor's enabled setting. Turning it off clears its notification and sets
        // FLAG_NEEDRESTART; each direction shows its own message before the state change is
        // announced.
        boolean enable = MonitorService.isEnabled(this);
        if (enable)
        {
            AppUtil.clearMonitorNotification(this);
            setFlag(FLAG_NEEDRESTART, true);
            AppUtil.showMessage(
                        this, 705);
        }
        else
        {
            AppUtil.showMessage(this, 1363);
        }

        MonitorService.setMonitorEnabled(this, !enable);
        notifyStateChange(this, TAG + "/doToggleOnOff");
    }

    private void gotoTaskOrProfile(int tid)
    {
        // A named task is shown on the task page in its own project. An anonymous task has no row
        // there, so the first profile that uses it is shown instead; with no such profile nothing
        // changes.
        if (data.getTask(tid).hasName())
        {
            switchProject(data.getTaskProject(tid));
            selectTab(EntityType.Task, "gotoTask");
            scrollToTask(tid);
        }
        else
        {
            // go to first profile
            List profileIDs = data.getProfilesForTask(tid);
            if (profileIDs.size() > 0)
                gotoProfile(((Integer)profileIDs.get(0)).intValue());
        }
    }

    private void setLongClickListeners(boolean enable)
    {
        // Long clicks are wired only outside beginner mode; turning them off just makes the views
        // not long-clickable.
        if (enable)
        {
            ButtonLongClickListener l = new ButtonLongClickListener(this);
            bottomLeftButton.setOnLongClickListener(l);
            bottomRightButton.setOnLongClickListener(l);
            toolsToggle.setOnLongClickListener(l);
            addButton.setOnLongClickListener(l);
        }
        else
        {
            addButton.setLongClickable(false);
            bottomLeftButton.setLongClickable(false);
            bottomRightButton.setLongClickable(false);
            toolsToggle.setLongClickable(false);
        }
    }

    private void gotoProfile(int pid)
    {
        // find the tab, if any, and also select the profile
        switchProject(data.getProfileProject(pid));
        selectTab(EntityType.Profile, "gotoProfile");
        scrollToProfile(currentList(), pid);
        ContextData profile = data.getProfile(pid);
        if (profile != null && profile.isCollapsed())
            profile.expand();
    }

    private void switchProject(int projectIndex)
    {
        // Ignores a negative index and the current tab; otherwise goes through the lock check.
        if (projectIndex >= 0 && projectTabs.currentIndex() != projectIndex)
            selectProjectTabClick(projectIndex);
    }

    /**
     * Correct for the FLAG_ bits used here because none of them is the sign bit.
     */
    final boolean hasFlag(int flag) { return (stateFlags & flag) > 0; }

    void vibrateTap()
    {
        // Uses the long-press pattern and ignores the system's haptic setting, so "sHapt" alone
        // decides.
        if (prefs.getBoolean("sHapt", true))
            projectTabHost.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    final boolean selectProjectTabClick(int i)
    {
        boolean done = false;
        // check lock here, so later can update others that depend on no access
        // to tab, without jumping dialog as tabs switch
        if (!data.getProject(i, "hptc").isLocked() || tryLockAction(11, new Object[]{i}))
        {
            projectTabs.select(i);

            int pageIndex = getActionBar().getSelectedNavigationIndex();
            selectTab(EntityType.values()[pageIndex], "handleProjectTabClick");

            projectTabs.select(i);
            updateToolEnabled();
            refreshAllLists();

            done = true;
        }

        return done;
    }

    /**
     * Default 4; handleConditionEdit and toggleProfileSelection use it as thresholds.
     */
    final int getProfileLimit() { return prefs.getInt("apl", 4); }

    private void setCurrentPage(int i)
    {
        // An index past the last page falls back to the first page. For example, a saved variable
        // page (3) after switching to beginner mode, with 3 pages, opens page 0.
        if (i >= pagerAdapter.getCount())
            i = 0;
        if (pager.getCurrentItem() != i)
        {
            Logger.debug(TAG, "set: " + i);
            pager.setCurrentItem(i);
        }
    }

    /** The pager turned to the page: the variable tools follow it as they do at start-up. */
    final void onPageChanged(int pageIndex)
    {
        // Page changes can come before setupToolButtons has run in onCreate.
        if (toolsGroup == null)
            return;
        boolean vars = EntityType.values()[pageIndex] == EntityType.Variable;
        setToolsBarVisible(vars && statePrefs.getBoolean("lastVT", true), true, false, true);
        setAdvancedToolsVisible(vars, true);
        updateToolEnabled();
    }

    private ListView listAt(int i)
    {
        // The pager adapter owns the page lists, and listAt indexes them by page.
        return pagerAdapter.getList(i);
    }

    final ProfileSort currentProfileSort()
    {
            // Each sort is stored per project, so switching project tabs also switches the sort
            // shown.
            return data.getProject(
                        projectTabs.currentIndex(), "gprofs").getProfileSort();
    }

    private void showDefaultsHint()
    {
        // The tip is shown while "lcD" is missing or empty.
        if (prefs.getString("lcD", "").length() == 0)
            Tips.show(this, 1513);
    }

    final TaskSort currentTaskSort()
    {
            return data.getProject(
                        projectTabs.currentIndex(), "gts").getTaskSort();
    }

    final SceneSort currentSceneSort() {
            return data.getProject(
                        projectTabs.currentIndex(), "gss").getSceneSort();
    }

    private void openActionEdit()
    {
        // Opens the single-action editor with the UI as its source and no result expected.
        startActivityIfRunning("runAction",
                                    new Intent(this, ActionEdit.class)
                                        .putExtra("raf", ActionSource.UI.toString()));
    }

    final void clearEditState()
    {
        // Ends an app export: drops the extracted data and the edited object, and leaves action
        // mode.
        kidData = null;
        editObject = null;
        finishActionMode();
    }

    void showConditionMenuIfFromLock()
    {
        // Reopens the condition menu only when the edit started from the unlock flow.
        if (hasFlag(FLAG_CONDFROMLOCK))
            showAddConditionMenu(null);
    }

    private void cancelRefresh()
    {
        // Each removal is guarded, so calls before the handlers exist or after onDestroy are
        // harmless.
        if (mainHandler != null && mainHandler.hasMessages(0))
            mainHandler.removeMessages(0);
        if (delayHandler != null && delayHandler.hasMessages(1))
            delayHandler.removeMessages(1);
    }

    void checkLicenceState()
    {
        // A stored validation date or a current licence leads to the lock or update path.
        // Otherwise a 7-day trial is counted from the install date in whole days of 86400000 ms.
        AppUtil.refreshLicence();

        if (statePrefs.contains(PrefKeys.VALIDATED_DATE) || AppUtil.isLicensed())
        {
            // With a lock set and the current project or the whole app locked, the unlock dialog
            // comes first; after unlocking, onLockResult runs checkLicenceOrPrompt.
            if (LockManager.isLockSet(this) &&
                    (data.projectAt(projectTabs.currentIndex()).isLocked() || LockManager.isGlobalLock(this)))
                showLockDialog(true, 0, null);
            else
                checkLicenceOrPrompt();
        }
        else
        {
            int daysSinceInstall = (int)((System.currentTimeMillis() - statePrefs.getLong(PrefKeys.INSTALL_DATE, -1)) / 86400000L);
            int daysLeft = 7 - daysSinceInstall;

            boolean validated;
            // An unvalidated state first tries to restore a licence saved in statePrefs.
            if (!Licence.hasLicence(prefs))
            {
                AppUtil.refreshLicence();
                validated = false;
            }
            else
                validated = true;

            if (!validated)
            {
                Licence.restoreLicence(statePrefs, prefs);
                validated = Licence.hasLicence(prefs);
            }

            // After a week one backup is made per process, and the message is shown only when it
            // succeeded.
            if (daysSinceInstall >= 7 && !backupWarned && backupData("userbackup.xml"))
            {
                AppUtil.showLongMessage(this, 921);
                backupWarned = true;
            }

            // Example: 5 days in gives 2 days left, so the licence screen opens whether or not a
            // licence exists. At 8 days, -1 left opens it with frompref true. At 2 days in (5
            // left) a validated licence is checked quietly.
            if (daysLeft <= 0)
                openLicence(true);
            else if (validated && daysLeft <= 4 || !validated && daysLeft <= 3)
                openLicence(false);
            else if (validated)
                Licence.validateLicence(this);
        }
    }

    void restartMonitor()
    {
        // Starts the monitor when it is enabled and either not running or flagged for restart; a
        // disabled monitor is never started here.
        boolean doEnable = MonitorService.isEnabled(this),
                monitorIsRunning = AppUtil.isServiceRunning(
                                    this, MonitorService.class.getName());

        Logger.debug(TAG, "restart: enabled: " + doEnable + " running: " + monitorIsRunning
                + " needrestart: " + hasFlag(FLAG_NEEDRESTART));
        if (doEnable &&
            (!monitorIsRunning || hasFlag(FLAG_NEEDRESTART)))
        {
            MonitorService.startMonitorIfNeeded(this, false);
        }
    }

    void openSettings()
    {
        startActivityForResultSafely(
                new Intent(this, Settings.class),
                3);
    }

    private void resumeVariables()
    {
        // Null-safe because onDestroy and handleExit can run after the adapter is gone.
        if (variableAdapter != null)
            variableAdapter.setActive(true);
    }

    private void pauseVariables()
    {
        if (variableAdapter != null)
            variableAdapter.setActive(false);
    }

    private void saveUiState()
    {
        // Stores project tab visibility, current project and current page; onCreate reads "sp",
        // "spt" and "ent" back.
        if (statePrefs != null)
        {
            SharedPreferences.Editor e = statePrefs.edit();

            e.putBoolean("sp", isToolsVisible());
            e.putInt("spt", projectTabs.currentIndex());
            e.putInt(
                        "ent", getActionBar().getSelectedNavigationIndex());
            e.commit();
        }
    }

    // returns true if loaded from an auto-import
    private boolean loadData()
    {
        // Picks the data source. A pending auto-import wins and is reported with true. Otherwise
        // data already held in the passive slot is reused, and only failing that the file is read.
        // Any failure leaves a new empty store, so `data` is never null afterwards.
        boolean isAutoImport = false;

        try
        {
            data = AutoImport.loadData(this);
            if (data != null)
            {
                Logger.debug(TAG, "set auto-import as passive data");
                ContextStore.setSlot(DataSlot.Passive, data);
                isAutoImport = true;
            }
            else
            {
                // use static data if available to save reloading
                ContextStore existing = ContextStore.getSlot(
                            DataSlot.Passive,
                            this, false);
                if (existing != null)
                {
                    Logger.debug(TAG, "use existing static data");
                    data = existing;
                }
                else
                {
                    Logger.debug(TAG, "no static data, load from file");
                    try
                    {
                        data = ContextStore.loadFromFile(this);
                        if (data == null)
                            AppUtil.showWarning(this, 1657);
                    }
                    catch (DataLoadException e)
                    {
                        // A load error is shown to the user and loading continues with empty data.
                        AppUtil.showLongMessage(
                                this,
                                e.messageId(this));
                    }
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            AppUtil.showError(this, 541);
        }

        if (data == null)
        {
            Logger.warn(TAG, "failed to load data, creating new");
            data = new ContextStore();
        }

        // The data stays in the passive slot while the screen is up: the editors it opens work on it.
        ContextStore.setSlot(DataSlot.Passive, data);

        return isAutoImport;
    }

    public final EntityPagerAdapter getPagerAdapter()
    {
        return pagerAdapter;
    }

    /**
     * Moves the profile to 10 px below the top of the list when it lies outside the visible rows.
     */
    public final void scrollProfileIntoView(int pid)
    {
        int position = profileAdapter.positionOf(pid);

        if (position != -1 && position < currentList().getFirstVisiblePosition() ||
                position > currentList().getLastVisiblePosition())
            currentList().setSelectionFromTop(position, 10);
    }

    /**
     * Handles a click on a profile's enter or exit task. A plain click (outside action mode) opens
     * the task editor for that slot. fromMenu, a long press, opens a popup of add, move, name,
     * reselect and unlink choices. A locked profile goes through the lock check, which replays
     * this call with code 8.
     */
    @Override
    public final void onProfileTaskClick(View view, int position, int slot,
                            boolean fromMenu)
    {
        if (!inActionMode() || fromMenu)
        {
            if (fromMenu)
                vibrateTap();

            editProfile = (ContextData)profileAdapter.getItem(position);

            if (editProfile == null)
                Logger.error(TAG, "unknown profile clicked, position " + position + " type " + slot);
            else if (!editProfile.isLocked() ||
                        tryLockAction(8, new Object[]{view, position, slot, fromMenu}))
            {
                editType = slot;

                // Only slots 0 and 1 exist; any other value is logged and ignored.
                if (editType != 1 && editType != 0)
                    Logger.error(TAG, "unknown task type " + editType + " clicked, position " + position);
                else if (fromMenu)
                {
                    finishActionMode();

                    ContextData profile = editProfile;
                    boolean pre = profile.hasTask(0),
                            post = profile.hasTask(1),
                            nameSet = data.getProfileTask(profile, slot).hasName(),
                            appFactory = profile.isAppProfile(this);

                    PopupMenuBuilder menu = new PopupMenuBuilder(this, view);
                    String preLabel = ResourceStrings.get(this, 223);
                    String postLabel = ResourceStrings.get(this, 1790);

                    // Each free slot gets an add entry, and for app profiles the add entry has a
                    // different label and no move entries. A named task has no name entry.
                    if (!pre)
                    {
                        if (appFactory)
                            menu.addItem(ProfileTaskMenuItem.Add.ordinal(),
                                    1506, R.attr.iconAdd);
                        else
                            menu.addItemWithLabel(ProfileTaskMenuItem.AddEnter.ordinal(),
                                    ResourceStrings.get(this, 506, preLabel), R.attr.iconEnterTask);
                    }
                    if (!post)
                    {
                        if (appFactory)
                            menu.addItem(ProfileTaskMenuItem.Add.ordinal(),
                                    1506, R.attr.iconAdd);
                        else
                            menu.addItemWithLabel(ProfileTaskMenuItem.AddExit.ordinal(),
                                                    ResourceStrings.get(this, 506, postLabel), R.attr.iconExitTask);
                    }

                    if (!appFactory)
                    {
                        if (!pre)
                            menu.addItemWithLabel(
                                    ProfileTaskMenuItem.MoveToEnter.ordinal(),
                                                    ResourceStrings.get(this, 1876, preLabel),
                                                        R.attr.iconSwap);
                        if (!post)
                            menu.addItemWithLabel(
                                    ProfileTaskMenuItem.MoveToExit.ordinal(),
                                                    ResourceStrings.get(this, 1876, postLabel),
                                                            R.attr.iconSwap);
                    }
                    if (!nameSet)
                        menu.addItem(ProfileTaskMenuItem.Name.ordinal(),
                                            1298, R.attr.iconName);

                    menu.addItem(ProfileTaskMenuItem.Reselect.ordinal(),
                            1865, R.attr.iconSelectionMode);
                    menu.addItem(ProfileTaskMenuItem.Unlink.ordinal(),
                                                151, R.attr.iconRemove);

                    menu.setListener(new ProfileTaskMenuListener(
                                                this, view, profile,
                                                                slot, position)
                        ).show();
                }
                else
                    startTaskEdit(editProfile, editType, Integer.MIN_VALUE, null);
            }
        }
    }

    /**
     * Click types: 2 is a short press and 3 a long press, both passed to toggleProfileSelection,
     * and 0 toggles the profile on or off. A suspended, blocked profile shows an error instead of
     * being enabled. Locked profiles pass the lock first, and code 5 replays the click.
     */
    @Override
    public final void onProfileClick(ListView lv, int clickType, int position)
    {
        editProfile = (ContextData)profileAdapter.getItem(position);

        if (!editProfile.isLocked() || tryLockAction(5, new Object[]{clickType, position}))
        {
            if (clickType == 2)
                toggleProfileSelection(lv, position, false);
            else if (clickType == 3)
                toggleProfileSelection(lv, position, true);
            else if (clickType == 0)
            {
                ContextData profile = editProfile;
                if (profile.isSuspended())
                {
                    if (profile.isBlocked())
                        AppUtil.showError(this, 1634);
                    else
                    {
                        profile.setEnabled(true);
                        profile.setStatus(0);
                    }
                }
                else
                    profile.setEnabled(false);

                data.entityChanged(profile);
                invalidateOptionsMenu();
                updateActionMode();
            }
        }
    }

    /**
     * On a press (action 0) inside the drag handle, with no drag running, the touch point is
     * stored for the drag code. A press from the handle view is treated as the handle's centre:
     * for a 400 px row with an 80 px handle, x is 360.
     */
    @Override
    public final void onProfileTouch(ListView lv, int position, int action, float x, float y, boolean fromHandle)
    {
        if (action == 0)
        {
            View child = lv.getChildAt(position - lv.getFirstVisiblePosition());
            Rect rect = new Rect();
            child.getHitRect(rect);
            // Converts the row-relative y to list coordinates by adding the row's top edge.
            int touchY = (int)y + rect.top;
            int width = lv.getWidth();

            int touchX;
            if (fromHandle)
                touchX = width - DragHelper.handleWidth(width) / 2;
            else
                touchX = (int)x;

            if (DragHelper.inDragHandle(this, touchX, width) && dragPosition == -2)
            {
                dragX = touchX;
                dragY = touchY;
            }
        }
    }

    final void importEntities(EntityType type)
    {
        File dir;
        String extn;
        // A null type imports a project; Scene and Profile import their own types, and any other
        // type imports a task. The directory is created when missing, and the file picker opens
        // under request 24, whose result reads pendingType rather than this argument.
        int titleID;

        if (type == null)
        {
            dir = Project.exportDir();
            extn = ".prj.xml";
            titleID = 958;
        }
        else if (type == EntityType.Scene)
        {
            dir = Scene.exportDir();
            extn = ".scn.xml";
            titleID = 1799;
        }
        else if (type == EntityType.Profile)
        {
            dir = ContextData.exportDir();
            extn = ".prf.xml";
            titleID = 1067;
        }
        else
        {
            dir = BundleVarStore.exportDir();
            extn = ".tsk.xml";
            titleID = 1816;
        }

        if (!dir.isDirectory())
            dir.mkdirs();

        startActivityForResultSafely(
                FileSelect.makeIntent(ResourceStrings.get(this, titleID), dir.toString(), FileSelectMode.File, extn, false, false),
                24);
    }

    public final void setupList(EntityType type, ListView lv)
    {
        // Profile rows are handled by the adapter's own listeners, so the list's own clicks are
        // turned off; the other types take item clicks from their listeners.
        switch (type)
        {
        case Profile:
            lv.setClickable(false);
            lv.setLongClickable(false);
            break;
        case Task:
            lv.setOnItemClickListener(new TaskClickListener(this));
            break;
        case Scene:
            lv.setOnItemClickListener(new SceneClickListener(this));
            break;
        case Variable:
            lv.setOnItemClickListener(new VariableClickListener(this));
            break;
        default:
            break;
        }
    }

    public final void onLockResult(boolean forMenu, int code, Object[] args)
    {
        // Lock icons are refreshed first because the unlock has just changed them.
        refreshProjectTabLabels();

        if (forMenu)
            checkLicenceOrPrompt();
        else
        {
            // Replays the action stored with tryLockAction, with the args cast back in the order
            // they were stored. For example, code 8 expects {view, position, slot, fromMenu}.
            switch (code)
            {
            case 0:
                AppUtil.showMessage(this, 176);
                break;
            case 1:
                openSettings();
                break;
            case 2:
                showFactoryMenu();
                break;
            case 3:
                onConditionClick((View)args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(),
                        ((Boolean)args[3]).booleanValue());
                break;
            case 4:
                toggleMonitor();
                if (Tips.show(this, 929))
                    invalidateOptionsMenu();
                break;
            case 5:
                onProfileClick(currentList(), ((Integer)args[0]).intValue(), ((Integer)args[1]).intValue());
                break;
            case 6:
                showSettingsMenu();
                break;
            case 8:
                onProfileTaskClick((View)args[0], ((Integer)args[1]).intValue(), ((Integer)args[2]).intValue(),
                        ((Boolean)args[3]).booleanValue());
                break;
            case 9:
                onSceneClick(((Integer)args[0]).intValue());
                break;
            case 10:
                onTaskClick(((Integer)args[0]).intValue());
                break;
            case 11:
                selectProjectTabClick(((Integer)args[0]).intValue());
                break;
            case 12:
                showProjectTabMenu(((Integer)args[0]).intValue());
                break;
            case 13:
                openActionEdit();
                break;
            default:
                Logger.error(TAG, "unknown lock action " + code);
                break;
            }
        }
    }

    public final void onTaskClick(int position)
    {
        // Opens a task from the task list without a profile; editType holds the task id for code
        // 10's replay path.
        editProfile = null;
        BundleVarStore task = (BundleVarStore)taskAdapter.getItem(position);
        editType = task.getId();

        if (!task.isLocked() ||
                tryLockAction(10, new Object[]{position}))
        {
            startMacroEdit(task.getId(), -1, null, -1);
        }
    }

    /**
     * Handles a click on a condition. A plain click opens its editor. fromMenu opens a popup
     * offering add (fewer than 4 conditions), clone (outside beginner mode), delete and name or
     * rename. Locked profiles go through code 3.
     */
    @Override
    public final void onConditionClick(View view, int position,
                            int slot, boolean fromMenu)
    {
        if (!inActionMode() || fromMenu)
        {
            // fromMenu indicates a new selection
            editProfile = (ContextData)profileAdapter.getItem(position);

            if (fromMenu)
                vibrateTap();

            if (!editProfile.isLocked() ||
                    tryLockAction(3, new Object[]{view, position, slot, fromMenu}))
            {
                editType = slot;

                if (fromMenu)
                {
                    finishActionMode();

                    ContextData profile = editProfile;

                    PopupMenuBuilder menu = new PopupMenuBuilder(this, view);
                    if (profile.getSubContextCount() < 4)
                        menu.addItem(ConditionMenuItem.Add.ordinal(),
                                1714, R.attr.iconAdd);

                    if (!Settings.isBeginnerMode(prefs))
                    {
                        menu.addItem(
                                ConditionMenuItem.Clone.ordinal(),
                                453, R.attr.iconCopy);
                    }
                    menu.addItem(
                        ConditionMenuItem.Delete.ordinal(),
                                939, R.attr.iconTrash);
                    PluginEvent condition = profile.getContext(slot);

                    menu.addItem(
                                    ConditionMenuItem.Name.ordinal(),
                                    condition.hasName() ? 750 : 1298,
                            R.attr.iconName);

                    menu.setListener(
                                    new ConditionMenuListener(
                                                                this,
                                                                        view, profile, slot)
                        ).show();
                }
                else
                    startConditionEdit(editProfile, slot, false);
            }
        }
    }

    public final boolean toggleMonitorIfAllowed()
    {
        // Returns whether the toggle actually ran, so the caller shows its info only then.
        boolean entered = false;
        if (tryLockAction(4, null))
        {
            toggleMonitor();
            entered = true;
        }

        return entered;
    }

    public final ListView currentList()
    {
        // The list of the page selected in the action bar.
        return listAt(getActionBar().getSelectedNavigationIndex());
    }

    public final void onSceneClick(int position)
    {
        // editType stores the scene position; locked scenes pass the lock with code 9.
        editType = position;
        Scene scene = (Scene)sceneAdapter.getItem(editType);
        if (!scene.isLocked() ||
                tryLockAction(9, new Object[]{position}))
        {
            startSceneEdit(scene.getName(), null, -1);
        }
    }

    public final void postSelectProjectTab(int position)
    {
        // Posted to the first tab view so selection runs after the tab bar has been laid out.
        projectTabs.getTabView(0).post(new ProjectTabSelectRunnable(this, position));
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent resultData)
    {
        // Results arrive before onResume, so running is set here to let follow-up launches through
        // checkRunning.
        running = true;

        Logger.debug(TAG, "oar: req " + requestCode + " res: " + resultCode);
        // A result ends the outside visit, so leaving is no longer allowed to skip the exit.
        setPendingTag("onActivityResult", false);

        // share chooser result is ignored
        if (requestCode == 26)
            return;

        // Request codes: 1 task from profile, 3 settings, 4/5/6/21/22/23 condition pickers, 9
        // disclaimer, 11 scene, 12 task, 13 project icon, 14 run log, 15 app config, 16 factory,
        // 17/18 key stores, 19 app disclaimer, 20 search, 24 file import, 25 profile change.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case 1:
                {
                    Logger.debug(TAG, "task edit p");
                    int taskID = resultData.getExtras().getInt("taskidr");

                    // either got ID, or new one
                    BundleVarStore task = data.getTask(taskID);

                    // A new task from the profile editor is filed into the current project; an
                    // existing filed task stays where it is.
                    if (task != null && data.isTaskUnfiled(task))
                        data.addTaskToProject(taskID, projectTabs.currentIndex());

                    data.entityChanged(task);

                    // -1 means no profile was being edited, as when a task was started from a
                    // dialog.
                    int pid = editProfile == null ?
                                -1 : editProfile.getId();

                    if (pid != -1) // otherwise called from dialog
                    {
                        editProfile = data.getProfile(pid);
                        if (editType != 0 && editType != 1)
                        {
                            Logger.error(TAG, "bad editingType: " + editType + ": assuming pre");
                            editType = 0;
                        }
                        // Replacing a slot's anonymous task deletes the old one, since nothing
                        // else can refer to an unnamed task; a named one is kept.
                        if (editProfile.hasTask(editType))
                        {
                            int oldTID = editProfile.getTaskId(editType);
                            if (oldTID != taskID &&
                                !data.getTask(oldTID).hasName())
                            {
                                Logger.debug(TAG, "delete previous (anonymous) task ID " + oldTID);
                                data.deleteTask(oldTID);
                            }
                        }

                        editProfile.setTaskId(editType, taskID);

                        data.entityChanged(editProfile);

                        Tips.showIfDue(this, 0, 1946, 2);

                        if (data.updateTaskScenes(this, data.getTask(taskID)))
                            refreshTypesFlag(false, EntityType.Scene);
                    }

                    refreshTypes(EntityType.Profile, EntityType.Task, EntityType.Variable);
                    Logger.debug(TAG, "done");
                }
                break;

            case 3:
                {
                    // Each bit set by the settings screen triggers one update: 0x10 kid mode, 0x80
                    // icon check, 0x40 backup pruning, 0x20 beginner change, 0x100 page rebuild, 4
                    // logging, 8 profile redraw, 1 profile reload, 0x200 all list redraws, 2
                    // monitor refresh.
                    int changes = Settings.getChanges();

                    if ((changes & 0x10) > 0)
                        KidMode.apply(getBaseContext(), prefs);

                    if ((changes & 0x80) > 0)
                        refreshChangedPackages();

                    if ((changes & 0x40) > 0)
                        ContextStore.pruneBackups(resources, ContextStore.backupDir(), prefs.getInt(Settings.BACKUPS_KEPT, 0));

                    if ((changes & 0x20) > 0)
                        Settings.applyBeginnerChange(this);

                    if ((changes & 0x100) > 0)
                    {
                        // recreate
                        int position = getActionBar().getSelectedNavigationIndex();
                        EntityType selected = EntityType.values()[position];

                        // Pages are rebuilt only when their count no longer fits the mode.
                        // Example: beginner on with 4 pages gives 3, and a user on the variable
                        // page is moved to profiles with the tools bar hidden.
                        if (pagerAdapter.getCount() != (
                                            Settings.isBeginnerMode(prefs) ? 3 : 4))
                        {
                            resumed = false;
                            setupTabs();
                            if (selected == EntityType.Variable && Settings.isBeginnerMode(prefs))
                            {
                                selectTab(EntityType.Profile, "handlePrefsChange");
                                setToolsBarVisible(false, true, false, false);
                                setAdvancedToolsVisible(false, true);
                            }
                            else
                                selectTab(selected, "handlePrefsChange");
                        }
                        setProjectTabsVisible(!Settings.isBeginnerMode(prefs), true, false);
                        setLongClickListeners(!Settings.isBeginnerMode(prefs));

                        resumed = true;
                    }

                    if ((changes & 4) > 0)
                        Logger.configure(prefs);

                    if ((changes & 8) > 0)
                        profileAdapter.notifyDataSetInvalidated();

                    if ((changes & 1) > 0)
                        refreshLists(false, false, EntityType.Profile);

                    if ((changes & 0x200) > 0)
                    {
                        profileAdapter.notifyDataSetInvalidated();
                        taskAdapter.notifyDataSetInvalidated();
                        sceneAdapter.notifyDataSetInvalidated();
                        variableAdapter.notifyDataSetInvalidated();
                    }

                    if ((changes & 2) > 0)
                    {
                        MonitorService.requestMonitorRefresh(this);
                        setFlag(FLAG_NEEDRESTART, true);
                    }

                    refreshTabIcons();

                    // Keeps FLAG_NEEDRESTART alive through a later exit with unchanged data.
                    setFlag(FLAG_MENUSET, true);
                }
                break;

            case 4:
                {
                    Bundle scntxt = resultData.getBundleExtra("scntxt");
                    handleConditionEdit(new EventInstance(new ElementState(scntxt)));
                }
                break;

            case 5:
                {
                    Bundle scntxt = resultData.getBundleExtra(LocSelect.EXTRA_CONTEXT);
                    handleConditionEdit(new ContextProfile(new ElementState(scntxt)));
                }
                break;

            case 6:
                {
                    Bundle scntxt = resultData.getBundleExtra("scntxt");
                    ActivationState state = new ActivationState(new ElementState(scntxt));
                    // editType picks the state condition type for slots 5 and 6; for any other
                    // value the state keeps the type it arrived with.
                    if (editType == 5)
                        state.setConditionType(5);
                    else if (editType == 6)
                        state.setConditionType(6);
                    handleConditionEdit(state);
                }
                break;

            case 7:
            case 8:
                break;

            case 9:
                putPrefBoolean("dscl", true);
                showHtml("overview.html", HtmlMode.InformWithAccept);
                break;

            case 11:
                handleSceneEditResult(resultData);
                break;

            case 12:
                {
                    Logger.debug(TAG, "task edit");

                    int taskID = resultData.getExtras().getInt("taskidr");
                    if (data.hasTask(taskID))
                    {
                        data.entityChanged(data.getTask(taskID));

                        // Tested before filing, so only a task new to this project scrolls into
                        // view.
                        boolean newTask =
                                        !data.getProject(
                                                    projectTabs.currentIndex(), "hoart").containsTask(
                                    taskID);

                        data.addTaskToProject(
                                                taskID, projectTabs.currentIndex());

                        refreshTypesFlag(false, EntityType.Profile, EntityType.Task);

                        if (newTask)
                            scrollToTask(taskID);

                        if (data.updateTaskScenes(this, data.getTask(taskID)))
                            refreshTypesFlag(false, EntityType.Scene);

                        refreshTypes(EntityType.Variable);
                    }
                    else
                        Logger.warn(TAG, "oar: task edit: task ID " + taskID + " doesn't exist");

                    handleRelaunch(resultData);

                    Logger.debug(TAG, "done");
                }
                break;

            case 13:
                {
                    TaskerIcon icon = ImageSelect.getIcon(resultData);
                    // Sets the icon of the project whose menu was opened (editTab).
                    data.setProjectIcon(editTab, icon);
                    refreshProjectTabLabels();
                }
                break;

            case 14:
                {
                    RunLogEntryType type =
                                            RunLogEntryType.valueOf(
                                                                resultData.getStringExtra("name"));
                    // A missing ID gives Integer.MIN_VALUE, which the goto helpers treat as an
                    // unknown id.
                    int id = resultData.getIntExtra("ID",
                                                    Integer.MIN_VALUE);
                    switch (type)
                    {
                    // Tasks and actions open in the task editor with relaunch 14, which returns to
                    // the run log.
                    case Profile:
                        gotoProfile(id);
                        break;
                    case Task:
                    case Action:
                        gotoTaskOrProfile(id);
                        startMacroEdit(id, -1, null, 14);
                        break;
                    default:
                        break;
                    }
                }
                break;

            case 15:
                if (resultData.hasExtra("b"))
                {
                    Bundle b = resultData.getBundleExtra("b");
                    if (b != null)
                    {
                        KidConfigAction newConfig = new KidConfigAction(new ElementState(b));
                        newConfig.refresh();

                        applyKidConfig(newConfig);
                    }
                    else
                        Logger.error(TAG, "oar: null config data from KidConfig");
                }
                else
                    Logger.error(TAG, "oar: no config extra from KidConfig");
                break;

            case 16:
                clearEditState();
                break;

            case 17:
            {
                // A user keystore now exists, so the automatic one is removed before the stores
                // are backed up.
                File keyStoreFile = KeyStores.autoKeyStoreFile(this);
                if (keyStoreFile.exists())
                {
                    Logger.debug(TAG, "user keystore generated, delete default");
                    keyStoreFile.delete();
                }
                KeyStores.backupKeyStores(this);
                break;
            }

            case 18:
                // The automatic store is created first, then the factory starts with it; a failed
                // create shows an error. Either way the export state is cleared afterwards.
                if (!KeyStores.handleCreateResult(
                            this, resultCode, resultData, KeyStores.AUTO_NAME))
                    AppUtil.showError(this, 37);
                else
                    launchAppFactory(KeyStores.AUTO_NAME, "STORE_PASSWORD_PLACEHOLDER", "KEY_PASSWORD_PLACEHOLDER");
                clearEditState();
                break;

            case 19:
                putPrefBoolean("dsclk", true);
                openKidConfig();
                break;

            case 20:
                {
                    List<Object> results =
                                    Search.getInstance().getResults();
                    if (results.size() > 0)
                    {
                        // A leading Project result names the project to switch to; without one the
                        // first project is used.
                        int projectIndex =
                            results.get(0).getClass() == Project.class ?
                                data.getProjectIndex(
                                                            ((Project)results.remove(0)).getName()) : 0;

                        switchProject(projectIndex);

                        if (results.size() > 0)
                        {
                            // order now least specific to most specific
                            Collections.reverse(results);

                            Object result = results.remove(0);
                            Class resultClass = result.getClass();
                            Class resultSuperclass = resultClass.getSuperclass();

                            if (resultClass == ContextData.class)
                            {
                                ContextData profile = (ContextData)result;
                                gotoProfile(profile.getId());
                            }
                            else if (resultClass == SearchContainer.class)
                            {
                                handleSearchItem(results);
                            }
                            else if (resultClass == Scene.class)
                            {
                                Scene scene = (Scene)result;
                                handleSceneElement(scene, null);
                            }
                            else if (resultSuperclass == Element.class ||
                                    resultSuperclass == BaseElement.class)
                            {
                                Element sceneElement = (Element)result;
                                handleElementSearch(sceneElement, results);
                            }
                            else if (resultClass == BundleVarStore.class)
                            {
                                BundleVarStore task = (BundleVarStore)result;
                                handleTaskAction(task, null);
                            }
                            else if (resultClass == Action.class)
                            {
                                Action action = (Action)result;
                                handleActionSearch(action, results);
                            }
                            else if (resultSuperclass == PluginEvent.class)
                            {
                                PluginEvent condition = (PluginEvent)result;
                                handleConditionSearch(condition, results);
                            }
                            else if (resultClass == ActionArg.class ||
                                        resultSuperclass == ActionArg.class ||
                                        resultClass == ReconProvider.class)
                            {
                                // maybe less specific than this
                                Object owner = results.remove(0);
                                Class ownerClass = owner.getClass();
                                Class ownerSuperclass = ownerClass.getSuperclass();

                                if (ownerClass == Action.class)
                                {
                                    Action action = (Action)owner;
                                    handleActionSearch(action, results);
                                }
                                else if (ownerClass == EventInstance.class)
                                {
                                    PluginEvent condition = (PluginEvent)owner;
                                    handleConditionSearch(condition, results);
                                }
                                else if (ownerClass == ActivationState.class)
                                {
                                    PluginEvent condition = (PluginEvent)owner;
                                    handleConditionSearch(condition, results);
                                }
                                else if (ownerSuperclass == Element.class ||
                                            ownerSuperclass == BaseElement.class)
                                {
                                    Element sceneElement = (Element)owner;
                                    handleElementSearch(sceneElement, results);
                                }
                            }
                        }
                    }
                }
                break;

            case 21:
                handleConditionEdit(new ContextVars(
                                        new ElementState(
                                                                    resultData.getBundleExtra(AppSelect.EXTRA_CONTEXT))));
                break;

            case 22:
                handleConditionEdit(
                            new DayCondition(
                                                        new ElementState(
                                                                                    resultData.getBundleExtra(DaySelect.EXTRA_CONTEXT))));
                showTimeWarning(editProfile);
                break;

            case 23:
                handleConditionEdit(new ContextValue(
                                        new ElementState(
                                                                    resultData.getBundleExtra(TimeSelect.EXTRA_CONTEXT))));
                showTimeWarning(editProfile);
                break;

            case 24:
                {
                    String path = resultData.getExtras().getString(FileSelect.EXTRA_PATH);

                    // pendingType is read because importEntities does not store its own argument;
                    // null means a project.
                    EntityType importType =
                                    pendingType;

                    File file = new File(path);
                    if (file.isFile())
                    {
                        if (importType == null) // all
                        {
                            ImportResult result =
                                            data.importProject(
                                                                        this, getPackageManager(),
                                            file);
                            // -1 means success: a tab is added for the new project and selected
                            // before the lists refresh.
                            if (result.errorCode == -1)
                            {
                                projectTabs.addTab(this);
                                projectTabs.select(projectTabs.count() - 1);
                                profileAdapter.setProject(projectTabs.currentIndex());
                                refreshProjectTabLabels();
                                showDoneAndRefresh(EntityType.values());
                            }
                            else
                                AppUtil.showError(this, 1090,
                                        file.getName(),
                                        result.errorArg == null ? ResourceStrings.get(
                                                                            this, result.errorCode) : ResourceStrings.get(
                                                                            this, result.errorCode, result.errorArg));
                        }
                        else
                        {
                            ImportResult result;
                            switch (importType)
                            {
                            case Profile:
                                result =
                                                    data.importProfile(this, file, projectTabs.currentIndex());
                                if (result.isError())
                                    AppUtil.showMessage(this, result.errorResId(this));
                                else
                                {
                                    showDoneAndRefresh(EntityType.Profile, EntityType.Task);
                                    scrollToProfile(currentList(), ((ContextData)result.result).getId());
                                }
                                break;

                            case Task:
                                result = data.importTask(this, file, projectTabs.currentIndex());
                                if (result.isError())
                                    AppUtil.showMessage(this, result.errorResId(this));
                                else
                                {
                                    showDoneAndRefresh(EntityType.Task);
                                    scrollToTask(((BundleVarStore)result.result).getId());
                                }
                                break;

                            case Scene:
                                result = data.importScene(this, file, projectTabs.currentIndex());
                                if (result.isError())
                                    AppUtil.showMessage(this, result.errorResId(this));
                                else
                                {
                                    showDoneAndRefresh(EntityType.Scene);
                                    scrollToScene(((Scene)result.result).getName());
                                }
                                break;

                            default:
                                break;
                            }
                            // Variables refresh after any single-item import, whether it succeeded
                            // or not.
                            refreshTypes(EntityType.Variable);
                        }
                    }
                    else
                        AppUtil.showError(this, 1450);
                }
                break;

            case 25:
                data.entityChanged(editProfile);
                refreshTypes(EntityType.Profile);
                break;

            default:
                Logger.error(TAG, "onActivityResult: bad request code: " + requestCode);
                break;
            }
        }
        else if (resultCode == 1)
        {
            // Result code 1 from the factory or key store screens means failure.
            if (requestCode == 16 || requestCode == 17 || requestCode == 18)
                AppUtil.showError(this, 339);
        }
        else if (resultCode == RESULT_CANCELED)
        {
            switch (requestCode)
            {
            case 1: // task edit in profile
                // Cancelling the task editor of a profile that has no task prompts about the empty
                // profile.
                if (editProfile != null &&
                    editProfile.taskCount() == 0)
                {
                    Dialogs.confirmText(
                        this,
                            new NoTaskPromptListener(this), ResourceStrings.get(this, 1683));
                }
                break;

            case 4:
            case 5:
            case 6:
            case 21:
            case 22:
            case 23:
                // Posted so the cancel handling runs after the picker has fully closed.
                addButton.post(new ConditionCancelRunnable(this));
                break;

            case 9:
                // Cancelling the first-run disclaimer exits without saving.
                handleExit(false, "discfalse");
                break;

            case 11:
                // cancel of scene edit, remove states
                data.resetSceneStates();
                break;

            case 15:
            case 18:
            case 19:
                clearEditState();
                break;

            case 16:
                AppUtil.showMessage(this, 359);
                clearEditState();
                break;

            default:
                break;
            }
        }
        else if (resultCode == 2)
        {
            // cancel with exit
            handleExit(false, "licence");
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back counts as exit with a save check.
        handleExit(true, "back");
    }

    @Override
    public void onClick(View v)
    {
        int vID = v.getId();

        // Each filter button stores its new state under its own key and then reloads the variable
        // list.
        if (vID == toolButtonIds[0])
        {
            prefs.edit().putBoolean(toolPrefKeys[0], toolButtons[0].isChecked()).commit();
            refreshTypesFlag(false, EntityType.Variable);
        }
        else if (vID == toolButtonIds[1])
        {
            prefs.edit().putBoolean(toolPrefKeys[1], toolButtons[1].isChecked()).commit();
            refreshTypesFlag(false, EntityType.Variable);
        }
        else if (vID == toolButtonIds[2])
        {
            prefs.edit().putBoolean(toolPrefKeys[2], toolButtons[2].isChecked()).commit();
            refreshTypesFlag(false, EntityType.Variable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Before Jelly Bean, resumed is cleared during the change and a ConfigChangeHandler
        // message follows 300 ms later; project tab visibility is reapplied so the bottom buttons
        // follow the new width.
        if (AppUtil.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN)
            resumed = false;
        super.onConfigurationChanged(newConfig);
        showProjectTabs(isToolsVisible());

        if (AppUtil.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN)
            new ConfigChangeHandler(this).sendEmptyMessageDelayed(0, 300);

        Logger.debug(TAG, "config change done");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters in onCreate: the passive data loads before any view, the project tab bar
        // before setupTabs, and the adapters before refreshAllLists.
        resumed = false; // don't allow moving through tabs from pager until first page shown

        super.onCreate(savedInstanceState);
        running = true;
        AppUtil.initContext(this);
        resources = getResources();
        // the installed plug-ins the lists name and the condition check looks for
        PluginRegistry.initPlugins(this);

        LockManager.clearUnlock();

        Theme.apply(this, false);

        CrashReporter.install(this, TAG);

        prefs = AppUtil.getPrefs(this);

        statePrefs = AppUtil.getStatePrefs(this);

        // ensure install date is earliest seen
        long earliestDate = statePrefs.getLong(PrefKeys.INSTALL_DATE, -1);

        long validateDate = statePrefs.getLong(PrefKeys.VALIDATED_DATE, -1);

        long nowMillis = System.currentTimeMillis();

        // if stored date is later, set to now as earliest
        if (earliestDate > nowMillis || earliestDate == -1)
        {
            statePrefs.edit().putLong(PrefKeys.INSTALL_DATE, nowMillis).commit();
            earliestDate = nowMillis;
        }

        if (validateDate != -1 && earliestDate > validateDate)
        {
            Logger.warn(TAG, "validated date < install date, remove");
            statePrefs.edit().remove(PrefKeys.VALIDATED_DATE).commit();
        }

        String lastVersionName = statePrefs.getString("lvn", "none");

        Logger.debug(TAG, "v: 4.3u4" +
                " date " + nowMillis +
                " lv: " + lastVersionName +
                " date: " + statePrefs.getLong("lvd", nowMillis));

        // "dscl" is written only when the first disclaimer is accepted (request 9).
        boolean showDisclaimer = !statePrefs.contains("dscl");

        // The build name is hard-coded here; when the stored "lvn" differs, it is updated with the
        // current time, preferences are migrated and %QTIME is cleared.
        if (!lastVersionName.equals("4.3u4"))
        {
            Logger.debug(TAG, "versionchange, " + lastVersionName + " -> 4.3u4");
            statePrefs.edit().putString("lvn", "4.3u4").putLong("lvd", nowMillis).commit();

            Settings.migratePrefs(prefs, statePrefs);

            TaskerVariables.clearVar(this, "%QTIME");
        }

        delayHandler = new RefreshHandler(this);

        boolean justAutoImported;
        // A fresh start loads data, migrates legacy tabs, ensures a project and tidies the data,
        // setting FLAG_NEEDRESTART so the monitor restarts on exit. A re-creation instead restores
        // the edit fields saved by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            Logger.debug(TAG, "onCreate: no icicle");

            justAutoImported = loadData();

            // A first run marks the data changed so it gets saved on exit.
            if (showDisclaimer)
                data.setChanged();

            Logger.debug(TAG, "loaded data, proj " + data.projectCount());

            migrateTabs(null);

            Logger.debug(TAG, "import and delete, proj " + data.projectCount());

            initProjects();

            Logger.debug(TAG, "done init, proj " + data.projectCount());

            data.tidy();
            Logger.debug(TAG, "check delete disabled");
            setFlag(FLAG_NEEDRESTART, true);
        }
        else
        {
            Logger.debug(TAG, "onCreate: from icicle");

            justAutoImported = loadData();

            updateData();

            stateFlags = savedInstanceState.getInt("ssf", 0);

            if (savedInstanceState.containsKey("sspid"))
            {
                int pid = savedInstanceState.getInt("sspid", -1);
                // A saved profile id no longer in the data leaves editProfile null; -1 is not
                // logged.
                if (data.hasProfile(pid))
                    editProfile = data.getProfile(pid);
                else
                {
                    editProfile = null;
                    if (pid != -1)
                        Logger.error(TAG, "null editing profile pid " + pid);
                }
            }

            editType = savedInstanceState.getInt("sset", 0);
            if (savedInstanceState.containsKey("eent"))
                pendingType = EntityType.valueOf(
                                    savedInstanceState.getString("eent"));

            this.editTab = savedInstanceState.getInt("etab", 0);

            pendingProfileName = savedInstanceState.getString("sspn");

            if (savedInstanceState.containsKey("ssed"))
            {
                kidData = new ContextStore();
                kidData.restore(this, "onCreate/icicle", savedInstanceState.getBundle("ssed"));
            }

            if (savedInstanceState.containsKey("sseo"))
            {
                ElementState packed = new ElementState(savedInstanceState.getBundle("sseo"));
                // The saved export object is a task or a project. The live copy in `data` is used
                // when one exists, else the restored copy.
                if (packed.getTypeName().equals(BundleVarStore.packName()))
                {
                    BundleVarStore task = new BundleVarStore(packed);

                    if (data.hasTask(task.getId()))
                        editObject = data.getTask(task.getId());
                    else
                        editObject = task;
                }
                else // project
                {
                    Project tab = new Project(packed);
                    if (data.hasProjectNamed(tab.getName()))
                        editObject = data.getProjectByName(tab.getName());
                    else
                        editObject = tab;
                }
            }
            pendingTag = savedInstanceState.getString("etag");
        }
        Logger.setSdkVersion(
                    AppUtil.getSdkVersion());

        PackageManager pkgMan = getPackageManager();

        setContentView(R.layout.main);

        // More than one project turns beginner mode off. A first run (disclaimer not yet accepted)
        // turns it on.
        if (Settings.isBeginnerMode(prefs))
        {
            if (data.projectCount() > 1)
                prefs.edit().putBoolean(Settings.BEGINNER_MODE, false).commit();
        }
        else if (showDisclaimer)
            prefs.edit().putBoolean(Settings.BEGINNER_MODE, true).commit();

        projectTabHost = (LinearLayout)findViewById(R.id.project_tab_host);
        projectTabHost.setOnDragListener(new ProjectTabDragListener(this));

        projectTabs = new ProjectTabBar(
                                        this, projectTabHost,
                        true,
                        ThemeUtils.dp(60),
                        -1);

        projectTabs.setListener(new ProjectTabClickListener(this));

        projectTabs.setLayoutFlags(12);
        // Tabs are built before setupTabs and the sort lookups, which read the current tab index.
        rebuildProjectTabs();

        setupActionBar(this,
                        (ImageView)findViewById(android.R.id.home));
        setupTabs();
        syncTaskEnabled();

        data.updateStatus(pkgMan);

        data.prepare();

        int tabIndex = projectTabs.currentIndex();
        // Called for its lookup alone; the returned sort is not used.
        currentProfileSort();
        profileAdapter = new ProfileListAdapter(
                this, data, tabIndex);

        profileAdapter.setListeners(
                    this, this, this, this);

        taskAdapter = new TaskListAdapter(
                    this);
        sceneAdapter = new SceneListAdapter(this);
        variableAdapter = new VariableListAdapter(this);

        ImageView home = (ImageView)findViewById(android.R.id.home);
        // AppTheme's action bar has the home view; a theme without one gives null, skipped as
        // setupActionBar does.
        if (home != null)
        {
        home.setBackgroundResource(
                    ThemeUtils.attrRes(this, R.attr.drawableImageSelectIndicator));

        home.setOnLongClickListener(new HomeLongClickListener(this));
        }

        addButton = (ImageView)findViewById(R.id.button_add);
        addButton.setContentDescription(ResourceStrings.get(this, 1714));

        bottomLeftButton = (ImageView)findViewById(R.id.button_bottom_left);
        bottomLeftButton.setContentDescription(ResourceStrings.get(this, 837));

        bottomRightButton = (ImageView)findViewById(R.id.button_bottom_right);
        bottomRightButton.setContentDescription(
                    ResourceStrings.get(this, R.string.help));

        toolsToggle = (ImageView)findViewById(R.id.button_tools_toggle);

        addButton.setOnClickListener(new AddClickListener(this));

        bottomLeftButton.setOnClickListener(new SearchClickListener(this));
        bottomRightButton.setOnClickListener(new HelpClickListener(this));
        toolsToggle.setOnClickListener(new ToolsToggleClickListener(this));

        // Startup message 0 is sent 750 ms after creation.
        mainHandler = new StartupHandler(this);

        mainHandler.sendEmptyMessageDelayed(0, 750);

        dragHelper = new DragHelper();
        dragHelper.init(null,
                        addButton, false,
                        findViewById(R.id.scroll_up_indicator),
                        findViewById(R.id.scroll_down_indicator),
                        null,
                        new DragScrollListener(this));

        setupToolButtons();

        // A saved project index beyond the project count falls back to 0.
        int tabPos = statePrefs.getInt("spt", 0);
        if (tabPos >= data.projectCount())
            tabPos = 0;
        projectTabs.select(tabPos);
        postSelectProjectTab(projectTabs.currentIndex());

        setProjectTabsVisible(statePrefs.getBoolean("sp",
                        false), false, true);
        setLongClickListeners(!Settings.isBeginnerMode(prefs));

        // Runs once with every type before the first list load.
        data.checkProblems(pkgMan, EntityType.values());

        refreshAllLists();

        setCurrentPage(statePrefs.getInt("ent",
                        HomeTab.DEFAULT.ordinal()));

        int index = getActionBar().getSelectedNavigationIndex();
        setToolsBarVisible(EntityType.values()[index] == EntityType.Variable
                                && statePrefs.getBoolean("lastVT", true), false, true, true);

        // needs selected page
        int pageIndex = getActionBar().getSelectedNavigationIndex();
        setAdvancedToolsVisible(EntityType.values()[pageIndex] == EntityType.Variable, false);
        updateToolEnabled();

        // if in exit state, careful
        if (!pendingTag.equals("disclaimer"))
        {
            // below are modal, so stop on first one
            boolean stop = false;

            // Startup prompts are modal, so each step runs only while no earlier one has shown
            // something (stop false): disclaimer, auto-import message, auto-import cleanup,
            // auto-import package tip, crash report, stored log, then a series of tips. All are
            // skipped when the pending tag is "disclaimer".
            if (showDisclaimer)
            {
                stop = true;
                setPendingTag("disclaimer", true);
                HTMLView.show(
                            this, "disclaimer.html", 9, HtmlMode.Confirm);
            }

            if (!stop && justAutoImported)
            {
                if (!Tips.showIfDue(
                            this, 1, 807,
                                1))
                {
                    AppUtil.showMessage(
                            this, 93);
                }
                stop = true;
            }

            if (!stop)
                stop = hasAutoImportFiles();

            if (!stop)
            {
                if (AutoImport.checkPackage(
                            getPackageManager()))
                    stop = Tips.showIfDue(
                                this, 1, 599, 1);
                else
                   Tips.reset(
                                this, 599);
            }

            if (!stop)
            {
                File crashFile = new File(AppUtil.transferDir(), "crash.txt");
                if (crashFile.exists())
                {
                    final long fileDate = crashFile.lastModified();

                    // The same crash file is handled once per process. An out-of-memory crash
                    // shows an info dialog and deletes the file and stored log.
                    if (lastCrashTime != fileDate)
                    {
                        final String crashData = AppUtil.readFile(crashFile);
                        if (crashData != null)
                        {
                            if (crashData.contains(OutOfMemoryError.class.getSimpleName()))
                            {
                                Dialogs.showInfo(
                                                this,
                                                        1574, 1639);

                                Logger.clearStoredLog();
                                crashFile.delete();

                                stop = true;
                            }
                            else
                                stop = Tips.show(this, 1422);
                        }

                        lastCrashTime = fileDate;
                    }
                    // A crash file more than an hour old (3600000 ms) is deleted when nothing
                    // stopped the chain.
                    if (!stop && (System.currentTimeMillis() - fileDate) > 60 * 1000 * 60)
                        crashFile.delete();
                }
            }

            if (!stop)
            {
                String log = Logger.takeStoredLog();
                if (log.length() > 0)
                {
                    Dialogs.showTextInfo(
                                this,
                                                        212, log, null);
                    Logger.clearStoredLog();
                    Logger.debug(
                                                            TAG, "LOG: " + log);
                    stop = true;
                }
            }

            if (!stop)
                stop = Tips.showIfDue(
                                this, 0, 53, 2);

            if (!stop)
                stop = Tips.showIfDue(
                                        this, 0, 1813, 2);

            if (!stop)
                stop = Tips.showIfDue(
                                            this, 0, 702, 5);

            if (!stop && !Tips.showIfDue(this, 0, 1780, 15) && data.countProfiles() > 3)
            {
                if (Settings.isBeginnerMode(prefs))
                    Tips.show(this, 1785);
                else
                    Tips.show(this, 364);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases statics, pauses variable updates, then drops every reference this activity
        // holds so the views and data can be collected.
        AppUtil.releaseStatics();

        pauseVariables();

        data = null;
        editProfile = null;
        pendingProfileName = null;
        editObject = null;
        kidData = null;

        if (dragHelper != null)
        {
            dragHelper.destroy();
            dragHelper = null;
        }

        delayHandler = null;
        mainHandler = null;

        if (toolsGroup != null)
        {
            toolsGroup.removeAllViews();
            toolsGroup = null;
        }

        projectTabHost = null;

        if (projectTabs != null)
        {
            projectTabs.destroy();
            projectTabs = null;
        }

        addButton = bottomLeftButton
                        = bottomRightButton = toolsToggle = null;

        filterText = null;
        toolButtons = null;

        prefs = statePrefs = null;
        resources = null;

        // The pager adapter is cleared and destroyed before the list adapters.
        if (pagerAdapter != null)
        {
            pagerAdapter.clear();
            pagerAdapter.destroy();
        }
        pager = null;
        pagerAdapter = null;

        if (profileAdapter != null)
        {
            profileAdapter.destroy();
            profileAdapter = null;
        }

        if (sceneAdapter != null)
        {
            sceneAdapter.destroy();
            sceneAdapter = null;
        }

        if (taskAdapter != null)
        {
            taskAdapter.destroy();
            taskAdapter = null;
        }

        if (variableAdapter != null)
        {
            variableAdapter.destroy();
            variableAdapter = null;
        }

        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // "vdd" gates the settings menu (8) and the update check (15). Without it, 8 needs a
        // current licence.
        String vddKey = "vdd";

        int itemId = item.getItemId();

        switch (itemId)
        {
        // Ids come from onPrepareOptionsMenu and addOptionsMenu. Lock-protected items pass through
        // tryLockAction with their replay code: 2 factory, 1 settings, 6 settings menu, 13 action
        // edit.
        case 0:
            if (tryLockAction(2, null))
                showFactoryMenu();
            break;

        case 1:
            showHtml("about.html", HtmlMode.Inform);
            break;

        case 2:
            showHtml("index.html", HtmlMode.Inform);
            break;

        case 3:
            showHtml("activity_main.html", HtmlMode.Inform);
            break;

        case 4:
            if (tryLockAction(1, null))
                openSettings();
            break;

        case 7:
        case 47:
            Dialogs.confirm(this, new BackupConfirmListener(this, itemId), 823);
            break;

        case 8:
            if (!statePrefs.contains(vddKey))
            {
                AppUtil.refreshLicence();
                if (!AppUtil.isLicensed())
                {
                    AppUtil.showError(
                                            this, 1532);
                    break;
                }
            }
            if (tryLockAction(6, null))
                showSettingsMenu();
            break;

        case 11:
            startActivityIfRunning("wikiProfile",
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/profiles")));
            break;

        case 12:
            showHtml("licences.html", HtmlMode.Inform);
            break;

        case 13:
            openLicence(false);
            break;

        case 14:
            // Shows the device id and platform build values, with "0000000" passed as the device
            // id default.
            Dialogs.showTextInfo(
                                this, 1565,
                        "\nID:\t" +
                                Licence.getDeviceId(
                                                            this,
                                            "0000000") +
                        "\n\n" +
                        "SDK:\t" + AppUtil.getSdkVersion() + "\n" +
                        "Release:\t" + Build.VERSION.RELEASE + "\n" +
                        "Display:\t" + Build.DISPLAY + "\n" +
                        "\n" +
                        "Model:\t" + Build.MODEL + "\n" +
                        "Brand:\t" + Build.BRAND + "\n" +
                        "Device:\t" + Build.DEVICE + "\n" +
                        "Product:\t" + Build.PRODUCT + "\n",
                                        null);
            break;

        case 15:
            if (statePrefs.contains(vddKey))
                checkUpdates(true);
            else
                AppUtil.showLongMessage(
                            this, 1944);
            break;

        case 16:
            Licence.downloadUpdate(this);
            break;

        case 17:
            showHtml("support.html", HtmlMode.Inform);
            break;

        case 18:
            startActivityIfRunning("releaseNotes",
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://docs.example/changes.html")));
            break;

        case 21:
            if (tryLockAction(13, null))
                openActionEdit();
            break;

        case 25:
            showHtml("overview.html", HtmlMode.Inform);
            break;

        case 26:
            openRunLog();
            break;

        case 29:
            startActivityIfRunning("guides",
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://docs.example/guides.html")));
            break;

        case 30:
            openSearch();
            break;

        case 32:
            // Dirty data asks whether to save first; clean data exits, keeping FLAG_NEEDRESTART
            // only when settings changed.
            if (data.isDirty())
            {
                Dialogs.create(this,
                        new ExitSaveListener(this), 1454,
                        ResourceStrings.get(
                                                    this, 343),
                            R.string.bl_exit,
                            R.string.button_label_cancel,
                            R.string.bl_save_first, 260
                        ).show(this);
            }
            else
            {
                if (!hasFlag(FLAG_MENUSET))
                    setFlag(FLAG_NEEDRESTART, false);

                handleExit(false, "checkcancel");
            }
            break;

        case 42:
        case 43:
            if (toggleMonitorIfAllowed())
                Dialogs.showInfo(this, 444, 929);
            break;

        case 44:
            // A successful save refreshes scenes and restarts the monitor while staying on screen.
            if (exportBackup(false))
            {
                refreshUserScenes();
                System.gc();
                restartMonitor();
                Tips.show(this, 149);
                invalidateOptionsMenu();
            }
            break;

        case 46:
            handleTabMenu(itemId);
            break;

        case android.R.id.home:
            handleExit(true, "apply");
            break;

        default:
            // Ids 35 to 40 come from the factory submenu; any other id returns false so the
            // framework handles it.
            switch (item.getItemId())
            {
            case 35:
                Dialogs.create(
                            this,
                            new CreateKeyStoreListener(this), 869,
                            null,
                            R.string.button_label_ok, R.string.button_label_cancel, -1,
                            229).show(this);
                break;

            case 36:
                Dialogs.confirm(
                            this,
                            new LaunchFactoryListener(this), 880);
                break;

            case 37:
                if (ContextStore.dumpCapabilities("capabilities.xml") != null)
                    AppUtil.showMessage(this, R.string.button_label_ok);
                break;

            case 38:
                if (ContextStore.dumpDataDefinition(resources,
                                    "datadef.xml", true) != null)
                    AppUtil.showMessage(this, R.string.button_label_ok);
                break;

            case 39:
            {
                File tbPath = AutoImport.getScriptDir();
                if (tbPath == null)
                {
                    AppUtil.showError(this, 1885);
                    break;
                }

                String libraryJS =
                    ScriptActions.getLibraryTemplate();
                Logger.debug(TAG, libraryJS);
                File jsFile = new File(tbPath, "tasker.js");
                if (AppUtil.writeFile(libraryJS, jsFile, false))
                    AppUtil.showMessage(this, 45, jsFile);
                else
                    AppUtil.showError(this, 1437, jsFile);
                break;
            }

            case 40:
                if (KeyStores.userKeyStoreFile(this).exists())
                    Dialogs.confirm(this, new KeyStoreReplaceListener(this), 206);
                else
                    openKeyStoreCreator();
                break;

            default:
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        Logger.debug(TAG, "onpause");
        // Marked not running first so no launch starts while pausing; pending refreshes are
        // cancelled and the tab state saved.
        running = false;
        cancelRefresh();

        saveUiState();

        Logger.debug(TAG, "onpausedone");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The menu is rebuilt from scratch on each prepare, so it follows the data, flags and
        // button visibility of the moment.
        menu.clear();

        menu.addSubMenu(Menu.NONE, 9996, Menu.NONE, ResourceStrings.get(this, 1224))
                .add(Menu.NONE, 11, Menu.NONE, ResourceStrings.get(this, 973));

        // File
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 9999, Menu.NONE, ResourceStrings.get(this, 700));

        subMenu.add(Menu.NONE,
                0,
                Menu.NONE,
                ResourceStrings.get(this, 555));

        subMenu.add(Menu.NONE,
                7,
                Menu.NONE,
                ResourceStrings.get(this, 754));

        subMenu.add(Menu.NONE,
                8,
                Menu.NONE,
                ResourceStrings.get(this, 798));

        subMenu.add(Menu.NONE, 46, Menu.NONE, ResourceStrings.get(this, 1604));

        subMenu.addSubMenu(Menu.NONE, 9999, Menu.NONE, ResourceStrings.get(this, 1035))
                .add(Menu.NONE, 47, Menu.NONE, ResourceStrings.get(this, 1514));

        // HOME replacement
        if (bottomRightButton == null || bottomRightButton.getVisibility() != View.VISIBLE)
            addOptionsMenu(menu.addSubMenu(Menu.NONE, 9998, Menu.NONE, ResourceStrings.get(this, 1694)));

        menu.add(Menu.NONE, 4, Menu.NONE, ResourceStrings.get(this, 581));

        // The monitor toggle stays in the menu until tip 929 is done, labelled by the monitor's
        // current state.
        if (!Tips.isDone(this, 929))
        {
            if (MonitorService.isEnabled(this))
                menu.add(Menu.NONE, 42, Menu.NONE, ResourceStrings.get(this, 1447));
            else
                menu.add(Menu.NONE, 43, Menu.NONE, ResourceStrings.get(this, 1949));
        }

        // SEARCH replacement
        if (bottomLeftButton == null || bottomLeftButton.getVisibility() != View.VISIBLE)
            menu.add(Menu.NONE, 30, Menu.NONE, ResourceStrings.get(this, 837));

        if (!hasFlag(FLAG_EXITEXPORTTOKEN))
        {
            MenuHelper.addItem(this, 32,
                    Menu.NONE, R.string.bl_exit, menu);
        }

        SubMenu moreMenu = menu.addSubMenu(Menu.NONE, 9997, Menu.NONE, ResourceStrings.get(this, 1952));

        moreMenu.add(Menu.NONE, 21, Menu.NONE, ResourceStrings.get(this, 637));
        moreMenu.add(Menu.NONE, 26, Menu.NONE, ResourceStrings.get(this, 245));

        if (isNewerVersionSeen())
            moreMenu.add(Menu.NONE,
                    16,
                    Menu.NONE, ResourceStrings.get(this, 275));
        else
            moreMenu.add(Menu.NONE, 15,
                    Menu.NONE, ResourceStrings.get(this, 494));

        AppUtil.refreshLicence();
        moreMenu.add(Menu.NONE,
                    13,
                    Menu.NONE, ResourceStrings.get(this, 11));

        // Factory options appear outside beginner mode: create or replace key store depends on
        // whether a user store exists, and launch needs one.
        if (prefs == null || !Settings.isBeginnerMode(prefs))
        {
            Menu appFactoryOptions = moreMenu.addSubMenu(Menu.NONE,
                    9997,
                    Menu.NONE, ResourceStrings.get(this, 1682));

            boolean appFactoryExists = AppFactory.isInstalled(this),
                            userKeystoreExists = appFactoryExists && KeyStores.userKeyStoreFile(
                                        this).exists();

            if (appFactoryExists)
            {
                if (userKeystoreExists)
                    appFactoryOptions.add(Menu.NONE, 35,
                            Menu.NONE, ResourceStrings.get(this, 1148));
                else
                    appFactoryOptions.add(Menu.NONE, 40,
                        Menu.NONE, ResourceStrings.get(this, 41));
            }

            if (userKeystoreExists)
            {
                appFactoryOptions.add(Menu.NONE, 36,
                        Menu.NONE, ResourceStrings.get(this, 502));
            }

            appFactoryOptions.add(Menu.NONE, 37,
                    Menu.NONE, ResourceStrings.get(this, 18));

            appFactoryOptions.add(Menu.NONE, 38,
                    Menu.NONE, ResourceStrings.get(this, 603));

            appFactoryOptions.add(Menu.NONE, 39,
                    Menu.NONE, ResourceStrings.get(this, 789));
        }

        return true;
    }

    @Override
    public void onResume()
    {
        running = true;
        super.onResume();

        File path = ContextData.exportDir();
        // The tip is shown when returning from the profile guide page with exported profiles
        // present and the disclaimer accepted.
        if (path != null && path.exists() &&
                !AppUtil.isEmpty(path.list()) && statePrefs.contains("dscl") &&
                pendingTag.equals("wikiProfile"))
            Tips.show(this, 1127);

        // kick off any waiting actions
        scheduleRefresh();

        resumeVariables();

        // Only the first resume since exit sets the time that exportBackup passes on.
        if (resumeTime == -1)
            resumeTime = System.currentTimeMillis();

        resumed = true;
        Logger.debug(TAG, "onresume done");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match the restore branch of onCreate; optional values are written only when set.
        outState.putInt("ssf", stateFlags);

        if (editProfile != null)
            outState.putInt("sspid", editProfile.getId());

        if (pendingProfileName != null)
            outState.putString("sspn", pendingProfileName);

        outState.putInt("sset", editType);
        outState.putInt("etab", editTab);

        if (pendingTag != null)
            outState.putString("etag", pendingTag);

        if (pendingType != null)
            outState.putString("eent", pendingType.toString());

        if (kidData != null)
            outState.putBundle("ssed", kidData.serialize(0).toBundle());

        if (editObject != null)
            outState.putBundle("sseo", editObject.serialize(0).toBundle());
    }

    @Override
    protected void onStart()
    {
        // Running is set before super so launches during start are allowed.
        running = true;
        Logger.debug(TAG, "onStart");
        super.onStart();
        Logger.debug(TAG, "onStart done");
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving for another app through home counts as exit with save, unless a launch from this
        // screen allowed the leave.
        if (!hasFlag(FLAG_LAUNCHEDIT))
        {
            Logger.debug(TAG, "userLeaveHint");
            handleExit(true, "leavehint");
        }
        super.onUserLeaveHint();
    }
}
