package peltavo.desktop;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.Pixmap;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;

/** The desktop program in a real window, driven from the test's thread. */
public final class DesktopRun {

    final DesktopLauncher launcher;
    private final Thread app;

    DesktopRun(File dir) throws Exception {
        this(new DesktopLauncher(dir));
    }

    /** The program with the stand-in game started past the check. */
    public DesktopRun(File dir, File game, String... args) throws Exception {
        this(new TryStandIn(dir, game), args);
    }

    private DesktopRun(DesktopLauncher launcher, String... args) throws Exception {
        this.launcher = launcher;
        launcher.options(args);
        app = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = launcher.config();
            config.disableAudio(true);
            // The settings and saves stay in the test's folder.
            config.setPreferencesConfig(new File(launcher.dir(), "prefs").getPath(),
                    Files.FileType.Absolute);
            launcher.run(config);
        });
        app.start();
        long until = System.currentTimeMillis() + 20000;
        while ((Gdx.graphics == null || Gdx.graphics.getFrameId() < 3)
                && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    /** Runs the work on the render thread and waits for its result. */
    public <T> T gl(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public InputProcessor input() throws Exception {
        return gl(() -> Gdx.input.getInputProcessor());
    }

    /** Keys pressed and released one after another. */
    public void keys(int... keys) throws Exception {
        InputProcessor input = input();
        for (int key : keys) {
            gl(() -> input.keyDown(key) | input.keyUp(key));
        }
    }

    /**
     * Runs the input on the render thread with a stand-in for the game's canvas, and returns the
     * keys that it gets: presses, and releases as ~code.
     */
    public List<Integer> recorded(Runnable input) throws Exception {
        List<Integer> keys = new ArrayList<>();
        Display display = Display.getDisplay(null);
        Displayable game = display.getCurrent();
        display.setCurrent(new Canvas() {
            @Override
            protected void paint(Graphics g) {
            }

            @Override
            protected void keyPressed(int code) {
                keys.add(code);
            }

            @Override
            protected void keyReleased(int code) {
                keys.add(~code);
            }
        });
        try {
            gl(() -> {
                input.run();
                return null;
            });
        } finally {
            display.setCurrent(game);
        }
        return keys;
    }

    /** Screen pixels per game pixel. */
    public static float scale() {
        return Math.min(Gdx.graphics.getWidth() / 240f, Gdx.graphics.getHeight() / 320f);
    }

    /** A click at a point of the wide frame, in game pixels. */
    public void click(float x, float y) throws Exception {
        InputProcessor input = input();
        int sx = Math.round(x * scale()), sy = Math.round(y * scale());
        gl(() -> input.touchDown(sx, sy, 0, 0) | input.touchUp(sx, sy, 0, 0));
    }

    /** Starts a ward and skips its cutscene. */
    public void ward(int index) throws Exception {
        LightBridge.jumpToLevel(index);
        assertTrue(until(GameBridge::inCutscene));
        keys(Input.Keys.ESCAPE);
        assertTrue(until(GameBridge::inLevel));
    }

    /** Waits up to 20 seconds for the condition, then for three more frames to be drawn. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        long frame = Gdx.graphics.getFrameId();
        while (Gdx.graphics.getFrameId() < frame + 3 && System.currentTimeMillis() < end + 5000) {
            Thread.sleep(10);
        }
        return true;
    }

    /** Renders a frame and reads it back; row 0 is the screen's top. */
    public Pixmap frame() throws Exception {
        return gl(() -> {
            Gdx.app.getApplicationListener().render();
            int w = Gdx.graphics.getBackBufferWidth(), h = Gdx.graphics.getBackBufferHeight();
            Pixmap raw = Pixmap.createFromFrameBuffer(0, 0, w, h);
            Pixmap flipped = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            for (int y = 0; y < h; y++) {
                flipped.drawPixmap(raw, 0, h - 1 - y, w, 1, 0, y, w, 1);
            }
            raw.dispose();
            return flipped;
        });
    }

    /** Rows of the frame holding a pixel near the colour. */
    static boolean[] rowsWith(Pixmap frame, int rgb) {
        boolean[] rows = new boolean[frame.getHeight()];
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth() && !rows[y]; x++) {
                int p = frame.getPixel(x, y) >>> 8;
                rows[y] = Math.abs((p >> 16) - (rgb >> 16)) < 12
                        && Math.abs(((p >> 8) & 255) - ((rgb >> 8) & 255)) < 12
                        && Math.abs((p & 255) - (rgb & 255)) < 12;
            }
        }
        return rows;
    }

    /** Runs of marked rows, runs closer than the gap counting as one. */
    static int clusters(boolean[] rows, int gap) {
        int count = 0, last = -gap - 1;
        for (int y = 0; y < rows.length; y++) {
            if (rows[y]) {
                if (y - last > gap) {
                    count++;
                }
                last = y;
            }
        }
        return count;
    }

    /** The file dialog the program opened, within a few seconds, or null. */
    static FileDialog dialog(long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        do {
            for (Window window : Window.getWindows()) {
                if (window instanceof FileDialog && window.isShowing()) {
                    return (FileDialog) window;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < until);
        return null;
    }

    public void close() throws Exception {
        Gdx.app.postRunnable(() -> Gdx.app.exit());
        app.join(20000);
    }
}
