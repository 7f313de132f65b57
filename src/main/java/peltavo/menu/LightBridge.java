/*
 * Reads and patches the state of a game loaded through GameJar by reflection, for a menu and
 * lighting layer drawn over it. init resolves, once, the classes, fields and methods that
 * everything else reads. currentLevel then supplies the live, paused or popup object that the
 * accessors take their values from. Floor flattening swaps entries in the static brightness and
 * sprite tables and keeps the originals so restoreFloor can put them back. It also drives a
 * countdown, forceRebake, that makes the game redraw its cached floor over the next few calls.
 * syncView resizes the game's static screen fields and tile renderer to match the expanded view.
 */
package peltavo.menu;

import com.badlogic.gdx.Gdx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

public final class LightBridge {
    /**
     * Index into the sprite table whose entry flattenFloor overwrites with the brightest floor
     * sprite and restoreFloor puts back from origDark.
     */
    private static final int DARK_TILE_SPRITE = 96;
    private static final int LANTERN_SPRITE = 12;
    /**
     * darknessProgress treats a limit above this value as no darkness countdown and reports 0.
     */
    private static final int NO_DARKNESS_DAMAGE = 60000;
    /**
     * Sentinel for a missing objective field; hud reports it as -1 so it cannot collide with a
     * real value read from the level.
     */
    private static final int NO_OBJECTIVE = -666;
    /**
     * failed and ready are latches set once by init; after either is set, init returns at once, so
     * a failed lookup is never retried.
     */
    private static boolean failed;
    private static boolean ready;
    private static Class<?> levelCls;
    private static Class<?> resCls;
    /**
     * Level object and size that syncView last applied. A change in any of them triggers a new
     * resize.
     */
    private static Object sizedLevel;
    private static int sizedW;
    private static int sizedH;

    /**
     * Player cell seen by the last flattenFloor call; Integer.MIN_VALUE makes the first call count
     * as a move.
     */
    private static int prevPlayerRow = Integer.MIN_VALUE;
    private static int prevPlayerCol = Integer.MIN_VALUE;

    private static Method mTileSpriteId;
    /**
     * Indexed by the negated terrain byte and holding overhang + 1, so 0 marks an entry not yet
     * computed.
     */
    private static final int[] overhangCache = new int[128];

    private static Method mGetCurrentScreen;
    private static Field fGrid;
    private static Field fCamera;
    private static Field fEntities;
    private static Field fItems;
    private static Field fInter;
    private static Field fPlates;
    private static Field fTriggers;
    private static Field fCarried;
    private static Field fHealth;
    private static Field fHealthMax;
    private static Field fKeys;
    private static Field fSaved;
    private static Field fToSave;
    private static Field fObjective;
    private static Field fLampSprites;
    private static Field fMirrorSprites;
    private static Field fFearTime;
    private static Field fFearLimit;
    private static Field fInterCount;
    private static Method mNpcSpriteId;
    private static Field fLevelIndex;

    private static Field fPausedScreen;
    private static Field fTileRenderer;
    private static Field fTileBuffer;
    private static Method mLevelRender;

    private static Field fSpriteTable;
    private static Field fSpriteAttr;
    private static Field fSpriteImages;
    /**
     * Lazily built by isTileSprite and never reset; it assumes the sprite set does not change
     * while the game runs.
     */
    private static boolean[] tileSprite;
    private static Field fBright;
    /**
     * The live brightness array last flattened; origBright is its snapshot taken before the first
     * overwrite, and origDark is the original DARK_TILE_SPRITE entry.
     */
    private static int[] flattened;
    private static int[] origBright;
    private static short[] origDark;
    private static boolean floorApplied;
    private static boolean floorResolved;
    private static boolean floorFailed;

    private static Field fDirty;
    private static Field fDirtyCol0, fDirtyRow0, fDirtyCol1, fDirtyRow1;
    /**
     * Number of remaining rebake calls that will still mark the level dirty; each rebake
     * decrements it.
     */
    private static int forceRebake;

    private static Field fPlayer;
    private static Field fEnemy;
    private static Field fCreature;
    private static Field fBoss;
    private static Field fPlayH;
    private static Field fCharX;
    private static Field fCharY;
    private static Field fCharFacing;
    private static Field fCharCol;
    private static Field fCharRow;
    private static Field fCharFromCol;
    private static Field fFootprints;

    private LightBridge() {
    }

    /**
     * Resolves the floor sprite table and the optional dirty flag and box bytes on first use. It
     * needs init's fBright and latches floorFailed on failure, so it never retries.
     */
    private static boolean resolveFloor() {
        if (floorResolved) {
            return true;
        }
        if (floorFailed || !available() || fBright == null) {
            return false;
        }
        try {
            ClassLoader loader = GameJar.loader();
            resCls = Class.forName("b", false, loader);
            // Takes the first short[][] field declared on the class, so a second such field would
            // be ignored.
            for (Field f : resCls.getDeclaredFields()) {
                if (f.getType() == short[][].class) {
                    f.setAccessible(true);
                    fSpriteTable = f;
                    break;
                }
            }
            try {
                fDirty = field("g", boolean.class);
                fDirtyCol0 = field("I", byte.class);
                fDirtyRow0 = field("J", byte.class);
                fDirtyCol1 = field("K", byte.class);
                fDirtyRow1 = field("L", byte.class);
            } catch (Throwable ignored) {
                // Without the dirty flag, rebake returns at once. Without all four dirty-rectangle
                // fields it still marks the level dirty, and dirty-rectangle fields already found
                // are never used.
                fDirtyCol0 = null;
            }
            floorResolved = fSpriteTable != null;
            if (!floorResolved) {
                floorFailed = true;
            }
            return floorResolved;
        } catch (Throwable error) {
            floorFailed = true;
            return false;
        }
    }

    // Replaces every brightness step with the brightest floor sprite and the dark tile with it too.
    public static void flattenFloor(int playerRow, int playerCol) {
        // When resolveFloor fails, the game's tables stay untouched.
        if (!resolveFloor()) {
            return;
        }
        try {
            int[] bt = (int[]) fBright.get(null);
            short[][] spr = (short[][]) fSpriteTable.get(null);
            if (bt == null || bt.length < 2 || spr == null) {
                return;
            }
            // Snapshots the table only when the game holds a new array object. Re-flattening the
            // same array keeps the first, unmodified copy rather than copying already flattened
            // values.
            if (bt != flattened) {
                origBright = bt.clone();
                flattened = bt;
            }
            // The last entry of the original table is taken as the brightest sprite. For a 5-entry
            // table, entries 1 to 3 become origBright[4], while entries 0 and 4 keep their values.
            int idx = origBright[origBright.length - 1];
            if (idx < 0 || idx >= spr.length || spr[idx] == null) {
                return;
            }
            for (int i = 1; i < origBright.length - 1; i++) {
                bt[i] = idx;
            }
            if (DARK_TILE_SPRITE < spr.length) {
                // Saved only once, so later calls cannot overwrite the original with the already
                // swapped sprite.
                if (origDark == null) {
                    origDark = spr[DARK_TILE_SPRITE];
                }
                spr[DARK_TILE_SPRITE] = spr[idx];
            }
            // The first application schedules three redraws, and each change of player cell tops
            // the countdown up to at least two.
            if (!floorApplied) {
                forceRebake = 3;
            }
            floorApplied = true;
            if (playerRow != prevPlayerRow || playerCol != prevPlayerCol) {
                prevPlayerRow = playerRow;
                prevPlayerCol = playerCol;
                if (forceRebake < 2) {
                    forceRebake = 2;
                }
            }
            rebake();
        } catch (Throwable error) {
            floorFailed = true;
        }
    }

    /**
     * Puts back the saved brightness values and dark tile sprite. It sets forceRebake to 3 so that
     * rebakeRestoredFloor can redraw the restored floor over the following calls.
     */
    public static void restoreFloor() {
        if (!floorApplied || !floorResolved) {
            return;
        }
        try {
            int[] bt = (int[]) fBright.get(null);
            short[][] spr = (short[][]) fSpriteTable.get(null);
            // A length mismatch means the game replaced the array, so the old snapshot is not
            // copied into it.
            if (bt != null && origBright != null && bt.length == origBright.length) {
                System.arraycopy(origBright, 0, bt, 0, bt.length);
            }
            if (spr != null && origDark != null && DARK_TILE_SPRITE < spr.length) {
                spr[DARK_TILE_SPRITE] = origDark;
            }
            floorApplied = false;
            forceRebake = 3;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Only runs after restoreFloor, while the floor is not flattened, spending the countdown that
     * restoreFloor set.
     */
    public static void rebakeRestoredFloor() {
        if (floorApplied || !floorResolved) {
            return;
        }
        try {
            rebake();
        } catch (Throwable ignore) {
        }
    }

    // Marks the whole level as dirty so the game redraws its cached floor.
    private static void rebake() throws IllegalAccessException {
        // Each call uses one unit of forceRebake, so the level is redrawn at most as many times as
        // the countdown allows.
        if (forceRebake <= 0 || fDirty == null) {
            return;
        }
        Object level = currentLevel();
        if (level == null) {
            return;
        }
        if (fDirtyCol0 != null && fDirtyRow0 != null && fDirtyCol1 != null && fDirtyRow1 != null) {
            fDirtyCol0.setByte(level, (byte) 0);
            fDirtyRow0.setByte(level, (byte) 0);
            fDirtyCol1.setByte(level, (byte) 127);
            fDirtyRow1.setByte(level, (byte) 127);
        }
        fDirty.setBoolean(level, true);
        forceRebake--;
        // The paused level is not updated by the running game loop, so its tile buffer is redrawn
        // here directly.
        if (level == pausedLevel()) {
            repaintFloor(level);
        }
    }

    /**
     * Synchronized and latched, so concurrent first callers resolve once. Any required field
     * lookup through field() throws, which sets failed; optional ones go through fieldOrNull and
     * stay null.
     */
    static synchronized void init() {
        if (ready || failed) {
            return;
        }
        try {
            ClassLoader loader = GameJar.loader();
            Class<?> hostCls = Class.forName("l", false, loader);
            Class<?> screenCls = Class.forName("r", false, loader);
            levelCls = Class.forName("i", false, loader);
            mGetCurrentScreen = findGetter(hostCls, "a", screenCls);
            mGetCurrentScreen.setAccessible(true);
            // field() matches on both name and type, so the two fields named g (byte[][] and
            // int[]) resolve to different members.
            fGrid = field("g", byte[][].class);
            fCamera = field("g", int[].class);
            fEntities = field("a", byte[][].class);
            fBright = field("a", int[].class);
            fPlayH = field("a", int.class);
            fFootprints = fieldOrNull("a", byte[][][].class);
            fInter = fieldOrNull("c", byte[][].class);
            fItems = fieldOrNull("e", byte[][].class);
            fPlates = fieldOrNull("b", byte[][].class);
            fTriggers = fieldOrNull("d", byte[][].class);
            fCarried = fieldOrNull("k", byte.class);
            fHealth = fieldOrNull("A", byte.class);
            fHealthMax = fieldOrNull("z", byte.class);
            fKeys = fieldOrNull("E", byte.class);
            fSaved = fieldOrNull("H", byte.class);
            fToSave = fieldOrNull("G", byte.class);
            fObjective = fieldOrNull("v", int.class);
            fLampSprites = fieldOrNull("f", int[].class);
            fMirrorSprites = fieldOrNull("b", int[].class);
            fFearTime = fieldOrNull("e", int.class);
            fFearLimit = fieldOrNull("f", int.class);
            fInterCount = fieldOrNull("h", byte.class);
            try {
                mNpcSpriteId = levelCls.getDeclaredMethod("a", byte.class);
                mNpcSpriteId.setAccessible(true);
            } catch (Throwable optional) {
                mNpcSpriteId = null;
            }
            fLevelIndex = fieldOrNull("D", byte.class);
            resolveSpriteAttrs(loader);
            resolvePaused(loader, screenCls);
            // Paused-screen, sprite and player lookups swallow their own errors, so a failure
            // there leaves only those features off and does not fail init.
            resolvePlayer();
            ready = true;
        } catch (Throwable error) {
            failed = true;
        }
    }

    /**
     * Triggers init on first use; every public accessor that calls this or currentLevel is safe to
     * call before setup.
     */
    static boolean available() {
        init();
        return ready;
    }

    /**
     * Tries the current screen first, then the paused level if MenuOverlay says the game is shown,
     * then GameBridge's popup level. Any reflection error yields null.
     */
    static Object currentLevel() {
        if (!available()) {
            return null;
        }
        try {
            Object level = mGetCurrentScreen.invoke(null);
            if (level != null && levelCls.isInstance(level)) {
                return level;
            }
            if (MenuOverlay.showsGame()) {
                return pausedLevel();
            }
            return GameBridge.popupLevel();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns seven ints: health, max health, keys, saved, to save, objective (-1 if absent) and
     * the sprite of the carried light (-1 if none). Any missing required field gives null.
     */
    static int[] hud() {
        Object level = currentLevel();
        if (level == null || fHealth == null || fHealthMax == null || fKeys == null
                || fSaved == null || fToSave == null) {
            return null;
        }
        try {
            int obj = fObjective == null ? NO_OBJECTIVE : fObjective.getInt(level);
            byte carried = fCarried == null ? (byte) -1 : fCarried.getByte(level);
            byte[][] ent = (byte[][]) fEntities.get(level);
            int lampSprite = -1;
            // A negative carried index means nothing is carried; ent must have at least six rows
            // because rows 3 and 5 are read.
            if (carried >= 0 && ent != null && ent.length >= 6 && carried < ent[5].length) {
                byte type = ent[5][carried];
                byte sub = ent[3][carried];
                int[] tbl = type == 1 && fLampSprites != null ? (int[]) fLampSprites.get(null)
                        : type == 2 && fMirrorSprites != null ? (int[]) fMirrorSprites.get(null)
                        : null;
                // Type 0 maps to LANTERN_SPRITE. Types 1 and 2 index the lamp or mirror sprite
                // table by ent[3][carried], and any other type, a table the game build lacks or an
                // out-of-range index gives -1.
                lampSprite = type == 0 ? LANTERN_SPRITE
                        : (tbl != null && sub >= 0 && sub < tbl.length ? tbl[sub] : -1);
            }
            return new int[]{
                fHealth.getByte(level), fHealthMax.getByte(level),
                fKeys.getByte(level), fSaved.getByte(level), fToSave.getByte(level),
                obj == NO_OBJECTIVE ? -1 : obj, lampSprite
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null unless GameBridge reports that the game can continue, so a finished or
     * unstarted game never exposes a stale paused screen.
     */
    static Object pausedLevel() {
        if (!available() || fPausedScreen == null || !GameBridge.canContinue()) {
            return null;
        }
        try {
            Object level = fPausedScreen.get(null);
            return level != null && levelCls.isInstance(level) ? level : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void renderPausedLevel(Graphics g) {
        renderLevel(pausedLevel(), g);
    }

    /**
     * Resets the clip to the whole virtual screen before the game's own render call, so a clip
     * left by earlier drawing cannot crop the level.
     */
    public static void renderLevel(Object level, Graphics g) {
        if (level == null || mLevelRender == null) {
            return;
        }
        try {
            g.setClip(0, 0, Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
            mLevelRender.invoke(level, g);
        } catch (Throwable ignored) {
        }
    }

    private static Field fScreenW;
    private static Field fScreenH;
    private static int classicW;
    private static int classicH;
    private static Method mSceneStart;
    private static Constructor<?> tileRendererCtor;
    private static Method mCamera;
    /**
     * Height of the band below the play area, computed once as classic screen height minus play
     * height; -1 until known.
     */
    private static int stripH = -1;

    /**
     * Called repeatedly. The first call resolves the screen size fields, scene class, renderer
     * constructor and camera method, and later calls only compare and apply sizes.
     */
    public static void syncView() {
        if (!available() || fPlayH == null || fTileRenderer == null) {
            return;
        }
        try {
            if (fScreenW == null) {
                Class<?> screenCls = Class.forName("r", false, GameJar.loader());
                fScreenW = declaredField(screenCls, "b", int.class);
                fScreenH = declaredField(screenCls, "c", int.class);
                fScreenW.setAccessible(true);
                fScreenH.setAccessible(true);
                classicW = fScreenW.getInt(null);
                classicH = fScreenH.getInt(null);
                // A non-positive classic size clears fScreenW so the lazy setup runs again on the
                // next call.
                if (classicW <= 0 || classicH <= 0) {
                    fScreenW = null;
                    return;
                }
                Class<?> sceneCls = Class.forName("p", false, GameJar.loader());
                // Initialises the scene class's statics on a separate thread, while the lookup
                // above loads the class without initialising it.
                new Thread(() -> {
                    try {
                        Class.forName("p", true, GameJar.loader());
                    } catch (Throwable ignored) {
                    }
                }).start();
                for (Method m : sceneCls.getDeclaredMethods()) {
                    if (m.getName().equals("a") && m.getParameterCount() == 0
                            && m.getReturnType() == void.class) {
                        m.setAccessible(true);
                        mSceneStart = m;
                    }
                }
                Class<?> renderCls = fTileRenderer.getType();
                tileRendererCtor = renderCls.getDeclaredConstructor(
                        int.class, int.class, int.class, int.class, int.class, int.class,
                        int.class, int.class, levelCls);
                tileRendererCtor.setAccessible(true);
                for (Method m : levelCls.getDeclaredMethods()) {
                    if (m.getParameterCount() == 0 && m.getReturnType() == boolean.class
                            && Modifier.isPublic(m.getModifiers())) {
                        mCamera = m;
                    }
                }
            }
            Object level = currentLevel();
            int w = classicW;
            int h = classicH;
            if (level != null) {
                // Only measured while the screen height field still holds the classic value, so
                // the band is not taken from an already resized screen.
                if (stripH < 0 && fScreenH.getInt(null) == classicH) {
                    stripH = classicH - fPlayH.getInt(null);
                }
                byte[][] grid = (byte[][]) fGrid.get(level);
                if (stripH >= 0 && grid != null && Graphics.isExpandedView()
                        && Graphics.wide()) {
                    // Shift binds looser than subtraction, so this is (cols - 1) * 16 + 12. For 20
                    // columns that gives 316, and for 15 rows gridH is 244.
                    int gridW = (grid[0].length - 1 << 4) + 12;
                    int gridH = (grid.length << 4) + 4;
                    // Clearing the low bit keeps both sizes even; the band height is added back so
                    // only the play area follows the room size.
                    w = Math.min(Graphics.sceneRoomWidth(), gridW) & ~1;
                    h = (Math.min(Graphics.sceneRoomHeight(), gridH) & ~1) + stripH;
                }
            }
            if (level != null && stripH >= 0 && (level != sizedLevel || w != sizedW || h != sizedH)) {
                // A new level at the classic size keeps the renderer the game built for it.
                boolean freshLevel = sizedLevel != level;
                // Returning to a level already sized, or a size other than classic, needs a new
                // tile renderer built for w by h - stripH with 16-pixel tiles.
                boolean needRebuild = !freshLevel || w != classicW || h != classicH;
                sizedLevel = level;
                sizedW = w;
                sizedH = h;
                fScreenW.setInt(null, w);
                fScreenH.setInt(null, h);
                fPlayH.setInt(null, h - stripH);
                if (needRebuild) {
                    byte[][] grid = (byte[][]) fGrid.get(level);
                    fTileRenderer.set(null, tileRendererCtor.newInstance(
                            w, h - stripH, 16, 16,
                            grid[0].length, grid.length, 1, 1, level));
                    if (mCamera != null) {
                        // Calls the public no-argument boolean method found on the level class;
                        // when several match, the last one the loop saw is used.
                        mCamera.invoke(level);
                    }
                    repaintFloor(level);
                }
                Graphics.resizeScene(fScreenW.getInt(null), fScreenH.getInt(null));
                return;
            }
            // With no level shown, the classic size is restored and sizedLevel is cleared, so the
            // next level is treated as fresh. A running cutscene is restarted through mSceneStart
            // on the current screen.
            if (level == null && fScreenW.getInt(null) != classicW) {
                fScreenW.setInt(null, classicW);
                fScreenH.setInt(null, classicH);
                sizedLevel = null;
                if (GameBridge.inCutscene() && mSceneStart != null) {
                    mSceneStart.invoke(mGetCurrentScreen.invoke(null));
                }
            } else if (level != null && fScreenW.getInt(null) != sizedW) {
                fScreenW.setInt(null, sizedW);
                fScreenH.setInt(null, sizedH);
                fPlayH.setInt(null, sizedH - stripH);
            }
            Graphics.resizeScene(fScreenW.getInt(null), fScreenH.getInt(null));
        } catch (Throwable error) {
            Gdx.app.error("LightBridge", "view sync failed", error);
        }
    }

    /**
     * Redraws the tile layer into the static tile buffer for a rectangle around the camera. A
     * 240-pixel width gives halfW 136, covering camera x - 136 to camera x + 135.
     */
    private static void repaintFloor(Object level) {
        if (fTileRenderer == null || fTileBuffer == null || mDrawTileLayer == null) {
            return;
        }
        try {
            int[] camera = (int[]) fCamera.get(level);
            int halfW = (fScreenW != null ? fScreenW.getInt(null) : Graphics.VIRTUAL_WIDTH) / 2 + 16;
            int halfH = fPlayH.getInt(null) / 2 + 16;
            mDrawTileLayer.invoke(fTileRenderer.get(null), fTileBuffer.get(null),
                    camera[0] - halfW, camera[1] - halfH,
                    camera[0] + halfW - 1, camera[1] + halfH - 1, true);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Builds a snapshot for the lighting code; it returns null when there is no level, the grid is
     * empty or the camera array has fewer than two entries.
     */
    public static LightState read() {
        Object level = currentLevel();
        if (level == null) {
            return null;
        }
        try {
            byte[][] grid = (byte[][]) fGrid.get(level);
            int[] camera = (int[]) fCamera.get(level);
            int playH = fPlayH.getInt(null);
            byte[][] entities = (byte[][]) fEntities.get(level);
            if (grid == null || grid.length == 0 || camera == null || camera.length < 2) {
                return null;
            }
            int rows = grid.length;
            int cols = grid[0].length;
            // The entity count is the length of row 0, used only when the table has at least the
            // six rows that hud also expects.
            int entCount = entities != null && entities.length >= 6 && entities[0] != null
                    ? entities[0].length : 0;
            int pRow = -1;
            int pCol = -1;
            if (fPlayer != null && fCharX != null && fCharY != null) {
                Object ch = fPlayer.get(level);
                if (ch != null) {
                    int x = fCharX.getInt(ch);
                    int y = fCharY.getInt(ch);
                    // Pixel position to cell: x 40, y 70 gives column 2, row 4. A cell outside the
                    // grid leaves both at -1.
                    pCol = x / 16;
                    pRow = y / 16;
                    if (pRow < 0 || pRow >= rows || pCol < 0 || pCol >= cols) {
                        pRow = -1;
                        pCol = -1;
                    }
                }
            }
            byte[][][] foot = null;
            if (fFootprints != null) {
                try {
                    foot = (byte[][][]) fFootprints.get(level);
                } catch (Throwable ignored) {
                    foot = null;
                }
            }
            byte[][] inter = null;
            if (fInter != null) {
                try {
                    inter = (byte[][]) fInter.get(level);
                } catch (Throwable ignored) {
                    inter = null;
                }
            }
            // A non-positive play height falls back to the virtual screen height.
            return new LightState(grid, rows, cols, camera[0], camera[1],
                    playH <= 0 ? Graphics.VIRTUAL_HEIGHT : playH, entities, entCount,
                    pRow, pCol, foot, inter);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The fields are final but the arrays are the level's own objects as read, not copies, so they
     * change as the game runs.
     */
    public static final class LightState {
        public final byte[][] grid;
        public final int rows;
        public final int cols;
        public final int camX;
        public final int camY;
        public final int playH;
        public final byte[][] entities;
        public final int entCount;
        public final int playerRow;
        public final int playerCol;
        public final byte[][][] footprints;
        public final byte[][] interactables;

        LightState(byte[][] grid, int rows, int cols, int camX, int camY, int playH,
                byte[][] entities, int entCount, int playerRow, int playerCol,
                byte[][][] footprints, byte[][] interactables) {
            this.grid = grid;
            this.rows = rows;
            this.cols = cols;
            this.camX = camX;
            this.camY = camY;
            this.playH = playH;
            this.entities = entities;
            this.entCount = entCount;
            this.playerRow = playerRow;
            this.playerCol = playerCol;
            this.footprints = footprints;
            this.interactables = interactables;
        }
    }

    /**
     * Keeps the last static field of each matching type. Any failure clears only fPausedScreen, so
     * fields found before the error stay set.
     */
    private static void resolvePaused(ClassLoader loader, Class<?> screenCls) {
        try {
            Class<?> renderCls = Class.forName("c", false, loader);
            for (Field f : Class.forName("q", false, loader).getDeclaredFields()) {
                if (f.getType() == screenCls && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fPausedScreen = f;
                }
            }
            for (Field f : levelCls.getDeclaredFields()) {
                if (f.getType() == renderCls && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fTileRenderer = f;
                }
            }
            for (Field f : renderCls.getDeclaredFields()) {
                if (f.getType() == Graphics.class && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fTileBuffer = f;
                }
            }
            mLevelRender = levelCls.getDeclaredMethod("a", Graphics.class);
            mLevelRender.setAccessible(true);
            mDrawTileLayer = renderCls.getDeclaredMethod("a",
                    Graphics.class, int.class, int.class, int.class, int.class, boolean.class);
            mDrawTileLayer.setAccessible(true);
        } catch (Throwable ignored) {
            fPausedScreen = null;
        }
    }

    private static Method mDrawTileLayer;

    /**
     * Finds the static byte-to-int method on class c and the sprite attribute and image arrays on
     * class b. On error it leaves whatever it had already set.
     */
    private static void resolveSpriteAttrs(ClassLoader loader) {
        try {
            for (Method m : Class.forName("c", false, loader).getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == int.class
                        && p.length == 1 && p[0] == byte.class) {
                    m.setAccessible(true);
                    mTileSpriteId = m;
                    break;
                }
            }
            for (Field f : Class.forName("b", false, loader).getDeclaredFields()) {
                if (f.getName().equals("a") && f.getType() == short[][].class) {
                    f.setAccessible(true);
                    fSpriteAttr = f;
                } else if (f.getName().equals("b") && f.getType() == Object[].class) {
                    f.setAccessible(true);
                    fSpriteImages = f;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Number of cells (0..4) a wall tile's sprite reaches above its own cell; cached as value + 1.
    public static int tileOverhangCells(int t) {
        // Positive and zero terrain never overhang, and indices past the cache (-t of 128 or more)
        // give 0. For example, box[1] = 40 gives 40 / 16 = 2, cached as 3.
        if (t >= 0) {
            return 0;
        }
        int i = -t;
        if (i >= overhangCache.length) {
            return 0;
        }
        if (overhangCache[i] != 0) {
            return overhangCache[i] - 1;
        }
        int[] box = tileSpriteBox(t);
        if (box == null) {
            return 0;
        }
        int base = box[1] / 16;
        base = base < 0 ? 0 : base > 4 ? 4 : base;
        overhangCache[i] = base + 1;
        return base;
    }

    /**
     * Returns a row-major flag array of rows * cols. Every negative tile covers its own cell and
     * up to its overhang above; for r = 1 with overhang 3, rows 1 and 0 are set, then the loop
     * stops at row -1.
     */
    public static boolean[] computeWallCover(byte[][] grid, int rows, int cols) {
        boolean[] cover = new boolean[rows * cols];
        for (int r = 0; r < rows; r++) {
            byte[] row = grid[r];
            for (int c = 0; c < cols; c++) {
                if (row[c] >= 0) {
                    continue;
                }
                cover[r * cols + c] = true;
                int n = tileOverhangCells(row[c]);
                for (int k = 1; k <= n; k++) {
                    int rr = r - k;
                    if (rr < 0) {
                        break;
                    }
                    cover[rr * cols + c] = true;
                }
            }
        }
        return cover;
    }

    /**
     * Casts to byte first, so terrain 200 is passed as -56. Any failure gives -1.
     */
    public static int tileSpriteId(int terrain) {
        if (mTileSpriteId == null) {
            return -1;
        }
        try {
            return (Integer) mTileSpriteId.invoke(null, (byte) terrain);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The first call maps every negative terrain byte from -128 to -1 to its sprite id and marks
     * ids within the sprite count. Later calls read the cached set.
     */
    public static boolean isTileSprite(int spriteId) {
        boolean[] set = tileSprite;
        if (set == null) {
            int n = spriteCount();
            if (n <= 0 || mTileSpriteId == null) {
                return false;
            }
            set = new boolean[n];
            for (int t = Byte.MIN_VALUE; t < 0; t++) {
                int id = tileSpriteId(t);
                if (id >= 0 && id < n) {
                    set[id] = true;
                }
            }
            tileSprite = set;
        }
        return spriteId >= 0 && spriteId < set.length && set[spriteId];
    }

    /**
     * Compares by reference with the image of terrain -1's sprite.
     */
    public static boolean isTileObjectSheet(Object image) {
        return image != null && image == spriteImage(tileSpriteId(-1));
    }

    // Prefers a sprite starting at the given sheet position over one that merely contains it.
    public static int spriteAt(Object image, int sheetX, int sheetY, int sheetW, int sheetH) {
        // Returns the first exact match of position and size at once. Otherwise it returns the
        // first sprite with the same origin, then the first that contains the point, and -1 when
        // none match. a[6] indexes the image array.
        if (image == null || fSpriteAttr == null || fSpriteImages == null) {
            return -1;
        }
        try {
            short[][] attrs = (short[][]) fSpriteAttr.get(null);
            Object[] images = (Object[]) fSpriteImages.get(null);
            if (attrs == null || images == null) {
                return -1;
            }
            int sameOrigin = -1;
            int contained = -1;
            for (int id = 0; id < attrs.length; id++) {
                short[] a = attrs[id];
                if (a == null || a.length < 7 || a[6] < 0 || a[6] >= images.length
                        || images[a[6]] != image) {
                    continue;
                }
                if (sheetX == a[0] && sheetY == a[1]) {
                    if (sheetW == a[2] && sheetH == a[3]) {
                        return id;
                    }
                    if (sameOrigin < 0) {
                        sameOrigin = id;
                    }
                } else if (contained < 0 && sheetX >= a[0] && sheetX < a[0] + a[2]
                        && sheetY >= a[1] && sheetY < a[1] + a[3]) {
                    contained = id;
                }
            }
            return sameOrigin >= 0 ? sameOrigin : contained;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Only acts when the player's pixel position lies exactly on its cell (column 3 at x 48, row r
     * at y r*16). Then the step-start column (h) is set to the column when it differs, so mid-move
     * states are left alone.
     */
    public static void normalizeIdlePlayerColumn() {
        if (!available() || fPlayer == null || fCharX == null || fCharY == null
                || fCharCol == null || fCharRow == null || fCharFromCol == null) {
            return;
        }
        Object level = currentLevel();
        if (level == null) {
            return;
        }
        try {
            Object player = fPlayer.get(level);
            if (player == null) {
                return;
            }
            int x = fCharX.getInt(player);
            int y = fCharY.getInt(player);
            byte c = fCharCol.getByte(player);
            byte r = fCharRow.getByte(player);
            if (x == c << 4 && y == r << 4 && fCharFromCol.getByte(player) != c) {
                fCharFromCol.setByte(player, c);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns -1 when unavailable, so callers can tell it apart from a real height.
     */
    public static int playHeight() {
        if (!available() || fPlayH == null) {
            return -1;
        }
        try {
            return fPlayH.getInt(null);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static int spriteCount() {
        if (fSpriteAttr == null) {
            return 0;
        }
        try {
            short[][] attrs = (short[][]) fSpriteAttr.get(null);
            return attrs == null ? 0 : attrs.length;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static short[] spriteAttr(int spriteId) {
        if (fSpriteAttr == null) {
            return null;
        }
        try {
            short[][] attrs = (short[][]) fSpriteAttr.get(null);
            return attrs == null || spriteId < 0 || spriteId >= attrs.length
                    ? null : attrs[spriteId];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * After the first flatten, this returns the untouched snapshot, not the live flattened table,
     * so callers see the original brightness values.
     */
    public static int[] floorSpriteTable() {
        if (origBright != null) {
            return origBright;
        }
        if (fBright == null) {
            return null;
        }
        try {
            return (int[]) fBright.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Packs five ints per sprite drawn from the given image (sheet x, y, width, height and a tile
     * flag of 1 or 0) and trims the array to the entries written.
     */
    public static int[] spriteFrames(Object image) {
        int n = spriteCount();
        int[] out = new int[n * 5];
        int count = 0;
        for (int id = 0; id < n; id++) {
            short[] a = spriteAttr(id);
            boolean tile = isTileSprite(id);
            if (a == null || spriteImage(id) != image) {
                continue;
            }
            out[count++] = a[0];
            out[count++] = a[1];
            out[count++] = a[2];
            out[count++] = a[3];
            out[count++] = tile ? 1 : 0;
        }
        return Arrays.copyOf(out, count);
    }

    public static Object spriteImage(int spriteId) {
        short[] a = spriteAttr(spriteId);
        if (a == null || a.length < 7 || fSpriteImages == null) {
            return null;
        }
        try {
            Object[] images = (Object[]) fSpriteImages.get(null);
            return images == null || a[6] < 0 || a[6] >= images.length ? null : images[a[6]];
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns {a[4], a[5], a[2], a[3]} from the terrain's sprite attributes; tileOverhangCells
     * reads element 1 of this result.
     */
    public static int[] tileSpriteBox(int terrain) {
        if (mTileSpriteId == null || fSpriteAttr == null) {
            return null;
        }
        try {
            int id = (Integer) mTileSpriteId.invoke(null, (byte) terrain);
            short[][] attrs = (short[][]) fSpriteAttr.get(null);
            if (attrs == null || id < 0 || id >= attrs.length || attrs[id] == null
                    || attrs[id].length < 6) {
                return null;
            }
            short[] a = attrs[id];
            return new int[]{a[4], a[5], a[2], a[3]};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Picks the first non-primitive, non-array field type on the level class that declares int i,
     * int j and byte g. It then assigns the level's fields of that type by their names a, b, c and
     * d.
     */
    private static void resolvePlayer() {
        try {
            Class<?> charCls = null;
            for (Field f : levelCls.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (t.isPrimitive() || t.isArray() || t == levelCls) {
                    continue;
                }
                if (declaredField(t, "i", int.class) != null
                        && declaredField(t, "j", int.class) != null
                        && declaredField(t, "g", byte.class) != null) {
                    charCls = t;
                    break;
                }
            }
            if (charCls == null) {
                return;
            }
            fCharX = declaredField(charCls, "i", int.class);
            fCharY = declaredField(charCls, "j", int.class);
            fCharFacing = declaredField(charCls, "e", byte.class);
            fCharCol = declaredField(charCls, "f", byte.class);
            fCharRow = declaredField(charCls, "g", byte.class);
            fCharFromCol = declaredField(charCls, "h", byte.class);
            for (Field f : levelCls.getDeclaredFields()) {
                if (f.getType() != charCls) {
                    continue;
                }
                f.setAccessible(true);
                switch (f.getName()) {
                    case "a": fPlayer = f; break;
                    case "b": fEnemy = f; break;
                    case "c": fCreature = f; break;
                    case "d": fBoss = f; break;
                    default: break;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static byte[][] itemTable() { return objectTable(fItems); }

    public static byte[][] plateTable() { return objectTable(fPlates); }

    public static byte[][] triggerTable() { return objectTable(fTriggers); }

    /**
     * Returns -2 when the level or field is missing, leaving negative byte values from the game
     * distinct from no data.
     */
    public static int carriedLight() {
        Object level = fCarried == null ? null : currentLevel();
        if (level == null) {
            return -2;
        }
        try {
            return fCarried.getByte(level);
        } catch (Throwable ignored) {
            return -2;
        }
    }

    /**
     * Writes the level number into static int b of class q, then calls a(17, null) on class l. It
     * returns true when the call does not throw.
     */
    public static boolean jumpToLevel(int level) {
        try {
            ClassLoader loader = GameJar.loader();
            Field target = null;
            for (Field f : Class.forName("q", false, loader).getDeclaredFields()) {
                if (f.getName().equals("b") && f.getType() == int.class
                        && Modifier.isStatic(f.getModifiers())) {
                    target = f;
                }
            }
            if (target == null) {
                return false;
            }
            Method enqueue = Class.forName("l", false, loader)
                    .getDeclaredMethod("a", int.class, Object.class);
            target.setAccessible(true);
            enqueue.setAccessible(true);
            target.setInt(null, level);
            enqueue.invoke(null, 17, null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Calls the level's b(String, int) with -1; with no level, nothing is shown.
     */
    static void showMessage(String text) {
        Object level = currentLevel();
        if (level == null) {
            return;
        }
        try {
            Method m = levelCls.getDeclaredMethod("b", String.class, int.class);
            m.setAccessible(true);
            m.invoke(level, text, -1);
        } catch (Throwable ignored) {
        }
    }

    public static int levelIndex() {
        Object level = fLevelIndex == null ? null : currentLevel();
        if (level == null) {
            return -1;
        }
        try {
            return fLevelIndex.getByte(level);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Shared by the item, plate and trigger accessors; a null field or no level gives null.
     */
    private static byte[][] objectTable(Field table) {
        Object level = table == null ? null : currentLevel();
        if (level == null) {
            return null;
        }
        try {
            return (byte[][]) table.get(level);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Gives 0 unless the player stands on a grid cell of value 0 with a positive time and limit.
     * For example, time 30 and limit 120 give 0.25, and the result is capped at 1.
     */
    public static float darknessProgress() {
        Object level = currentLevel();
        if (level == null || fFearTime == null || fFearLimit == null || fPlayer == null
                || fCharRow == null || fCharCol == null) {
            return 0f;
        }
        try {
            Object player = fPlayer.get(level);
            byte[][] grid = (byte[][]) fGrid.get(level);
            if (player == null || grid == null) {
                return 0f;
            }
            byte row = fCharRow.getByte(player);
            byte col = fCharCol.getByte(player);
            if (row < 0 || row >= grid.length || col < 0 || col >= grid[row].length
                    || grid[row][col] != 0) {
                return 0f;
            }
            int time = fFearTime.getInt(level);
            int limit = fFearLimit.getInt(level);
            if (time <= 0 || limit <= 0 || limit > NO_DARKNESS_DAMAGE) {
                return 0f;
            }
            return Math.min(1f, (float) time / limit);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    public static int interactableCount() {
        Object level = currentLevel();
        if (level == null || fInterCount == null) {
            return 0;
        }
        try {
            return fInterCount.getByte(level);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The slot is narrowed to a byte before the level's a(byte) method is called; -1 on any
     * failure.
     */
    public static int npcSpriteId(int slot) {
        Object level = currentLevel();
        if (level == null || mNpcSpriteId == null) {
            return -1;
        }
        try {
            return (Integer) mNpcSpriteId.invoke(level, (byte) slot);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Kind 0 to 3 selects player, enemy, creature or boss, and any other kind gives null. It
     * returns {x, y, facing, column, row}, where a missing column or row field falls back to pixel
     * / 16.
     */
    public static int[] actor(int kind) {
        Field chField = kind == 0 ? fPlayer : kind == 1 ? fEnemy
                : kind == 2 ? fCreature : kind == 3 ? fBoss : null;
        if (chField == null || fCharX == null || fCharY == null) {
            return null;
        }
        Object level = currentLevel();
        if (level == null) {
            return null;
        }
        try {
            Object ch = chField.get(level);
            if (ch == null) {
                return null;
            }
            int x = fCharX.getInt(ch);
            int y = fCharY.getInt(ch);
            byte face = fCharFacing == null ? 0 : fCharFacing.getByte(ch);
            int col = fCharCol == null ? x / 16 : fCharCol.getByte(ch);
            int row = fCharRow == null ? y / 16 : fCharRow.getByte(ch);
            return new int[]{x, y, face, col, row};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing, so resolvePlayer can probe candidate types.
     */
    private static Field declaredField(Class<?> owner, String name, Class<?> type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Throws when no match exists, which makes init fail as a whole.
     */
    private static Method findGetter(Class<?> owner, String name, Class<?> returnType) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && method.getReturnType() == returnType
                    && method.getParameterTypes().length == 0) {
                return method;
            }
        }
        throw new RuntimeException("method not found: " + name);
    }

    /**
     * Matches name and type on the level class and throws when absent. init uses it for required
     * fields so their absence sets failed.
     */
    private static Field field(String name, Class<?> type) {
        for (Field field : levelCls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new RuntimeException("field not found: " + name + " " + type);
    }

    private static Field fieldOrNull(String name, Class<?> type) {
        try {
            return field(name, type);
        } catch (Throwable ignore) {
            return null;
        }
    }
}
