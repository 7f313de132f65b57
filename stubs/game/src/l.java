// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The host: the game's one Canvas. It runs the game loop on its own thread, keeps the screen
 * shown and the one asked for, and handles the queued events (52 continue, 11 exit, 17 start).
 */
final class l extends Canvas implements Runnable {
    /** Held while the game state changes or is painted. */
    static final Object LOCK = new Object();
    /** The screen asked for; it becomes the shown one on the next tick. */
    static volatile r b__pend;
    private static volatile r shown;
    private static l host;
    private static RMIDlet midlet;
    private static final Vector<Object[]> events = new Vector<>();
    private static final long TICK_MS = 50;

    /** The loop's thread; a loop whose thread is no longer this one ends. */
    private volatile Thread loop;

    l(RMIDlet owner) {
        midlet = owner;
        host = this;
    }

    /** The screen shown. */
    static r a__cur() {
        return shown;
    }

    /** Ends the game. */
    static void a() {
        if (host != null) {
            host.loop = null;
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Queues an event for the loop. */
    static void a(int event, Object arg) {
        synchronized (events) {
            events.addElement(new Object[] {Integer.valueOf(event), arg});
        }
    }

    /** Shows a screen from the next tick on. */
    static void a(r screen) {
        b__pend = screen;
    }

    /** The game action of a key (UP, DOWN, LEFT, RIGHT, FIRE or 0). */
    static int act(int code) {
        return host.getGameAction(code);
    }

    void start() {
        if (loop == null) {
            loop = new Thread(this, "Lantern Ward");
            loop.setDaemon(true);
            loop.start();
        }
    }

    void stop() {
        loop = null;
    }

    /** The app is paused: a ward in play goes to the pause menu. */
    static void pause() {
        synchronized (LOCK) {
            if (shown instanceof i && b__pend == shown) {
                q.pause((i) shown);
            }
        }
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            synchronized (LOCK) {
                Object[] event;
                while ((event = nextEvent()) != null) {
                    handle(((Integer) event[0]).intValue());
                }
                if (b__pend != null && b__pend != shown) {
                    shown = b__pend;
                }
                if (shown != null) {
                    shown.tick();
                }
            }
            repaint();
            serviceRepaints();
            long left = TICK_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(Math.max(5, left));
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private static Object[] nextEvent() {
        synchronized (events) {
            if (events.isEmpty()) {
                return null;
            }
            Object[] event = events.elementAt(0);
            events.removeElementAt(0);
            return event;
        }
    }

    private static void handle(int event) {
        if (event == 52 && q.e != null) {
            r level = q.e;
            q.e = null;
            q.d__cont = false;
            a(level);
        } else if (event == 11) {
            a();
        } else if (event == 17) {
            q.start();
        }
    }

    protected void paint(Graphics g) {
        synchronized (LOCK) {
            if (shown != null) {
                shown.a(g);
            }
        }
    }

    protected void keyPressed(int code) {
        synchronized (LOCK) {
            if (shown != null) {
                shown.key(code);
            }
        }
    }
}
