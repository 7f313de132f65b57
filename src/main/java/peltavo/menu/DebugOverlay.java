package peltavo.menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Engine debug overlay — presentation only.
 *
 * <p>All output goes to the supplied {@link Graphics}; nothing persists between
 * frames. Every read is best-effort and tolerant of missing tables.
 *
 * <p><b>Families</b> (toggled independently): grid outlines + cell values, light
 * sources (with live on/off), decor items, NPCs, pressure plates (→ the door they
 * open), cutscene triggers, actor bodies + names, and world/tile labels.
 */
public final class DebugOverlay {

    // ── Families ─────────────────────────────────────────────────────────────
    private static final int GRID = 0;
    private static final int LIGHTS = 1;
    private static final int ITEMS = 2;
    private static final int INTER = 3;
    private static final int PLATES = 4;
    private static final int TRIGGERS = 5;
    private static final int ACTORS = 6;
    private static final int WORLD = 7;
    /**
     * The order must match the index constants GRID..WORLD. Display names differ from the constant
     * names: ITEMS shows as Decor, PLATES as Triggers, TRIGGERS as Cutscenes.
     */
    public static final String[] FAMILIES =
            {"Grid", "Lights", "Decor", "NPCs", "Triggers", "Cutscenes", "Actors", "World"};

    private static final boolean[] on = new boolean[FAMILIES.length];

    private DebugOverlay() {
    }

    public static boolean family(int f) {
        // Out-of-range indices read as off.
        return f >= 0 && f < on.length && on[f];
    }

    public static void setFamily(int f, boolean v) {
        if (f >= 0 && f < on.length) on[f] = v;
    }

    public static void setAllFamilies(boolean v) {
        for (int i = 0; i < on.length; i++) on[i] = v;
    }

    public static boolean gizmosActive() {
        for (int i = 0; i < on.length; i++) if (on[i]) return true;
        return false;
    }

    // ── Render ───────────────────────────────────────────────────────────────
    private static final int TILE = 16;

    private static final int COLOR_TRIGGER = 0xff5555;

    private static final int COLOR_CREATURE = 0xcc66ff;
    private static final int COLOR_PLATE = 0xcc66ff;
    private static final int COLOR_ITEM = 0x33ccff;
    private static final int COLOR_LIGHT_ON = 0xffcc33;  // warm gold (lit)
    private static final int COLOR_LIGHT_OFF = 0x7a6020;  // muted brass (off)
    private static final int COLOR_OVERHANG = 0x805020;  // blocked-cell badge
    private static final int COLOR_WORLD = 0xddddcc;  // pale world/tile labels
    private static final int COLOR_PLAYER = 0x66ff66;  // green — "you"
    private static final int COLOR_WALL = 0x404060;  // dim # blocked
    private static final int COLOR_BOSS = 0xff3333;  // red, unmistakable — boss
    private static final int COLOR_STALKER = 0xff3333;  // red
    private static final int COLOR_INTER_DIALOG = 0x4499ff;  // blue — NPC (talk to)
    private static final int COLOR_INTER_SCRIPT = 0xff9933;  // orange — story NPC (scripted)
    private static final int COLOR_INTER_GOAL = 0x44ff66;  // green — patient / child

    // Light source names by kind.
    private static final String[] LIGHT_NAMES = {
            "Lantern", "Flashlight", "Mirror", "Ambient Light", "Window", "Fireplace",
    };
    // Decor item names by kind.
    private static final String[] ITEM_NAMES = {
            "Blood Pool", "Blood Streak", "Corpse (bloody)", "Corpse", "Corpses (pile)",
    };
    // Actor names by actor index.
    private static final String[] ACTOR_NAMES = {
            "Player (Thomas)", "Monster", "The First One", "Boss",
    };

    // NPC names by kind; null = unused kind.
    private static final String[] NPC_NAMES = {
            null, "Patient 6", null, "Patient U7",
            "Susan's Assistant", null, null, "Doctor",
            "Patient 821", "Doctor", "Nina", "Nina",
            "Girl", "Patient 43", "Patient Z9", "Patient 21",
            "Patient X2", "Patient 09",
    };
    // Story NPC names by negated kind; null = no name.
    private static final String[] STORY_NAMES = {
            null, "Girl", "Nina", "Nina's Sister", "Susan",
            "Helen", "Patient 52", "Nina (lobby watch)", "Janitor", "Janitor's Son",
    };
    // Actor colours by actor index: player, monster, the first one, boss.
    private static final int[] ACTOR_COLORS = {COLOR_PLAYER, COLOR_STALKER, COLOR_CREATURE, COLOR_BOSS};

    // Label-collision registry (one render()'s worth).
    private static final int MAX_LABELS = 1024;
    /**
     * Every array is sized to MAX_LABELS. The accepted arrays never need more, since each accepted
     * label is one that was pushed.
     */
    private static final int[] labelX = new int[MAX_LABELS];
    private static final int[] labelY = new int[MAX_LABELS];
    private static final int[] labelW = new int[MAX_LABELS];
    private static final int[] labelColor = new int[MAX_LABELS];
    private static final int[] labelPrio = new int[MAX_LABELS];
    private static final String[] labelText = new String[MAX_LABELS];
    private static final int[] accX = new int[MAX_LABELS];
    private static final int[] accY = new int[MAX_LABELS];
    private static final int[] accW = new int[MAX_LABELS];
    private static int labelCount, accCount;

    /**
     * The higher number wins an overlap: actors over lights, over NPCs/plates/triggers, over world
     * labels, over decor.
     */
    private static final int PRIO_ITEM = 1;
    private static final int PRIO_WORLD = 2;
    private static final int PRIO_INTER = 3;
    private static final int PRIO_LIGHT = 4;
    private static final int PRIO_ACTOR = 5;

    private static Font font; // small proportional font, created lazily in render()

    /**
     * Renders the overlay. Inert (returns immediately) unless at least one family
     * is on.
     */
    public static void render(Graphics g) {
        if (!gizmosActive()) return;
        LightBridge.LightState st = LightBridge.read();
        // No overlay is drawn without a non-empty grid, even when families are on.
        if (st == null || st.grid == null || st.grid.length == 0) return;

        // Offset from grid coordinates to screen: screen = (col << 4) + offX.
        // The camera point maps to the middle of the screen: screen x = (col << 4) + VIRTUAL_WIDTH
        // / 2 - camX. With camX = 100, column 10 (pixel 160) lands 60 px right of centre.
        final int offX = Graphics.VIRTUAL_WIDTH / 2 - st.camX;
        // A positive playH centres vertically on the play area instead of the whole virtual
        // height. offscreen() and label clamping still use VIRTUAL_HEIGHT.
        final int offY = (st.playH > 0 ? st.playH : Graphics.VIRTUAL_HEIGHT) / 2 - st.camY;

        Font f = font;
        if (f == null) {
            // Created once and cached across frames.
            f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            font = f;
        }
        g.setFont(f);
        // The label registry is static and shared, so it is emptied at the start of each render.
        // Two renders must not interleave.
        labelCount = 0;

        // Which grid cells lie beneath a wall sprite. Computed before the grid
        // numbers so they suppress them.
        boolean[] hiddenUnderWall = on[GRID]
                ? LightBridge.computeWallCover(st.grid, st.rows, st.cols) : null;

        // The wall-cover array is null whenever GRID is off, so both grid passes must stay guarded
        // by on[GRID]. Each pass indexes it as r * cols + c.
        if (on[GRID]) drawGridShapes(g, st.grid, st.rows, st.cols, offX, offY, hiddenUnderWall);
        // Entities are drawn between the grid outlines and the grid numbers, so the numbers stay
        // readable over markers.
        drawEntities(g, st, offX, offY);
        // Text last, on top of the shapes.
        if (on[GRID]) drawGridText(g, st.grid, st.rows, st.cols, offX, offY, hiddenUnderWall);

        // Labels go last of all, over grid text, entity markers and actor bodies.
        flushLabels(g);
    }

    /** Draws every enabled entity family. */
    private static void drawEntities(Graphics g, LightBridge.LightState st, int offX, int offY) {
        // Read once per frame and shared by the light labels and the player label. A negative
        // value means nothing is carried.
        int carried = LightBridge.carriedLight();
        if (on[LIGHTS]) drawLights(g, st, offX, offY, carried);
        if (on[ITEMS]) drawItems(g, st, offX, offY);
        if (on[INTER]) drawInteractables(g, st, offX, offY);
        if (on[PLATES]) drawPlates(g, st, offX, offY);
        if (on[TRIGGERS]) drawTriggers(g, st, offX, offY);
        if (on[WORLD]) drawWorld(g, st, offX, offY);
        if (on[ACTORS]) drawActors(g, offX, offY, carried);
    }

    // ── Grid (two passes) ────────────────────────────────────────────────────
    /** Pass 1: cell outlines + occlusion badges (under). */
    private static void drawGridShapes(Graphics g, byte[][] grid, int rows, int cols,
                                       int offX, int offY, boolean[] hidden) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // (c << 4) + offX is the cell centre, and the outline starts half a tile up and
                // left. With offX = 0, column 3 is centred at 48 and spans 40..56.
                int cx = (c << 4) + offX - (TILE >> 1);
                int cy = (r << 4) + offY - (TILE >> 1);
                if (offscreen(cx, cy)) continue;
                g.setColor(0x224422);
                g.drawRect(cx, cy, TILE, TILE);
                // Only passable cells (value >= 0) get the inner badge. Blocked cells under a wall
                // are left plain.
                if (grid[r][c] >= 0 && hidden[r * cols + c]) {         // passable cell under a wall
                    g.setColor(COLOR_OVERHANG);
                    g.drawRect(cx + 2, cy + 2, TILE - 4, TILE - 4);
                }
            }
        }
    }

    /** Pass 2: cell number/glyph on top of the shapes; cells hidden by a wall skipped. */
    private static void drawGridText(Graphics g, byte[][] grid, int rows, int cols,
                                     int offX, int offY, boolean[] hidden) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int cx = (c << 4) + offX - (TILE >> 1);
                int cy = (r << 4) + offY - (TILE >> 1);
                if (offscreen(cx, cy)) continue;
                int v = grid[r][c];
                if (v < 0) {                           // blocked cell
                    g.setColor(COLOR_WALL);
                    g.drawString("#", cx + 5, cy + 2, Graphics.TOP | Graphics.LEFT);
                } else if (v > 0 && !hidden[r * cols + c]) {
                    g.setColor(gridColor(v));
                    g.drawString(Integer.toString(v), cx + 5, cy + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // ── Light sources ────────────────────────────────────────────────────────
    /**
     * Labeled marker per light source, state-aware: <b>on</b> = bright gold,
     * <b>off</b> = muted brass. Label: type + direction + state + radius, and a
     * carried suffix. Entity columns: row, col, radius, facing, on, kind.
     */
    private static void drawLights(Graphics g, LightBridge.LightState st,
                                   int offX, int offY, int carried) {
        byte[][] t = st.entities;
        // This needs all six columns and a non-null column 0. The loop is bounded by both entCount
        // and column 0's length, so every other column must be at least as long as column 0.
        if (t == null || t.length < 6 || t[0] == null) return;
        for (int r = 0; r < st.entCount; r++) {
            // Stops when entCount exceeds the rows actually present.
            if (r >= t[0].length) break;
            int row = t[0][r];
            int col = t[1][r];
            int radius = t[2][r];
            int facing = t[3][r];
            int lit = t[4][r];
            int kind = t[5][r];
            if (!inGrid(row, col, st)) continue;
            String type = (kind >= 0 && kind < LIGHT_NAMES.length)
                    ? LIGHT_NAMES[kind] : ("Light " + kind);
            String state = lit != 0 ? " [ON]" : " [OFF]";
            // Mirror and window replace the on/off wording. A fireplace keeps [ON]/[OFF] and only
            // gains the " ?!" flag.
            if (kind == 2) state = lit != 0 ? " [REFLECTING]" : " [idle]";    // mirror
            else if (kind == 4) state = lit != 0 ? " [OPEN]" : " [closed]";   // window
            else if (kind == 5 && facing != 1 && facing != 3)                // fireplace
                type += " ?!"; // facing other than 1/3 is flagged
            String label = type + dirGlyph(facing) + state + " r=" + radius;
            // carried is an entity row index, so a negative value matches no row.
            if (r == carried) label += " (carried)";
            marker(g, (col << 4) + offX, (row << 4) + offY,
                    lit != 0 ? COLOR_LIGHT_ON : COLOR_LIGHT_OFF, label, PRIO_LIGHT);
        }
    }

    // ── Decor items (blood / corpses) ────────────────────────────────────────
    /** Labeled marker per decor item: kind name, + " hidden" where its grid cell
     *  is not positive. Columns: row, col, kind. */
    private static void drawItems(Graphics g, LightBridge.LightState st, int offX, int offY) {
        byte[][] t = LightBridge.itemTable();
        if (t == null || t.length < 3 || t[0] == null) return;
        for (int r = 0; r < t[0].length; r++) {
            int row = t[0][r];
            int col = t[1][r];
            int kind = t[2][r];
            // Also keeps the st.grid[row][col] read below from going out of range.
            if (!inGrid(row, col, st)) continue;
            String label = (kind >= 0 && kind < ITEM_NAMES.length)
                    ? ITEM_NAMES[kind] : ("Decor " + kind);
            // A grid value of 0 or less at the item's cell marks it hidden.
            if (st.grid[row][col] <= 0) label += " hidden";
            marker(g, (col << 4) + offX, (row << 4) + offY, COLOR_ITEM, label, PRIO_ITEM);
        }
    }

    // ── Interactables (NPCs, story NPCs, patients) ───────────────────────────
    /** Blue NPC / orange story NPC / green patient or child. Columns: row, col,
     *  talk state, kind. */
    private static void drawInteractables(Graphics g, LightBridge.LightState st, int offX, int offY) {
        byte[][] t = st.interactables;
        if (t == null || t.length < 4 || t[0] == null) return;
        for (int r = 0; r < t[0].length; r++) {
            int row = t[0][r];
            int col = t[1][r];
            int talkState = t[2][r];
            int kind = t[3][r];
            // Must precede the grid read on the next line, which would otherwise throw for a cell
            // outside the grid.
            if (!inGrid(row, col, st)) continue;
            int cell = st.grid[row][col];
            // -19 and -38 are the same values worldLabel names as the closet with a patient and
            // the cage with a child.
            boolean lockedIn = cell == -19 || cell == -38;   // closet / cage with someone inside
            String label, tag;
            int color;
            // NPC_NAMES covers kinds 0..17, so kinds above 17 are handled here and never index it.
            // Only kind 19 is a child.
            if (kind > 17) {                           // patient / child
                color = COLOR_INTER_GOAL;
                if (cell == -19) label = "Patient (in closet)";
                else if (cell == -38) label = "Child (in cage)";
                else label = (kind == 19) ? "Child" : "Patient";
            } else if (kind < 0) {                     // story NPC
                color = COLOR_INTER_SCRIPT;
                // kind is negative here, so si is at least 1 and STORY_NAMES[0] is never read.
                int si = -kind;
                label = si < STORY_NAMES.length ? STORY_NAMES[si] : null;
                if (label == null) label = "Story NPC #" + si;
            } else {                                   // regular NPC
                color = COLOR_INTER_DIALOG;
                label = kind < NPC_NAMES.length ? NPC_NAMES[kind] : null;
                if (label == null) label = "NPC (unused " + kind + ")";
            }
            // A talk state of 1 or more reads as talked; 0 and negative values read as new.
            tag = (talkState >= 1) ? " [talked]" : " [new]";
            // For patients and children only: "locked in" on -19/-38, SAVED when the cell value is
            // above 1, otherwise "in dark" (including 0, 1 and other negatives).
            if (kind > 17) tag += lockedIn ? " locked in"
                    : (cell > 1 ? " SAVED" : " in dark");
            label += tag;
            marker(g, (col << 4) + offX, (row << 4) + offY, color, label, PRIO_INTER);
        }
    }

    // ── Pressure plates → the door they open ─────────────────────────────────
    /** Plate marker + a line to the door it opens. Plate state: 0 idle /
     *  nonzero pressed. */
    private static void drawPlates(Graphics g, LightBridge.LightState st, int offX, int offY) {
        byte[][] t = LightBridge.plateTable();
        if (t == null || t.length < 5 || t[0] == null) return;
        for (int r = 0; r < t[0].length; r++) {
            int plateRow = t[0][r];
            int plateCol = t[1][r];
            int doorRow = t[2][r];
            int doorCol = t[3][r];
            int pressed = t[4][r];
            if (!inGrid(plateRow, plateCol, st)) continue;
            int px = (plateCol << 4) + offX;
            int py = (plateRow << 4) + offY;
            g.setColor(COLOR_PLATE);
            // A door outside the grid still gets the plate marker, but no line, box or door label.
            if (inGrid(doorRow, doorCol, st)) {
                int dx = (doorCol << 4) + offX;
                int dy = (doorRow << 4) + offY;
                g.drawLine(px, py, dx, dy);
                g.drawRect(dx - 6, dy - 6, 11, 11);                       // destination
                int door = st.grid[doorRow][doorCol];                    // the door it opens
                // Only -16 and -17 are named. Any other value at the door cell is reported as
                // open.
                String opens = door == -16 ? "Trigger Door (front)"
                        : door == -17 ? "Trigger Door (side)" : "Trigger Door (open)";
                // This is pushed before the plate's own label at the same priority, so where the
                // two overlap the door label is kept and the plate label dropped.
                pushLabel(dx - 6, dy - 16, COLOR_PLATE, opens, PRIO_INTER);
            }
            String plateState = (pressed != 0) ? "Trigger [pressed]" : "Trigger [idle]";
            marker(g, px, py, COLOR_PLATE, plateState, PRIO_INTER);
        }
    }

    // ── Cutscene triggers ────────────────────────────────────────────────────
    /** Labeled marker per cutscene trigger (red). Label: the scene name +
     *  [fired]/[armed]. Columns: row, col, fired, kind. */
    private static void drawTriggers(Graphics g, LightBridge.LightState st, int offX, int offY) {
        byte[][] t = LightBridge.triggerTable();
        if (t == null || t.length < 4 || t[0] == null) return;
        for (int r = 0; r < t[0].length; r++) {
            int row = t[0][r];
            int col = t[1][r];
            int fired = t[2][r];
            int kind = t[3][r];
            if (!inGrid(row, col, st)) continue;
            String scene;
            if (kind == 2) scene = "Cutscene: phone call from Helen";
            else if (kind == 3) scene = "Cutscene: Thomas is bitten";
            else if (kind == 9) scene = "Cutscene: Susan and the needle";
            else scene = "Cutscene Trigger #" + kind;
            String label = scene + (fired != 0 ? " [fired]" : " [armed]");
            marker(g, (col << 4) + offX, (row << 4) + offY, COLOR_TRIGGER, label, PRIO_INTER);
        }
    }

    // ── World / tile labels ──────────────────────────────────────────────────
    /** Label for a negative grid value, or null when it is not labelled. */
    private static String worldLabel(int flag) {
        switch (flag) {
            case -106: return "Window (open, side)";
            case -105: return "Window (open, front)";
            case -104: return "Window (closed, side)";
            case -103: return "Window (closed, front)";
            case -102: return "Exit Stairs";
            case -101: return "Exit Door (side)";
            case -100: return "Exit Door (front)";
            case -39: return "IV Stand";
            case -38: return "Cage (child inside)";
            case -37: return "Cage (opened)";
            case -36: return "Cage (empty)";
            case -35: return "Machine";
            case -34:
            case -33: return "Chair";
            case -32: return "Phone";
            case -31: return "Table (lab glassware)";
            case -30: return "Table (papers)";
            case -29: return "Table";
            case -28: return "Bed (foot)";
            case -27: return "Bed (head)";
            case -19: return "Closet (patient inside)";
            case -17: return "Trigger Door (side)";
            case -16: return "Trigger Door (front)";
            case -15: return "Locked Door (side)";
            case -14: return "Locked Door (front)";
            case -13: return "Door (side)";
            case -12: return "Door (front)";
            case -11: return "Closet (opened)";
            case -10: return "Closet (key)";
            case -9: return "Closet (medikit)";
            case -8: return "Closet (empty)";
            case -7: return "Box";
            default:
                // Values -20..-26 map to dialog -flag - 2, so -20 gives dialog 18 and -26 gives
                // dialog 24.
                if (flag >= -26 && flag <= -20) return "Book (dialog " + (-flag - 2) + ")";
                return null;                                          // rest: not world-labelled
        }
    }

    private static void drawWorld(Graphics g, LightBridge.LightState st, int offX, int offY) {
        byte[][] grid = st.grid;
        for (int rr = 0; rr < st.rows; rr++) {
            for (int cc = 0; cc < st.cols; cc++) {
                int flag = grid[rr][cc];
                // Only negative cells can carry a world label.
                if (flag >= 0) continue;
                String label = worldLabel(flag);
                if (label == null) continue;
                int sx = (cc << 4) + offX;
                int sy = (rr << 4) + offY;
                if (offscreen(sx, sy)) continue;
                marker(g, sx, sy, COLOR_WORLD, label, PRIO_WORLD);
            }
        }
    }

    // ── Actor bodies (on top of the marker pass) ─────────────────────────────
    /** Player (+carry state) / monster / the first one / boss: a camera-relative
     *  body rect + facing tick + name-with-glyph in its own colour. */
    private static void drawActors(Graphics g, int offX, int offY, int carried) {
        // Four actors, matching the lengths of ACTOR_NAMES and ACTOR_COLORS. A null actor is
        // skipped.
        for (int i = 0; i < 4; i++) {
            int[] a = LightBridge.actor(i);
            if (a == null) continue;
            // Actor positions are already in pixels, so they take the offset without the << 4 grid
            // scaling.
            int x = a[0] + offX;
            int y = a[1] + offY;
            if (offscreen(x, y)) continue;
            int color = ACTOR_COLORS[i];
            g.setColor(color);
            // The box spans x - 7..x + 7 and y - 13..y + 3, so the anchor point sits near its
            // bottom edge.
            g.drawRect(x - 7, y - 13, 14, 16); // 14 × 16 body box
            // Facing tick: 1 R, 3 L, 4 U, 2 D.
            int tx = x, ty = y;
            // Unlisted facings leave the tick at zero length. dirGlyph uses the same 1–4 mapping.
            switch (a[2]) {
                case 1 -> tx += 8;
                case 3 -> tx -= 8;
                case 4 -> ty -= 8;
                case 2 -> ty += 8;
            }
            g.drawLine(x, y, tx, ty);
            String label = ACTOR_NAMES[i];
            // Other levels keep the generic "Boss" name.
            if (i == 3) { // boss: name by level
                int lvl = LightBridge.levelIndex();
                if (lvl == 12) label = "Spine Girl";
                else if (lvl == 14) label = "Helen (creature)";
            }
            label += dirGlyph(a[2]);
            if (i == 0) label += carried >= 0 ? (" carrying " + carriedName(carried)) : " empty";
            pushLabel(x - 7, y - 23, color, label, PRIO_ACTOR);
        }
    }

    /** Light-source name for a carried entity, reusing LIGHT_NAMES by its kind column. */
    private static String carriedName(int idx) {
        LightBridge.LightState cst = LightBridge.read();
        byte[][] t = cst != null ? cst.entities : null;
        // Falls back to "L" + index when the table is missing or too short for idx. The only
        // caller passes idx >= 0.
        if (t == null || t.length < 6 || idx >= t[5].length) return "L" + idx;
        int kind = t[5][idx];
        return (kind >= 0 && kind < LIGHT_NAMES.length) ? LIGHT_NAMES[kind] : ("L" + idx);
    }

    // ── Primitives ───────────────────────────────────────────────────────────
    /** Marker rect at a screen point + a label rect into the collision registry. */
    private static void marker(Graphics g, int sx, int sy, int color, String label, int prio) {
        g.setColor(color);
        // 15 × 15 box around the point; the label is anchored 10 px above the box's top edge.
        g.drawRect(sx - 8, sy - 8, 15, 15);
        pushLabel(sx - 8, sy - 18, color, label, prio);
    }

    /** Register a label, clamped to the screen; {@link #flushLabels} drops
     *  overlaps, highest prio first. */
    private static void pushLabel(int x, int y, int color, String text, int prio) {
        // Null texts and labels beyond MAX_LABELS are dropped silently.
        if (text == null || labelCount >= MAX_LABELS) return;
        Font f = font;
        // The fallback sizes (4 px per character, 8 px tall) apply only if no font exists yet.
        // render sets the font before any label is pushed.
        int w = f != null ? f.stringWidth(text) : text.length() << 2;
        int h = f != null ? f.getHeight() : 8;
        // The right edge is clamped before the left, so a label wider than the screen ends at x =
        // 0.
        if (x + w > Graphics.VIRTUAL_WIDTH) x = Graphics.VIRTUAL_WIDTH - w;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // The bottom clamp runs after the top one, so a label taller than the screen ends at
        // VIRTUAL_HEIGHT - h.
        if (y > Graphics.VIRTUAL_HEIGHT - h) y = Graphics.VIRTUAL_HEIGHT - h;
        labelX[labelCount] = x;
        labelY[labelCount] = y;
        labelW[labelCount] = w;
        labelColor[labelCount] = color;
        labelPrio[labelCount] = prio;
        labelText[labelCount] = text;
        labelCount++;
    }

    /** Draw accepted labels (highest prio first), each over a black outline
     *  (4 offsets) for contrast. */
    private static void flushLabels(Graphics g) {
        if (labelCount == 0) return;
        Font f = font;
        int h = f != null ? f.getHeight() : 8;
        accCount = 0;
        // Priorities are walked from PRIO_ACTOR down to 1, so a label pushed with a priority
        // outside 1..PRIO_ACTOR is never drawn. Any new priority must stay in that range.
        for (int pr = PRIO_ACTOR; pr >= 1; pr--) {
            for (int i = 0; i < labelCount; i++) {
                if (labelPrio[i] != pr) continue;
                // Acceptance is greedy. A label is dropped if it overlaps any label already
                // accepted, so higher priorities win, and within one priority the label pushed
                // earlier wins.
                if (overlapsAccepted(labelX[i], labelY[i], labelW[i], h)) continue;
                accX[accCount] = labelX[i];
                accY[accCount] = labelY[i];
                accW[accCount] = labelW[i];
                accCount++;
                String s = labelText[i];
                int lx = labelX[i];
                int ly = labelY[i];
                g.setColor(0x000000);                      // contrast outline
                // The four 1 px black offsets form an outline before the coloured text is drawn
                // over it.
                g.drawString(s, lx - 1, ly, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, lx + 1, ly, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, lx, ly - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(s, lx, ly + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(labelColor[i]);                 // colored fill
                g.drawString(s, lx, ly, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static boolean overlapsAccepted(int x, int y, int w, int h) {
        for (int k = 0; k < accCount; k++) {
            // Strict comparisons mean labels that only touch at an edge do not overlap. All labels
            // share the single font height h.
            if (x < accX[k] + accW[k] && x + w > accX[k] && y < accY[k] + h && y + h > accY[k]) {
                return true;
            }
        }
        return false;
    }

    /** Engine facing → glyph: 1 R, 3 L, 4 U, 2 D. */
    private static String dirGlyph(int f) {
        switch (f) {
            case 1:  return " >";
            case 2:  return " v";
            case 3:  return " <";
            case 4:  return " ^";
            default: return "";
        }
    }

    private static boolean inGrid(int row, int col, LightBridge.LightState st) {
        return row >= 0 && row < st.rows && col >= 0 && col < st.cols;
    }

    private static boolean offscreen(int x, int y) {
        // Kept when x is in [-TILE, VIRTUAL_WIDTH] and y is in [-TILE, VIRTUAL_HEIGHT], ends
        // included. The margin lets a tile partly off the left or top edge still draw.
        return x < -TILE || x > Graphics.VIRTUAL_WIDTH || y < -TILE || y > Graphics.VIRTUAL_HEIGHT;
    }

    /** Grid-number shade: the green channel rises with the value over a fixed
     *  faint red/blue base. */
    private static int gridColor(int v) {
        // Green = 80 + 25·v, capped at 255. v = 1 gives 105 (0x306930); v = 7 and above reach 255.
        int g = 80 + v * 25;
        if (g > 255) g = 255;
        return (g << 8) | 0x300030;
    }

    // ── Text badge ───────────────────────────────────────────────────────────
    /**
     * Status line: active families, camera, grid size and table counts.
     * Returns null when no light state is available.
     */
    public static String statusLine() {
        LightBridge.LightState st = LightBridge.read();
        if (st == null) return null;
        int inter = count(st.interactables);
        int items = count(LightBridge.itemTable());
        int plates = count(LightBridge.plateTable());
        int trig = count(LightBridge.triggerTable());
        return modeName()
                + "  cam " + st.camX + "," + st.camY
                + "  grid " + st.cols + "x" + st.rows
                + "  L" + st.entCount
                + " I" + inter
                + " it" + items
                + " pl" + plates
                + " tr" + trig;
    }

    private static int count(byte[][] t) {
        return (t == null || t.length == 0 || t[0] == null) ? 0 : t[0].length;
    }

    private static String modeName() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FAMILIES.length; i++) {
            if (on[i]) sb.append(FAMILIES[i].toLowerCase()).append(' ');
        }
        // "off" when no family is on.
        if (sb.length() == 0) return "off";
        return sb.toString().trim();
    }
}
