package peltavo.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import peltavo.menu.GameBridge;
import peltavo.menu.LightBridge;

/**
 * The desktop program running the stand-in game past the check, in a real window. The window
 * is left open at the end: closing it ends the process, as the program means to.
 */
public class StandInTest {

    private static DesktopRun run;
    /** Whether the game's title screen came up first, and how the screen looked then. */
    private static boolean titleFirst;
    private static Pixmap title;

    @BeforeClass
    public static void start() throws Exception {
        run = new DesktopRun(Files.createTempDirectory("standin").toFile(),
                new File("target/game.jar"));
        titleFirst = waitFor(GameBridge::inOverlay);
        title = run.frame();
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static int column() {
        int[] player = LightBridge.actor(0);
        return player == null ? -1 : player[3];
    }

    /** Opens ward 1 (no hint pops up there) and skips its cutscene with Escape. */
    private static void playWardOne() throws Exception {
        LightBridge.jumpToLevel(1);
        assertTrue("cutscene", waitFor(GameBridge::inCutscene));
        run.keys(Input.Keys.ESCAPE);
        assertTrue("level", waitFor(GameBridge::inLevel));
    }

    @Test
    public void startsPastTheCheckAndItsFramesAreShown() throws Exception {
        // The title screen with its sound question: the game's first screen was up.
        assertTrue(titleFirst);
        playWardOne();
        // The loop answered the event while frames were painted: no deadlock.
        Pixmap ward = run.frame();
        int differ = 0;
        for (int y = 0; y < title.getHeight(); y += 4) {
            for (int x = 0; x < title.getWidth(); x += 4) {
                differ += title.getPixel(x, y) != ward.getPixel(x, y) ? 1 : 0;
            }
        }
        assertTrue(differ > 1000);
        ward.dispose();
        // The sprite sheet came from the game's jar.
        Object sheet = LightBridge.spriteImage(76);
        assertTrue(sheet instanceof Image);
        assertEquals(128, ((Image) sheet).getWidth());
    }

    @Test
    public void keysMoveThePlayerAndNumberKeysArriveAsPhoneKeys() throws Exception {
        playWardOne();
        int start = column();
        run.keys(Input.Keys.D);
        assertTrue("D", waitFor(() -> column() == start + 1));
        Pixmap moved = run.frame();
        run.keys(Input.Keys.LEFT);
        assertTrue("left", waitFor(() -> column() == start));
        Thread.sleep(300);
        Pixmap back = run.frame();
        assertFalse("each frame shows the game", moved.getPixel(400, 300) == back.getPixel(400, 300)
                && java.util.Arrays.equals(pixels(moved), pixels(back)));
        moved.dispose();
        back.dispose();
        // '6' is right on a phone's keypad.
        run.keys(Input.Keys.NUM_6);
        assertTrue("6", waitFor(() -> column() == start + 1));
        run.keys(Input.Keys.NUM_4);
        assertTrue("4", waitFor(() -> column() == start));
    }

    private static int[] pixels(Pixmap frame) {
        int[] out = new int[frame.getWidth() * frame.getHeight() / 16];
        for (int i = 0; i < out.length; i++) {
            out[i] = frame.getPixel(i * 4 % frame.getWidth(), i * 4 / frame.getWidth() * 4);
        }
        return out;
    }
}
