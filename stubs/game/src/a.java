// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The title overlay shown at start, with its one dialog: "Enable sound?". */
final class a extends r {
    /** The open dialog (0: the sound question), -1 when none. */
    int a__dlg;
    /** The overlay draws only when asked to. */
    boolean b__redraw = true;

    void a(Graphics g) {
        if (!b__redraw) {
            return;
        }
        b__redraw = false;
        int w = r.b__w, h = r.c__h;
        g.setClip(0, 0, w, h);
        g.setColor(0x05050a);
        g.fillRect(0, 0, w, h);
        g.setFont(b.bold);
        g.setColor(0xffc040);
        g.drawString(b.a(1), w / 2, 90, Graphics.TOP | Graphics.HCENTER);
        b.draw(g, 12, w / 2, 130, 0);
        if (a__dlg < 0) {
            return;
        }
        g.setColor(0x202030);
        g.fillRect(20, 200, w - 40, 60);
        g.setColor(0xe0e0e0);
        g.drawString(b.a(14), w / 2, 212, Graphics.TOP | Graphics.HCENTER);
        g.setFont(b.plain);
        g.drawString(b.a(10), 4, h - 4, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(b.a(11), w - 4, h - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }

    void key(int code) {
        b__redraw = true;
        if (a__dlg < 0) {
            l.a(f.a(0));
        } else if (code == -6 || code == '1' || l.act(code) == Canvas.FIRE) {
            answer(true);
        } else if (code == -7 || code == '3' || code == 111) {
            answer(false);
        }
    }

    private void answer(boolean sound) {
        a__dlg = -1;
        k.a(sound);
        if (sound) {
            f.a__ctl.c();
            k.a(1, 1);
        }
        l.a(f.a(0));
    }
}
