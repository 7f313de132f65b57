package peltavo.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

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
                    until(() -> GameJar.loader() != null && GameBridge.inOverlay());
                    if (args[0].equals("first")) {
                        System.out.println("wards " + wards());
                        // Minimized and restored, as libGDX reports it.
                        gl(() -> Gdx.app.getApplicationListener().pause());
                        gl(() -> Gdx.app.getApplicationListener().resume());
                        LightBridge.jumpToLevel(2);
                        until(GameBridge::inCutscene);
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

        /** Which wards the level menu offers, as its items' enabled flags. */
        static String wards() throws Exception {
            GameBridge.openMenu(1);
            until(() -> GameBridge.currentMenuId() == 1);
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

        static void until(java.util.function.BooleanSupplier condition) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    private static List<String> run(String mode, File home, File dir) throws Exception {
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                Child.class.getName(), mode, dir.getPath())
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        for (String line : new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("Lantern Ward: ") || line.startsWith("wards ")) {
                lines.add(line.trim());
            }
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals("the program ends itself", 0, process.exitValue());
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
}
