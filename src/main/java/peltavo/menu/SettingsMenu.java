package peltavo.menu;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The settings screen: a scrollable, sectioned list of adjustable options. */
final class SettingsMenu {

    /**
     * One row of the list. A row with values cycles through them by index via getter and setter. A
     * row with null values is an action row whose setter runs with 0, and it shows its shown text,
     * if any, in place of a value.
     */
    private static final class Setting {
        final String section;
        final String label;
        final String[] values;       // null for action rows
        final Getter getter;
        final Setter setter;
        final String help;
        Check available;             // null = always usable
        Text shown;                  // value text for rows without values
        Text unavailableHelp;

        Setting(String section, String label, String[] values, Getter getter, Setter setter, String help) {
            this.section = section;
            this.label = label;
            this.values = values;
            this.getter = getter;
            this.setter = setter;
            this.help = help;
        }

        /**
         * Sets available and unavailableHelp together, so a row that can be unusable always has
         * help text to show.
         */
        Setting needs(Check available, String unavailableHelp) {
            return needs(available, () -> unavailableHelp);
        }

        Setting needs(Check available, Text unavailableHelp) {
            this.available = available;
            this.unavailableHelp = unavailableHelp;
            return this;
        }

        boolean usable() {
            return available == null || available.ok();
        }
    }

    private interface Getter { int get(); }
    private interface Setter { void set(int index); }
    private interface Check { boolean ok(); }
    private interface Text { String get(); }

    private static Setting[] settings; // built lazily so it can ask the game live values
    private static int selected;
    private static int scrollY;
    private static int listTop = MenuTheme.LIST_TOP;
    private static int listBottom = 258;
    private static final int TEXT_X = 16;
    private static final int W = 240;
    private static final int MARGIN = 8;

    private static final String[] OFF_ON = {"Off", "On"};

    // Layout. The help text sits either below the list or in a side pane to its right,
    // which can also show a preview of the level.
    private static final int ROW_H = 24;
    private static final int SECTION_H = 20;
    private static final int HELP_Y = 266;
    private static final int HELP_STEP = 15;
    private static final int PANEL_LIST_TOP = 176;     // list top when drawn as a bottom panel
    private static final int PANEL_LIST_BOTTOM = 314;  // to the screen edge
    private static final int LIST_BOTTOM = 258;        // above the help text
    // Top of the bottom panel.
    static final int PANEL_TOP = 150;
    // One scroll wheel notch, and the gap between list and side pane, in logical pixels.
    private static final int WHEEL_STEP = 24;
    static final int PANE_GAP = 24;
    // Width of the side pane (0 when there is none), and the most it may take.
    static int pane;
    static final int PANE_MAX = 260;

    private static int contentHeight;
    private static int[] rowY;       // each row's top, in content coordinates
    private static boolean removeArmed; // first press arms the remove button, second fires it
    private static boolean listedGamepad; // rebuild the list when a controller appears

    /**
     * Builds the row list and each row's content top, or returns the cached list. A rebuild resets
     * selection and scroll because the row count can change with the controller, and an old index
     * could point past the end.
     */
    private static Setting[] settings() {
        // Rebuild the list when the controller state changes so values and help cannot go stale.
        if (settings != null && listedGamepad == GameInput.gamepad) return settings;
        listedGamepad = GameInput.gamepad;
        selected = 0;
        scrollY = 0;
        List<Setting> list = new ArrayList<>();

        list.add(new Setting("Graphics", "Lighting", new String[] {"Original", "Enhanced"},
                () -> Graphics.isLightingEnabled() ? 1 : 0,
                v -> Graphics.setLightingEnabled(v == 1),
                "Enhanced adds coloured light and soft shadows. Original is the game as it shipped."));

        list.add(new Setting("Graphics", "Upscale", OFF_ON,
                () -> Graphics.isUpscaleEnabled() ? 1 : 0,
                v -> Graphics.setUpscaleEnabled(v == 1),
                "Rounds the corners of sprites, walls and furniture. Off shows the original pixels."));

        list.add(new Setting("Graphics", "Cues", OFF_ON,
                () -> Graphics.isCuesEnabled() ? 1 : 0,
                v -> Graphics.setCuesEnabled(v == 1),
                "Marks doors, closets and unlit lamps, and warns you when the dark is about to hurt."
        ).needs(Graphics::isLightingEnabled, "Needs Lighting set to Enhanced."));

        // Why the view is unavailable depends on the platform: a narrow window on the
        // desktop, an upright phone otherwise.
        String wide = MenuOverlay.isDesktop()
                ? "Needs a wider window." : "Turn your phone sideways to use this.";
        list.add(new Setting("Display", "View", new String[] {"Original", "Expanded"},
                () -> Graphics.isExpandedView() ? 1 : 0,
                v -> Graphics.setExpandedView(v == 1),
                "Expanded shows more of the level on wide screens. Original keeps the game's own view."
        ).needs(Graphics::wide, wide));

        list.add(new Setting("Display", "Zoom", new String[] {"Far", "Near", "Closer"},
                Graphics::zoom, Graphics::setZoom,
                "Near and Closer make the level bigger. Far shows more of it at once."
        ).needs(() -> Graphics.wide() && Graphics.isExpandedView(),
                () -> Graphics.wide() ? "Needs View set to Expanded." : wide));

        // Only the desktop has a window to switch.
        if (MenuOverlay.isDesktop()) {
            list.add(new Setting("Display", "Fullscreen", OFF_ON,
                    () -> Gdx.graphics.isFullscreen() ? 1 : 0,
                    v -> MenuOverlay.toggleFullscreen(),
                    "Switch between a window and the whole screen."));
        }

        // Key remapping is offered on the desktop only.
        if (MenuOverlay.isDesktop()) {
            String[] actionNames = {
                    "Move up", "Move down", "Move left", "Move right", "Interact", "Pause / back"};
            for (int action = 0; action < actionNames.length; action++) {
                final int a = action;
                Setting key = new Setting("Controls", actionNames[action], null, null,
                        v -> GameInput.capture(a),
                        "Choose this and press the new key. Arrows, Enter, Space and Esc always work as well.");
                key.shown = () -> GameInput.capturing(a)
                        ? "Press a key" : GameInput.keyName(a);
                list.add(key);
            }
            list.add(new Setting("Controls", "Reset keys", null, null,
                    v -> GameInput.resetKeys(), "Puts every key back to its default."));
        }

        // Gamepad bindings are shown rather than chosen, and only while a controller is connected.
        if (GameInput.gamepad) {
            String[][] bindings = {
                    {"Move", "Stick / D-pad"}, {"Interact", "A"}, {"Pause / back", "B / Start"}};
            for (String[] b : bindings) {
                Setting row = new Setting("Gamepad", b[0], null, null, v -> {},
                        "Gamepad buttons are fixed for now.");
                row.shown = () -> b[1];
                list.add(row);
            }
        }

        list.add(new Setting("Audio", "Sound", OFF_ON,
                () -> GameBridge.soundEnabled() ? 1 : 0,
                v -> GameBridge.setSoundEnabled(v == 1),
                "Music and sound effects."));

        list.add(new Setting("Game", MenuOverlay.textOr(18, "Reset Game"), null, null,
                v -> GameBridge.openMenu(9), "Deletes your saved progress."));

        Setting remove = new Setting("Game", "Remove game file", null, null, v -> {
            if (removeArmed) GameJar.remove();
            removeArmed = true;
        }, "Removes the original game file and closes the app. Your progress is kept.");
        remove.shown = () -> removeArmed ? "Press again" : "";
        list.add(remove);

        settings = list.toArray(new Setting[0]);
        // Each section's first row is pushed down by SECTION_H to leave room for its header. With
        // three Graphics rows the tops are 20, 44 and 68, and the first Display row sits at 92 +
        // 20 = 112.
        rowY = new int[settings.length];
        int y = 0;
        for (int i = 0; i < settings.length; i++) {
            if (i == 0 || !settings[i].section.equals(settings[i - 1].section)) y += SECTION_H;
            rowY[i] = y;
            y += ROW_H;
        }
        contentHeight = y;
        return settings;
    }

    static void opened() {
        GameInput.stopCapture();
        removeArmed = false;
        selected = 0;
        scrollY = 0;
    }

    static void render(Graphics g, int panelTop) {
        Setting[] s = settings();
        // A positive panelTop means the menu is drawn as a bottom panel under the game, not as a
        // full screen.
        boolean bottom = panelTop > 0;
        listTop = bottom ? PANEL_LIST_TOP : MenuTheme.LIST_TOP;
        listBottom = bottom ? PANEL_LIST_BOTTOM : (pane > 0 ? PANEL_LIST_BOTTOM : LIST_BOTTOM);
        Font bold = MenuTheme.bold();
        Font plain = MenuTheme.plain();
        if (bottom) MenuTheme.panelHeader(g, MenuOverlay.textOr(4, "Settings"), panelTop);
        else {
            g.setClip(0, 0, pane + W + PANE_GAP, 320);
            MenuTheme.header(g, MenuOverlay.textOr(4, "Settings"), true, W + (pane > 0 ? pane + PANE_GAP : 0));
        }
        int listH = listBottom - listTop;
        // min before max, so when the content is shorter than the list, the negative limit gives
        // way to 0.
        scrollY = Math.max(0, Math.min(scrollY, contentHeight - listH));
        // Centres the text in the row with a 3 pixel nudge down. A 16 pixel font gives (24 - 16) /
        // 2 + 3 = 7.
        int textOff = (ROW_H - bold.getHeight()) / 2 + MenuTheme.TEXT_DROP;

        // Only the rows draw clipped: a row under the viewport edge reachable by scroll
        // must not bleed under the help text.
        g.setClip(0, listTop, W, listH);
        for (int i = 0; i < s.length; i++) {
            Setting st = s[i];
            int ry = listTop + rowY[i] - scrollY;
            if (i == 0 || !st.section.equals(s[i - 1].section)) {
                g.setFont(plain);
                g.setColor(MenuTheme.COLOR_SECTION);
                // The header sits in the SECTION_H gap above the row's top.
                g.drawString(st.section.toUpperCase(), TEXT_X, ry - plain.getHeight() + MenuTheme.TEXT_DROP, Graphics.TOP | Graphics.LEFT);
            }
            boolean sel = i == selected;
            boolean usable = st.usable();
            if (sel) MenuTheme.selectionBar(g, ry, ROW_H);
            g.setFont(bold);
            g.setColor(!usable ? MenuTheme.COLOR_DISABLED : sel ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_ITEM);
            g.drawString(st.label, TEXT_X + 2, ry + textOff, Graphics.TOP | Graphics.LEFT);
            // The arrows say "this cycles a value you can change right now", so a row that
            // would not listen gets none.
            boolean changeable = sel && usable && st.values != null;
            // With arrows, the value moves 10 pixels left to leave room for the right chevron.
            int valueX = W - TEXT_X - (changeable ? 10 : 0);
            if (changeable) MenuTheme.chevron(g, valueX + 6, ry + 12, false);
            if (st.values != null || st.shown != null) {
                // The getter must return an index inside values, or this throws.
                String v = st.values != null ? st.values[st.getter.get()] : st.shown.get();
                g.setFont(sel ? bold : plain);
                g.setColor(!usable ? MenuTheme.COLOR_DISABLED : sel ? MenuTheme.COLOR_SELECTED : MenuTheme.COLOR_VALUE);
                g.drawString(v, valueX, ry + textOff, Graphics.TOP | Graphics.RIGHT);
                if (changeable) {
                    int w = bold.stringWidth(v);
                    MenuTheme.chevron(g, valueX - w - 10, ry + 12, true);
                }
            }
        }

        g.setClip(0, 0, W, 320); // restore for the drawings below the viewport
        MenuTheme.scrollBar(g, listTop, listH, scrollY, contentHeight);

        Setting sel = s[selected];
        if (pane > 0) {
            g.setClip(0, 0, W + pane + PANE_GAP, 320);
            int px = W + PANE_GAP;
            g.setColor(MenuTheme.COLOR_RULE);
            // A one pixel divider in the middle of the gap between list and pane.
            g.fillRect(W + PANE_GAP - PANE_GAP / 2, 44, 1, 268);
            g.setFont(MenuTheme.titleFont());
            g.setColor(MenuTheme.COLOR_TITLE);
            g.drawString(sel.label, px, 46, Graphics.TOP | Graphics.LEFT);
            g.setFont(plain);
            g.setColor(MenuTheme.COLOR_TEXT);
            int y = 74;
            // Help for an unusable row comes from unavailableHelp, which needs() set along with
            // available.
            for (String line : MenuOverlay.wrapText(plain, sel.usable() ? sel.help : sel.unavailableHelp.get(), pane)) {
                g.drawString(line, px, y, Graphics.TOP | Graphics.LEFT);
                y += HELP_STEP;
            }
            int lh = LightBridge.playHeight();
            // The preview crops the level around the first actor, offset by 8 and moved from scene
            // to view coordinates. Without an actor it centres on the play area.
            if (MenuOverlay.showsGame() && lh > 0) {
                y += 10;
                int gw = Math.min(pane, Graphics.VIRTUAL_WIDTH);
                int gh = Math.min(310 - y, lh);
                // Previews 40 pixels high or less are left out.
                if (gh > 40) {
                    int[] actor = LightBridge.actor(0);
                    int fx, fy;
                    if (actor == null) { fx = Graphics.VIRTUAL_WIDTH / 2; fy = lh / 2; }
                    else { fx = actor[0] + 8 - Graphics.sceneScrollX(); fy = actor[1] + 8 - Graphics.sceneScrollY(); }
                    // Clamps the crop inside the play area. With gw 200 and fx 30, 30 - 100 = -70
                    // becomes 0.
                    Graphics.drawGame(Math.max(0, Math.min(Graphics.VIRTUAL_WIDTH - gw, fx - gw / 2)),
                            Math.max(0, Math.min(lh - gh, fy - gh / 2)), gw, gh, W + PANE_GAP, y);
                }
            }
        } else if (!bottom) {
            g.setColor(MenuTheme.COLOR_RULE);
            g.fillRect(MARGIN, listBottom + 3, W - 16, 1);
            g.setFont(plain);
            g.setColor(MenuTheme.COLOR_TEXT);
            String[] hl = MenuOverlay.wrapText(plain, sel.usable() ? sel.help : sel.unavailableHelp.get(), W - 32);
            for (int i = 0; i < hl.length; i++)
                g.drawString(hl[i], TEXT_X, HELP_Y + i * HELP_STEP, Graphics.TOP | Graphics.LEFT);
        }
    }

    static boolean keyPressed(int key) {
        Setting[] s = settings();
        switch (key) {
            // These codes all act like right: they step a value forward or run an action row.
            case -6: case -5: case 62: case 66:
                change(1);
                break;
            case 21: change(-1); break;  // left
            case 22: change(1); break;   // right
            // Wraps around: up from row 0 of 12 goes to 11.
            case 19: select((selected - 1 + s.length) % s.length); break;
            case 20: select((selected + 1) % s.length); break;
            case -7: case 111:
                MenuOverlay.back();
                break;
        }
        // Every key counts as handled while this screen is open, even one it ignores.
        return true;
    }

    private static void select(int next) {
        GameInput.stopCapture();
        selected = next;
        // Bring the selection into view, keeping its section header visible with it.
        int visible = listBottom - listTop;
        // The first row of a section counts its header as part of it, so scrolling up shows the
        // header too.
        int top = rowY[next] - ((next != 0 && settings[next].section.equals(settings[next - 1].section)) ? 0 : SECTION_H);
        if (top < scrollY) scrollY = top;
        else if (rowY[next] + ROW_H > scrollY + visible) scrollY = rowY[next] + ROW_H - visible;
    }

    /** delta is +1/-1 from the arrow keys; a tap between x 120 and 180 on a row with more than two values passes -1. */
    private static void change(int delta) {
        Setting s = settings()[selected];
        if (!s.usable()) return; // grayed rows accept no input
        if (s.values == null) { // action rows just run
            s.setter.set(0);
            return;
        }
        // Adding the length keeps the index from going negative: stepping back from 0 of 3 gives
        // (0 - 1 + 3) % 3 = 2.
        s.setter.set((s.getter.get() + delta + s.values.length) % s.values.length);
    }

    private static int rowAt(float x, float y) {
        // Uses the list bounds from the last render. A point on the side margins or outside the
        // list hits no row.
        if (x < MARGIN || x > W - MARGIN || y < listTop || y >= listBottom) return -1;
        int content = (int) y - listTop + scrollY;
        for (int i = 0; i < rowY.length; i++)
            if (content >= rowY[i] && content < rowY[i] + ROW_H) return i;
        return -1;
    }

    static void tap(float x, float y) {
        settings();
        // The layout is read back from listTop as render last set it. Until the first render it is
        // 44, the full screen layout.
        boolean bottom = listTop != MenuTheme.LIST_TOP;
        int headerTop = bottom ? PANEL_TOP : 0, headerBottom = bottom ? PANEL_LIST_TOP : MenuTheme.RULE_Y;
        if (MenuTheme.onBack(x, y, headerTop, headerBottom)) { MenuOverlay.back(); return; }
        int row = rowAt(x, y);
        if (row == -1) return;
        selected = row;
        int dir = 1;
        Setting st = settings[row];
        // A tap in x 120 to 180 steps a value back; any other tap steps forward. Two-value rows
        // just toggle, so they always step forward.
        if (st.values != null && st.values.length > 2 && x >= 120 && x < 180) {
            dir = -1;
        }
        change(dir);
    }

    static void hover(float x, float y) {
        settings();
        int row = rowAt(x, y);
        // Staying on the same row changes nothing, so small moves do not cancel a key capture.
        if (row == -1 || row == selected) return;
        // Moving the selection cancels a pending key capture.
        GameInput.stopCapture();
        selected = row;
    }

    static void scroll(int notches) { scrollBy(notches * WHEEL_STEP); }

    /** Drags and flicks arrive in pixels, not notches. */
    static void scrollBy(int px) {
        settings();
        // The inner max keeps the scroll limit at 0 when the content fits, so scrolling never goes
        // negative.
        scrollY = Math.max(0, Math.min(scrollY + px, Math.max(0, contentHeight - (listBottom - listTop))));
    }
}
