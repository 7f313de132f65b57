package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the libGDX GL thread: inline when already on it, otherwise posted
 * through {@code Gdx.app.postRunnable} while the caller blocks for the result.
 */
final class GlThread {
    /**
     * Volatile because callers on other threads read it to decide whether to run inline.
     */
    private static volatile Thread glThread;

    private GlThread() {}

    /** Record the calling thread as the GL thread. */
    public static void init() {
        glThread = Thread.currentThread();
    }

    /** Run {@code task} on the GL thread, block this thread for the result, and rethrow failures. */
    static <T> T call(final Callable<T> task) {
        // Runs inline when already on the GL thread. Posting and then waiting there would block
        // the very thread that has to run the task.
        if (Thread.currentThread() == glThread) {
            return run(task);
        }
        // Arrays let the lambda hand back its result. The latch's countDown/await orders these
        // writes before the caller reads them.
        final Object[] result = new Object[1];
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            // The thread that runs posted tasks is taken as the GL thread.
            glThread = Thread.currentThread();
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                // Counted down even on failure, so the caller never waits forever.
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before giving up on the result.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        if (failure[0] != null) throw new RuntimeException(failure[0]);
        @SuppressWarnings("unchecked")
        final T checked = (T) result[0];
        return checked;
    }

    private static <T> T run(final Callable<T> task) {
        try {
            return task.call();
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
}
