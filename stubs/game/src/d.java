// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A block of text wrapped to a width, with optional icons (sprite ids) at its left. */
final class d {
    String[] a__lines;
    Font a__font;
    /** Height of the block in pixels. */
    int e;
    int[] a__icons;

    d(String text, Font font, int width, int[] icons) {
        a__font = font;
        a__icons = icons;
        int iconW = 0, iconH = 0;
        if (icons != null) {
            for (int id : icons) {
                iconW = Math.max(iconW, b.a__spr[id][2] + 6);
                iconH = Math.max(iconH, b.a__spr[id][3]);
            }
        }
        a__lines = wrap(text, font, width - iconW);
        e = Math.max(a__lines.length * font.getHeight(), iconH);
    }

    /** Word wrap; each newline starts a new line. */
    static String[] wrap(String text, Font font, int width) {
        Vector<String> out = new Vector<>();
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    out.addElement(line);
                    next = word;
                }
                line = next;
            }
            out.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /** Draws the icons and the lines from (x, y) in the given colour. */
    void paint(Graphics g, int x, int y, int color) {
        if (a__icons != null) {
            for (int id : a__icons) {
                b.draw(g, id, x, y, 0);
                x += b.a__spr[id][2] + 6;
            }
        }
        g.setFont(a__font);
        g.setColor(color);
        for (int n = 0; n < a__lines.length; n++) {
            g.drawString(a__lines[n], x, y + n * a__font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
