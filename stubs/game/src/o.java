// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A pop-up message over a screen: an optional "NAME:" line, text and a portrait; fire closes it. */
final class o extends r {
    /** The screen under the pop-up. */
    r a__under;
    d[] a__blocks;
    /** What closing does: 0 back to the screen under, 1 restart the ward. */
    private final int then;

    o(r under, String text, int portrait, int then) {
        a__under = under;
        this.then = then;
        a__blocks = new d[] {new d(text, b.plain, r.b__w - 32, portrait >= 0 ? new int[] {portrait} : null)};
    }

    void a(Graphics g) {
        if (a__under != null) {
            a__under.a(g);
        }
        int w = r.b__w, boxH = a__blocks[0].e + 16;
        int top = Math.max(4, i.a__playH - boxH - 6);
        g.setClip(0, 0, w, r.c__h);
        g.setColor(0x181820);
        g.fillRect(8, top, w - 16, boxH);
        g.setColor(0xffc040);
        g.fillRect(8, top, w - 16, 1);
        a__blocks[0].paint(g, 16, top + 8, 0xe0e0e0);
    }

    void key(int code) {
        if (l.act(code) == Canvas.FIRE || code == -6 || code == -7) {
            if (then == 1) {
                l.a(17, null);
            } else {
                l.a(a__under);
            }
        }
    }
}
