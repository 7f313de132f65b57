package peltavo.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens drawn over the game: the rebuilt main menu (over the splash
 * art, or as a pause card over the dimmed level), the settings menu, and
 * the game's own menus mirrored from their in-memory state (item lists and
 * two-button cards).
 *
 * <p>Selection follows screen touch, mouse hover, or the keys. Menu
 * coordinates are in the 240x320 virtual frame ({@link Graphics#toVirtual});
 * on wide screens the menu is drawn in a shifted column of the wide
 * coordinates ({@link Graphics#toWide}).
 */
public final class MenuOverlay {

    /**
     * Width of the virtual frame; each column of the two-column level list is this wide too.
     */
    private static final int W = 240;
    /** Full portrait height (menu-card sizing). */
    private static final int H = 320;
    /** Bottom edge of the mirrored menus' item list. */
    private static final int VIEW_BOTTOM = 312;

    private static final int TITLE_ART_Y = 240;
    private static final int TITLE_LIST_MIN = 180;
    /** Left margin and gap beside the splash art of the wide main menu. */
    private static final int TITLE_SIDE = 16;
    private static final int TITLE_GAP = 30;
    /** Height of the card buttons. */
    private static final int BUTTON_H = 26;
    /** Pause-menu layout: dim factor behind the card and header band height. */
    private static final float PAUSE_DIM = 0.62f;
    private static final int PAUSE_HEAD = 38;
    /** Row hit-test bounds, text line step and scroll step. */
    private static final int LIST_X = 8;
    private static final int LIST_W = 224;
    private static final int LINE_STEP = 15;
    private static final int SCROLL_STEP = 24;
    /** Gap between the two columns of the wide level list. */
    private static final int COLUMN_GAP = 16;

    /** Card left edge and inner padding. */
    private static final int CARD_X = 20;
    private static final int CARD_PAD = 12;

    /** Sprite ids of the splash art and the title logo. */
    private static final int SPLASH_ART = 147;
    private static final int TITLE_ART = 154;

    /** Menu ids. */
    private static final int MENU_MAIN = 0;
    private static final int MENU_LEVELS = 1;
    private static final int MENU_SETTINGS = 2;

    // Mirror-menu layout of the last draw, for tap/hover hit-testing.
    private static int mirrorScrollY, mirrorListTop, mirrorAvail, mirrorTotal;
    private static int[] mirrorTops = new int[0];
    private static int[] mirrorHeights = new int[0];
    /** Items from this index on draw in the right column (0 = single column). */
    private static int mirrorHalf;
    /** Number of selectable mirror rows (0 for all-text menus). */
    private static int mirrorCount;
    /** True when the mirrored menu has a back soft key. */
    private static boolean mirrorBack;

    /** Item actions of the rebuilt main menu. */
    private static final int ACT_CONTINUE = 0;
    private static final int ACT_NEW_GAME = 1;
    private static final int ACT_SETTINGS = 2;
    private static final int ACT_ABOUT = 4;
    private static final int ACT_EXIT = 5;

    /**
     * Starts at a value no menu id has, so the first draw counts as a menu change and resets the
     * selection.
     */
    private static int lastMenuId = Integer.MIN_VALUE;

    /**
     * build replaces these arrays whole and never edits them in place. labels and actions always
     * have the same length, and activate still checks the index against actions.
     */
    private static volatile String[] labels = new String[0];
    private static volatile int[] actions = new int[0];
    private static volatile int selected;

    /** The splash background sprite, captured once. */
    private static Image splashImage;
    private static short[] splashAttr;

    /** Card button row (-1 when no card is shown), focused card button, and
     * the row count of the custom menus. */
    private static int cardButtonY = -1;
    private static int cardFocus;
    private static int customCount;
    /** Row geometry of the custom menus. */
    private static int rowTop, rowHeight;

    /** Restore-on-first-frame fullscreen toggle state. */
    private static boolean fullscreenRestored;
    /**
     * Set by toggleFullscreen and by the first applyPending call; the switch itself happens only
     * inside applyPending.
     */
    private static volatile boolean pendingFullscreen;

    // Canvas origin and wide mode of the last draw, for hit-testing.
    private static float originX;
    private static boolean wideDrawn;

    private MenuOverlay() {
    }

    public static boolean active() {
        return GameBridge.currentMenu() != null;
    }

    /**
     * True while the paused level is drawn underneath the menu: always for
     * the settings menu, and for the main menu and question dialogs on wide
     * screens.
     */
    public static boolean showsGame() {
        int id = GameBridge.currentMenuId();
        // Settings (id 2) always sits over the level; the main menu and question dialogs do so
        // only on wide screens. Without a paused level nothing is shown underneath.
        boolean pause = id == MENU_SETTINGS
                || ((id == MENU_MAIN || isQuestion(id)) && Graphics.wide());
        return pause && LightBridge.pausedLevel() != null;
    }

    /** Captures the splash sprite once, while it is loaded. */
    public static void keepSplash() {
        // Captures only once; later calls keep the first capture, even if the sprite has since
        // been replaced or unloaded.
        if (splashAttr != null) {
            return;
        }
        short[] attr = LightBridge.spriteAttr(SPLASH_ART);
        Object image = LightBridge.spriteImage(SPLASH_ART);
        if (attr != null && image instanceof Image) {
            splashImage = (Image) image;
            // The region array is cloned so later changes to the sprite table do not move the
            // captured region; the image itself is kept by reference.
            splashAttr = attr.clone();
        }
    }

    /** True when this overlay owns key/tap input this frame. */
    public static boolean consumesInput() {
        return isCustom(GameBridge.currentMenuId());
    }

    // ------------------------------------------------------------------
    // Fullscreen: the toggle is saved, and restored once at startup on
    // desktops.
    // ------------------------------------------------------------------

    /** Called every frame before drawing: applies a pending fullscreen
     * toggle and the remembered fullscreen preference. */
    public static void applyPending() {
        // Runs on the first frame only. A saved fullscreen preference on a desktop becomes one
        // pending toggle, unless the window is already fullscreen.
        if (!fullscreenRestored) {
            fullscreenRestored = true;
            pendingFullscreen = isDesktop()
                    && Graphics.isFullscreenSaved()
                    && !Gdx.graphics.isFullscreen();
        }
        if (!pendingFullscreen) {
            return;
        }
        // Cleared before switching, so one request causes exactly one switch.
        pendingFullscreen = false;
        if (Gdx.graphics.isFullscreen()) {
            // If the app started fullscreen, no windowed size was ever recorded, so the 800x600
            // defaults apply.
            Gdx.graphics.setWindowedMode(windowedWidth, windowedHeight);
        } else {
            // Remember the windowed size so it can be restored on switching
            // back.
            windowedWidth = Gdx.graphics.getWidth();
            windowedHeight = Gdx.graphics.getHeight();
            Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
        }
        // Saved after the switch, so the preference follows the last toggle.
        Graphics.saveFullscreen(Gdx.graphics.isFullscreen());
    }

    private static int windowedWidth = 800;
    private static int windowedHeight = 600;

    // ------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------

    /**
     * Wide-screen path: paints the background across the full width, then
     * renders the menu with the canvas moved to the centered column.
     */
    public static void renderWide(Graphics g) {
        final int SW = Graphics.wideWidth();
        wideDrawn = true;
        boolean settings = GameBridge.currentMenuId() == MENU_SETTINGS;
        // Settings, and menus with no level beneath, get a full-width background: black for custom
        // menus, near-black for mirrored ones.
        if (settings || !showsGame()) {
            g.setClip(0, 0, SW, H);
            g.setColor(isCustom(GameBridge.currentMenuId()) ? 0 : MenuTheme.COLOR_BG);
            g.fillRect(0, 0, SW, H);
        }
        // Question dialogs over the level get a dim veil.
        if (!settings && showsGame() && isQuestion(GameBridge.currentMenuId())) {
            g.setClip(0, 0, SW, H);
            Graphics.dim(0, 0, SW, H, PAUSE_DIM);
        }
        int pane = 0;
        if (settings) {
            // The settings menu leaves room for its preview pane.
            pane = Math.min(SettingsMenu.PANE_MAX, SW - 296);
        }
        SettingsMenu.pane = pane;
        // The pane takes what is left after 296 px, at most 260. Example: at a wide width of 480
        // the pane is 184, and the content is 264 + 184 = 448 wide.
        int left = settings ? 264 + pane : W;
        // Integer division truncates: width 480 with 448 of content gives 16, and width 481 with a
        // 240 menu gives 120. point subtracts this same value when hit-testing.
        originX = (SW - left) / 2;
        Graphics.wideOrigin(originX, 0);
        render(g);
    }

    /**
     * Canvas coordinates -> menu virtual-frame coordinates; in wide-screen
     * mode the canvas is first shifted to the centered column.
     */
    private static Vector2 point(int sx, int sy) {
        if (!wideDrawn) {
            return Graphics.toVirtual(sx, sy);
        }
        Vector2 virt = Graphics.toWide(sx, sy);
        virt.x -= originX;
        return virt;
    }

    /**
     * Draws the current menu in the 240x320 frame, on the portrait screen
     * or in the wide column set up by {@link #renderWide}.
     */
    public static void render(Graphics g) {
        Object menu = GameBridge.currentMenu();
        if (menu == null) {
            return;
        }
        // Recomputed on every draw, so point and the layouts follow the mode of the frame actually
        // drawn.
        wideDrawn = Graphics.wide();
        if (!wideDrawn) {
            SettingsMenu.pane = 0;      // no preview pane in the 240-wide look
        }
        int id = GameBridge.currentMenuId();
        // Any menu change resets both selections and notifies the settings menu, not only when
        // settings opens.
        if (id != lastMenuId) {
            lastMenuId = id;
            selected = 0;
            cardFocus = 0;
            SettingsMenu.opened();
        }

        // Over a shown level the portrait menu leaves the top rows uncovered.
        int veilTop = (showsGame() && !wideDrawn)
                ? SettingsMenu.PANEL_TOP : 0;

        g.setClip(0, 0, W, H);
        if (!wideDrawn) {
            g.setColor(MenuTheme.COLOR_BG);
            g.fillRect(0, veilTop, W, H - veilTop);
        }

        if (id == MENU_SETTINGS) {
            SettingsMenu.render(g, veilTop);
        } else if (isCustom(id)) {
            renderCustom(g, id);
        } else {
            renderMirror(g, menu, id);
        }
    }

    /** Wheel scrolling of the settings menu and the mirrored menus. */
    public static void scroll(int amount) {
        Object menu = GameBridge.currentMenu();
        if (menu == null) {
            return;
        }
        if (GameBridge.currentMenuId() == MENU_SETTINGS) {
            SettingsMenu.scroll(amount);
            return;
        }
        if (isCustom(GameBridge.currentMenuId())) {
            return;
        }
        // Uses the list height captured by the last renderMirror; before any mirror draw both
        // values are zero and the scroll clamps to 0. Example: 400 px of items in a 268 px view
        // allow at most 132 px of scroll.
        int maxScroll = Math.max(0, mirrorTotal - mirrorAvail);
        GameBridge.setMenuScroll(menu, Math.max(0, Math.min(
                GameBridge.menuScroll(menu) + amount * SCROLL_STEP, maxScroll)));
    }

    /** Keys on the mirrored menus: card button focus and press, back, and
     * switching columns in the two-column list. Returns true when handled. */
    private static boolean mirrorKey(int key) {
        // A card is showing; renderMirror resets cardButtonY to -1 whenever it draws a list. Card
        // keys never reach the list handling below.
        if (cardButtonY >= 0) {
            if (key == -5 || key == 66 || key == 62) {
                // Fire / enter / space press the focused button's soft key.
                int soft = cardFocus == 0 ? -6 : -7;
                Canvas.dispatchKeyPressed(soft);
                Canvas.dispatchKeyReleased(soft);
                return true;
            }
            // Key 111 presses the right soft key on a card.
            if (key == 111) {
                Canvas.dispatchKeyPressed(-7);
                Canvas.dispatchKeyReleased(-7);
                return true;
            }
            // Keys 21, 22 and 61 toggle focus between the two buttons.
            if (key == 21 || key == 22 || key == 61) {
                cardFocus = 1 - cardFocus;
                return true;
            }
            return false;
        }
        // Key 111 is consumed even when the menu has no back soft key; it then does nothing.
        if (key == 111) {
            if (mirrorBack) {
                Canvas.dispatchKeyPressed(-7);
                Canvas.dispatchKeyReleased(-7);
            }
            return true;
        }
        if (mirrorHalf > 0 && (key == 21 || key == 22)) {
            // Left/right jump to the same row of the other column.
            Object menu = GameBridge.currentMenu();
            int target = GameBridge.menuSelected(menu)
                    + (key == 22 ? mirrorHalf : -mirrorHalf);
            // A move to a missing or disabled slot is ignored, but the key still counts as
            // handled. Example: with 9 items and half 5, moving right from item 4 targets 9, which
            // does not exist.
            if (target >= 0 && target < GameBridge.menuItemCount(menu)
                    && GameBridge.menuItemEnabled(menu, target)) {
                GameBridge.menuSetSelected(menu, target);
            }
            return true;
        }
        return false;
    }

    /** Key input; the custom menus consume every key. */
    public static boolean keyPressed(int key) {
        if (!isCustom(GameBridge.currentMenuId())) {
            return mirrorKey(key);
        }
        if (GameBridge.currentMenuId() == MENU_SETTINGS) {
            return SettingsMenu.keyPressed(key);
        }
        int count = labels.length;
        // An empty list swallows every key.
        if (count == 0) {
            return true;
        }
        if (key == -7 || key == 111) {
            back();
            return true;
        }
        if (key == -6 || key == -5 || key == 62 || key == 66) {
            activate(selected);
            return true;
        }
        if (key == 19) {
            // Adding count keeps Java's remainder non-negative: with 5 rows, up from row 0 wraps
            // to 4.
            selected = (selected - 1 + count) % count;
            return true;
        }
        if (key == 20) {
            // Down from the last row wraps to row 0.
            selected = (selected + 1) % count;
            return true;
        }
        // Unhandled keys are still reported as handled, so they never reach the game while a
        // custom menu is open.
        return true;
    }

    /** Main menu: the item list over the splash art, the title header, or
     * as a pause card over the dimmed level. */
    private static void renderCustom(Graphics g, int id) {
        // Rebuilt on every draw, so Continue appears or disappears as soon as canContinue changes.
        build(id);
        String[] rows = labels;
        short[] splash = splashAttr;
        Image image = splashImage;
        boolean over = splash != null;

        if (wideDrawn && showsGame()) {
            // Pause card centered over the dimmed level.
            final int SW = Graphics.wideWidth();
            // Example: 5 rows give a 168 px card starting at (320 - 168) / 2 = 76; rows start at
            // 114, below the 38 px header band.
            int panelH = rows.length * MenuTheme.ROW_H + 48;
            int top = (H - panelH) / 2;
            originX = (SW - W) / 2;
            // The dim covers the whole wide screen from origin 0; the card is then drawn in the
            // centered 240 column.
            Graphics.wideOrigin(0, 0);
            g.setClip(0, 0, SW, H);
            Graphics.dim(0, 0, SW, H, PAUSE_DIM);
            Graphics.wideOrigin(originX, 0);
            g.setClip(0, 0, W, H);
            g.setColor(MenuTheme.COLOR_PANEL);
            g.fillRect(0, top, W, panelH);
            g.setColor(MenuTheme.COLOR_ACCENT);
            g.fillRect(0, top, W, 1);
            g.setFont(MenuTheme.titleFont());
            g.setColor(MenuTheme.COLOR_TITLE);
            g.drawString("Paused", TITLE_SIDE, top + 10, Graphics.TOP | Graphics.LEFT);
            rowHeight = MenuTheme.ROW_H;
            rowTop = top + PAUSE_HEAD;
        } else if (over) {
            if (wideDrawn) {
                // Splash art of up to 275 px height at the left, the items
                // centered in the strip beside it.
                final int SW = Graphics.wideWidth();
                // The art is scaled to 275 px high, unless that would leave less than 242 px
                // beside it; the height follows the width to keep the aspect ratio.
                int artW = Math.min(splash[2] * 275 / splash[3], SW - 242);
                int artH = splash[3] * artW / splash[2];
                // 62 is the two side margins plus the gap (16 + 16 + 30). Example: a 240x300
                // splash on a 640-wide screen gives 220x275 art, a 358 strip and a 240 list. The
                // art starts at 75 and the list at 75 + 220 + 30 = 325, leaving 75 px on the
                // right.
                int strip = SW - artW - 62;
                int listW = Math.min(W, strip);
                int listX = TITLE_SIDE + (strip - listW) / 2;
                Graphics.wideOrigin(0, 0);
                g.setClip(0, 0, Graphics.wideWidth(), H);
                g.drawRegionScaled(image, splash[0], splash[1],
                        splash[2], splash[3], listX, (H - artH) / 2,
                        artW, artH);
                originX = listX + artW + TITLE_GAP;
                Graphics.wideOrigin(originX, 0);
                g.setClip(0, 0, listW, H);
                rowHeight = MenuTheme.ROW_H;
                rowTop = (H - rows.length * rowHeight) / 2;
            } else {
                g.setColor(0);
                g.fillRect(0, 0, W, H);
                g.drawRegion(image, splash[0], splash[1], splash[2], splash[3],
                        0, (W - splash[2]) / 2, 0, Graphics.TOP | Graphics.LEFT);
                // Rows share the height below the art, at most 24 each; max(1, ...) avoids
                // dividing by zero on an empty list. Example: 200 px art with 5 rows gives (320 -
                // 2 - 200) / 5 = 23.
                rowHeight = Math.min(MenuTheme.ROW_H, (H - 2 - splash[3])
                        / Math.max(1, rows.length));
                rowTop = splash[3] + 1;
            }
        } else {
            // No splash: header band and the title logo.
            MenuTheme.header(g, textOr(1, "Darkest Fear"), false);
            short[] logoRegion = LightBridge.spriteAttr(TITLE_ART);
            Object logoImage = LightBridge.spriteImage(TITLE_ART);
            if (logoRegion != null && logoImage instanceof Image) {
                // Positioned by the sprite's offsets.
                g.drawRegion((Image) logoImage, logoRegion[0], logoRegion[1],
                        logoRegion[2], logoRegion[3], 0,
                        W / 2 - logoRegion[4], TITLE_ART_Y - logoRegion[5],
                        Graphics.TOP | Graphics.LEFT);
            }
            rowHeight = MenuTheme.ROW_H;
            rowTop = MenuTheme.LIST_TOP;
        }

        g.setFont(MenuTheme.bold());
        customCount = rows.length;
        // Centres the font vertically in the row; the extra 3 px is added when drawing.
        int textDz = (rowHeight - g.getFont().getHeight()) / 2;
        for (int i = 0; i < rows.length; i++) {
            int y = rowTop + i * rowHeight;
            if (i == selected) {
                MenuTheme.selectionBar(g, y, rowHeight);
            }
            g.setColor(i == selected ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_ITEM);
            g.drawString(rows[i], 18, y + textDz + MenuTheme.TEXT_DROP,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The game's own menus, drawn from their in-memory state: a card for
     * short all-text dialogs with two soft keys, otherwise a scrolling item
     * list (two columns for the level list on wide screens). */
    private static void renderMirror(Graphics g, Object menu, int id) {
        int itemCount = GameBridge.menuItemCount(menu);
        String title = GameBridge.menuTitle(menu);
        String select = GameBridge.menuSoftLabel(menu, 0);
        String back = GameBridge.menuSoftLabel(menu, 1);
        Font plain = MenuTheme.plain();
        Font bold = MenuTheme.bold();

        // Text items are joined and re-wrapped; other items keep their lines.
        String[][] lines = new String[itemCount][];
        boolean allText = true;
        int lineCount = 0;
        for (int i = 0; i < itemCount; i++) {
            // Any non-zero item type counts as a button; only type 0 is text and gets re-wrapped
            // to 208 px.
            boolean button = GameBridge.menuItemType(menu, i) != 0;
            allText &= !button;
            String[] rows = button
                    ? GameBridge.menuItemLines(menu, i)
                    : wrapText(plain,
                    join(GameBridge.menuItemLines(menu, i)), 208);
            lines[i] = rows;
            lineCount += rows.length;
        }
        // A card needs text-only items and both soft keys labelled; more than nine wrapped lines
        // fall back to the list.
        boolean card = allText && select != null && !select.isEmpty()
                && back != null && !back.isEmpty();
        // Reset before choosing a layout, so a list drawn after a card no longer routes input to
        // the old card buttons; mirrorCount 0 keeps a card from matching list rows.
        cardButtonY = -1;
        mirrorCount = 0;
        if (card && lineCount <= 9) {
            renderCard(g, title, lines, select, back);
            return;
        }

        // Layout: item heights over the header, scrolled and highlighted
        // from the engine state.
        mirrorBack = back != null && !back.isEmpty();
        int half = (itemCount + 1) / 2;
        // Two columns need at least 528 px: the 496 px pair of columns plus 16 px each side. The
        // left column must also fit the 268 px view at 26 px per item, so at most 10 per column.
        // Example: 9 items give half 5, with items 0-4 on the left and 5-8 on the right.
        boolean twoColumn = wideDrawn && id == MENU_LEVELS && !allText
                && Graphics.wideWidth() >= 528 && half * 26 <= VIEW_BOTTOM - MenuTheme.LIST_TOP;
        mirrorHalf = twoColumn ? half : 0;
        // The two-column list is centered on the wide screen.
        if (twoColumn) {
            originX = (Graphics.wideWidth() - 2 * W - COLUMN_GAP) / 2;
            Graphics.wideOrigin(originX, 0);
            g.setClip(0, 0, 2 * W + COLUMN_GAP, H);
        }
        MenuTheme.header(g, title == null ? "" : title, mirrorBack,
                twoColumn ? 2 * W + COLUMN_GAP : W);

        int topY = MenuTheme.LIST_TOP;
        int available = VIEW_BOTTOM - topY;
        // Passes the visible list area to the engine's menu state.
        GameBridge.setMenuView(menu, topY, available);

        int[] heights = new int[itemCount];
        int[] tops = new int[itemCount];
        int total = 0;
        for (int i = 0; i < itemCount; i++) {
            int predicted = GameBridge.menuItemType(menu, i) != 0
                    ? GameBridge.menuItemHeight(menu, i)
                    : Math.max(1, lines[i].length) * LINE_STEP + 4;
            // A non-positive height from the engine falls back to 24. Text items get 15 px per
            // line plus 4, with at least one line.
            heights[i] = predicted > 0 ? predicted : 24;
            // Right-column items reuse the top of the item beside them, and only the left column
            // adds to the total, so scrolling is sized by the left column.
            tops[i] = twoColumn && i >= half ? tops[i - half] : total;
            if (!twoColumn || i < half) {
                total += heights[i] + 2;
            }
        }
        // Clamped on each draw, so an engine scroll past the end is drawn at the end without being
        // written back.
        int scroll = Math.max(0, Math.min(GameBridge.menuScroll(menu),
                Math.max(0, total - available)));
        int selectedIndex = GameBridge.menuSelected(menu);
        mirrorTops = tops;
        mirrorHeights = heights;
        mirrorScrollY = scroll;
        mirrorListTop = topY;
        mirrorAvail = available;
        mirrorTotal = total;
        // All-text menus report no selectable rows, so taps and hover never select their
        // paragraphs.
        mirrorCount = allText ? 0 : itemCount;

        g.setClip(0, topY, W, available);
        for (int i = 0; i < itemCount; i++) {
            if (twoColumn && i == half) {
                // The right column is drawn at its own origin and clip; hit-testing subtracts W +
                // COLUMN_GAP instead.
                Graphics.wideOrigin(originX + W + COLUMN_GAP, 0);
                g.setClip(0, topY, W, available);
            }
            int itemTop = topY + tops[i] - scroll;
            // Items wholly outside the view are skipped; partly visible ones are clipped.
            if (itemTop + heights[i] < topY || itemTop > topY + available) {
                continue;
            }
            if (GameBridge.menuItemType(menu, i) == 0) {
                // TEXT item: left-aligned paragraph, muted.
                g.setFont(plain);
                g.setColor(MenuTheme.COLOR_TEXT);
                for (int l = 0; l < lines[i].length; l++) {
                    g.drawString(lines[i][l], 16, itemTop + 2 + l * LINE_STEP,
                            Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            boolean enabled = GameBridge.menuItemEnabled(menu, i);
            boolean isSelected = i == selectedIndex;
            if (isSelected) {
                MenuTheme.selectionBar(g, itemTop, heights[i]);
            }
            // A single-line item with a run of three spaces right-aligns the
            // text after it.
            String description = lines[i].length > 0 ? lines[i][0] : "";
            String value = null;
            int gap = description.indexOf("   ");
            // Applies only to single-line items with text before the gap. Example: "Sound   On"
            // draws "Sound" on the left and "On" right-aligned.
            if (gap > 0 && lines[i].length == 1) {
                value = description.substring(gap).trim();
                description = description.substring(0, gap);
            }
            int color = !enabled ? MenuTheme.COLOR_DISABLED
                    : isSelected ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_ITEM;
            // Centres all lines of the item vertically within its height.
            int textDz = (heights[i] - lines[i].length * bold.getHeight()) / 2;
            g.setFont(bold);
            g.setColor(color);
            int textY = itemTop + textDz;
            g.drawString(description, 18, textY + MenuTheme.TEXT_DROP,
                    Graphics.TOP | Graphics.LEFT);
            for (int l = 1; l < lines[i].length; l++) {
                g.drawString(lines[i][l], 18,
                        textY + l * bold.getHeight() + MenuTheme.TEXT_DROP,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (value != null) {
                g.setFont(isSelected ? bold : plain);
                g.setColor(!enabled ? MenuTheme.COLOR_DISABLED
                        : isSelected ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_VALUE);
                g.drawString(value, W - 16, textY + MenuTheme.TEXT_DROP,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (twoColumn) {
            // Restores the left-column origin so the scroll bar lands beside it.
            Graphics.wideOrigin(originX, 0);
        }
        g.setClip(0, 0, W, H);
        MenuTheme.scrollBar(g, topY, available, scroll, total);
    }

    /**
     * The two-button card for short text dialogs: centered title and body,
     * and one button per soft key.
     */
    private static void renderCard(Graphics g, String title, String[][] lines,
                                   String select, String back) {
        Font titleFont = MenuTheme.titleFont();
        Font plain = MenuTheme.plain();
        Font bold = MenuTheme.bold();
        int textWidth = 176;
        int lineCount = 0;
        for (int i = 0; i < lines.length; i++) {
            // Re-wraps in place at 176 px to fit inside the 200 px card with padding; this
            // overwrites the caller's local array.
            lines[i] = wrapText(plain,
                    join(lines[i]), textWidth);
            lineCount += lines[i].length;
        }
        String[] headLines = wrapText(titleFont,
                title == null ? "" : title, textWidth);
        // Example: a one-line title in a 16 px font gives a 34 px header. With three body lines
        // and the 50 px footer, the card is 129 high and starts at (320 - 129) / 2 = 95.
        int headerH = CARD_PAD + headLines.length * titleFont.getHeight() + 6;
        int footerH = CARD_PAD + BUTTON_H + CARD_PAD;
        int contentH = headerH + lineCount * LINE_STEP + footerH;
        int top = (H - contentH) / 2;
        int left = CARD_X;
        int width = W - left * 2;
        g.setColor(MenuTheme.COLOR_PANEL);
        g.fillRect(left, top, width, contentH);
        g.setColor(MenuTheme.COLOR_ACCENT);
        g.fillRect(left, top, width, 1);

        int y = top + CARD_PAD;
        g.setFont(titleFont);
        g.setColor(MenuTheme.COLOR_TITLE);
        for (String line : headLines) {
            g.drawString(line, W / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += titleFont.getHeight();
        }
        y = top + headerH;
        g.setFont(plain);
        g.setColor(0xBEBEBE);
        for (String[] item : lines) {
            for (String line : item) {
                g.drawString(line, W / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += LINE_STEP;
            }
        }
        // 38 is CARD_PAD + BUTTON_H, so the buttons end 12 px above the card bottom.
        int buttonsY = top + contentH - 38;
        final int buttonW = 82;
        final int buttonH = BUTTON_H;
        cardButtonY = buttonsY;
        int labelDz = (buttonH - bold.getHeight()) / 2;
        g.setFont(bold);
        for (int b = 0; b < 2; b++) {
            // Buttons span x 32-114 and 126-208; the input handlers test against cardButtonY.
            int bleft = left + CARD_PAD + b * (buttonW + CARD_PAD);
            boolean focused = b == cardFocus;
            g.setColor(focused ? MenuTheme.COLOR_BAR : MenuTheme.COLOR_BUTTON);
            g.fillRect(bleft, buttonsY, buttonW, buttonH);
            if (focused) {
                g.setColor(MenuTheme.COLOR_ACCENT);
                g.fillRect(bleft, buttonsY, buttonW, 1);
            }
            g.setColor(0xFFFFFF);
            g.drawString(b == 0 ? select : back,
                    bleft + buttonW / 2, buttonsY + labelDz + MenuTheme.TEXT_DROP,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Joins item lines into one paragraph for re-wrapping; an empty line
     * becomes a paragraph break. */
    private static String join(String[] paragraphs) {
        StringBuilder text = new StringBuilder();
        for (String p : paragraphs) {
            if (text.length() > 0) {
                // No space is added after a paragraph break or before an empty line. Example:
                // {"a", "b", "", "c"} gives "a b\n\nc", which wrapText turns into "a b", "", "c".
                text.append(p.isEmpty()
                        || text.charAt(text.length() - 1) == '\n' ? "" : " ");
            }
            text.append(p.isEmpty() ? "\n\n" : p);
        }
        return text.toString();
    }

    // ------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------

    /** Touch activates the menu item under the finger (a tap on the back
     * cell presses back). */
    public static void tap(int sx, int sy) {
        Vector2 virt = point(sx, sy);
        int id = GameBridge.currentMenuId();
        if (id == MENU_SETTINGS) {
            SettingsMenu.tap(virt.x, virt.y);
            return;
        }
        if (isCustom(id)) {
            // Custom menus are checked before the card state, so a leftover cardButtonY cannot
            // capture their taps.
            int row = hoverRowCustom(virt.x, virt.y, customCount);
            if (row != -1) {
                selected = row;
                activate(row);
            }
            return;
        }
        Object menu = GameBridge.currentMenu();
        if (menu == null) {
            return;
        }
        if (cardButtonY >= 0) {
            // The card buttons press the left and right soft keys.
            if (virt.y >= cardButtonY && virt.y < cardButtonY + BUTTON_H
                    && virt.x >= CARD_X && virt.x < W - CARD_X) {
                // The hit area is the card's whole 200 px row split at x = 120, wider than the two
                // buttons; this matches the focus split in hover.
                int soft = virt.x < W / 2f ? -6 : -7;
                Canvas.dispatchKeyPressed(soft);
                Canvas.dispatchKeyReleased(soft);
            }
            return;
        }
        int row = hoverRowMirror(virt.x, virt.y, mirrorCount);
        if (row != -1) {
            // A touch selects and activates the item (the fire key, -5).
            GameBridge.menuSetSelected(menu, row);
            Canvas.dispatchKeyPressed(-5);
            Canvas.dispatchKeyReleased(-5);
        } else if (mirrorBack
                && MenuTheme.onBack(virt.x, virt.y, 0, MenuTheme.RULE_Y)) {
            Canvas.dispatchKeyPressed(-7);
            Canvas.dispatchKeyReleased(-7);
        }
    }

    /** Touch panning scrolls rows without changing the selection (settings
     * and mirrored menus). */
    public static void pan(float deltaY) {
        Object menu = GameBridge.currentMenu();
        if (menu == null) {
            return;
        }
        if (GameBridge.currentMenuId() == MENU_SETTINGS) {
            SettingsMenu.scrollBy(-Math.round(deltaY * Graphics.screenToWorldScaleY()));
            return;
        }
        if (isCustom(GameBridge.currentMenuId())) {
            return;       // the main menu scrolls nothing
        }
        int maxScroll = Math.max(0, mirrorTotal - mirrorAvail);
        int world = Math.round(deltaY * Graphics.screenToWorldScaleY());
        // The pan delta is subtracted, so dragging down lowers the scroll and shows earlier rows.
        // The result is clamped to 0..max from the last draw.
        int target = Math.max(0, Math.min(
                GameBridge.menuScroll(menu) - world, maxScroll));
        GameBridge.setMenuScroll(menu, target);
    }

    /** Desktop mouse hover highlights the menu item under the cursor. */
    public static void hover(int sx, int sy) {
        Vector2 virt = point(sx, sy);
        int id = GameBridge.currentMenuId();
        if (id == MENU_SETTINGS) {
            SettingsMenu.hover(virt.x, virt.y);
            return;
        }
        if (isCustom(id)) {
            int row = hoverRowCustom(virt.x, virt.y, customCount);
            if (row != -1) {
                selected = row;
            }
            return;
        }
        if (cardButtonY >= 0) {
            if (virt.y >= cardButtonY && virt.y < cardButtonY + BUTTON_H
                    && virt.x >= CARD_X && virt.x < W - CARD_X) {
                cardFocus = virt.x < W / 2f ? 0 : 1;
            }
            return;
        }
        Object menu = GameBridge.currentMenu();
        if (menu == null) {
            return;
        }
        int row = hoverRowMirror(virt.x, virt.y, mirrorCount);
        if (row != -1) {
            GameBridge.menuSetSelected(menu, row);
        }
    }

    /** Main-menu rows: fixed-height steps from {@link #rowTop}. */
    private static int hoverRowCustom(float x, float y, int count) {
        // Only x from 8 to 232 and y at or below rowTop count; the row comes from truncating
        // division, and rows past count are rejected.
        if (x < LIST_X || x > LIST_X + LIST_W || y < rowTop) {
            return -1;
        }
        int row = (int) ((y - rowTop) / rowHeight);
        return row >= 0 && row < count ? row : -1;
    }

    /** Mirror rows, from the geometry captured by the last {@link #render};
     * in the two-column list the right column carries the second half of
     * the items. */
    private static int hoverRowMirror(float x, float y, int count) {
        int first = 0;
        // In the right column, x is shifted back by W + COLUMN_GAP and the search starts at
        // mirrorHalf. In the left column, count is cut to mirrorHalf, so right-column items, which
        // share the same tops, are not matched there.
        if (mirrorHalf > 0 && x >= W + COLUMN_GAP) {
            x -= W + COLUMN_GAP;
            first = mirrorHalf;
        } else if (mirrorHalf > 0) {
            count = mirrorHalf;
        }
        if (x < LIST_X || x > LIST_X + LIST_W || y < mirrorListTop
                || y > mirrorListTop + mirrorAvail) {
            return -1;
        }
        // Converts to list coordinates using the scroll captured at the last draw.
        int listY = (int) y - mirrorListTop + mirrorScrollY;
        for (int i = first; i < count && i < mirrorTops.length; i++) {
            if (listY >= mirrorTops[i]
                    && listY < mirrorTops[i] + mirrorHeights[i]) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------
    // Wrapping
    // ------------------------------------------------------------------

    /** Word-wraps the text to the given width; each newline starts a new
     * paragraph and an empty paragraph is kept as a blank line. */
    static String[] wrapText(Font font, String text, int width) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so text ending in a newline still yields its
        // blank line.
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isEmpty()) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0
                        ? word : line + " " + word;
                // A word wider than the width is not broken; it takes a line of its own and
                // overflows.
                if (font.stringWidth(candidate) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (line.length() > 0) {
                        out.add(line.toString());
                    }
                    line.setLength(0);
                    line.append(word);
                }
            }
            if (line.length() > 0) {
                out.add(line.toString());
            }
        }
        return out.toArray(new String[0]);
    }

    // ------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------

    /** Runs the selected entry of the main menu. */
    private static void activate(int index) {
        // Guards against a row index from an older, longer list.
        if (index < 0 || index >= actions.length) {
            return;
        }
        switch (actions[index]) {
            case ACT_CONTINUE:
                GameBridge.enqueueEvent(52);    // resume the game
                break;
            case ACT_NEW_GAME:
                GameBridge.openMenu(MENU_LEVELS);
                break;
            case ACT_SETTINGS:
                GameBridge.openMenu(MENU_SETTINGS);
                break;
            case ACT_ABOUT:
                GameBridge.openMenu(4);
                break;
            case ACT_EXIT:
                GameBridge.enqueueEvent(11);    // exit
                break;
            default:
                break;
        }
    }

    static void toggleFullscreen() {
        pendingFullscreen = true;
    }

    static void back() {
        int id = GameBridge.currentMenuId();
        if (id == MENU_SETTINGS) {              // settings -> main menu
            GameBridge.openMenu(MENU_MAIN);
        } else if (id == MENU_MAIN && GameBridge.canContinue()) {
            // On the main menu, back only resumes when the game can continue; otherwise it does
            // nothing.
            GameBridge.enqueueEvent(52);        // Continue
        }
    }

    static boolean isDesktop() {
        return Gdx.app != null && Gdx.app.getType()
                == Application.ApplicationType.Desktop;
    }

    // ------------------------------------------------------------------
    // Menu construction
    // ------------------------------------------------------------------

    /** Builds the main menu's item list: Continue (when the game can
     * continue), New Game, Settings, About, Exit. */
    private static void build(int id) {
        List<String> rows = new ArrayList<>();
        List<Integer> acts = new ArrayList<>();
        if (GameBridge.canContinue()) {
            add(rows, acts, textOr(3, "Continue"), ACT_CONTINUE);
        }
        add(rows, acts, textOr(2, "New Game"), ACT_NEW_GAME);
        add(rows, acts, textOr(4, "Settings"), ACT_SETTINGS);
        add(rows, acts, textOr(6, "About"), ACT_ABOUT);
        add(rows, acts, textOr(7, "Exit"), ACT_EXIT);
        String[] newLabels = rows.toArray(new String[0]);
        int[] newActions = new int[acts.size()];
        for (int i = 0; i < newActions.length; i++) {
            newActions[i] = acts.get(i);
        }
        labels = newLabels;
        actions = newActions;
        // Keeps the selection in range when the list shrinks. Example: when Continue disappears, 5
        // rows become 4 and row 4 becomes 3. An empty list leaves it at 0.
        if (selected >= newLabels.length) {
            selected = newLabels.length - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
    }

    private static void add(List<String> rows, List<Integer> acts,
                            String label, int action) {
        rows.add(label);
        acts.add(action);
    }

    /** A game text string, or the fallback when it is missing or empty. */
    static String textOr(int id, String fallback) {
        String value = GameBridge.text(id);
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** The menus this overlay draws itself (main menu and settings). */
    private static boolean isCustom(int id) {
        return id == MENU_MAIN || id == MENU_SETTINGS;
    }

    /** Question dialog menu ids. */
    private static boolean isQuestion(int id) {
        return id == 5 || id == 7 || id == 9 || id == 10;
    }
}
