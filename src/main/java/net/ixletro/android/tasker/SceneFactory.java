/*
 * Builds the app's own scenes in code from a few building blocks. newScene sets the fixed width
 * and a given height in both orientations, add places an element at one set of numbers in every
 * orientation, and bar, addTitleBar and addFooter add the shared dark Header, Title and Footer
 * pieces. The footer is placed from the scene's current portrait height, so it must be added after
 * that height is set. The settings methods all build a SceneSettings titled from the scene, and
 * layoutGrid and layoutList later resize a menu scene's Menu, Footer and height for its item
 * count.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

/**
 * Builds the app's own scenes (Lock, Enter Key, Popup, the menus, Popup Task Buttons, Variable
 * Query, HTML Popup) with the named elements the scene actions look up, and fits the menu scenes
 * to their item count. Sizes are in pixels at scale 1; each scene has the same layout in both
 * orientations.
 */
public final class SceneFactory {

    /**
     * Layout sizes in pixels: the scene width, title bar and footer heights, the margin and the
     * row height.
     */
    private static final int WIDTH = 320;
    private static final int BAR = 40;
    private static final int FOOTER = 44;
    private static final int GAP = 8;
    private static final int ROW = 48;
    /** A menu shows at most this many rows; more scroll. */
    private static final int MAX_ROWS = 8;
    private static final int GRID_COLUMNS = 3;
    private static final int BAR_COLOR = 0xFF303030;

    private SceneFactory() {}

    public static String getListMenuName() { return "Menu"; }

    public static String getIconGridMenuName() { return "Icon Grid Menu"; }

    // creation

    public static Scene createLock(Context context) {
        Scene s = newScene("Lock", 240);
        addTitleBar(s);
        // The cancel button sits one row and a margin above the bottom, at y 240 - 48 - 8 = 184,
        // and is 320 / 2 - 16 = 144 wide.
        add(s, new TextEditElement("TextEdit1"), GAP, BAR + GAP * 2, WIDTH - GAP * 2, ROW);
        add(s, new ButtonElement("CancelButton"), GAP, 240 - ROW - GAP, WIDTH / 2 - GAP * 2, ROW);
        ((ButtonElement) s.getElement("CancelButton")).setText(context.getString(android.R.string.cancel));
        return s;
    }

    public static Scene createEnterKey(Context context) {
        Scene s = newScene("Enter Key", 160);
        addTitleBar(s);
        add(s, new TextEditElement("TextEdit1"), GAP, BAR + GAP, WIDTH - GAP * 2, ROW);
        addFooter(s);
        return s;
    }

    public static Scene createPopup(Context context) {
        Scene s = newScene("Popup", 200);
        addTitleBar(s);
        // The text fills the space between the bar and the footer less two margins: 200 - 40 - 44
        // - 16 = 100 high.
        add(s, new TextElement("Text1"), GAP, BAR + GAP, WIDTH - GAP * 2, 200 - BAR - FOOTER - GAP * 2);
        addFooter(s);
        return s;
    }

    /**
     * A list menu (Standard, one row per item with its index and label) or an icon grid with the
     * given number of columns (-1: the default).
     */
    public static Scene createMenu(Context context, SceneStyle style, int columns) {
        boolean grid = style == SceneStyle.IconGrid;
        // The scene starts one row tall, 40 + 48 + 44 = 132, so the footer lands at 88, right
        // under the Menu at 40 + 48; layoutGrid or layoutList resize it for a real item count.
        Scene s = newScene(grid ? getIconGridMenuName() : getListMenuName(), BAR + ROW + FOOTER);
        addTitleBar(s);
        Scene item = new Scene("Item");
        if (grid) {
            int cols = columns > 0 ? columns : GRID_COLUMNS;
            // Each grid cell is square with a half-row label under it: with 3 columns, 320 / 3 =
            // 106, so items are 106 by 130.
            int cell = WIDTH / cols;
            setBoth(item, cell, cell + ROW / 2);
            add(item, new ImageElement("Icon"), 0, 0, cell, cell);
            add(item, new TextElement("Label"), 0, cell, cell, ROW / 2);
        } else {
            setBoth(item, WIDTH, ROW);
            add(item, new TextElement("Index"), 0, 0, ROW, ROW);
            add(item, new TextElement("Label"), ROW, 0, WIDTH - ROW, ROW);
        }
        MenuElement menu = new MenuElement("Menu", item);
        // Slot 1 holds the column count that layoutGrid reads back; a list menu stores -1.
        menu.setInt(1, grid ? (columns > 0 ? columns : GRID_COLUMNS) : -1);
        add(s, menu, 0, BAR, WIDTH, ROW);
        addFooter(s);
        return s;
    }

    /**
     * A text and three buttons side by side.
     */
    public static Scene createTaskButtons(Context context) {
        Scene s = newScene("Popup Task Buttons", 140);
        add(s, new TextElement("Text1"), GAP, GAP, WIDTH - GAP * 2, 64);
        // Three equal buttons between four margins: (320 - 32) / 3 = 96 wide at x 8, 112 and 216,
        // ending at 312.
        int w = (WIDTH - GAP * 4) / 3;
        add(s, new ButtonElement("Button1"), GAP, 80, w, ROW);
        add(s, new ButtonElement("Button2"), GAP * 2 + w, 80, w, ROW);
        add(s, new ButtonElement("Button3"), GAP * 3 + w * 2, 80, w, ROW);
        return s;
    }

    /**
     * A text edit under a title bar (left out when withTitle is false), above a footer.
     */
    public static Scene createVariableQuery(Context context, boolean withTitle) {
        Scene s = newScene("Variable Query", 200);
        int top = 0;
        if (withTitle) {
            addTitleBar(s);
            top = BAR;
        }
        // Without a title the edit moves up to y 16 and keeps its double top margin.
        add(s, new TextEditElement("TextEdit1"), GAP, top + GAP * 2, WIDTH - GAP * 2, ROW);
        addFooter(s);
        return s;
    }

    public static Scene createHtmlPopup() {
        Scene s = newScene("HTML Popup", 400);
        // Here the Title is placed without a Header bar behind it.
        add(s, new TextElement("Title"), GAP, 0, WIDTH - GAP * 2, BAR);
        add(s, new WebElement("Web1"), 0, BAR, WIDTH, 400 - BAR - FOOTER);
        addFooter(s);
        return s;
    }

    // settings

    public static SceneSettings lockSettings(Resources res, Scene scene) { return settingsFor(scene); }

    public static SceneSettings textEntrySettings(Resources res, Scene scene) { return settingsFor(scene); }

    public static SceneSettings popupSettings(Resources res, Scene scene) { return settingsFor(scene); }

    public static SceneSettings menuSettings(Resources res, Scene scene) { return settingsFor(scene); }

    public static SceneSettings taskButtonsSettings(Resources res, Scene scene) { return settingsFor(scene); }

    public static SceneSettings htmlPopupSettings(Resources res, Scene scene) { return settingsFor(scene); }

    /**
     * The title is the text of the scene's Title element, or else the scene's name.
     */
    private static SceneSettings settingsFor(Scene scene) {
        // Only a TextElement named Title counts; a missing Title, or one with empty text, falls
        // back to the scene's name.
        Element t = scene.getElement("Title");
        String title = t instanceof TextElement ? ((TextElement) t).getText() : null;
        return new SceneSettings(TextUtils.isEmpty(title) ? scene.getName() : title);
    }

    // layout

    /**
     * Sizes the Menu element for the items in rows of its column count, then moves the footer
     * under it and fits the scene's height.
     */
    public static void layoutGrid(Scene scene, int itemCount) {
        MenuElement menu = (MenuElement) scene.getElement("Menu");
        // The row count is the ceiling of items over columns: 7 items in 3 columns make (7 + 2) /
        // 3 = 3 rows.
        int cols = menu.getInt(1) > 0 ? menu.getInt(1) : GRID_COLUMNS;
        fitMenu(scene, menu, (itemCount + cols - 1) / cols);
    }

    /**
     * Sizes the Menu element for one row per item, then moves the footer under it and fits the
     * scene's height.
     */
    public static void layoutList(Scene scene, int itemCount) {
        fitMenu(scene, (MenuElement) scene.getElement("Menu"), itemCount);
    }

    private static void fitMenu(Scene scene, MenuElement menu, int rows) {
        // The row count is kept between 1 and MAX_ROWS, so an empty menu still gets one row and 12
        // items get 8.
        rows = Math.max(1, Math.min(rows, MAX_ROWS));
        Element footer = scene.getElement("Footer");
        for (Orientation o : Orientation.values()) {
            // The height is the row count times the item layout's height in that orientation: 3
            // list rows of 48 give 144.
            menu.setHeight(o, rows * menu.getItemLayout().getHeight(o));
            int bottom = menu.getBottom(o);
            // Without a Footer the scene ends at the menu's bottom.
            if (footer != null) {
                footer.setY(o, bottom);
                bottom = footer.getBottom(o);
            }
            // Only the height changes; the width stays as it was.
            scene.setSize(o, scene.getWidth(o), bottom);
        }
    }

    // building blocks

    private static Scene newScene(String name, int height) {
        Scene s = new Scene(name);
        setBoth(s, WIDTH, height);
        return s;
    }

    private static void setBoth(Scene s, int width, int height) {
        for (Orientation o : Orientation.values()) s.setSize(o, width, height);
    }

    private static void add(Scene s, Element e, int x, int y, int w, int h) {
        for (Orientation o : Orientation.values()) {
            e.setX(o, x);
            e.setY(o, y);
            e.setWidth(o, w);
            e.setHeight(o, h);
        }
        s.addElement(e);
    }

    /**
     * Header and Footer bars share one fill and stroke colour and are named through string slot 0,
     * which is how getElement("Footer") finds them later.
     */
    private static RectElement bar(String name) {
        RectShape shape = new RectShape();
        shape.setFillColor(BAR_COLOR);
        shape.setStrokeColor(BAR_COLOR);
        RectElement r = new RectElement(shape);
        r.setString(0, name);
        return r;
    }

    /**
     * A Header bar with a Title text over it.
     */
    private static void addTitleBar(Scene s) {
        add(s, bar("Header"), 0, 0, WIDTH, BAR);
        add(s, new TextElement("Title"), GAP, 0, WIDTH - GAP * 2, BAR);
    }

    private static void addFooter(Scene s) {
        // In the 200-high Popup the footer lands at y 156.
        add(s, bar("Footer"), 0, s.getHeight(Orientation.Port) - FOOTER, WIDTH, FOOTER);
    }
}
