package peltavo.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;

import javax.microedition.lcdui.Canvas;

/**
 * The game's input as a set of named actions, each translated to the key code
 * the canvas takes.
 */
public final class GameInput {

    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int PRIMARY = 4;
    public static final int CANCEL = 5;

    /** Whether a gamepad is in use. */
    public static boolean gamepad;

    private static final String PREFS = "Controls";

    /** The code the canvas gets for each action from UP to PRIMARY. */
    private static final int[] CODES = {19, 20, 21, 22, -5};

    /** The default key for each action. */
    private static final int[] DEFAULT_KEYS = {Input.Keys.W, Input.Keys.S, Input.Keys.A, Input.Keys.D,
            Input.Keys.E, Input.Keys.Q};

    /** The code that opens the pause menu in a level. */
    private static final int PAUSE_CODE = -6;

    /**
     * At most this many Primary taps per skip.
     */
    private static final int SKIP_LIMIT = 64;

    /** The key bound to each action, loaded on first use. */
    private static int[] keys;
    /** The action waiting for its next key, -1 when none. */
    private static int capturing = -1;

    private GameInput() {
    }

    /** The keys for each action, the ones saved before read over the defaults. */
    private static int[] keys() {
        // Loaded once. Each action reads "key" plus its index, falling back to its default when
        // nothing was saved.
        if (keys == null) {
            keys = DEFAULT_KEYS.clone();
            Preferences prefs = Gdx.app.getPreferences(PREFS);
            for (int i = 0; i < keys.length; i++) {
                keys[i] = prefs.getInteger("key" + i, keys[i]);
            }
        }
        return keys;
    }

    private static void save() {
        Preferences prefs = Gdx.app.getPreferences(PREFS);
        // Writes every action, so a swap made by bind is stored for both actions it touched.
        for (int i = 0; i < keys.length; i++) {
            prefs.putInteger("key" + i, keys[i]);
        }
        prefs.flush();
    }

    /** The action a key triggers, the fixed keys first, -1 for none. */
    private static int action(int key) {
        int fixed = fixedAction(key);
        if (fixed >= 0) {
            return fixed;
        }
        int[] bound = keys();
        for (int i = 0; i < bound.length; i++) {
            if (bound[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /** A key pressed; while capturing, the key is bound instead of pressed. */
    public static boolean keyDown(int key) {
        // While capturing, every key is swallowed. A fixed key other than Back or Escape is
        // ignored and leaves the capture running.
        if (capturing >= 0) {
            // Back or Escape cancels the capture; fixed keys can't be bound.
            if (key == Input.Keys.BACK || key == Input.Keys.ESCAPE) {
                capturing = -1;
            } else if (fixedAction(key) < 0) {
                bind(capturing, key);
                capturing = -1;
            }
            return true;
        }
        // Fixed keys win over bindings, so a saved binding to an arrow, Space or Enter key still
        // acts as its fixed action.
        int action = action(key);
        if (action >= 0) {
            press(action);
            return true;
        }
        return false;
    }

    public static boolean keyUp(int key) {
        int action = action(key);
        if (action >= 0) {
            release(action);
            return true;
        }
        return false;
    }

    /** Puts a key on an action, the one that had it gets the action's old key. */
    private static void bind(int action, int key) {
        int[] bound = keys();
        for (int i = 0; i < bound.length; i++) {
            if (bound[i] == key) {
                bound[i] = bound[action];
            }
        }
        bound[action] = key;
        save();
    }

    /** Taking the next key the player presses for it. */
    static void capture(int action) {
        // Takes an action index from UP to CANCEL; -1 is the "none" value.
        capturing = action;
    }

    static void stopCapture() {
        capturing = -1;
    }

    static boolean capturing(int action) {
        return capturing == action;
    }

    /** The name of the key bound to the action. */
    static String keyName(int action) {
        // The action must be an index from UP to CANCEL.
        return Input.Keys.toString(keys()[action]);
    }

    static void resetKeys() {
        // A fresh copy, so later binds never write into DEFAULT_KEYS.
        keys = DEFAULT_KEYS.clone();
        save();
    }

    /**
     * CODES has no entry for CANCEL, so it has to be routed to cancel() before CODES is indexed.
     */
    public static void press(int action) {
        if (action == CANCEL) {
            cancel();
        } else {
            Canvas.dispatchKeyPressed(CODES[action]);
        }
    }

    public static void release(int action) {
        // Cancel is handled entirely on press.
        if (action != CANCEL) {
            Canvas.dispatchKeyReleased(CODES[action]);
        }
    }

    private static void cancel() {
        // Checked in this order. An open overlay takes Cancel before the level's pause, and
        // outside levels and cutscenes Cancel acts as a Primary tap.
        if (MenuOverlay.active()) {
            // Shut the overlay.
            Canvas.dispatchKeyPressed(111);
            Canvas.dispatchKeyReleased(111);
        } else if (GameBridge.inLevel()) {
            Canvas.dispatchKeyPressed(PAUSE_CODE);
            Canvas.dispatchKeyReleased(PAUSE_CODE);
        } else if (GameBridge.inCutscene()) {
            skipCutscene();
        } else {
            Canvas.dispatchKeyPressed(CODES[PRIMARY]);
            Canvas.dispatchKeyReleased(CODES[PRIMARY]);
        }
    }

    /** Advances the cutscene while one is pending, at most SKIP_LIMIT times. */
    static void skipCutscene() {
        // SKIP_LIMIT bounds the loop in case pendingCutscene() stays true.
        for (int i = 0; i < SKIP_LIMIT && GameBridge.pendingCutscene(); i++) {
            Canvas.dispatchKeyPressed(CODES[PRIMARY]);
            Canvas.dispatchKeyReleased(CODES[PRIMARY]);
        }
    }

    /** Keys that always trigger the same action and can't be rebound, -1 for others. */
    private static int fixedAction(int key) {
        switch (key) {
            case Input.Keys.UP:
                return UP;
            case Input.Keys.DOWN:
                return DOWN;
            case Input.Keys.LEFT:
                return LEFT;
            case Input.Keys.RIGHT:
                return RIGHT;
            case Input.Keys.SPACE:
            case Input.Keys.ENTER:
                return PRIMARY;
            case Input.Keys.BACK:
            case Input.Keys.ESCAPE:
                return CANCEL;
            default:
                return -1;
        }
    }
}
