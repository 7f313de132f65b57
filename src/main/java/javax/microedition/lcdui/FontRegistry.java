package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Owner of the generated {@link BitmapFont}s. Every font is built from the
 * {@code Roboto} TTF family (the monospace face uses {@code RobotoMono}), baked at
 * four times its pixel height and drawn at a quarter scale.
 *
 * All fonts created here are kept so {@link #disposeAll()} can release them.
 */
public final class FontRegistry {

    private FontRegistry() {}

    // The baked pixel height of each logical size tier, overridable through {@link #configureSizes}.
    private static int sizeSmall = 14;
    private static int sizeMedium = 18;
    private static int sizeLarge = 22;
    /**
     * Every generated font is appended here and is released only by disposeAll.
     */
    private static final List<BitmapFont> CREATED = new ArrayList<>();

    /** Override the pixel height of the small, medium and large size tiers. */
    public static void configureSizes(int small, int medium, int large) {
        // Only fonts generated after this call use the new heights.
        FontRegistry.sizeSmall = small;
        FontRegistry.sizeMedium = medium;
        FontRegistry.sizeLarge = large;
    }

    /**
     * Generate the font for a face/style/size on the GL thread, blocking until it is done.
     */
    static BitmapFont resolve(int face, int style, int size) {
        // Font generation uploads textures, so it must run on the GL thread. Each call builds a
        // new font.
        return GlThread.call(() -> create(face, style, size));
    }

    private static BitmapFont create(int face, int style, int size) {
        // face 32 = monospace, style bit 1 = bold, style bit 2 = italic
        final boolean mono = face == 32;
        // Bit 0 (value 1) selects bold and bit 1 (value 2) selects italic. Style 3 gives
        // "-BoldItalic".
        final boolean bold = (style & 1) != 0;
        final boolean italic = (style & 2) != 0;
        final String base = mono ? "RobotoMono" : "Roboto";
        final String variant = bold ? (italic ? "-BoldItalic" : "-Bold") : (italic ? "-Italic" : "-Regular");
        final FreeTypeFontGenerator gen = new FreeTypeFontGenerator(Gdx.files.internal("fonts/" + base + variant + ".ttf"));
        try {
            final FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
            // For example, size 16 maps to the large tier of 22, is baked at 88 px, and is drawn
            // at 22 px through the 0.25 scale.
            p.size = pixelHeightFor(size) * 4;
            // Glyphs are flipped for a y-down coordinate system.
            p.flip = true;
            // Baked at 4x and scaled down by 0.25 with linear filtering.
            p.minFilter = Texture.TextureFilter.Linear;
            p.magFilter = Texture.TextureFilter.Linear;
            final BitmapFont font = gen.generateFont(p);
            font.getData().setScale(0.25f);
            // At quarter scale, snapping to whole pixels would shift glyphs unevenly, so positions
            // stay fractional.
            font.setUseIntegerPositions(false);
            CREATED.add(font);
            return font;
        } finally {
            // The generator is released even when generation throws. The returned font does not
            // need it afterwards.
            gen.dispose();
        }
    }

    // size 8 = small, 16 = large, anything else = medium
    private static int pixelHeightFor(int size) {
        switch (size) {
            case Font.SIZE_SMALL: return sizeSmall;
            case Font.SIZE_LARGE: return sizeLarge;
            default:  return sizeMedium;
        }
    }

    /** Dispose every generated font and clear the {@link Font} cache. */
    public static void disposeAll() {
        for (BitmapFont f : CREATED) f.dispose();
        CREATED.clear();
        // The cache is cleared after the fonts are disposed, so it holds nothing that was just
        // released.
        Font.clearCache();
    }
}
