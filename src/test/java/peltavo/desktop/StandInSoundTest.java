/*
 * Checks that the game's sounds go to whatever player factory Manager holds. With none set,
 * createPlayer on the desktop throws MediaException; the test then sets a factory that records
 * each stream's bytes and whether start was called, starts the game and answers the title's sound
 * question with E. The bytes heard must equal chime.wav read straight from the jar through a
 * loader with no parent, which finds only the jar's resources. The factory is set back to null in
 * finally so later tests in the same run see no factory.
 */
package peltavo.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

import peltavo.menu.GameBridge;

/** The stand-in game's sounds go to the player factory that is set. */
public class StandInSoundTest {

    /** Records what the game plays, as the Android launcher's AndroidPlayer would play it. */
    private static final class Heard implements Player {
        /**
         * Read whole in the constructor, so the comparison does not depend on the stream after
         * createPlayer returns.
         */
        final byte[] data;
        volatile boolean started;

        Heard(InputStream stream) {
            try {
                data = stream.readAllBytes();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Control getControl(String type) { return null; }
        @Override public void prefetch() { }
        @Override public void start() { started = true; }
        @Override public void stop() { }
        @Override public void deallocate() { }
        @Override public void close() { }
        @Override public void setLoopCount(int count) { }
        /**
         * Reports a different state once start has been called.
         */
        @Override public int getState() { return started ? 1 : 0; }
    }

    @Test
    public void soundsReachThePlayerFactoryThatIsSetAndNoneIsRefused() throws Exception {
        try {
            Manager.createPlayer(new ByteArrayInputStream(new byte[0]), "audio/x-wav");
            fail("no factory is set on the desktop");
        } catch (MediaException expected) {
        }
        // A one-element array lets the factory lambda hand back the player it made.
        Heard[] heard = new Heard[1];
        Manager.setPlayerFactory(stream -> heard[0] = new Heard(stream));
        try {
            DesktopRun run = new DesktopRun(Files.createTempDirectory("sound").toFile(),
                    new File("target/game.jar"));
            assertTrue(StandInTest.waitFor(GameBridge::inOverlay));
            // Yes to the title's sound question: the game turns sound on and plays its chime.
            InputProcessor input = run.input();
            run.gl(() -> input.keyDown(Input.Keys.E));
            assertTrue(StandInTest.waitFor(() -> heard[0] != null && heard[0].started));
            try (URLClassLoader jar = new URLClassLoader(
                    new URL[]{new File("target/game.jar").toURI().toURL()}, null)) {
                assertArrayEquals(jar.getResourceAsStream("chime.wav").readAllBytes(),
                        heard[0].data);
            }
        } finally {
            // Manager's factory is static, so leaving this one set would affect every later test.
            Manager.setPlayerFactory(null);
        }
    }
}
