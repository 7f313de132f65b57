/*
 * Tests AndroidPlayer, the MIDP player the launcher's startup installs, against Robolectric's
 * ShadowMediaPlayer. Each test launches the activity, creates a player over a 20,000-byte stream,
 * and collects the shadow of every MediaPlayer as it is made, so a prefetch can find the one it
 * created. The player works in the background, so each step is followed by polling with await, and
 * the main looper's clock is advanced to finish a play.
 */
package peltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;

import android.media.MediaDataSource;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerTest {
    /**
     * Every prepared media reports this length, so idling just past it ends one play.
     */
    private static final int LENGTH_MS = 500;

    /**
     * Thread-safe because the creation listener may add from the player's threads while the test
     * reads.
     */
    private final List<ShadowMediaPlayer> made = new CopyOnWriteArrayList<>();
    private final ByteArrayInputStream sound = new ByteArrayInputStream(new byte[20_000]);
    private Player player;

    @Before
    public void launch() throws Exception {
        // Every MediaDataSource maps to one key.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((MediaDataSource) null), new MediaInfo(LENGTH_MS, 0));
        // The media info above has a preparation delay of 0, so prepare finishes at once; this
        // listener records each MediaPlayer's shadow in creation order.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(shadow));
        // Launching installs AndroidPlayer's factory in Manager before any player is created.
        Robolectric.buildActivity(AndroidLauncher.class).setup();
        player = Manager.createPlayer(sound, "audio/x-wav");
    }

    /** Waits for the player's background work to reach the condition. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            // Fails after ten seconds instead of hanging.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    /** Prefetches the player and returns its prepared MediaPlayer. */
    private ShadowMediaPlayer prefetch(Player player) throws Exception {
        // The MediaPlayer this prefetch creates will sit at this index.
        int before = made.size();
        player.prefetch();
        // Both its creation and its background prepare must have happened.
        await(() -> made.size() > before && made.get(before).getState() == PREPARED);
        return made.get(before);
    }

    private static void idlePastTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 1));
    }

    @Test
    public void aCreatedPlayerPrefetchesTheWholeStreamAndPlays() throws Exception {
        assertTrue(player instanceof AndroidPlayer);
        prefetch(player);
        // Nothing is left to read, so prefetch consumed the whole stream.
        assertEquals(0, sound.available());

        player.start();
        await(() -> player.getState() == 1);
    }

    @Test
    public void aLoopCountOfTwoPlaysThreeTimes() throws Exception {
        player.setLoopCount(2);
        prefetch(player);
        player.start();
        await(() -> player.getState() == 1);
        // A loop count of 2 means two repeats: after the first and second ends the player is
        // playing again, after the third it is stopped (0).
        for (int play = 1; play < 3; play++) {
            idlePastTheEnd();
            assertEquals("playing again after play " + play, 1, player.getState());
        }
        idlePastTheEnd();
        assertEquals(0, player.getState());
    }

    @Test
    public void stopPausesUntilStartAndDeallocateAndCloseReleaseIt() throws Exception {
        ShadowMediaPlayer first = prefetch(player);
        player.start();
        await(() -> player.getState() == 1);
        player.stop();
        // Stop pauses the MediaPlayer rather than releasing it, so start resumes the same one.
        await(() -> first.getState() == PAUSED);
        assertEquals(0, player.getState());
        player.start();
        await(() -> player.getState() == 1);
        player.deallocate();
        // deallocate releases the MediaPlayer, which Robolectric shows as END.
        await(() -> first.getState() == END);

        Player other = Manager.createPlayer(new ByteArrayInputStream(new byte[1]), "audio/x-wav");
        ShadowMediaPlayer second = prefetch(other);
        // close releases the second player's MediaPlayer as well.
        other.close();
        await(() -> second.getState() == END);
    }

    @Test
    public void theVolumeControlClampsToMidpLevels() throws Exception {
        ShadowMediaPlayer mediaPlayer = prefetch(player);
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        // setLevel returns the clamped level: 200 gives 127 and -5 gives 0.
        assertEquals(127, volume.setLevel(200));
        assertEquals(0, volume.setLevel(-5));
        // Level 0 reaches the MediaPlayer as left volume 0 in the background.
        await(() -> mediaPlayer.getLeftVolume() == 0f);
    }
}
