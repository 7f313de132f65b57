package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * A MIDP font, drawn with a {@link BitmapFont} from {@link FontRegistry}. Sizes are in game
 * pixels: the glyphs are baked at four times their size and drawn at a quarter scale.
 */
public final class Font {

    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_LARGE = 16;

    /**
     * Held while a font's scale is changed and while text is measured or drawn, so nobody
     * measures at a scale that somebody else set for a moment.
     */
    public static final Object TEXT_LOCK = new Object();

    private static final Map<Integer, Font> CACHE = new HashMap<>();

    private final BitmapFont bitmapFont;
    private final int height;
    private final GlyphLayout layout = new GlyphLayout();

    private Font(BitmapFont bitmapFont) {
        this.bitmapFont = bitmapFont;
        // Taken at the font's own quarter scale, before anyone changes it.
        this.height = Math.round(bitmapFont.getLineHeight());
    }

    /** One font per face, style and size; the first request generates it on the GL thread. */
    public static Font getFont(int face, int style, int size) {
        int key = face << 16 | style << 8 | size;
        synchronized (CACHE) {
            Font font = CACHE.get(key);
            if (font != null) {
                return font;
            }
        }
        // Made outside the lock: the GL thread may be asking for a font while this one waits
        // for it.
        Font made = new Font(FontRegistry.resolve(face, style, size));
        synchronized (CACHE) {
            Font font = CACHE.putIfAbsent(key, made);
            return font != null ? font : made;
        }
    }

    /** Forgets every font, after FontRegistry has disposed them. */
    static void clearCache() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** Line height in game pixels. */
    public int getHeight() {
        return height;
    }

    /** Width of the text in game pixels, rounded up. */
    public int stringWidth(String text) {
        return (int) Math.ceil(width(text));
    }

    /** Width at the font's current scale. */
    float width(String text) {
        synchronized (TEXT_LOCK) {
            layout.setText(bitmapFont, text);
            return layout.width;
        }
    }

    public BitmapFont getBitmapFont() {
        return bitmapFont;
    }
}
