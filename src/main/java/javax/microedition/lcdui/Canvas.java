package javax.microedition.lcdui;

import peltavo.menu.GameBridge;
import peltavo.menu.GameControls;
import peltavo.menu.GameHud;
import peltavo.menu.LightBridge;
import peltavo.menu.MenuOverlay;

/**
 * The game's screen. The render loop paints the shown Canvas into the game frame every
 * frame, then draws the frame and the runner's overlays on the screen; the runner's input
 * arrives here and goes to the overlays first, then to the game.
 */
public abstract class Canvas extends Displayable {

    public static final int UP = 1;
    public static final int DOWN = 6;
    public static final int LEFT = 2;
    public static final int RIGHT = 5;
    public static final int FIRE = 8;

    /** How long serviceRepaints waits for a paint, so a stopped render loop can't hold the game. */
    private static final long SERVICE_WAIT_MS = 200;

    /** Counts the frames painted; serviceRepaints waits on it. */
    private static final Object PAINTS = new Object();
    private static long painted;
    private static boolean pending;
    private static volatile Thread renderThread;
    private static Graphics frame;

    protected Canvas() {
    }

    protected abstract void paint(Graphics g);

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    /** The screen is painted every frame; a request only marks that the game waits for one. */
    public final void repaint() {
        synchronized (PAINTS) {
            pending = true;
        }
    }

    /**
     * Waits until a requested repaint has been painted; on the render thread, or with none
     * requested, there is nothing to wait for.
     */
    public final void serviceRepaints() {
        if (Thread.currentThread() == renderThread) {
            return;
        }
        synchronized (PAINTS) {
            if (!pending) {
                return;
            }
            long target = painted + 1;
            long until = System.currentTimeMillis() + SERVICE_WAIT_MS;
            for (long left = SERVICE_WAIT_MS; painted < target && left > 0;
                    left = until - System.currentTimeMillis()) {
                try {
                    PAINTS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The game action of a key: arrows and 2/4/6/8 move, fire, Enter, Space and 5 fire. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case 19: case '2': return UP;
            case 20: case '8': return DOWN;
            case 21: case '4': return LEFT;
            case 22: case '6': return RIGHT;
            case -5: case 62: case 66: case '5': return FIRE;
            default: return 0;
        }
    }

    public int getWidth() {
        return Graphics.VIRTUAL_WIDTH;
    }

    public int getHeight() {
        return Graphics.VIRTUAL_HEIGHT;
    }

    // ------------------------------------------------------------------
    // The render loop
    // ------------------------------------------------------------------

    /** Paints the game frame and shows it with the overlays, once a frame on the GL thread. */
    public static void renderFrame(Graphics screen) {
        renderThread = Thread.currentThread();
        MenuOverlay.applyPending();
        MenuOverlay.keepSplash();
        LightBridge.syncView();
        LightBridge.LightState level = LightBridge.read();
        Graphics.playAreaH = level != null ? level.playH : Graphics.VIRTUAL_HEIGHT;
        boolean popup = GameBridge.popupLevel() != null;
        // The game's overlay screen draws only when asked; the frame is drawn over each time.
        if (GameBridge.inOverlay()) {
            GameBridge.keepOverlay();
        }

        if (frame == null) {
            frame = new Graphics();
        }
        // Enhanced lighting draws a level shown (running, paused or under a popup) through the
        // bands: its floor full bright, the light worked out before the paint.
        boolean shaders = Graphics.lightingEnabled && Graphics.lightShaders();
        boolean lit = shaders && level != null;
        if (shaders) {
            LightBridge.flattenFloor(lit ? level.playerRow : -1, lit ? level.playerCol : -1);
        } else {
            LightBridge.restoreFloor();
            LightBridge.rebakeRestoredFloor();
        }
        if (lit) {
            LightBridge.normalizeIdlePlayerColumn();
            LightEngine.render(level);
            Graphics.floorDone = false;
            SceneCompositor.begin();
        } else {
            Graphics.beginFrame();
        }
        try {
            frame.reset();
            Canvas canvas = Display.canvas();
            // Menus over a paused level show the level, not the game's own menu screen.
            if (MenuOverlay.showsGame()) {
                LightBridge.renderPausedLevel(frame);
            } else if (canvas != null) {
                canvas.paint(frame);
            }
            if (lit) {
                SceneCompositor.end();
                SceneCompositor.composite(Graphics.gameFbo);
                // The HUD goes over the lit scene.
                Graphics.beginFrame();
            }
            frame.reset();
            GameHud.renderLevel(frame);
            if (popup) {
                GameHud.renderBox(frame);
            }
        } finally {
            if (SceneCompositor.active()) {
                SceneCompositor.end();
            } else {
                Graphics.endFrame();
            }
            synchronized (PAINTS) {
                painted++;
                pending = false;
                PAINTS.notifyAll();
            }
        }

        boolean wide = Graphics.wide();
        if (wide) {
            Graphics.beginWide();
        } else {
            Graphics.beginVirtual();
        }
        try {
            Graphics.showScene();
            if (wide && MenuOverlay.active()) {
                MenuOverlay.renderWide(screen);
            } else if (wide && level != null) {
                Graphics.wideOrigin(0, 0);
                GameHud.renderWide(screen, popup);
            } else if (!wide) {
                MenuOverlay.render(screen);
            }
        } finally {
            Graphics.leave();
        }
        if (GameControls.active()) {
            GameControls.poll();
            GameControls.renderHud(screen);
        } else {
            GameControls.reset();
        }
    }

    // ------------------------------------------------------------------
    // Input, on the GL thread
    // ------------------------------------------------------------------

    /** A key: an open menu overlay takes it first. */
    public static void dispatchKeyPressed(int keyCode) {
        if (MenuOverlay.active() && MenuOverlay.keyPressed(keyCode)) {
            return;
        }
        Canvas canvas = Display.canvas();
        if (canvas != null) {
            canvas.keyPressed(keyCode);
        }
    }

    public static void dispatchKeyReleased(int keyCode) {
        Canvas canvas = Display.canvas();
        if (canvas != null && !MenuOverlay.consumesInput()) {
            canvas.keyReleased(keyCode);
        }
    }

    /** Mouse wheel steps, for the menus. */
    public static void dispatchScroll(int amount) {
        if (amount != 0 && MenuOverlay.active()) {
            MenuOverlay.scroll(amount);
        }
    }

    /** The mouse pointer moved, in screen pixels. */
    public static void dispatchHover(int x, int y) {
        if (MenuOverlay.active()) {
            MenuOverlay.hover(x, y);
        }
    }

    /** A tap in screen pixels; true when the menus or the HUD took it. */
    public static boolean dispatchTap(int x, int y) {
        if (MenuOverlay.active()) {
            MenuOverlay.tap(x, y);
            return true;
        }
        return GameHud.tap(x, y);
    }

    /** A vertical drag in screen pixels; true when a menu scrolled by it. */
    public static boolean dispatchPan(float deltaY) {
        if (MenuOverlay.active()) {
            MenuOverlay.pan(deltaY);
            return true;
        }
        return false;
    }
}
