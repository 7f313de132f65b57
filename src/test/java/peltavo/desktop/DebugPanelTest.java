/*
 * Checks the debug panel end to end in a real desktop window: marking a light family, showing and
 * exporting a debug buffer, the classify view, and a tuning step reaching the light shaders. One
 * program serves the whole class and is shared with LightingTest's helpers, so panel state carries
 * from test to test. Keys enter through libGDX's GLFW key callback on the render thread, and
 * results are read back as frame pixels near a colour, through reflection on panel state, or as
 * shader uniforms.
 */
package peltavo.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.BufferUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.DebugBuffers;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;

import peltavo.debug.Debug;
import peltavo.menu.DebugOverlay;
import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;

/**
 * The debug panel of the program started with --debug, over the stand-in's old chapel with
 * Enhanced lighting, its keys given as GLFW reports them.
 */
public class DebugPanelTest {

    private static DesktopRun run;

    @BeforeClass
    public static void start() throws Exception {
        run = LightingTest.run = new DesktopRun(Files.createTempDirectory("debug").toFile(),
                new File("target/game.jar"), "--debug");
        assertTrue(DesktopRun.until(GameBridge::inOverlay));
        // Enters ward 2 and skips its cutscene before lighting is switched on in the settings.
        run.ward(2);
        LightingTest.settings();
        LightingTest.set(LightingTest.LIGHTING, true);
        // Two escapes leave the settings and the overlay, back to the level.
        run.keys(Input.Keys.ESCAPE);
        run.keys(Input.Keys.ESCAPE);
        assertTrue(DesktopRun.until(GameBridge::inLevel));
    }

    /**
     * A key pressed and released, as GLFW reports it to the window, and two frames on: the panel
     * reads it after the game frame is drawn.
     */
    private static void key(int glfwKey) throws Exception {
        // The private callback libGDX registers with GLFW for key events, taking window, key,
        // scancode, action and modifiers.
        Method callback = DefaultLwjgl3Input.class.getDeclaredMethod("keyCallback", long.class,
                int.class, int.class, int.class, int.class);
        callback.setAccessible(true);
        run.gl(() -> {
            callback.invoke(Gdx.input, 0L, glfwKey, 0, GLFW.GLFW_PRESS, 0);
            return callback.invoke(Gdx.input, 0L, glfwKey, 0, GLFW.GLFW_RELEASE, 0);
        });
        // Two empty frames let the panel see the key, as it reads input only after the game frame
        // is drawn.
        run.gl(() -> null);
        run.gl(() -> null);
    }

    /** Whether an RGBA pixel is near the RGB colour. */
    private static boolean near(int pixel, int rgb) {
        // Shifts 24, 16 and 8 of the RGBA pixel meet shifts 16, 8 and 0 of the RGB colour, one
        // channel per pass, and alpha is never compared.
        for (int shift = 8; shift < 32; shift += 8) {
            // A channel 12 or more apart fails the match.
            if (Math.abs((pixel >>> shift & 255) - (rgb >>> shift - 8 & 255)) >= 12) {
                return false;
            }
        }
        return true;
    }

    /** Pixels of a rectangle of the frame near the colour. */
    private static int count(Pixmap frame, int x0, int y0, int x1, int y1, int rgb) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                count += near(frame.getPixel(x, y), rgb) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aFamilySwitchedOnMarksTheLevelAndTheStatusLineNamesIt() throws Exception {
        int gold = 0xFFCC33, w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // Before F2 no pixel is gold, so the count after it shows the marking.
        assertEquals(0, count(run.frame(), 0, 0, w, h, gold));
        key(GLFW.GLFW_KEY_F2);
        Pixmap frame = run.frame();
        assertTrue(count(frame, 0, 0, w, h, gold) > 500);
        // The lantern's marker: a box 15 game pixels wide about the centre of its cell (2, 2).
        LightBridge.LightState level = LightBridge.read();
        // Screen pixels per game pixel; for a 1080 by 2160 window that is 4.5.
        float scale = 1 / Graphics.screenToWorldScaleY();
        float x = Graphics.sceneX() + 32 + Graphics.VIRTUAL_WIDTH / 2 - level.camX - 8;
        float y = Graphics.sceneY() + 32 + level.playH / 2 - level.camY;
        // Adding 0.5 samples the middle of that game pixel before scaling.
        assertTrue(near(frame.getPixel(Math.round((x + 0.5f) * scale),
                Math.round((y + 0.5f) * scale)), gold));
        // The first line of the text in the lower left is the status line naming the family.
        String status = DebugOverlay.statusLine();
        assertTrue(status.startsWith("lights "));
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The status line's top: 4 pixels above the bottom plus two line heights, or three while a
        // buffer is shown.
        int line = font.getHeight(), top = h - 4 - (shown() < 0 ? 2 : 3) * line, right = w;
        // Steps left from the right edge until a column of the status line's band holds white
        // text, leaving right at the text's right end.
        while (right > 0 && count(frame, right - 1, top, right, top + line, 0xFFFFFF) == 0) {
            right--;
        }
        // The text starts 4 pixels in, so its right end lies one string width beyond, within 3
        // pixels.
        assertEquals(4 + font.stringWidth(status), right, 3);
    }

    /** The shown buffer of the panel, -1 for none. */
    private static int shown() throws ReflectiveOperationException {
        // Read by reflection from the object Debug.ui returns.
        Field shown = Debug.ui().getClass().getDeclaredField("shown");
        shown.setAccessible(true);
        return shown.getInt(Debug.ui());
    }

    /** Pixels of the lower right corner, a quarter across and a third down, that are not black. */
    private static int corner() throws Exception {
        int w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
        // The area of the rectangle counted below less its black pixels; in an 800 by 600 window
        // the area is 200 × 200 = 40,000.
        return w / 4 * (h / 3) - count(run.frame(), w - w / 4, h - h / 3, w, h, 0);
    }

    @Test
    public void aBufferIsShownAndItsExportWritesAPngOfItsSize() throws Exception {
        int scene = 4;
        assertEquals("Scene", DebugBuffers.names()[scene]);
        // F11 cycles the shown buffer; stepping until none is shown makes the start independent of
        // earlier tests.
        while (shown() != -1) {
            key(GLFW.GLFW_KEY_F11);
        }
        assertEquals(0, corner());
        while (shown() != scene) {
            key(GLFW.GLFW_KEY_F11);
        }
        assertTrue(corner() > 5000);
        key(GLFW.GLFW_KEY_F12);
        File[] exported = new File(run.launcher.dir(), "debug").listFiles();
        // Expects exactly one file, so no earlier test in the run may have exported.
        assertEquals(1, exported.length);
        BufferedImage png = ImageIO.read(exported[0]);
        assertEquals(Graphics.FBO_W, png.getWidth());
        assertEquals(Graphics.FBO_H, png.getHeight());
    }

    @Test
    public void switchingTheClassifyViewOnFillsTheClassifyBuffer() throws Exception {
        int classify = DebugBuffers.classifyIndex();
        // Handle 0 shows the classify buffer has not been created before F10.
        assertEquals(0, DebugBuffers.handle(classify));
        key(GLFW.GLFW_KEY_F10);
        Method buffer = Class.forName("javax.microedition.lcdui.SceneCompositor")
                .getDeclaredMethod("classify");
        buffer.setAccessible(true);
        Pixmap pixels = run.gl(() -> LightingTest.read((FrameBuffer) buffer.invoke(null)));
        int w = pixels.getWidth(), h = pixels.getHeight();
        assertTrue(count(pixels, 0, 0, w, h, 0) < w * h / 2);
        assertEquals(classify, shown());
        key(GLFW.GLFW_KEY_F10);
        assertEquals(-1, shown());
    }

    /** The rim multipliers the object and the scene shader were last given. */
    private static float[] rims() throws Exception {
        return run.gl(() -> {
            // Slot 0 takes the object shader's u_actorPixel; position 1 makes the second read fill
            // slot 1.
            FloatBuffer value = BufferUtils.newFloatBuffer(2);
            ShaderProgram object = Graphics.objectLightShader, scene = Graphics.sceneLightShader;
            Gdx.gl20.glGetUniformfv(object.getHandle(), object.getUniformLocation("u_actorPixel"),
                    value);
            value.position(1);
            Gdx.gl20.glGetUniformfv(scene.getHandle(), scene.getUniformLocation("u_wallSoft"),
                    value);
            return new float[] {value.get(0), value.get(1)};
        });
    }

    @Test
    public void aTuningStepChangesTheValueTheLightShadersGet() throws Exception {
        float[] before = rims();
        // Together the two steps must raise the object multiplier by 0.1 and lower the scene one
        // by 0.1.
        key(GLFW.GLFW_KEY_RIGHT_BRACKET);
        key(GLFW.GLFW_KEY_MINUS);
        float[] after = rims();
        assertEquals(before[0] + 0.1f, after[0], 1e-4f);
        assertEquals(before[1] - 0.1f, after[1], 1e-4f);
    }
}
