// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The controller: saved progress, the paused level, starting and finishing wards, loading sounds. */
final class q {
    /** A paused level can be continued. */
    static boolean d__cont;
    /** The ward to start (event 17). */
    static int b__lvl;
    /** The paused level. */
    static r e;
    /** The last ward reached; wards up to it can be chosen. */
    static int reached;

    private static final String STORE = "LanternWard";
    private static final int[][] INTRO = {{36, 37}, {38, 45}, {46}};

    /** Loads the sound clips from the game's jar. */
    void c() {
        try (InputStream in = q.class.getResourceAsStream("/chime.wav")) {
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            k.load(1, out.toByteArray());
            k.load(28, out.toByteArray());
        } catch (IOException ex) {
            // no sounds then
        }
    }

    static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            reached = store.getNumRecords() > 0 ? store.getRecord(1)[0] : 0;
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            reached = 0;
        }
    }

    static void saveProgress(int ward) {
        if (ward <= reached) {
            return;
        }
        reached = ward;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] data = {(byte) ward};
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 1);
            } else {
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            // kept for this run only
        }
    }

    static void resetProgress() {
        reached = 0;
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (RecordStoreException ex) {
            // nothing saved yet
        }
    }

    /** Event 17: builds ward b and shows its intro. */
    static void start() {
        d__cont = false;
        e = null;
        int ward = Math.max(0, Math.min(i.COUNT - 1, b__lvl));
        saveProgress(ward);
        l.a(new p(INTRO[ward], new i(ward)));
    }

    /** A ward is cleared: saves the progress and shows the outro. */
    static void finish(i level) {
        int next = level.D + 1;
        saveProgress(Math.min(next, i.COUNT - 1));
        boolean last = next >= i.COUNT;
        l.a(new p(last ? new int[] {39, 43} : new int[] {39}, f.a(last ? 0 : 1)));
    }

    /** Pauses a level into the main menu. */
    static void pause(i level) {
        d__cont = true;
        e = level;
        l.a(f.a(0));
    }
}
