package peltavo.menu;

import com.badlogic.gdx.math.Vector2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screen shown when no original game file is on hand: a title, an explanation, and
 * one button to choose the file, or, on the desktop, drop it onto the window.
 */
public final class SetupScreen {

    /**
     * Layout in game pixels. The card is W wide and centred in the wide screen.
     */
    private static final int W = 240;
    private static final int PAD = 14;
    private static final int GAP = 10;
    private static final int BUTTON_H = 28;
    private static final int LINE_STEP = 15;

    /** Where the button lies, in game pixels, for the touch to find it. */
    private static float buttonX, buttonY;

    /** Whether a chosen file is being prepared. */
    public static volatile boolean busy;

    /** What was wrong with the last file, if anything was, or null. */
    public static volatile String problem;

    private SetupScreen() {}

    public static void render(Graphics g) {
        int sw = Graphics.wideWidth(), sh = Graphics.wideHeight();
        Font title = MenuTheme.titleFont(), body = MenuTheme.plain(), bold = MenuTheme.bold();

        String failed = problem; // read once: it can clear while this lays out
        boolean preparing = busy; // read once: the loader can clear it while this draws
        String help = preparing
                ? "Preparing the game..."
                : "Add your own copy of the original phone game to play."
                  + "\n\nDarkest Fear 1.55 for 240x320 screens (.jar)"
                  + (MenuOverlay.isDesktop() ? "\n\nYou can also drop the file onto this window." : "");
        String[] lines = MenuOverlay.wrapText(body, help, W - PAD * 2);
        // While busy, only the progress text shows, so an old problem is hidden.
        String[] complaint = !preparing && failed != null
                ? MenuOverlay.wrapText(body, failed, W - PAD * 2) : new String[0];
        // The height must match the drawing below: PAD above the title and GAP below it. The
        // complaint adds a GAP, the button adds PAD above it, and PAD closes the bottom.
        int h = title.getHeight() + PAD + GAP + lines.length * LINE_STEP
                + (complaint.length > 0 ? complaint.length * LINE_STEP + GAP : 0)
                + (preparing ? 0 : BUTTON_H + PAD) + PAD;
        // Centred. A card taller than the screen gets a negative y.
        int x = (sw - W) / 2, y = (sh - h) / 2;

        g.setClip(0, 0, sw, sh);
        g.setColor(0x0A0A0A);
        g.fillRect(0, 0, sw, sh);
        g.setColor(0x141414);
        g.fillRect(x, y, W, h);
        g.setColor(0xAA1E1E);
        g.fillRect(x, y, W, 1);

        int cx = x + W / 2, ty = y + PAD;
        g.setFont(title);
        g.setColor(0xE0E0E0);
        g.drawString("Darkest Fear", cx, ty, Graphics.TOP | Graphics.HCENTER);
        ty += title.getHeight() + GAP;

        g.setFont(body);
        g.setColor(0xBEBEBE);
        for (String line : lines) {
            g.drawString(line, cx, ty, Graphics.TOP | Graphics.HCENTER);
            ty += LINE_STEP;
        }

        if (complaint.length > 0) {
            ty += GAP;
            g.setColor(0x963C3C);
            for (String line : complaint) {
                g.drawString(line, cx, ty, Graphics.TOP | Graphics.HCENTER);
                ty += LINE_STEP;
            }
        }

        if (preparing) {
            // A negative buttonY turns off hits in onButton while no button is drawn.
            buttonY = -1;
            return;
        }

        // The button: a dark bar with a red top edge.
        int bx = x + PAD, by = ty + PAD, bw = W - PAD * 2, bh = BUTTON_H;
        buttonX = bx;
        buttonY = by;
        g.setColor(0x4A0000);
        g.fillRect(bx, by, bw, bh);
        g.setColor(0xAA1E1E);
        g.fillRect(bx, by, bw, 1);
        g.setFont(bold);
        g.setColor(0xFFFFFF);
        g.drawString("Choose file", cx, by + (bh - bold.getHeight()) / 2 + 3,
                Graphics.TOP | Graphics.HCENTER);
    }

    /** Whether a click landed on the file button. Coordinates arrive in screen pixels. */
    public static boolean onButton(int sx, int sy) {
        Vector2 p = Graphics.toWide(sx, sy);
        // The hit box is W - PAD * 2 by BUTTON_H, the size of the drawn bar. It must follow bw and
        // bh in render.
        return buttonY >= 0 && p.x >= buttonX && p.x < buttonX + W - PAD * 2 && p.y >= buttonY && p.y < buttonY + BUTTON_H;
    }
}
