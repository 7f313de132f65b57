// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A ward. The grid holds a light level 0..7 on open cells and a tile code on the others (-1 wall,
 * -14 locked door, -16 door a plate opens, -102 exit stairs). Cell (row, col) is centred on world
 * pixel (col * 16, row * 16).
 */
public final class i extends r {
    static final int COUNT = 3;
    /** Height of the play area above the status strip. */
    static int a__playH = 270;
    /** Floor sprite per light level. */
    static int[] a__floor = {96, 100, 101, 102, 103, 104, 105, 106};
    /** Flashlight sprite per facing (1 right, 2 down, 3 left, 4 up). */
    static int[] f__lamps = {20, 20, 21, 22, 23};
    static c M;

    // # wall, D locked door, E plate door, S stairs, @ start, L lantern, F flashlight, C/c candle
    // lit/out, P patient, K child, N nurse, k key, h heart, _ plate, T message
    private static final String[][] MAPS = {
        {"################",
         "#@.L..#........#",
         "#.....#....P...#",
         "#.....D........#",
         "#.....#........#",
         "##.####.########",
         "#.T...#.......S#",
         "#.k...#........#",
         "#.....#...C....#",
         "#h....#........#",
         "################"},
        {"###################",
         "#@..F....#........#",
         "#..c.....#...K....#",
         "#..N.....E........#",
         "#........#........#",
         "####.#########.####",
         "#.c.T_....#......S#",
         "#.........D.......#",
         "#..P......#...c...#",
         "###################"},
        {"############",
         "#@...#...P.#",
         "#.L..D.....#",
         "#...k#..C..#",
         "##.#########",
         "#P.T....S..#",
         "############"},
    };
    private static final int[] MESSAGE = {33, 47, 48};
    private static final int[] DR = {0, 0, 1, 0, -1}, DC = {0, 1, 0, -1, 0};

    /** Ward index. */
    byte D;
    byte[][] g__grid;
    /** Camera: the world pixel at the centre of the view. */
    int[] g__cam = new int[2];
    /** Lights: rows row, col, range, facing, on, kind (0 lantern, 1 flashlight, 3 candle). */
    byte[][] a__ent;
    /** Per light, the level it gives each cell around it: [row offset + range - 1][col offset + range - 1]. */
    byte[][][] a__foot;
    /** People: row, col, talk state, kind (18 patient, 19 child, 0 nurse). */
    byte[][] c__ppl;
    /** Items: row, col, kind (0 key, 1 heart); row -1 once taken. */
    byte[][] e__items;
    /** Plates: row, col, door row, door col, pressed. */
    byte[][] b__plates;
    /** Message triggers: row, col, fired, text id. */
    byte[][] d__trig;
    /** Carried light (-1 none), health, max health, keys, saved, to save, people. */
    byte k__carry = -1, A = 3, z = 3, E, H, G, h__count;
    /** Objective text id; time in the dark and the time a heart lasts there (ticks). */
    int v = 23, e__dark, f__limit = 60;
    /** The floor buffer needs redrawing for the cells (I, J)-(K, L): columns I..K, rows J..L. */
    boolean g__dirty;
    byte I, J, K, L;
    m a__pl;
    /** A move asked for while a step is under way. */
    private int queued;

    i(int ward) {
        D = (byte) ward;
        String[] map = MAPS[ward];
        g__grid = new byte[map.length][map[0].length()];
        Vector<byte[]> lights = new Vector<>(), people = new Vector<>(), items = new Vector<>();
        Vector<byte[]> plates = new Vector<>(), triggers = new Vector<>();
        int doorRow = -1, doorCol = -1;
        for (int y = 0; y < map.length; y++) {
            for (int x = 0; x < map[y].length(); x++) {
                char ch = map[y].charAt(x);
                g__grid[y][x] = (byte) (ch == '#' ? -1 : ch == 'D' ? -14 : ch == 'E' ? -16 : ch == 'S' ? -102 : 0);
                switch (ch) {
                    case '@': a__pl = new m(x, y); break;
                    case 'E': doorRow = y; doorCol = x; break;
                    case 'L': lights.addElement(row(y, x, 5, 2, 1, 0)); break;
                    case 'F': lights.addElement(row(y, x, 7, 1, 1, 1)); break;
                    case 'C': lights.addElement(row(y, x, 3, 0, 1, 3)); break;
                    case 'c': lights.addElement(row(y, x, 3, 0, 0, 3)); break;
                    case 'P': people.addElement(row(y, x, 0, 18)); break;
                    case 'K': people.addElement(row(y, x, 0, 19)); break;
                    case 'N': people.addElement(row(y, x, 0, 0)); break;
                    case 'k': items.addElement(row(y, x, 0)); break;
                    case 'h': items.addElement(row(y, x, 1)); break;
                    case '_': plates.addElement(row(y, x, 0, 0, 0)); break;
                    case 'T': triggers.addElement(row(y, x, 0, MESSAGE[ward])); break;
                    default: break;
                }
            }
        }
        a__ent = table(lights, 6);
        c__ppl = table(people, 4);
        e__items = table(items, 3);
        b__plates = table(plates, 5);
        d__trig = table(triggers, 4);
        for (int n = 0; n < b__plates[0].length; n++) {
            b__plates[2][n] = (byte) doorRow;
            b__plates[3][n] = (byte) doorCol;
        }
        h__count = (byte) c__ppl[0].length;
        for (int n = 0; n < h__count; n++) {
            G += c__ppl[3][n] != 0 ? 1 : 0;
        }
        M = new c(r.b__w, a__playH, 16, 16, map[0].length(), map.length, 1, 1, this);
        relight();
        c();
    }

    private static byte[] row(int... values) {
        byte[] out = new byte[values.length];
        for (int n = 0; n < values.length; n++) {
            out[n] = (byte) values[n];
        }
        return out;
    }

    /** Turns a list of rows into a table of columns: table[field][entry]. */
    private static byte[][] table(Vector<byte[]> rows, int width) {
        byte[][] out = new byte[width][rows.size()];
        for (int n = 0; n < rows.size(); n++) {
            byte[] one = rows.elementAt(n);
            for (int x = 0; x < width; x++) {
                out[x][n] = one[x];
            }
        }
        return out;
    }

    /** Sprite of a person kind. */
    int a(byte kind) {
        return kind == 18 ? 60 : kind == 19 ? 79 : 61;
    }

    private int lampSprite(int n) {
        byte kind = a__ent[5][n];
        return kind == 0 ? 12 : kind == 1 ? f__lamps[a__ent[3][n]] : a__ent[4][n] != 0 ? 24 : 92;
    }

    /** Centres the camera on the player, inside the ward; true when it moved. */
    public boolean c() {
        synchronized (l.LOCK) {
            int x = camera(a__pl.i__x, g__grid[0].length * 16, M.viewW);
            int y = camera(a__pl.j, g__grid.length * 16, M.viewH);
            boolean moved = x != g__cam[0] || y != g__cam[1];
            g__cam[0] = x;
            g__cam[1] = y;
            if (M.fresh) {
                M.fresh = false;
                dirty(0, 0, g__grid[0].length - 1, g__grid.length - 1);
            }
            return moved;
        }
    }

    private static int camera(int at, int world, int view) {
        // The ward spans world pixels -8 .. world - 8.
        return world <= view ? world / 2 - 8 : Math.max(view / 2 - 8, Math.min(world - 8 - view / 2, at));
    }

    /** Shows a message over the ward, with a portrait sprite (-1 none). */
    void b(String text, int portrait) {
        synchronized (l.LOCK) {
            l.a(new o(this, text, portrait, 0));
        }
    }

    private void dirty(int c0, int r0, int c1, int r1) {
        if (g__dirty) {
            c0 = Math.min(c0, I);
            r0 = Math.min(r0, J);
            c1 = Math.max(c1, K);
            r1 = Math.max(r1, L);
        }
        I = (byte) c0;
        J = (byte) r0;
        K = (byte) c1;
        L = (byte) r1;
        g__dirty = true;
    }

    /** Recomputes the light level of every open cell from the lights that are on. */
    private void relight() {
        if (k__carry >= 0) {
            a__ent[0][k__carry] = a__pl.g;
            a__ent[1][k__carry] = a__pl.f__col;
            a__ent[3][k__carry] = a__pl.e;
        }
        int rows = g__grid.length, cols = g__grid[0].length, count = a__ent[0].length;
        byte[][] level = new byte[rows][cols];
        a__foot = new byte[count][][];
        for (int n = 0; n < count; n++) {
            if (a__ent[4][n] == 0) {
                continue;
            }
            int lr = a__ent[0][n], lc = a__ent[1][n], range = a__ent[2][n], face = a__ent[3][n];
            byte[][] foot = a__foot[n] = new byte[2 * range - 1][2 * range - 1];
            for (int dr = 1 - range; dr < range; dr++) {
                for (int dc = 1 - range; dc < range; dc++) {
                    int y = lr + dr, x = lc + dc;
                    double dist = Math.sqrt(dr * dr + dc * dc);
                    if (y < 0 || y >= rows || x < 0 || x >= cols || g__grid[y][x] < 0 || dist >= range
                            || a__ent[5][n] == 1 && dist > 0 && dr * DR[face] + dc * DC[face] < 0.6 * dist
                            || !clear(lr, lc, y, x)) {
                        continue;
                    }
                    byte lit = (byte) (1 + (int) (6 * (range - dist) / range + 0.5));
                    foot[dr + range - 1][dc + range - 1] = lit;
                    level[y][x] = (byte) Math.max(level[y][x], lit);
                }
            }
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (g__grid[y][x] >= 0 && g__grid[y][x] != level[y][x]) {
                    g__grid[y][x] = level[y][x];
                    dirty(x, y, x, y);
                }
            }
        }
    }

    /** Line of sight between two cells: walls and doors (-19..-1) strictly between block it. */
    private boolean clear(int r0, int c0, int r1, int c1) {
        int dr = Math.abs(r1 - r0), dc = Math.abs(c1 - c0), sr = r0 < r1 ? 1 : -1, sc = c0 < c1 ? 1 : -1;
        int err = dc - dr;
        while (r0 != r1 || c0 != c1) {
            int e2 = err * 2;
            if (e2 > -dr) {
                err -= dr;
                c0 += sc;
            }
            if (e2 < dc) {
                err += dc;
                r0 += sr;
            }
            if ((r0 != r1 || c0 != c1) && g__grid[r0][c0] <= -1 && g__grid[r0][c0] >= -19) {
                return false;
            }
        }
        return true;
    }

    private int find(byte[][] table, int row, int col) {
        for (int n = 0; n < table[0].length; n++) {
            if (table[0][n] == row && table[1][n] == col) {
                return n;
            }
        }
        return -1;
    }

    private boolean walkable(int row, int col) {
        return row >= 0 && row < g__grid.length && col >= 0 && col < g__grid[0].length
                && (g__grid[row][col] >= 0 || g__grid[row][col] == -102) && find(c__ppl, row, col) < 0;
    }

    void key(int code) {
        if (code == -6 || code == 111) {
            q.pause(this);
            return;
        }
        int act = l.act(code);
        int dir = act == Canvas.RIGHT ? 1 : act == Canvas.DOWN ? 2 : act == Canvas.LEFT ? 3 : act == Canvas.UP ? 4 : 0;
        if (dir > 0 && a__pl.moving()) {
            queued = dir;
        } else if (dir > 0) {
            walk(dir);
        } else if (act == Canvas.FIRE && !a__pl.moving()) {
            use();
        }
    }

    private void walk(int dir) {
        a__pl.e = (byte) dir;
        int row = a__pl.g + DR[dir], col = a__pl.f__col + DC[dir];
        if (walkable(row, col)) {
            a__pl.h__from = a__pl.f__col;
            a__pl.f__col = (byte) col;
            a__pl.g = (byte) row;
        }
        relight();
    }

    /** Fire: talk, unlock, put down, pick up or switch a light, on the cell faced or stood on. */
    private void use() {
        int row = a__pl.g + DR[a__pl.e], col = a__pl.f__col + DC[a__pl.e];
        int who = find(c__ppl, row, col);
        if (who >= 0) {
            talk(who);
            return;
        }
        if (g__grid[row][col] == -14) {
            if (E > 0) {
                E--;
                g__grid[row][col] = 0;
                dirty(col, row, col, row);
                relight();
                k.a(1, 1);
            } else {
                b(b.a(31), -1);
            }
            return;
        }
        if (k__carry >= 0) {
            k__carry = -1;
            return;
        }
        int lamp = find(a__ent, a__pl.g, a__pl.f__col);
        lamp = lamp >= 0 ? lamp : find(a__ent, row, col);
        if (lamp >= 0 && a__ent[5][lamp] == 3) {
            a__ent[4][lamp] ^= 1;
        } else if (lamp >= 0) {
            k__carry = (byte) lamp;
            a__ent[4][lamp] = 1;
        }
        relight();
    }

    private void talk(int who) {
        byte kind = c__ppl[3][who];
        int text;
        if (kind == 0) {
            text = c__ppl[2][who] == 0 ? 29 : 30;
            E += c__ppl[2][who] == 0 ? 1 : 0;
        } else if (c__ppl[2][who] == 0 && g__grid[c__ppl[0][who]][c__ppl[1][who]] < 2) {
            text = kind == 18 ? 25 : 27;
        } else {
            if (c__ppl[2][who] == 0) {
                H++;
                k.a(1, 1);
            }
            text = kind == 18 ? 26 : 28;
        }
        c__ppl[2][who] = 1;
        v = H < G ? 23 : 24;
        b(b.a(text), kind == 18 ? 70 : kind == 19 ? 71 : 72);
    }

    void tick() {
        if (a__pl.moving()) {
            if (a__pl.step()) {
                arrived();
            }
        } else if (queued > 0) {
            int dir = queued;
            queued = 0;
            walk(dir);
        }
        c();
        if (g__grid[a__pl.g][a__pl.f__col] != 0 || a__pl.moving()) {
            e__dark = Math.max(0, e__dark - 1);
        } else if (++e__dark >= f__limit) {
            e__dark = 0;
            if (--A <= 0) {
                l.a(new o(this, b.a(35), 73, 1));
            }
        }
    }

    /** The player has stepped onto a cell: items, plates, messages, stairs. */
    private void arrived() {
        int row = a__pl.g, col = a__pl.f__col;
        int n = find(e__items, row, col);
        if (n >= 0) {
            if (e__items[2][n] == 0) {
                E++;
                b(b.a(44), -1);
            } else {
                A = (byte) Math.min(z, A + 1);
            }
            e__items[0][n] = -1;
            k.a(1, 1);
        }
        n = find(b__plates, row, col);
        if (n >= 0 && b__plates[4][n] == 0) {
            b__plates[4][n] = 1;
            int dr = b__plates[2][n], dc = b__plates[3][n];
            if (dr >= 0 && g__grid[dr][dc] == -16) {
                g__grid[dr][dc] = 0;
                dirty(dc, dr, dc, dr);
                relight();
                b(b.a(34), -1);
            }
        }
        n = find(d__trig, row, col);
        if (n >= 0 && d__trig[2][n] == 0) {
            d__trig[2][n] = 1;
            b(b.a(d__trig[3][n]), -1);
        }
        if (g__grid[row][col] == -102) {
            if (H >= G) {
                q.finish(this);
            } else {
                b(b.a(32), -1);
            }
        }
    }

    void a(Graphics g) {
        synchronized (l.LOCK) {
            int w = M.viewW, hh = M.viewH;
            if (g__dirty) {
                g__dirty = false;
                M.a(c.buf, I * 16 - 8, J * 16 - 8, K * 16 + 7, L * 16 + 7, true);
            }
            int ox = w / 2 - g__cam[0], oy = hh / 2 - g__cam[1];
            g.setClip(0, 0, w, hh);
            g.setColor(0);
            g.fillRect(0, 0, w, hh);
            g.drawImage(c.img, ox - 8, oy - 8, Graphics.TOP | Graphics.LEFT);
            for (int y = 0; y < g__grid.length; y++) {
                int sy = oy + y * 16;
                for (int n = 0; n < b__plates[0].length; n++) {
                    if (b__plates[0][n] == y) {
                        b.draw(g, 30, ox + b__plates[1][n] * 16, sy, 0);
                    }
                }
                for (int n = 0; n < e__items[0].length; n++) {
                    if (e__items[0][n] == y) {
                        b.draw(g, e__items[2][n] == 0 ? 77 : 76, ox + e__items[1][n] * 16, sy, 0);
                    }
                }
                for (int n = 0; n < a__ent[0].length; n++) {
                    if (n != k__carry && a__ent[0][n] == y) {
                        b.draw(g, lampSprite(n), ox + a__ent[1][n] * 16, sy, 0);
                    }
                }
                for (int n = 0; n < h__count; n++) {
                    if (c__ppl[0][n] == y) {
                        b.draw(g, a(c__ppl[3][n]), ox + c__ppl[1][n] * 16, sy, 0);
                    }
                }
                if (a__pl.g == y) {
                    int face = a__pl.e, px = ox + a__pl.i__x, py = oy + a__pl.j;
                    b.draw(g, (face == 2 ? 32 : face == 4 ? 33 : 34) + 3 * a__pl.frame(), px, py, face == 3 ? 2 : 0);
                    if (k__carry >= 0) {
                        b.draw(g, lampSprite(k__carry), px + (face == 3 ? -6 : 6), py + 2, 0);
                    }
                }
            }
            strip(g, w, hh);
        }
    }

    /** The status strip under the play area: hearts, keys, people found and the objective. */
    private void strip(Graphics g, int w, int top) {
        g.setClip(0, top, w, r.c__h - top);
        g.setColor(0x0a0a0a);
        g.fillRect(0, top, w, r.c__h - top);
        for (int n = 0; n < A; n++) {
            b.draw(g, 76, 12 + n * 12, top + 10, 0);
        }
        g.setFont(b.plain);
        g.setColor(0xbebebe);
        b.draw(g, 77, w - 90, top + 10, 0);
        g.drawString(String.valueOf(E), w - 80, top + 4, Graphics.TOP | Graphics.LEFT);
        b.draw(g, 93, w - 50, top + 10, 0);
        g.drawString(H + "/" + G, w - 40, top + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(b.a(v), 8, top + 26, Graphics.TOP | Graphics.LEFT);
    }
}
