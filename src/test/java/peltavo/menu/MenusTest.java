package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.FontRegistry;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import peltavo.desktop.DesktopRun;

/** The main menu overlay, the mirrored menus, the settings and Cancel, in an 800x600 window. */
public class MenusTest {

    private static DesktopRun run;
    /** Whether Cancel on the title's sound question answered it as a primary press would. */
    private static boolean soundAfterCancel;

    @BeforeClass
    public static void start() throws Exception {
        run = new DesktopRun(Files.createTempDirectory("menus").toFile(),
                new File("target/game.jar"));
        assertTrue(DesktopRun.until(GameBridge::inOverlay));
        run.keys(Keys.ESCAPE);
        assertTrue(shows(0));
        soundAfterCancel = GameBridge.soundEnabled();
    }

    private static boolean shows(int id) throws InterruptedException {
        return DesktopRun.until(() -> GameBridge.currentMenuId() == id);
    }

    /** Opens a menu from another one, so that it starts with its first row selected. */
    private static void open(int id) throws Exception {
        for (int step : new int[] {id == 4 ? 1 : 4, id}) {
            GameBridge.openMenu(step);
            assertTrue(shows(step));
        }
    }

    /** Left edge of the 240-wide menu column in the wide frame. */
    private static int column(int width) {
        return (Graphics.wideWidth() - width) / 2;
    }

    private static void hover(float x, float y) throws Exception {
        InputProcessor input = run.input();
        float s = DesktopRun.scale();
        run.gl(() -> input.mouseMoved(Math.round(x * s), Math.round(y * s)));
    }

    /** Fonts of other sizes from now on; the game keeps the ones it has. */
    private static void fontSizes(int small, int medium, int large) throws Exception {
        Method clear = Font.class.getDeclaredMethod("clearCache");
        clear.setAccessible(true);
        run.gl(() -> {
            FontRegistry.configureSizes(small, medium, large);
            return clear.invoke(null);
        });
    }

    /** A ward started afresh: no level is paused. */
    private static void unpaused() throws Exception {
        LightBridge.jumpToLevel(2);
        assertTrue(DesktopRun.until(GameBridge::inCutscene));
    }

    private static void inLevel() throws Exception {
        run.keys(Keys.ESCAPE);
        assertTrue(DesktopRun.until(GameBridge::inLevel));
    }

    @Test
    public void mainMenuRowsAreChosenByKeysHoverAndClick() throws Exception {
        // New Game, Settings, About, Exit: down and up move, up from the first row wraps.
        unpaused();
        open(0);
        run.keys(Keys.DOWN, Keys.DOWN, Keys.UP, Keys.ENTER);
        assertTrue("settings", shows(2));
        open(0);
        run.keys(Keys.UP, Keys.UP, Keys.ENTER);
        assertTrue("about", shows(4));
        open(0);
        hover(column(240) + 100, 44 + 24 * 2 + 12);
        run.keys(Keys.ENTER);
        assertTrue("hovered about", shows(4));
        open(0);
        run.click(column(240) + 100, 44 + 24 + 12);
        assertTrue("clicked settings", shows(2));
    }

    @Test
    public void continueComesFirstOnlyWhileALevelIsPaused() throws Exception {
        unpaused();
        open(0);
        run.keys(Keys.ENTER);
        assertTrue("new game", shows(1));
        // A click on the third ward (the first shows a hint soon) chooses it in the game's list.
        Object wards = GameBridge.currentMenu();
        run.click(column(240) + 100, 44 + GameBridge.menuItemHeight(wards, 0)
                + GameBridge.menuItemHeight(wards, 1) + 4 + 8);
        assertTrue(DesktopRun.until(GameBridge::inCutscene));
        inLevel();
        assertEquals(2, LightBridge.levelIndex());
        run.keys(Keys.ESCAPE);
        assertTrue(shows(0));
        run.keys(Keys.ENTER);
        assertTrue("continued", DesktopRun.until(GameBridge::inLevel));
    }

    @Test
    public void mirroredListScrollsByWheelAndDragGoesBackAndSplitsInTwoColumns()
            throws Exception {
        // The about text in a large font is longer than the list.
        fontSizes(28, 32, 36);
        try {
            open(4);
            Object menu = GameBridge.currentMenu();
            InputProcessor input = run.input();
            run.gl(() -> input.scrolled(0, 1));
            assertEquals("wheel", 24, GameBridge.menuScroll(menu));
            int x = Math.round(Gdx.graphics.getWidth() / 2f), y = Gdx.graphics.getHeight() / 2;
            run.gl(() -> input.touchDown(x, y, 0, 0) | input.touchDragged(x, y - 100, 0)
                    | input.touchUp(x, y - 100, 0, 0));
            assertTrue("drag", GameBridge.menuScroll(menu) > 24 + 40);
        } finally {
            fontSizes(14, 18, 22);
        }
        run.click(column(240) + 30, 20);
        assertTrue("back", shows(0));

        // Every ward reached: on a window wide enough the list takes two columns.
        unpaused();
        run.gl(() -> Gdx.graphics.setWindowedMode(1280, 600));
        try {
            assertTrue(DesktopRun.until(() -> Graphics.wideWidth() > 600));
            open(1);
            Object menu = GameBridge.currentMenu();
            run.keys(Keys.RIGHT);
            assertEquals("right column", 2, GameBridge.menuSelected(menu));
            run.keys(Keys.LEFT);
            assertEquals(0, GameBridge.menuSelected(menu));
            hover(column(496) + 256 + 100, 44 + 8);
            assertEquals("hovered", 2, GameBridge.menuSelected(menu));
        } finally {
            run.gl(() -> Gdx.graphics.setWindowedMode(800, 600));
            assertTrue(DesktopRun.until(() -> Graphics.wideWidth() < 500));
        }
    }

    /** Settings' Reset Game row, which asks on a card; returns the top of the card's buttons. */
    private static int askToReset() throws Exception {
        open(2);
        // Up from the first row wraps to the last, Remove game file; Reset Game is above it.
        run.keys(Keys.UP, Keys.UP, Keys.ENTER);
        assertTrue("asked", shows(9));
        Field buttons = MenuOverlay.class.getDeclaredField("cardButtonY");
        buttons.setAccessible(true);
        return buttons.getInt(null);
    }

    @Test
    public void resetGameAsksOnACardAndThenClearsTheProgress() throws Exception {
        unpaused();
        run.click(column(240) + 170, askToReset() + 13);
        assertTrue("no", shows(2));
        assertEquals("+++", RestartTest.Child.wards());
        askToReset();
        run.keys(Keys.ENTER);
        assertTrue("yes", shows(2));
        assertEquals("+--", RestartTest.Child.wards());
    }

    @Test
    public void cancelEnterAndTapsOnACardReleaseTheSoftKeysTheyPressOnTheCanvas()
            throws Exception {
        int buttons = askToReset();
        InputProcessor input = run.input();
        float s = DesktopRun.scale();
        int x = Math.round((column(240) + 170) * s), y = Math.round((buttons + 13) * s);
        // The game's canvas is left out, so the card stays. GameInput also releases the codes of
        // Cancel and Enter, 111 and -5.
        assertEquals(List.of(-7, ~-7, ~111, -6, ~-6, ~-5, -7, ~-7), run.recorded(() -> {
            for (int key : new int[] {Keys.ESCAPE, Keys.ENTER}) {
                input.keyDown(key);
                input.keyUp(key);
            }
            input.touchDown(x, y, 0, 0);
            input.touchUp(x, y, 0, 0);
        }));
        run.keys(Keys.ESCAPE);
        assertTrue("no", shows(2));
    }

    @Test
    public void settingsRowsChangeWhatTheyName() throws Exception {
        open(2);
        // Cues and Zoom can't be changed before Lighting and View allow them.
        run.keys(Keys.DOWN, Keys.DOWN, Keys.ENTER, Keys.DOWN, Keys.DOWN, Keys.RIGHT);
        assertFalse(Graphics.isCuesEnabled());
        assertEquals(0, Graphics.zoom());
        run.keys(Keys.UP, Keys.UP, Keys.UP, Keys.UP, Keys.ENTER);
        assertTrue("lighting", Graphics.isLightingEnabled());
        run.keys(Keys.DOWN, Keys.ENTER, Keys.DOWN, Keys.ENTER);
        assertTrue("upscale", Graphics.isUpscaleEnabled());
        assertTrue("cues", Graphics.isCuesEnabled());
        run.keys(Keys.DOWN, Keys.ENTER, Keys.DOWN, Keys.RIGHT, Keys.RIGHT, Keys.LEFT);
        assertTrue("view", Graphics.isExpandedView());
        assertEquals("zoom", 1, Graphics.zoom());
        // Sound, the game's own setting, follows Fullscreen and the keys.
        boolean sound = GameBridge.soundEnabled();
        for (int i = 4; i < 13; i++) {
            run.keys(Keys.DOWN);
        }
        run.keys(Keys.ENTER);
        assertEquals("sound", !sound, GameBridge.soundEnabled());
        run.keys(Keys.ESCAPE);
        Graphics.setExpandedView(false);
    }

    @Test
    public void keysAreCapturedSwappedCancelledAndReset() throws Exception {
        open(2);
        for (int i = 0; i < 6; i++) {
            run.keys(Keys.DOWN);
        }
        // Move up takes D; Move right, which had it, takes W.
        run.keys(Keys.ENTER, Keys.D);
        assertEquals("D", GameInput.keyName(GameInput.UP));
        assertEquals("W", GameInput.keyName(GameInput.RIGHT));
        // A fixed key is not taken and the capture goes on; Esc ends it and stays in the menu.
        run.keys(Keys.ENTER, Keys.LEFT);
        assertTrue(GameInput.capturing(GameInput.UP));
        run.keys(Keys.ESCAPE);
        assertFalse(GameInput.capturing(GameInput.UP));
        assertTrue(shows(2));
        assertEquals("D", GameInput.keyName(GameInput.UP));
        // Reset keys.
        for (int i = 6; i < 12; i++) {
            run.keys(Keys.DOWN);
        }
        run.keys(Keys.ENTER);
        assertEquals("W", GameInput.keyName(GameInput.UP));
        assertEquals("D", GameInput.keyName(GameInput.RIGHT));
    }

    @Test
    public void cancelClosesMenusPausesLevelsSkipsCutscenesAndElsewherePresses()
            throws Exception {
        assertTrue("primary on the title", soundAfterCancel);
        open(2);
        run.keys(Keys.ESCAPE);
        assertTrue("closed", shows(0));
        unpaused();
        inLevel();
        run.keys(Keys.ESCAPE);
        assertTrue("paused", shows(0));
        assertTrue(GameBridge.canContinue());
    }
}
