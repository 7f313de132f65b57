// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A menu: title, items, the selected one, soft keys; 0 main, 1 wards, 2 settings, 4 about, 9 reset question. */
final class f extends r {
    static q a__ctl;

    int f__id;
    Vector<h> a__items = new Vector<>();
    String a__title;
    /** Selected item. */
    int g;
    /** Soft key labels: left (select), right (back); null when the key does nothing. */
    String[] b__soft;
    /** Scroll of the list, its top and height, and the top of the title. */
    int p__scroll, t = 44, v = 230, r__top = 12;

    private static final int CONTINUE = 0, NEW = 1, SETTINGS = 2, ABOUT = 4, EXIT = 5, WARD = 10,
            SOUND = 20, RESET = 21;

    /** Builds menu id, or null for an id the game has no menu for. */
    static f a(int id) {
        f menu = new f();
        menu.f__id = id;
        int width = r.b__w - 36;
        switch (id) {
            case 0:
                menu.a__title = b.a(1);
                if (q.d__cont) {
                    menu.add(1, CONTINUE, b.a(3), width);
                }
                menu.add(1, NEW, b.a(2), width);
                menu.add(1, SETTINGS, b.a(4), width);
                menu.add(1, ABOUT, b.a(6), width);
                menu.add(1, EXIT, b.a(7), width);
                menu.b__soft = new String[] {b.a(8), null};
                break;
            case 1:
                menu.a__title = b.a(12);
                for (int n = 0; n < i.COUNT; n++) {
                    menu.add(1, WARD + n, b.a(40 + n), width).a__on = n <= q.reached;
                }
                menu.b__soft = new String[] {b.a(8), b.a(9)};
                break;
            case 2:
                menu.a__title = b.a(4);
                h sound = new h(1, SOUND, new d(b.a(5) + "   " + b.a(16), b.bold, width, null),
                        new d(b.a(5) + "   " + b.a(15), b.bold, width, null));
                sound.a__cur = k.a__on ? 1 : 0;
                menu.a__items.addElement(sound);
                menu.add(1, RESET, b.a(18), width);
                menu.b__soft = new String[] {b.a(8), b.a(9)};
                break;
            case 4:
                menu.a__title = b.a(6);
                menu.add(0, -1, b.a(17), width);
                menu.add(0, -1, b.a(19), width);
                menu.add(0, -1, b.a(22), width);
                menu.b__soft = new String[] {null, b.a(9)};
                break;
            case 9:
                menu.a__title = b.a(18);
                menu.add(0, -1, b.a(13), width);
                menu.b__soft = new String[] {b.a(10), b.a(11)};
                break;
            default:
                return null;
        }
        menu.g = -1;
        menu.move(1);
        return menu;
    }

    private h add(int type, int act, String text, int width) {
        h item = new h(type, act, new d(text, type == 0 ? b.plain : b.bold, width, null));
        a__items.addElement(item);
        return item;
    }

    private h item(int n) {
        return a__items.elementAt(n);
    }

    /** Selects item n when it can be selected, and scrolls it into view. */
    void b(int n) {
        synchronized (l.LOCK) {
            if (n < 0 || n >= a__items.size() || !item(n).a__on || item(n).a__type == 0) {
                return;
            }
            g = n;
            int top = 0;
            for (int x = 0; x < n; x++) {
                top += item(x).height() + 2;
            }
            if (top < p__scroll) {
                p__scroll = top;
            } else if (top + item(n).height() > p__scroll + v) {
                p__scroll = top + item(n).height() - v;
            }
        }
    }

    /** Moves the selection to the next selectable item in a direction, wrapping. */
    private void move(int dir) {
        int count = a__items.size();
        for (int x = 1; x <= count; x++) {
            int n = ((g + dir * x) % count + count) % count;
            if (item(n).a__on && item(n).a__type != 0) {
                b(n);
                return;
            }
        }
    }

    void key(int code) {
        int act = l.act(code);
        if (code == -7 || code == 111) {
            back();
        } else if (f__id == 9 && (code == -6 || act == Canvas.FIRE)) {
            q.resetProgress();
            l.a(a(2));
        } else if (act == Canvas.UP) {
            move(-1);
        } else if (act == Canvas.DOWN) {
            move(1);
        } else if ((act == Canvas.FIRE || code == -6) && b__soft[0] != null && g >= 0) {
            run(item(g));
        }
    }

    private void back() {
        if (f__id == 9) {
            l.a(a(2));
        } else if (f__id != 0) {
            l.a(a(0));
        } else if (q.d__cont) {
            l.a(52, null);
        }
    }

    private void run(h choice) {
        switch (choice.act) {
            case CONTINUE: l.a(52, null); break;
            case NEW: l.a(a(1)); break;
            case SETTINGS: l.a(a(2)); break;
            case ABOUT: l.a(a(4)); break;
            case EXIT: l.a(11, null); break;
            case SOUND:
                k.a(!k.a__on);
                choice.a__cur = k.a__on ? 1 : 0;
                if (k.a__on) {
                    a__ctl.c();
                    k.a(1, 1);
                }
                break;
            case RESET: l.a(a(9)); break;
            default:
                q.b__lvl = choice.act - WARD;
                l.a(17, null);
        }
    }

    void a(Graphics gr) {
        int width = r.b__w;
        gr.setClip(0, 0, width, r.c__h);
        gr.setColor(0x0c0c12);
        gr.fillRect(0, 0, width, r.c__h);
        gr.setFont(b.bold);
        gr.setColor(0xffc040);
        gr.drawString(a__title, width / 2, r__top, Graphics.TOP | Graphics.HCENTER);
        gr.setClip(0, t, width, v);
        int y = t - p__scroll;
        for (int n = 0; n < a__items.size(); n++) {
            h it = item(n);
            if (n == g) {
                gr.setColor(0x402810);
                gr.fillRect(8, y, width - 16, it.height());
            }
            it.shown().paint(gr, 18, y + 2, !it.a__on ? 0x555555 : it.a__type == 0 ? 0x8c8c8c
                    : n == g ? 0xffffff : 0x9a9a9a);
            y += it.height() + 2;
        }
        gr.setClip(0, 0, width, r.c__h);
        gr.setFont(b.plain);
        gr.setColor(0xbebebe);
        if (b__soft[0] != null) {
            gr.drawString(b__soft[0], 4, r.c__h - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (b__soft[1] != null) {
            gr.drawString(b__soft[1], width - 4, r.c__h - 4, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
