// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A cutscene: a small walking scene with caption lines that advance on fire. */
final class p extends r {
    /** Top of the caption band. */
    int e = 236;
    /** A caption line is on screen. */
    boolean d__shown;
    /** Text ids of the caption lines, and the one shown. */
    int[] n;
    int w;
    private final r next;
    private int ticks;

    p(int[] captions, r next) {
        n = captions;
        this.next = next;
        a();
    }

    /** Restarts the scene from its first line. */
    void a() {
        w = 0;
        ticks = 0;
        d__shown = false;
    }

    void tick() {
        if (++ticks > 12) {
            d__shown = true;
        }
    }

    void key(int code) {
        if (l.act(code) != Canvas.FIRE && code != -6) {
            return;
        }
        if (!d__shown) {
            d__shown = true;
        } else if (w + 1 < n.length) {
            w++;
        } else {
            l.a(next);
        }
    }

    void a(Graphics g) {
        int width = r.b__w;
        e = r.c__h - 84;
        g.setClip(0, 0, width, r.c__h);
        g.setColor(0x070710);
        g.fillRect(0, 0, width, e);
        for (int x = 8; x < width + 8; x += 16) {
            b.draw(g, Math.abs(x - width / 2) < 40 ? 106 : 101, x, e - 40, 0);
            b.draw(g, 0, x, e - 56, 0);
        }
        b.draw(g, 24, width / 2, e - 40, 0);
        int walk = Math.min(ticks * 2, width / 2 - 30);
        b.draw(g, 34 + 3 * ((ticks >> 2) & 1), walk, e - 40, 0);
        g.setColor(0);
        g.fillRect(0, e, width, r.c__h - e);
        if (d__shown) {
            new d(b.a(n[w]), b.plain, width - 16, null).paint(g, 8, e + 8, 0xbebebe);
        }
    }
}
