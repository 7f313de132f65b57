/*
 * Drives one running desktop program, shared by every test, through a ward's play and checks both
 * game state read through GameBridge and LightBridge and the pixels of captured frames. Helpers
 * find where the screen changed after a level field is set by reflection, look for long lines of a
 * colour, read the raw game frame, and feed touch input through proxies in place of Gdx.app and
 * Gdx.input. Tests that resize the window or change the view restore them in a finally block.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import peltavo.desktop.DesktopRun;

/** Playing a ward: the HUD, popups, captions, the expanded view, the pad and the touch controls. */
public class LevelTest {

    /**
     * Started once and shared, so each test begins from whatever state the one before left, which
     * is why every test first opens its own ward or level.
     */
    private static DesktopRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new DesktopRun(Files.createTempDirectory("level").toFile(),
                new File("target/game.jar"));
        assertTrue(DesktopRun.until(GameBridge::inOverlay));
        run.keys(Keys.E);
        assertTrue(DesktopRun.until(() -> GameBridge.currentMenuId() == 0));
    }

    /**
     * Index 3 of the first actor's data is used as the player's column; with no actor yet it gives
     * -1, so the waits in the tests keep polling instead of failing on null.
     */
    private static int column() {
        int[] player = LightBridge.actor(0);
        return player == null ? -1 : player[3];
    }

    /** Whether a row of the frame holds a line of the colour over 150 game pixels long. */
    private static boolean rule(int rgb) throws Exception {
        Pixmap frame = run.frame();
        int longest = 0;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0, run = 0; x < frame.getWidth(); x++) {
                // getPixel gives RGBA8888, so the shift drops alpha; a pixel matches when its
                // channel differences sum below 24, e.g. 0xB01E1E against 0xAA1E1E sums to 6.
                int p = frame.getPixel(x, y) >>> 8;
                run = Math.abs((p >> 16) - (rgb >> 16)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255))
                        + Math.abs((p & 255) - (rgb & 255)) < 24 ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        }
        frame.dispose();
        // The frame is in window pixels, so the 150 game pixels are scaled; at scale 2 the line
        // must be over 300 pixels.
        return longest > 150 * DesktopRun.scale();
    }

    /**
     * Where the screen changed, in game pixels of the wide frame, when the level's field took
     * the value.
     */
    private static int[] changed(String field, Object value) throws Exception {
        Pixmap before = run.frame();
        Object level = LightBridge.currentLevel();
        // The field is set on the live level object between the two captures, so any pixel that
        // differs is put down to this field.
        Field f = level.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(level, value);
        Pixmap after = run.frame();
        float s = DesktopRun.scale();
        // Left, top, right, bottom. If no pixel differs it stays as set, left above right, which
        // within rejects.
        int[] box = {9999, 9999, -1, -1};
        for (int y = 0; y < after.getHeight(); y++) {
            for (int x = 0; x < after.getWidth(); x++) {
                if (before.getPixel(x, y) != after.getPixel(x, y)) {
                    box = new int[] {Math.min(box[0], x), Math.min(box[1], y),
                        Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        before.dispose();
        after.dispose();
        return new int[] {(int) (box[0] / s), (int) (box[1] / s), (int) (box[2] / s),
            (int) (box[3] / s)};
    }

    private static void within(String what, int[] box, int left, int top, int right,
            int bottom) {
        assertTrue(what + " " + java.util.Arrays.toString(box), box[0] <= box[2] && box[0] >= left
                && box[1] >= top && box[2] < right && box[3] < bottom);
    }

    /** The game frame, bottom row first. */
    private static Pixmap gameFrame() throws Exception {
        return run.gl(() -> {
            Gdx.app.getApplicationListener().render();
            Graphics.gameFbo.begin();
            Pixmap frame = Pixmap.createFromFrameBuffer(0, 0, Graphics.FBO_W, Graphics.FBO_H);
            Graphics.gameFbo.end();
            return frame;
        });
    }

    @Test
    public void hudShowsHealthKeysSavedAndObjectiveAndItsPauseButtonPauses() throws Exception {
        run.ward(2);
        // The corners of the wide window.
        int w = Graphics.wideWidth();
        // The upright checks below give each field a value different from the one set here, since
        // a repeated value would change no pixel and leave the box empty.
        within("health", changed("A", (byte) 1), 0, 0, w / 2, 40);
        within("keys", changed("E", (byte) 5), w / 2, 0, w, 40);
        within("saved", changed("H", (byte) 1), w / 2, 0, w, 40);
        within("objective", changed("v", 24), 0, 250, 200, 320);
        // A click on the pause button. With View Original the card is as wide as the scene and
        // hides most of it, but the paused level stays drawn in the game frame under the card.
        Pixmap playing = gameFrame();
        InputProcessor input = run.input();
        // The pause button's spot, 24 game pixels left of the right edge and 21 down, in window
        // pixels; at scale 2 with w 400 that is 752, 42.
        int px = Math.round((w - 24) * DesktopRun.scale()), py = Math.round(21 * DesktopRun.scale());
        // recorded lists the codes sent to the game, a release written as the complement of its
        // code, so ~-6 is 5.
        assertEquals("released", List.of(-6, ~-6), run.recorded(() -> {
            input.touchDown(px, py, 0, 0);
            input.touchUp(px, py, 0, 0);
        }));
        run.click(w - 24, 21);
        assertTrue(DesktopRun.until(() -> GameBridge.currentMenuId() == 0));
        assertTrue(GameBridge.canContinue());
        Pixmap paused = gameFrame();
        int differ = 0;
        // With the bottom row first, the last 270*4 rows are the top of the picture; every second
        // pixel each way is compared, and none may differ.
        for (int y = Graphics.FBO_H - 270 * 4; y < Graphics.FBO_H; y += 2) {
            for (int x = 0; x < Graphics.FBO_W; x += 2) {
                differ += playing.getPixel(x, y) != paused.getPixel(x, y) ? 1 : 0;
            }
        }
        playing.dispose();
        paused.dispose();
        assertEquals("the paused level", 0, differ);
        run.keys(Keys.ENTER);
        assertTrue(DesktopRun.until(GameBridge::inLevel));
        // The strip under the board of an upright window, beside the item box.
        run.gl(() -> Gdx.graphics.setWindowedMode(480, 720));
        try {
            assertTrue(DesktopRun.until(() -> !Graphics.wide()));
            within("health", changed("A", (byte) 2), 0, 270, 120, 295);
            within("keys", changed("E", (byte) 3), 120, 270, 240, 295);
            within("saved", changed("H", (byte) 2), 120, 270, 240, 295);
            within("objective", changed("v", 23), 30, 295, 240, 320);
        } finally {
            run.gl(() -> Gdx.graphics.setWindowedMode(800, 600));
            assertTrue(DesktopRun.until(Graphics::wide));
        }
    }

    @Test
    public void controlsHintPopsUpOverTheLevelAndAClickDismissesIt() throws Exception {
        run.ward(0);
        assertTrue(DesktopRun.until(GameBridge::inPopup));
        assertTrue(String.join(" ", GameBridge.popupLines()).contains("Interact: E. Pause: Esc."));
        assertTrue("shown", rule(0xAA1E1E));
        run.click(Graphics.wideWidth() / 2f, 160);
        assertTrue(DesktopRun.until(GameBridge::inLevel));
        assertFalse("dismissed", rule(0xAA1E1E));
    }

    @Test
    public void cutsceneCaptionsShowAndPrimaryStepsThroughThem() throws Exception {
        LightBridge.jumpToLevel(0);
        assertTrue(DesktopRun.until(() -> GameBridge.caption() != null));
        // Texts 36 and 37 are the two captions in order; a second Enter past the last caption
        // leaves the cutscene for play.
        assertEquals(GameBridge.text(36), GameBridge.caption());
        assertTrue("shown", rule(0x4A0000));
        run.keys(Keys.ENTER);
        assertTrue(DesktopRun.until(() -> GameBridge.text(37).equals(GameBridge.caption())));
        run.keys(Keys.ENTER);
        assertTrue("skipped", DesktopRun.until(GameBridge::inLevel));
    }

    @Test
    public void expandedViewWidensTheSceneEachZoomStepNarrowsItAndTheCameraFollows()
            throws Exception {
        run.ward(1);
        run.keys(Keys.ESCAPE);
        assertTrue(DesktopRun.until(() -> GameBridge.currentMenuId() == 0));
        run.keys(Keys.DOWN, Keys.DOWN, Keys.ENTER);
        assertTrue(DesktopRun.until(() -> GameBridge.currentMenuId() == 2));
        try {
            // View: Expanded, then the zoom steps Near and Closer.
            run.keys(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.ENTER);
            int last = 240;
            // Step 0 presses nothing and expects Expanded to widen past 240; steps 1 and 2 each
            // move one zoom step and expect a narrower scene.
            for (int step = 0; step < 3; step++) {
                run.keys(step == 1 ? new int[] {Keys.DOWN, Keys.RIGHT}
                        : step == 2 ? new int[] {Keys.RIGHT} : new int[0]);
                int before = last;
                boolean wider = step == 0;
                assertTrue("zoom " + step, DesktopRun.until(() -> wider
                        ? Graphics.VIRTUAL_WIDTH > before : Graphics.VIRTUAL_WIDTH < before));
                last = Graphics.VIRTUAL_WIDTH;
                // The ward's left wall stays at the scene's left edge, the player beside it.
                assertEquals("camera", last / 2 - 8, LightBridge.read().camX);
            }
            run.keys(Keys.LEFT, Keys.LEFT, Keys.ESCAPE);
            assertTrue(DesktopRun.until(() -> GameBridge.currentMenuId() == 0));
            run.keys(Keys.ENTER);
            assertTrue(DesktopRun.until(GameBridge::inLevel));
            Pixmap frame = run.frame();
            int y = frame.getHeight() / 2, left = 0, right = frame.getWidth() - 1;
            while (frame.getPixel(left, y) >>> 8 == 0) {
                left++;
            }
            while (frame.getPixel(right, y) >>> 8 == 0) {
                right--;
            }
            float s = DesktopRun.scale();
            assertTrue("wider", right - left > 260 * s);
            // Equal margins mean left + right + 1 equals the frame width, with 4 scaled pixels of
            // slack, e.g. width 800, left 100, right 699.
            assertEquals("centred", frame.getWidth(), left + right + 1, 4 * s);
            frame.dispose();
        } finally {
            // Set back directly rather than through the menu so later tests start in the original
            // view even when an assertion failed.
            Graphics.setExpandedView(false);
            Graphics.setZoom(0);
        }
    }

    @Test
    public void gamepadButtonsAndStickArriveAsActionsAndADisconnectReleases()
            throws Exception {
        run.ward(2);
        // The pad manager's listener, which hands the pad's events to the program's.
        ControllerListener input = run.gl(Controllers::getListeners).first();
        // Codes 0 to 19 in constructor order. The proxy answers getMapping with it and any other
        // call with the axes entry at its first argument, read as an Integer.
        ControllerMapping m = new ControllerMapping(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
                14, 15, 16, 17, 18, 19) { };
        float[] axes = new float[2];
        Controller c = (Controller) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Controller.class}, (proxy, method, args) ->
                        method.getName().equals("getMapping") ? m : axes[(Integer) args[0]]);
        // The non-short-circuit | makes both calls run whatever the first returns.
        run.gl(() -> input.buttonDown(c, m.buttonDpadRight) | input.buttonUp(c, m.buttonDpadRight));
        assertTrue("d-pad", DesktopRun.until(() -> column() == 2));
        // axes is set before each axisMoved so the proxy's answers agree with the reported value;
        // 0.9 and back to 0 is one step right.
        axes[0] = 0.9f;
        run.gl(() -> input.axisMoved(c, 0, 0.9f));
        axes[0] = 0;
        run.gl(() -> input.axisMoved(c, 0, 0));
        assertTrue("stick", DesktopRun.until(() -> column() == 3));

        List<Integer> keys = run.recorded(() -> {
            input.buttonDown(c, m.buttonA);
            input.buttonUp(c, m.buttonA);
            input.buttonDown(c, m.buttonStart);
            input.buttonDown(c, m.buttonDpadUp);
            input.buttonUp(c, m.buttonDpadUp);
            // Held from 0.5, let go below 0.35.
            for (float[] at : new float[][] {{0.9f, 0}, {0.4f, 0}, {0.3f, 0}, {0, -0.6f}}) {
                axes[0] = at[0];
                axes[1] = at[1];
                input.axisMoved(c, 1, at[1]);
            }
            input.disconnected(c);
        });
        // 19 and 22 are libGDX's Keys.UP and Keys.RIGHT: x at 0.9 presses right, 0.4 keeps it, 0.3
        // lets go, and y at -0.6 presses up, which disconnected releases.
        assertEquals(List.of(-5, ~-5, -6, ~-6, 19, ~19, 22, ~22, 19, ~19), keys);
    }

    /** Frames drawn as on a phone, the finger at each point in turn and lifted at each -1. */
    private static void touches(float... points) throws Exception {
        Application app = Gdx.app;
        Input input = Gdx.input;
        float[] at = {-1, 0};
        ClassLoader loader = LevelTest.class.getClassLoader();
        // Only getType is answered, as Android; every other call goes to the real application.
        Gdx.app = (Application) Proxy.newProxyInstance(loader, new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getType")
                        ? Application.ApplicationType.Android : method.invoke(app, args));
        // Only isTouched, getX and getY with a single pointer argument are answered from at, and
        // only pointer 0 is ever touched; all else goes to the real input.
        Gdx.input = (Input) Proxy.newProxyInstance(loader, new Class<?>[] {Input.class},
                (proxy, method, args) -> args == null || args.length != 1
                        || !method.getName().matches("isTouched|getX|getY")
                        ? method.invoke(input, args)
                        : method.getName().equals("isTouched")
                        ? (Object) ((Integer) args[0] == 0 && at[0] >= 0)
                        : (Object) (int) at[method.getName().equals("getX") ? 0 : 1]);
        try {
            for (int i = 0; i < points.length; i++) {
                at[0] = points[i];
                // A negative entry stands alone as a lift with y 0; any other is x and takes the
                // next as y, so 200, 400, -1 gives a touched frame, then a lifted one.
                at[1] = points[i] < 0 ? 0 : points[++i];
                app.getApplicationListener().render();
            }
        } finally {
            Gdx.app = app;
            Gdx.input = input;
        }
    }

    @Test
    public void touchControlsSteerPressAndSkipOnATouchDevice() throws Exception {
        run.ward(2);
        assertFalse("not on the desktop", run.gl(GameControls::active));
        // A drag on the left half steers; the right half is the action button.
        run.gl(() -> {
            touches(200, 400, 260, 400, -1);
            return null;
        });
        assertTrue("steered", DesktopRun.until(() -> column() == 2));
        List<Integer> keys = run.recorded(() -> {
            try {
                touches(200, 400, 260, 400, 260, 330, -1, 600, 400, -1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The drag right gives 22, the drag up from y 400 to 330 gives 19, and the tap at x 600,
        // in the right half of the 800 window, gives -5.
        assertEquals(List.of(22, ~22, 19, ~19, -5, ~-5), keys);
        // The skip button of a cutscene.
        LightBridge.jumpToLevel(2);
        assertTrue(DesktopRun.until(GameBridge::inCutscene));
        run.gl(() -> {
            Method x = GameControls.class.getDeclaredMethod("rightX");
            Method y = GameControls.class.getDeclaredMethod("controlsY");
            x.setAccessible(true);
            y.setAccessible(true);
            touches((Float) x.invoke(null), (Float) y.invoke(null), -1);
            return null;
        });
        assertTrue("skipped", DesktopRun.until(GameBridge::inLevel));
    }
}
