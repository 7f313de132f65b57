// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The tile renderer: draws a ward's floor and tiles into one mutable image, the floor buffer. */
final class c {
    /** The floor buffer (the whole ward, world x and y shifted by half a tile) and its Graphics. */
    static Image img;
    static Graphics buf;

    final int viewW, viewH, tileW, tileH, cols, rows, stepX, stepY;
    final i ward;
    /** The buffer is new: the whole ward still has to be drawn into it. */
    boolean fresh = true;

    /** View size, tile size, grid size, and the redraw granularity in cells (columns, rows). */
    c(int viewW, int viewH, int tileW, int tileH, int cols, int rows, int stepX, int stepY, i ward) {
        this.viewW = viewW;
        this.viewH = viewH;
        this.tileW = tileW;
        this.tileH = tileH;
        this.cols = cols;
        this.rows = rows;
        this.stepX = Math.max(1, stepX);
        this.stepY = Math.max(1, stepY);
        this.ward = ward;
        img = Image.createImage(cols * tileW, rows * tileH);
        buf = img.getGraphics();
    }

    /** Sprite id of a grid code: the floor step of an open cell, the tile of a negative code. */
    static int a(byte code) {
        if (code >= 0) {
            return i.a__floor[Math.min(code, i.a__floor.length - 1)];
        }
        switch (code) {
            case -1: return 0;
            case -14: return 3;
            case -16: return 4;
            case -102: return 5;
            default: return -1;
        }
    }

    /** Draws the tile layer of the world rectangle (x0, y0)-(x1, y1) into g, cleared first when asked. */
    void a(Graphics g, int x0, int y0, int x1, int y1, boolean clear) {
        synchronized (l.LOCK) {
            // Cell centres lie at (col * tileW, row * tileH); the buffer starts half a tile before cell 0.
            int c0 = Math.max(0, Math.floorDiv(x0 + tileW / 2, tileW) / stepX * stepX);
            int r0 = Math.max(0, Math.floorDiv(y0 + tileH / 2, tileH) / stepY * stepY);
            int c1 = Math.min(cols - 1, (Math.floorDiv(x1 + tileW / 2, tileW) / stepX + 1) * stepX - 1);
            int r1 = Math.min(rows - 1, (Math.floorDiv(y1 + tileH / 2, tileH) / stepY + 1) * stepY - 1);
            if (c1 < c0 || r1 < r0) {
                return;
            }
            g.setClip(c0 * tileW, r0 * tileH, (c1 - c0 + 1) * tileW, (r1 - r0 + 1) * tileH);
            if (clear) {
                g.setColor(0);
                g.fillRect(c0 * tileW, r0 * tileH, (c1 - c0 + 1) * tileW, (r1 - r0 + 1) * tileH);
            }
            // One row further down: its tiles reach up into the rectangle.
            int last = Math.min(rows - 1, r1 + 1);
            for (int y = r0; y <= last; y++) {
                for (int x = c0; x <= c1; x++) {
                    byte code = ward.g__grid[y][x];
                    int cx = x * tileW + tileW / 2, cy = y * tileH + tileH / 2;
                    b.draw(g, code >= 0 ? a(code) : i.a__floor[0], cx, cy, 0);
                    if (code < 0 && a(code) >= 0) {
                        b.draw(g, a(code), cx, cy, 0);
                    }
                }
            }
            g.setClip(0, 0, img.getWidth(), img.getHeight());
        }
    }
}
