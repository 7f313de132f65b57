/*
 * Starts the desktop program on a temporary directory holding a copy of target/game.jar, notes the
 * problem the start-up check reports and whether the card shows it, then deletes that jar so every
 * later test sees the card with no game installed. Each test reads a drawn frame and finds parts
 * of the card by the rows holding one exact colour (DesktopRun.rowsWith), counting runs of such
 * rows with DesktopRun.clusters. Input goes through run.input() on the render thread via run.gl,
 * and a file picker counts as opened when DesktopRun.dialog finds one. SetupScreen.busy and
 * SetupScreen.problem are static and shared, so clear resets them before each test.
 */
package peltavo.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;

import java.awt.FileDialog;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.FontRegistry;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import peltavo.PeltaVoGame;
import peltavo.menu.GameJar;
import peltavo.menu.SetupScreen;

/** The desktop start's setup card, in a real window. */
public class SetupCardTest {

    private static File dir;
    private static DesktopRun run;
    /** The stand-in installed as game.jar before the start, and the card's words then. */
    private static File installed;
    /**
     * Kept apart from SetupScreen.problem because clear sets that to null before every test.
     */
    private static String problemAtStart;
    private static boolean complaintAtStart;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("setup").toFile();
        installed = new File(dir, "game.jar");
        Files.copy(new File("target/game.jar").toPath(), installed.toPath());
        run = new DesktopRun(dir);
        // Polls for up to 10 s; if the check never reports, problemAtStart stays null and
        // installedJarIsCheckedAgainAtTheStart fails.
        long until = System.currentTimeMillis() + 10000;
        while (SetupScreen.problem == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        problemAtStart = SetupScreen.problem;
        Pixmap frame = run.frame();
        complaintAtStart = hasComplaint(frame);
        frame.dispose();
        // Done only after the snapshot; droppedFileThatIsNoGameIsRefusedOnTheCard relies on no
        // game.jar being left in dir.
        installed.delete();
    }

    @AfterClass
    public static void stop() throws Exception {
        run.close();
    }

    /**
     * Returns the card to its idle state and disposes any picker a previous test left open.
     */
    @Before
    public void clear() throws Exception {
        SetupScreen.busy = false;
        SetupScreen.problem = null;
        closeDialog(0);
    }

    /**
     * The card's scale factor, the smaller of the two window ratios: for an 800 x 960 window this
     * is min(800/240, 960/320) = min(3.33, 3) = 3.
     */
    private static float scale() {
        return Math.min(Gdx.graphics.getWidth() / 240f, Gdx.graphics.getHeight() / 320f);
    }

    /** Rows between the title and the button that hold help text. */
    private static boolean[] helpRows(Pixmap frame) {
        // Help text is told apart by its colour, then limited to the rows strictly between the
        // title's end and the button.
        boolean[] title = DesktopRun.rowsWith(frame, 0xE0E0E0);
        boolean[] button = DesktopRun.rowsWith(frame, 0x4A0000);
        boolean[] help = DesktopRun.rowsWith(frame, 0xBEBEBE);
        int top = titleEnd(title), bottom = frame.getHeight();
        // Scanning upward, the last row assigned is the topmost button row; with no button, bottom
        // stays at the frame height.
        for (int y = frame.getHeight() - 1; y >= 0; y--) {
            if (button[y]) {
                bottom = y;
            }
        }
        for (int y = 0; y < help.length; y++) {
            help[y] &= y >= top && y < bottom;
        }
        return help;
    }

    /** The row below the title, the first run of title-coloured rows. */
    private static int titleEnd(boolean[] title) {
        // Skips rows without the title colour, then the run that has it; with no title row this
        // returns title.length, which showsTitleHelpWithDropHintAndButton treats as no title.
        int y = 0;
        while (y < title.length && !title[y]) {
            y++;
        }
        while (y < title.length && title[y]) {
            y++;
        }
        return y;
    }

    /** The middle of the button, in screen pixels, from where the card says it is. */
    private static int[] buttonCentre() throws Exception {
        // Draws and discards a frame first, so onButton is asked only after the card has been
        // drawn at the current size.
        run.frame().dispose();
        return run.gl(() -> {
            long sumX = 0, sumY = 0, n = 0;
            // Samples every second pixel and averages those onButton accepts; null when none is on
            // the button.
            for (int y = 0; y < Gdx.graphics.getHeight(); y += 2) {
                for (int x = 0; x < Gdx.graphics.getWidth(); x += 2) {
                    if (SetupScreen.onButton(x, y)) {
                        sumX += x;
                        sumY += y;
                        n++;
                    }
                }
            }
            return n == 0 ? null : new int[]{(int) (sumX / n), (int) (sumY / n)};
        });
    }

    /**
     * Returns whether a picker appeared within waitMs, closing it so the next check starts with
     * none open.
     */
    private static boolean closeDialog(long waitMs) throws Exception {
        FileDialog dialog = DesktopRun.dialog(waitMs);
        if (dialog != null) {
            dialog.dispose();
        }
        return dialog != null;
    }

    @Test
    public void installedJarIsCheckedAgainAtTheStart() throws Exception {
        // The start-up check must give the same text GameJar.problem gives for the same jar.
        assertEquals(GameJar.problem(new File("target/game.jar")), problemAtStart);
        assertTrue(problemAtStart.startsWith("This is Lantern Ward, not "));
        assertTrue("shown on the card", complaintAtStart);
    }

    @Test
    public void showsTitleHelpWithDropHintAndButton() throws Exception {
        Pixmap frame = run.frame();
        assertTrue("card", DesktopRun.rowsWith(frame, 0x141414)[frame.getHeight() / 2]);
        boolean[] title = DesktopRun.rowsWith(frame, 0xE0E0E0);
        assertTrue("title", titleEnd(title) < title.length);
        // Three paragraphs, a blank line apart; the third is the desktop's drop hint.
        assertEquals("help", 3, DesktopRun.clusters(helpRows(frame), Math.round(10 * scale())));
        // A gap of four rows keeps the button and its label each a single run.
        assertEquals("button", 1, DesktopRun.clusters(DesktopRun.rowsWith(frame, 0x4A0000), 4));
        assertEquals("label", 1, DesktopRun.clusters(DesktopRun.rowsWith(frame, 0xFFFFFF), 4));
        assertFalse("no complaint", hasComplaint(frame));
        frame.dispose();
    }

    private static boolean hasComplaint(Pixmap frame) {
        return DesktopRun.clusters(DesktopRun.rowsWith(frame, 0x963C3C), 4) > 0;
    }

    @Test
    public void buttonEnterAndSpaceOpenThePicker() throws Exception {
        int[] centre = buttonCentre();
        assertNotNull(centre);
        InputProcessor input = run.input();
        // A touch released at the button's centre counts as a click.
        run.gl(() -> input.touchUp(centre[0], centre[1], 0, 0));
        assertTrue("click", closeDialog(10000));
        run.gl(() -> input.keyDown(Input.Keys.ENTER));
        assertTrue("enter", closeDialog(10000));
        run.gl(() -> input.keyDown(Input.Keys.SPACE));
        assertTrue("space", closeDialog(10000));
    }

    @Test
    public void otherKeysAndClicksBesideDoNot() throws Exception {
        int[] centre = buttonCentre();
        InputProcessor input = run.input();
        run.gl(() -> input.keyDown(Input.Keys.A));
        run.gl(() -> input.keyDown(Input.Keys.ESCAPE));
        // Thirty game pixels below the centre, in screen pixels, is beside the button.
        run.gl(() -> input.touchUp(centre[0], centre[1] + Math.round(30 * scale()), 0, 0));
        run.gl(() -> input.touchUp(5, 5, 0, 0));
        // Waits 1.5 s for a picker that must not open.
        assertFalse(closeDialog(1500));
    }

    @Test
    public void droppedFileThatIsNoGameIsRefusedOnTheCard() throws Exception {
        // Made beside dir rather than in it, so only a copy by the card could put a file into the
        // game directory.
        File notes = new File(dir.getParentFile(), "notes-" + System.nanoTime() + ".txt");
        Files.writeString(notes.toPath(), "not a game");
        run.gl(() -> {
            run.launcher.filesDropped(new String[]{notes.getPath()});
            return null;
        });
        long until = System.currentTimeMillis() + 10000;
        while (SetupScreen.problem == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(GameJar.problem(notes), SetupScreen.problem);
        // A refused file is not installed as the game.
        assertFalse(new File(dir, "game.jar").exists());
        Pixmap frame = run.frame();
        assertTrue(hasComplaint(frame));
        frame.dispose();
    }

    @Test
    public void aGameWhoseMidletCanNotBeMadeIsRefusedOnTheCardThatStillAnswers() throws Exception {
        // Started as a checked game is, from a loader that lacks the game's RMIDlet.
        ClassLoader empty = new URLClassLoader(new URL[0], null);
        Method start = PeltaVoGame.class.getDeclaredMethod("start", ClassLoader.class);
        start.setAccessible(true);
        // Called on the render thread on the running listener, as a checked game would be started.
        run.gl(() -> start.invoke(Gdx.app.getApplicationListener(), empty));
        assertTrue(SetupScreen.problem, SetupScreen.problem.contains("RMIDlet"));
        Pixmap frame = run.frame();
        assertTrue(hasComplaint(frame));
        frame.dispose();
        InputProcessor input = run.input();
        run.gl(() -> input.keyDown(Input.Keys.ENTER));
        // After the failure the card still opens the picker on Enter.
        assertTrue(closeDialog(10000));
    }

    @Test
    public void whilePreparingTheCardSaysSoAndRefusesPicks() throws Exception {
        int[] centre = buttonCentre();
        // Setting busy directly puts the card in its preparing state without a real pick.
        SetupScreen.busy = true;
        Pixmap frame = run.frame();
        assertEquals("no button", 0, DesktopRun.clusters(DesktopRun.rowsWith(frame, 0x4A0000), 4));
        // One short paragraph: the progress line.
        assertEquals(1, DesktopRun.clusters(helpRows(frame), 4));
        frame.dispose();
        InputProcessor input = run.input();
        run.gl(() -> input.touchUp(centre[0], centre[1], 0, 0));
        run.gl(() -> input.keyDown(Input.Keys.ENTER));
        // Neither the click nor Enter may open a picker while busy.
        assertFalse(closeDialog(1500));
        File notes = File.createTempFile("second", ".txt");
        run.gl(() -> {
            run.launcher.filesDropped(new String[]{notes.getPath()});
            return null;
        });
        // Had the dropped file been checked, problem would be set, as in the refused-file test; it
        // stays null.
        Thread.sleep(500);
        assertNull("a second pick is dropped", SetupScreen.problem);
    }

    @Test
    public void fontsGrowWithTheSizeAndTheCardWrapsByThem() throws Exception {
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        assertTrue(small.getHeight() < medium.getHeight());
        assertTrue(medium.getHeight() < large.getHeight());
        assertTrue(small.stringWidth("Choose file") < medium.stringWidth("Choose file"));
        assertTrue(medium.stringWidth("Choose file") < large.stringWidth("Choose file"));

        Pixmap before = run.frame();
        int plain = extent(helpRows(before));
        before.dispose();
        try {
            run.gl(() -> {
                // disposeAll after configureSizes makes the fonts be built again at the new sizes
                // on the next draw.
                FontRegistry.configureSizes(28, 32, 36);
                FontRegistry.disposeAll();
                return null;
            });
            Pixmap after = run.frame();
            // Twice as wide a font takes more lines, each 15 game pixels down.
            assertTrue(extent(helpRows(after)) >= plain + 15 * scale());
            after.dispose();
        } finally {
            run.gl(() -> {
                // Restores the sizes the other tests expect, even when the assertion fails.
                FontRegistry.configureSizes(14, 18, 22);
                FontRegistry.disposeAll();
                return null;
            });
        }
    }

    /** From the first marked row to the last. */
    private static int extent(boolean[] rows) {
        // Rows false, true, false, true give first 1 and last 3, so 3; with no marked row this is
        // 0.
        int first = -1, last = -1;
        for (int y = 0; y < rows.length; y++) {
            if (rows[y]) {
                last = y;
                if (first < 0) {
                    first = y;
                }
            }
        }
        return first < 0 ? 0 : last - first + 1;
    }
}
