package peltavo.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Touch controls drawn over a running game: a floating D-pad on the left, an action
 * button on the right, a skip button during cutscenes, and an FPS readout.
 * Key codes handed to {@link GameInput}: 0 up, 1 down, 2 left, 3 right, 4 action.
 */
public final class GameControls {

    /** Size of the stick, as a fraction of the unit. */
    private static final float REACH = 0.11f;
    /** Dead zone, as a fraction of the unit. */
    private static final float DEAD_ZONE = 0.035f;
    /** Picking a different axis must be clearly the dominant one, by this ratio, so a
     *  finger drifting along a diagonal doesn't flicker between two directions. */
    private static final float STICKY = 1.1f;
    /** Alpha of the pad on a wide screen while no finger is on it. */
    private static final float RESTING_ALPHA = 0.35f;

    private static final int NONE = 0, LEVEL = 1, CUTSCENE = 2;

    /** How far the nub can be dragged from its base, as a fraction of the unit. */
    private static final float TRAVEL = 0.08f;

    /** How long the expanding ring lasts after an action tap. */
    private static final float TAP_RING_SECONDS = 0.30f;

    private static Texture padArt, nubArt, buttonArt, handArt, skipArt;

    private static int mode = NONE;
    /** Which pointer drives the stick, or -1. */
    private static int stickPointer = -1;
    private static int actionPointer = -1;
    /** Where the stick finger first landed, in screen pixels. */
    private static float originX, originY;
    /** Accumulated drag from the base, in pixels. The base stays put for the whole press. */
    private static float tiltX, tiltY;
    /**
     * The finger's position at the previous poll. steer adds only the change since then.
     */
    private static float lastX, lastY;
    /**
     * The direction held in GameInput, or -1. Only setDirection changes it, so presses and
     * releases stay paired.
     */
    private static int direction = -1;
    /** Seconds since the last action tap, for the confirmation ring. */
    private static float tapTime = 1;
    private static float tapX, tapY;

    private static final int MAX_POINTERS = 10;
    /**
     * Touch state from the previous poll. A pointer counts as a new press only on the frame it
     * goes from up to down, so a held finger never claims the stick or the action twice.
     */
    private static final boolean[] down = new boolean[MAX_POINTERS];

    private static final float SIDE_X = 0.25f;
    private static final int COLOR_IDLE = 0x6A6A6A;

    private GameControls() {}

    /** Whether a cutscene was skipped too recently for a tap to count. */
    static boolean justSkipped() {
        // Wall-clock milliseconds. A tap within 400 ms of a skip is swallowed.
        return System.currentTimeMillis() - skippedAt < SKIP_TAP_GUARD_MS;
    }

    /** Whether this device is one worth drawing controls for. */
    static boolean touchDevice() {
        Application.ApplicationType t = Gdx.app.getType();
        return t == Application.ApplicationType.Android || t == Application.ApplicationType.iOS;
    }

    private static final float MAX_UNIT_DP = 420f;
    private static final float SKIP_W = 0.32f;

    /**
     * At most one direction is held. The old one is released before the new one is pressed, and an
     * unchanged direction is a no-op, so nothing is re-pressed each frame.
     */
    private static void setDirection(int dir) {
        if (dir == direction) return;
        if (direction >= 0) GameInput.release(direction);
        if (dir >= 0) GameInput.press(dir);
        direction = dir;
    }

    /**
     * The hit box matches the drawn button, SKIP_W units wide and half as tall. Example: unit 400
     * gives a 128 × 64 px box.
     */
    private static boolean onSkip(float x, float y) {
        float u = unit();
        return Math.abs(x - rightX()) < u * SKIP_W / 2 && Math.abs(y - controlsY()) < u * SKIP_W / 4;
    }
    private static long skippedAt;
    /** A skip is a single press, so the touch that skipped a scene could still be read as
     *  a tap on what comes next. */
    private static final long SKIP_TAP_GUARD_MS = 400;

    /** Size unit for the controls: the screen width, capped at MAX_UNIT_DP
     *  density-independent pixels. */
    private static float unit() {
        // Example: a 1080 px wide screen at density 3 gives min(1080, 1260) = 1080. At density 2
        // it gives 840.
        return Math.min(Gdx.graphics.getWidth(),
                Gdx.graphics.getDensity() * MAX_UNIT_DP);
    }

    /** X of the right-hand controls, a quarter unit in from the right edge. */
    private static float rightX() {
        return Gdx.graphics.getWidth() - unit() * SIDE_X;
    }

    /**
     * Scaled art, hence linear filtering. It is loaded lazily by renderHud.
     */
    private static Texture art(String name) {
        Texture t = new Texture(Gdx.files.internal("controls/" + name + ".png"));
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return t;
    }

    /** Whether the controls should be here at all. True on touch devices for both the level and
     *  cutscene screens. The skip button only draws in {@link #CUTSCENE} mode. */
    public static boolean active() {
        return touchDevice() && (GameBridge.inLevel() || GameBridge.inCutscene());
    }

    /** Top of the band the controls sit in, in screen pixels. */
    private static float controlsTop() {
        float screenH = Gdx.graphics.getHeight();
        // Example: height 2000, game bottom 1400 and unit 1000 leave a 600 px band, at least 400,
        // so the controls start at 1400. Otherwise they start at 1200.
        float gameH = Graphics.gameBottom();
        // The controls move into the band under the game when there is room for them there.
        return screenH - gameH >= unit() * 0.4f ? gameH : screenH * 0.6f;
    }

    private static float controlsY() {
        float screenH = Gdx.graphics.getHeight();
        // y grows downward, so max keeps the controls no higher than 0.45 unit above the bottom.
        // Example: height 2000, top 1400 and unit 1000 give max(1700, 1550) = 1700.
        return Math.max((controlsTop() + screenH) / 2, screenH - unit() * 0.45f);
    }

    /** Reads the touch pointers once per frame and turns them into key presses. */
    public static void poll() {
        int was = mode;
        mode = GameBridge.inLevel() ? LEVEL : GameBridge.inCutscene() ? CUTSCENE : NONE;
        // A mode change releases the stick and action keys before this frame's touches are read,
        // so no key stays held across screens.
        if (mode != was) reset();

        float w = Gdx.graphics.getWidth();
        for (int p = 0; p < MAX_POINTERS; p++) {
            boolean touched = Gdx.input.isTouched(p);
            boolean justDown = touched && !down[p];
            down[p] = touched;
            if (!justDown) continue;
            float x = Gdx.input.getX(p), y = Gdx.input.getY(p);

            if (mode == LEVEL && x < w / 2 && stickPointer < 0) {
                stickPointer = p;
                originX = x; originY = y;
                lastX = x; lastY = y;
                tiltX = 0; tiltY = 0;
            } else if (mode == LEVEL && x >= w / 2 && actionPointer < 0
                    && (Graphics.wide() ? !GameHud.onPause(x, y) : y >= controlsTop())) {
                actionPointer = p;
                tapX = x; tapY = y; tapTime = 0;
                GameInput.press(GameInput.PRIMARY);
            } else if (mode == CUTSCENE && onSkip(x, y)) {
                // The time is recorded before skipping so that justSkipped also covers this same
                // touch.
                skippedAt = System.currentTimeMillis();
                GameInput.skipCutscene();
            }
        }

        // This runs after new touches are claimed, so a stick press that starts this frame steers
        // at once. Its tilt is zero, inside the dead zone, so no direction is pressed yet.
        if (stickPointer >= 0) {
            if (Gdx.input.isTouched(stickPointer)) {
                steer(Gdx.input.getX(stickPointer), Gdx.input.getY(stickPointer));
            } else {
                stickPointer = -1;
                setDirection(-1);
            }
        }
        if (actionPointer >= 0 && !Gdx.input.isTouched(actionPointer)) {
            actionPointer = -1;
            GameInput.release(GameInput.PRIMARY);
        }
    }

    private static void steer(float x, float y) {
        // The nub follows the finger from wherever it landed, not from where the pad is.
        tiltX += x - lastX;
        tiltY += y - lastY;
        lastX = x;
        lastY = y;
        // Clamping the accumulated tilt itself means pulling back turns the stick at once, without
        // first undoing the overshoot. Example: unit 1000 gives a reach of 80 px, so a tilt of
        // (120, 90), length 150, becomes (64, 48).
        float len = (float) Math.sqrt(tiltX * tiltX + tiltY * tiltY);
        float reach = unit() * TRAVEL;
        if (len > reach) {
            tiltX *= reach / len;
            tiltY *= reach / len;
        }
        float nx = tiltX, ny = tiltY;

        float ax = Math.abs(nx), ay = Math.abs(ny);
        // Smaller dead zone while a direction is already held.
        float dead = unit() * DEAD_ZONE * (direction >= 0 ? 0.6f : 1f);
        if (Math.max(ax, ay) < dead) { setDirection(-1); return; }

        int want;
        // With nothing held, the larger axis wins. With a direction held, its axis is kept unless
        // the other axis is larger by STICKY. Example: holding right, ax 50 and ay 54 stays
        // horizontal, since 55 > 54, but ay 56 turns vertical.
        boolean predominantlyX = direction < 0 ? ax > ay
                : (direction == GameInput.LEFT || direction == GameInput.RIGHT);
        if (predominantlyX ? ax * STICKY > ay : ax > ay * STICKY) {
            want = nx < 0 ? GameInput.LEFT : GameInput.RIGHT;
        } else {
            want = ny < 0 ? GameInput.UP : GameInput.DOWN;
        }
        setDirection(want);
    }

    public static void reset() {
        stickPointer = -1;
        setDirection(-1);
        if (actionPointer >= 0) {
            actionPointer = -1;
            GameInput.release(GameInput.PRIMARY);
        }
    }

    public static void renderHud(Graphics g) {
        float u = unit();
        Font font = MenuTheme.bold();
        BitmapFont bf = font.getBitmapFont();
        // The shared font's scale is changed below, so it is saved here and restored in the
        // finally block.
        float keptX = bf.getData().scaleX, keptY = bf.getData().scaleY;
        // Text scale, relative to the font's cap height.
        float scale = 0.04f * u / (bf.getCapHeight() * 4);
        synchronized (Font.TEXT_LOCK) {
            Graphics.beginHud();
            try {
                g.setFont(font);
                if (mode == LEVEL) {
                    if (padArt == null) {
                        padArt = art("stick_pad");
                        nubArt = art("stick_nub");
                        buttonArt = art("button");
                        handArt = art("icon_hand");
                    }
                    float r = unit() * REACH;
                    // While pressed, the pad is centred where the finger landed. Otherwise it
                    // rests a quarter unit in from the left safe inset.
                    float baseX = stickPointer >= 0 ? originX
                            : Gdx.graphics.getSafeInsetLeft() + u * SIDE_X;
                    float baseY = stickPointer >= 0 ? originY : controlsY();
                    // The nub sits 0.6 r toward the held direction, not at the finger's real tilt.
                    float nx = baseX + (direction == GameInput.LEFT ? -r
                            : direction == GameInput.RIGHT ? r : 0) * 0.6f;
                    float ny = baseY + (direction == GameInput.UP ? -r
                            : direction == GameInput.DOWN ? r : 0) * 0.6f;
                    float alpha = stickPointer >= 0 || !Graphics.wide() ? 1 : RESTING_ALPHA;
                    Graphics.drawHud(padArt, baseX, baseY, r * 2.8f, r * 2.8f, COLOR_IDLE, alpha);
                    Graphics.drawHud(nubArt, nx, ny, r * 1.3f, r * 1.3f,
                            direction >= 0 ? 0xAA1E1E : COLOR_IDLE, alpha);

                    // On a wide screen the whole right half acts as the action button, so
                    // only a ring where it was tapped is drawn.
                    if (Graphics.wide()) {
                        // Advanced only in wide level mode. It starts at 1, so no ring shows
                        // before the first tap.
                        tapTime += Gdx.graphics.getDeltaTime();
                        if (tapTime < TAP_RING_SECONDS) {
                            // Example: the ring grows from 0.1 to 0.2 unit over the 0.3 seconds.
                            float sz = u * (tapTime * 0.1f / TAP_RING_SECONDS + 0.1f);
                            Graphics.drawHud(buttonArt, tapX, tapY, sz, sz, 0xAA1E1E);
                        }
                    } else {
                    int actionColor = actionPointer >= 0 ? 0xAA1E1E : COLOR_IDLE;
                    float a = u * 0.26f;
                    Graphics.drawHud(buttonArt, rightX(), controlsY(), a, a, actionColor);
                    Graphics.drawHud(handArt, rightX(), controlsY(), a / 2, a / 2, actionColor);
                    } // !wide
                } else if (mode == CUTSCENE) {
                    Texture skipT = skipArt;
                    if (skipT == null) {
                        skipT = skipArt = art("button_wide");
                    }
                    float a = u * SKIP_W;
                    float skipX = rightX(), skipY = controlsY();
                    Graphics.drawHud(skipT, skipX, skipY, a, a / 2, COLOR_IDLE);
                    bf.getData().setScale(scale);
                    g.setColor(COLOR_IDLE);
                    g.drawString("Skip", Math.round(rightX()), Math.round(controlsY()),
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                // Frame rate in the corner.
                bf.getData().setScale(scale * 0.6f);
                g.setColor(0x8C8C8C);
                String fps = Gdx.graphics.getFramesPerSecond() + " FPS";
                int fpsInset = (int) (0.04f * u);
                // On a wide screen the readout sits at the bottom left, otherwise near the top.
                g.drawString(fps, Gdx.graphics.getSafeInsetLeft() + fpsInset, Graphics.wide()
                                ? Gdx.graphics.getHeight() - fpsInset : (int) (u * 0.09f),
                        Graphics.LEFT | Graphics.VCENTER);
            } finally {
                // Runs even if drawing throws, so the font scale and HUD state always come back.
                bf.getData().setScale(keptX, keptY);
                Graphics.endHud();
            }
        }
    }
}
