package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import peltavo.PeltaVoGame;
import peltavo.desktop.DesktopRun;
import peltavo.desktop.TryStandIn;

/**
 * The program's lifecycle and the game's saves, each run in a process of its own: closing the
 * window ends the process, as the program means to.
 */
public class RestartTest {

    /** One run of the program with the stand-in; the mode says what it does before it closes. */
    public static final class Child {
        public static void main(String[] args) throws Exception {
            TryStandIn launcher = new TryStandIn(new File(args[1]), new File("target/game.jar"));
            Thread script = new Thread(() -> {
                try {
                    // The bridges may be asked only once the game is in use.
                    DesktopRun.until(() -> GameJar.loader() != null && GameBridge.inOverlay());
                    if (args[0].equals("settings") || args[0].equals("kept")) {
                        // The program must end itself here.
                        settings(args[0], new File(args[1], "game.jar"));
                        return;
                    } else if (args[0].equals("first")) {
                        System.out.println("wards " + wards());
                        // Minimized and restored, as libGDX reports it.
                        gl(() -> Gdx.app.getApplicationListener().pause());
                        gl(() -> Gdx.app.getApplicationListener().resume());
                        LightBridge.jumpToLevel(2);
                        DesktopRun.until(GameBridge::inCutscene);
                    } else {
                        System.out.println("wards " + wards());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Gdx.app.postRunnable(() -> Gdx.app.exit());
            });
            script.setDaemon(true);
            script.start();
            Lwjgl3ApplicationConfiguration config = launcher.config();
            config.disableAudio(true);
            launcher.run(config);
        }

        /**
         * settings: sets every row of ours and a key, then Exit on the main menu. kept: tells
         * what the restart found, then Remove game file, twice.
         */
        static void settings(String mode, File jar) throws Exception {
            if (mode.equals("kept")) {
                gl(() -> System.out.println("kept " + Graphics.isLightingEnabled() + " "
                        + Graphics.isUpscaleEnabled() + " " + Graphics.isCuesEnabled() + " "
                        + Graphics.isExpandedView() + " " + Graphics.zoom() + " "
                        + Gdx.graphics.isFullscreen() + " " + GameInput.keyName(GameInput.UP)));
            }
            keys(Keys.E);
            DesktopRun.until(() -> GameBridge.currentMenuId() == 0);
            keys(Keys.DOWN, Keys.ENTER);
            DesktopRun.until(() -> GameBridge.currentMenuId() == 2);
            if (mode.equals("kept")) {
                keys(Keys.UP, Keys.ENTER);
                System.out.println("armed " + jar.exists());
                keys(Keys.ENTER);
                return;
            }
            // Lighting, Upscale, Cues, View, Zoom twice, Fullscreen, and Move up takes X.
            keys(Keys.ENTER, Keys.DOWN, Keys.ENTER, Keys.DOWN, Keys.ENTER, Keys.DOWN, Keys.ENTER,
                    Keys.DOWN, Keys.RIGHT, Keys.RIGHT, Keys.DOWN, Keys.ENTER, Keys.DOWN,
                    Keys.ENTER, Keys.X, Keys.ESCAPE);
            DesktopRun.until(() -> GameBridge.currentMenuId() == 0);
            keys(Keys.UP, Keys.ENTER);
        }

        static void keys(int... keys) throws Exception {
            for (int key : keys) {
                gl(() -> {
                    Gdx.input.getInputProcessor().keyDown(key);
                    Gdx.input.getInputProcessor().keyUp(key);
                });
            }
        }

        /** Which wards the level menu offers, as its items' enabled flags. */
        static String wards() throws Exception {
            GameBridge.openMenu(1);
            DesktopRun.until(() -> GameBridge.currentMenuId() == 1);
            Object menu = GameBridge.currentMenu();
            StringBuilder flags = new StringBuilder();
            for (int i = 0; i < GameBridge.menuItemCount(menu); i++) {
                flags.append(GameBridge.menuItemEnabled(menu, i) ? '+' : '-');
            }
            return flags.toString();
        }

        static void gl(Runnable work) throws Exception {
            CompletableFuture<Void> done = new CompletableFuture<>();
            Gdx.app.postRunnable(() -> {
                work.run();
                done.complete(null);
            });
            done.get(10, TimeUnit.SECONDS);
        }
    }

    private static List<String> run(String mode, File home, File dir) throws Exception {
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Child.class.getName(), mode, dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, mode + ".out")).start();
        // A program that does not end is ended, and the test fails.
        boolean ended = process.waitFor(90, TimeUnit.SECONDS);
        process.destroyForcibly();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, mode + ".out").toPath())) {
            if (line.matches("(Lantern Ward: |wards |kept |armed ).*")) {
                lines.add(line.trim());
            }
        }
        assertTrue("the program ends itself " + lines, ended);
        assertEquals(0, process.exitValue());
        return lines;
    }

    @Test
    public void pauseResumeCloseAndTheProgressKeptAcrossARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("game").toFile();
        List<String> first = run("first", home, dir);
        assertEquals(List.of("Lantern Ward: startApp", "wards +--", "Lantern Ward: pauseApp",
                "Lantern Ward: startApp", "Lantern Ward: pauseApp", "Lantern Ward: destroyApp(true)"),
                first);
        List<String> second = run("second", home, dir);
        assertEquals(List.of("Lantern Ward: startApp", "wards +++", "Lantern Ward: pauseApp",
                "Lantern Ward: destroyApp(true)"), second);
    }

    @Test
    public void settingsAndKeysAreKeptAndExitAndRemoveGameFileCloseTheProgram() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("game").toFile();
        // Exit: the game is destroyed, then the program closes.
        assertEquals(List.of("Lantern Ward: startApp", "Lantern Ward: destroyApp(true)",
                "Lantern Ward: pauseApp", "Lantern Ward: destroyApp(true)"),
                run("settings", home, dir));
        File jar = new File(dir, PeltaVoGame.JAR);
        Files.copy(new File("target/game.jar").toPath(), jar.toPath());
        // Fullscreen is back at the start; the first press on Remove only asks.
        assertEquals(List.of("Lantern Ward: startApp", "kept true true true true 2 true X",
                "armed true", "Lantern Ward: pauseApp", "Lantern Ward: destroyApp(true)"),
                run("kept", home, dir));
        assertFalse("removed", jar.exists());
    }
}
