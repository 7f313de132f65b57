// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Sound: WAV clips by id, played one at a time through the MIDP media Manager. */
final class k {
    static boolean a__on;
    private static final byte[][] clips = new byte[32][];
    private static Player playing;

    static void a(boolean on) {
        a__on = on;
        if (!on) {
            stop();
        }
    }

    /** Plays clip id, loops times (-1: until stopped). */
    static void a(int id, int loops) {
        if (!a__on || id < 0 || id >= clips.length || clips[id] == null) {
            return;
        }
        stop();
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(clips[id]), "audio/x-wav");
            player.setLoopCount(loops);
            player.prefetch();
            player.start();
            playing = player;
        } catch (MediaException ex) {
            // no player on this platform: the game stays silent
        } catch (IOException ex) {
            // an unreadable clip is skipped
        }
    }

    static void load(int id, byte[] data) {
        clips[id] = data;
    }

    private static void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (MediaException ex) {
                // already stopped
            }
            playing.close();
            playing = null;
        }
    }
}
