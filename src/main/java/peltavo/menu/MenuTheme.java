package peltavo.menu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The sizes, colours and drawing shared by the menu screens, on a 240x320 page.
 */
final class MenuTheme {

    static final int W = 240;
    static final int H = 320;

    static final int BACK_W = 14;

    static final int COLOR_BG = 0x0A0A0A;
    static final int COLOR_PANEL = 0x141414;
    static final int COLOR_BAR = 0x4A0000;
    static final int COLOR_ACCENT = 0xAA1E1E;
    static final int COLOR_TITLE = 0xE0E0E0;
    static final int COLOR_ITEM = 0x9A9A9A;
    static final int COLOR_SELECTED = 0xFFFFFF;
    static final int COLOR_VALUE = 0xBEBEBE;
    static final int COLOR_DISABLED = 0x555555;
    static final int COLOR_SECTION = 0x963C3C;
    static final int COLOR_TEXT = 0x8C8C8C;
    static final int COLOR_RULE = 0x282828;
    static final int COLOR_BUTTON = 0x222222;

    /** Side margin of the header rule and the selection bar. */
    static final int MARGIN = 8;
    static final int ROW_H = 24;
    static final int TEXT_DROP = 3;
    static final int TEXT_X = 16;

    /** Top of the page title. */
    static final int TITLE_Y = 12;
    static final int RULE_Y = 38;

    /** The top of the scrolling list, just under the header rule. */
    static final int LIST_TOP = 44;

    private MenuTheme() {
    }

    /** Proportional bold, medium size. */
    static Font titleFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    static Font bold() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    static Font plain() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * A page title over a rule, with the back arrow when there is something to
     * go back to.
     */
    static void header(Graphics g, String title, boolean back) {
        header(g, title, back, W);
    }

    /** The same, with the rule ending a margin short of edge. */
    static void header(Graphics g, String title, boolean back, int edge) {
        g.setFont(titleFont());
        int y = TITLE_Y;
        g.setColor(COLOR_TITLE);
        if (back) {
            backMark(g, TEXT_X, y + 1 + titleFont().getHeight() / 2);
        }
        // With the arrow, the title shifts right by BACK_W, from x 16 to 30.
        g.drawString(title, (back ? BACK_W : 0) + TEXT_X, y, Graphics.LEFT | Graphics.TOP);
        g.setColor(COLOR_BAR);
        // For example, an edge of 240 gives a rule from x 8 to 231, 224 wide.
        g.fillRect(MARGIN, RULE_Y, edge - MARGIN * 2, 1);
    }

    /** A bold title with the back arrow, under a rule across the page at y. */
    static void panelHeader(Graphics g, String title, int y) {
        g.setColor(COLOR_BAR);
        g.fillRect(0, y, W, 1);
        g.setFont(bold());
        g.setColor(COLOR_TITLE);
        // The title's 14-pixel shift matches BACK_W in header().
        backMark(g, TEXT_X, y + 8 + bold().getHeight() / 2 - 1);
        g.drawString(title, TEXT_X + BACK_W, y + 8, Graphics.LEFT | Graphics.TOP);
    }

    // The back arrow, a small '<' drawn from one-pixel-high rects around cy.
    private static void backMark(Graphics g, int x, int cy) {
        // Each pass draws one row of each arm, two pixels wide. The upper arm covers rows cy-5 to
        // cy-1 and the lower arm cy+4 down to cy, so the tip sits at x on rows cy-1 and cy.
        for (int i = 0; i < 5; i++) {
            g.fillRect(x + 4 - i, cy - 5 + i, 2, 1);
            g.fillRect(x + 4 - i, cy + 4 - i, 2, 1);
        }
    }

    /** The selected row's bar, with the accent edge at its left. */
    static void selectionBar(Graphics g, int y, int height) {
        g.setColor(COLOR_BAR);
        // The bar spans from x 8 to 231.
        g.fillRect(MARGIN, y, W - MARGIN * 2, height);
        g.setColor(COLOR_ACCENT);
        g.fillRect(MARGIN, y, 2, height);
    }

    /** The rail the game's lists scroll by. */
    static void scrollBar(Graphics g, int top, int height, int first, int total) {
        // No rail when everything fits. The total is in the same unit as the height.
        if (total <= height) {
            return;
        }
        g.setColor(COLOR_RULE);
        g.fillRect(W - 5, top, 2, height);
        g.setColor(COLOR_ACCENT);
        // For example, a height of 240, total 480 and first 120 give a thumb starting 60 below top
        // and 120 long. Integer division rounds both down.
        g.fillRect(W - 5, top + height * first / total, 2, height * height / total);
    }

    /** A small arrow pointing left or right, pixel by pixel like the back arrow. */
    static void chevron(Graphics g, int cx, int cy, boolean left) {
        // Eight rows, cy-4 to cy+3. The tip is at cx when pointing left and at cx+3 when pointing
        // right.
        for (int i = 0; i < 4; i++) {
            int x = cx + (left ? 3 - i : i);
            g.fillRect(x, cy - 4 + i, 2, 1);
            g.fillRect(x, cy + 3 - i, 2, 1);
        }
    }

    /** Whether a tap falls in the left half of the band between headerTop and headerBottom. */
    static boolean onBack(float x, float y, int headerTop, int headerBottom) {
        // The top of the band is inclusive and the bottom exclusive. The left half means x below
        // 120.
        return y >= headerTop && y < headerBottom && x < W / 2f;
    }
}
