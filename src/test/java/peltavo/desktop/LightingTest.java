package peltavo.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;
import peltavo.menu.MenuOverlay;

/**
 * Lighting, Upscale and Cues with the stand-in game, set in Settings as a user sets them, read
 * from the game frame (four pixels a game pixel).
 */
public class LightingTest {

    static final int LIGHTING = 0, UPSCALE = 1, CUES = 2;
    private static final BooleanSupplier[] VALUES = {Graphics::isLightingEnabled,
        Graphics::isUpscaleEnabled, Graphics::isCuesEnabled};
    static DesktopRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = new DesktopRun(Files.createTempDirectory("lighting").toFile(),
                new File("target/game.jar"));
        assertTrue(DesktopRun.until(GameBridge::inOverlay));
    }

    /** A static field's value, or a static method's result, by reflection. */
    private static Object field(String cls, String name) {
        try {
            Class<?> type = Class.forName(cls);
            for (Field f : type.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(null);
                }
            }
            Method m = type.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses the level and opens Settings over it. */
    static void settings() throws Exception {
        run.keys(Input.Keys.ESCAPE);
        assertTrue(DesktopRun.until(MenuOverlay::active));
        // The pause menu's rows are built as it is drawn.
        while (!((String[]) field("peltavo.menu.MenuOverlay", "labels"))[(int) field(
                "peltavo.menu.MenuOverlay", "selected")].equals("Settings")) {
            run.keys(Input.Keys.DOWN);
        }
        run.keys(Input.Keys.ENTER);
        assertTrue(DesktopRun.until(
                () -> (int) field("peltavo.menu.GameBridge", "currentMenuId") == 2));
    }

    /** Sets a Settings row with the arrow keys. */
    static void set(int row, boolean on) throws Exception {
        while ((int) field("peltavo.menu.SettingsMenu", "selected") != row) {
            run.keys(Input.Keys.DOWN);
        }
        if (VALUES[row].getAsBoolean() != on) {
            run.keys(Input.Keys.RIGHT);
        }
        assertEquals(on, VALUES[row].getAsBoolean());
    }

    /** The game frame a few frames on, row 0 at the bottom. */
    private static Pixmap scene() throws Exception {
        Thread.sleep(300);
        return run.gl(() -> {
            Gdx.app.getApplicationListener().render();
            return read(Graphics.gameFbo);
        });
    }

    static Pixmap read(FrameBuffer fbo) {
        fbo.begin();
        Pixmap pixels = Pixmap.createFromFrameBuffer(0, 0, fbo.getWidth(), fbo.getHeight());
        fbo.end();
        return pixels;
    }

    /** The pixel at a game pixel's centre, in a frame read bottom up. */
    private static int[] point(float x, float y) {
        return new int[] {Math.round(x * 4) + 2, Graphics.FBO_H - 3 - Math.round(y * 4)};
    }

    /** The point dy game pixels below a cell's centre. */
    private static int[] cell(int row, int col, int dy) {
        LightBridge.LightState level = LightBridge.read();
        return point(col * 16 + Graphics.VIRTUAL_WIDTH / 2 - level.camX,
                row * 16 + level.playH / 2 - level.camY + dy);
    }

    /** The colour at a point, as {r, g, b, a}. */
    private static int[] at(Pixmap frame, int[] point) {
        int p = frame.getPixel(point[0], point[1]);
        return new int[] {p >>> 24, p >> 16 & 255, p >> 8 & 255, p & 255};
    }

    private static int luma(int[] rgb) {
        return rgb[0] * 3 + rgb[1] * 6 + rgb[2];
    }

    @Test
    public void enhancedLightsTheFloorWallsShadowItAndOriginalRestoresIt() throws Exception {
        // The old chapel: a lantern at row 2, column 2; the wall of row 4 has a gap at column 2.
        run.ward(2);
        settings();
        set(LIGHTING, false);
        Pixmap original = scene();
        set(LIGHTING, true);
        Pixmap lit = scene();
        // Floor points in the upper half of their cells, as a wall below reaches half a cell up.
        int[] near = at(lit, cell(2, 3, -4)), away = at(lit, cell(2, 4, -4));
        int[] gap = at(lit, cell(5, 2, -4)), walled = at(lit, cell(5, 4, -4));
        int[] plain = at(original, cell(2, 3, -4));
        // In the lantern's warm colour, where the game's own floor is grey.
        assertTrue(near[0] > 1.5 * near[2] && plain[0] < 1.3 * plain[2]);
        assertTrue(luma(near) > luma(away) && luma(away) > luma(gap));
        // Through the gap the light reaches the next room; beside it the wall shadows the floor.
        assertTrue(luma(gap) > 3 * luma(walled));
        set(LIGHTING, false);
        Pixmap back = scene();
        assertEquals(original.getPixels(), back.getPixels());
    }

    /** 4x4 blocks of the play area in which some pixels changed and others not. */
    private static int finerSteps(Pixmap a, Pixmap b) {
        int count = 0, top = a.getHeight() - Graphics.playAreaH * 4;
        for (int y = top; y < a.getHeight(); y += 4) {
            for (int x = 0; x < a.getWidth(); x += 4) {
                int changed = 0;
                for (int n = 0; n < 16; n++) {
                    int px = x + n % 4, py = y + n / 4;
                    changed += a.getPixel(px, py) != b.getPixel(px, py) ? 1 : 0;
                }
                count += changed > 0 && changed < 16 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void upscaleDrawsOutlinesAtTheFinerSteps() throws Exception {
        // The children's ward, whose light does not flicker.
        run.ward(1);
        settings();
        set(CUES, false);
        for (boolean lighting : new boolean[] {false, true}) {
            set(LIGHTING, lighting);
            set(UPSCALE, false);
            Pixmap pixels = scene();
            set(UPSCALE, true);
            Pixmap upscaled = scene();
            assertTrue(finerSteps(pixels, upscaled) > 50);
        }
        set(UPSCALE, false);
    }

    /** The most blue over red seen on the embers of the candle in sight and of the walled one. */
    private static int seen, hidden;

    /**
     * Gives the light of the play area's right edge and of its middle over four frames drawn while
     * the dark time is in [from, to) of its limit; it starts again from 0 at the limit.
     */
    private static float[] edges(float from, float to) throws Exception {
        float[] light = {0, 0}, progress = {0, 0};
        long end = System.currentTimeMillis() + 20000;
        for (int n = 0; n < 4;) {
            assertTrue(System.currentTimeMillis() < end);
            Pixmap frame = run.gl(() -> {
                progress[0] = LightBridge.darknessProgress();
                Gdx.app.getApplicationListener().render();
                progress[1] = LightBridge.darknessProgress();
                return read(Graphics.gameFbo);
            });
            if (progress[0] < from || progress[1] < progress[0] || progress[1] >= to) {
                frame.dispose();
                continue;
            }
            // The candle's ember: two game pixels at (3, 6) of its sprite, whose anchor is (4, 8).
            int[] sight = at(frame, cell(2, 3, -1)), wall = at(frame, cell(6, 2, -1));
            seen = Math.max(seen, sight[2] - sight[0]);
            hidden = Math.max(hidden, wall[2] - wall[0]);
            int w = frame.getWidth();
            int h = frame.getHeight();
            for (int y = h - Graphics.playAreaH * 4; y < h; y += 2) {
                for (int x = 0; x < w; x += 2) {
                    int p = frame.getPixel(x, y);
                    int side = x > w * 7 / 8 ? 0 : Math.abs(x - w / 2) < 80 ? 1 : -1;
                    if (side >= 0) {
                        light[side] += luma(new int[] {p >>> 24, p >> 16 & 255, p >> 8 & 255});
                    }
                }
            }
            frame.dispose();
            n++;
        }
        return new float[] {light[0] / 4, light[1] / 4};
    }

    @Test
    public void cuesMarkWhatThePlayerSeesAndTheDarkClosesIn() throws Exception {
        // The children's ward: the player starts in the dark, an unlit candle two cells away in
        // sight, another behind the wall of row 5.
        run.ward(1);
        settings();
        set(LIGHTING, true);
        set(CUES, true);
        run.keys(Input.Keys.ESCAPE);
        run.keys(Input.Keys.ESCAPE);
        assertTrue(DesktopRun.until(GameBridge::inLevel));
        float[] early = edges(0.05f, 0.3f), late = edges(0.7f, 1f);
        assertTrue(seen > 40 && hidden < 25);
        // The vignette darkens the edges; the middle stays.
        assertTrue(late[0] < 0.92f * early[0] && late[1] > 0.97f * early[1]);
    }

    @Test
    public void bandsTakeTilesActorsDecalsAndPlainFillsAndTheFloorIsFlattened() throws Exception {
        run.ward(1);
        settings();
        set(LIGHTING, true);
        set(CUES, true);
        Method band = Class.forName("javax.microedition.lcdui.SceneCompositor")
                .getDeclaredMethod("band", int.class);
        band.setAccessible(true);
        Pixmap[] bands = run.gl(() -> {
            Gdx.app.getApplicationListener().render();
            Pixmap[] out = new Pixmap[6];
            for (int n = 0; n < 6; n++) {
                out[n] = read((FrameBuffer) band.invoke(null, n));
            }
            return out;
        });
        // Floor, decal, objects, actors, overhang, effects: the plate (a decal), the door (a
        // tile), the player (an actor), and the game's own strip under the play area (a plain
        // fill) each lie in their band alone.
        int[][] where = {cell(6, 5, 0), cell(3, 9, 0), cell(1, 1, 0),
            point(120, LightBridge.read().playH + 10)};
        for (int w = 0; w < where.length; w++) {
            for (int n = 1; n < 6; n++) {
                assertEquals(n + " " + w, n == (w < 3 ? w + 1 : 5), at(bands[n], where[w])[3] > 0);
            }
        }
        // The candle under its half-clear ember stays opaque in its band: a band composites once.
        assertEquals(255, at(bands[3], cell(2, 3, -1))[3]);
        // The floor band holds the brightest floor step on a dark cell, which the game draws
        // with its darkest.
        assertEquals(154, at(bands[0], cell(2, 2, -4))[0]);
    }

    @Test
    public void aFlattenedFloorIsRedrawnThriceAndTwiceMoreForEachStepAndThriceWhenRestored()
            throws Exception {
        run.ward(1);
        settings();
        set(LIGHTING, true);
        Object level = field("peltavo.menu.LightBridge", "currentLevel");
        Field dirty = null;
        for (Field f : level.getClass().getDeclaredFields()) {
            dirty = f.getName().equals("g") && f.getType() == boolean.class ? f : dirty;
        }
        Field flag = dirty;
        flag.setAccessible(true);
        String marks = run.gl(() -> {
            StringBuilder out = new StringBuilder();
            LightBridge.restoreFloor();
            for (int n = 0; n < 11; n++) {
                flag.setBoolean(level, false);
                if (n < 7) {
                    LightBridge.flattenFloor(1, n < 4 ? 1 : 2);
                } else {
                    if (n == 7) {
                        LightBridge.restoreFloor();
                    }
                    LightBridge.rebakeRestoredFloor();
                }
                out.append(flag.getBoolean(level) ? '+' : '-');
            }
            return out.toString();
        });
        assertEquals("+++-++-+++-", marks);
    }

    @Test
    public void aShaderThatFailsToCompileLeavesThePlainPath() throws Exception {
        run.ward(1);
        settings();
        set(LIGHTING, false);
        Pixmap original = scene();
        Method shader = Graphics.class.getDeclaredMethod("shader", String.class);
        shader.setAccessible(true);
        assertNull(run.gl(() -> shader.invoke(null, "broken")));
        // As a failed load leaves it: one shader missing.
        Field up = Class.forName("javax.microedition.lcdui.LightEngine")
                .getDeclaredField("kawaseUpShader");
        up.setAccessible(true);
        Object loaded = up.get(null);
        run.gl(() -> {
            up.set(null, null);
            return null;
        });
        try {
            set(LIGHTING, true);
            assertEquals(original.getPixels(), scene().getPixels());
        } finally {
            run.gl(() -> {
                up.set(null, loaded);
                return null;
            });
        }
    }
}
