package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/**
 * Debug-viewer surface: exposes the render chain's intermediate framebuffers by a
 * fixed index so they can be shown or exported.
 *
 *   - {@link #names()}            → the index→name table
 *   - {@link #handle(int)}        → a live GL texture id, or 0 when unavailable
 *   - {@link #width(int)}/{@link #height(int)} → the texture's extent, or 0
 *   - {@link #classifyIndex()}    → which entry is the lighting-classify texture
 *
 * Nothing here touches a texture beyond reading its id and its size, except
 * {@link #export}, which reads the framebuffer's pixels.
 */
public final class DebugBuffers {

    /** Fixed index → name table. */
    private static final String[] NAMES = {
        "Distance Field",   /* 0  LightEngine debug buffer    */
        "Light",            /* 1  LightEngine debug buffer    */
        "Bounce",           /* 2  LightEngine debug buffer    */
        "Grid",             /* 3  LightEngine debug buffer    */
        "Scene",            /* 4  the game framebuffer        */
        "Band: Floor",      /* 5  SceneCompositor band 0      */
        "Band: Decal",      /* 6  SceneCompositor band 1      */
        "Band: Objects",    /* 7  SceneCompositor band 2      */
        "Band: Actors",     /* 8  SceneCompositor band 3      */
        "Band: Overhang",   /* 9  SceneCompositor band 4      */
        "Band: FX",         /* 10 SceneCompositor band 5      */
        "Lighting Classify" /* 11 SceneCompositor classify    */
    };

    private DebugBuffers() {}

    /** Index of the {@code Lighting Classify} entry. */
    public static int classifyIndex() {
        // Relies on "Lighting Classify" being the last entry of NAMES, and frameBuffer hard-codes
        // it as 11. Entries added after it would move this index away from the classify texture.
        return NAMES.length - 1;
    }

    /** Index → display name. The returned array is a copy. */
    public static String[] names() {
        // A copy, so callers cannot overwrite the shared table that export uses for file names.
        return NAMES.clone();
    }

    /** Live GL texture id for {@code index}, or 0 if it is unavailable. */
    public static int handle(int index) {
        Texture t = texture(index);
        // 0 means "unavailable" whenever either the framebuffer or its color texture is null.
        return t != null ? t.getTextureObjectHandle() : 0;
    }

    public static int width(int index) {
        Texture t = texture(index);
        return t != null ? t.getWidth() : 0;
    }

    public static int height(int index) {
        Texture t = texture(index);
        return t != null ? t.getHeight() : 0;
    }

    private static Texture texture(int index) {
        FrameBuffer fb = frameBuffer(index);
        return fb != null ? fb.getColorBufferTexture() : null;
    }

    private static FrameBuffer frameBuffer(int index) {
        // Any index without a case, including 0–3, goes to LightEngine.debugFbo. The index order
        // must stay in step with NAMES.
        switch (index) {
        case 4:  return Graphics.gameFbo;
        case 5:  return SceneCompositor.band(SceneCompositor.FLOOR);
        case 6:  return SceneCompositor.band(SceneCompositor.DECAL);
        case 7:  return SceneCompositor.band(SceneCompositor.OBJECTS);
        case 8:  return SceneCompositor.band(SceneCompositor.ACTORS);
        case 9:  return SceneCompositor.band(SceneCompositor.OVERHANG);
        case 10: return SceneCompositor.band(SceneCompositor.FX);
        case 11: return SceneCompositor.classify();
        default: return LightEngine.debugFbo(index);
        }
    }

    /**
     * Dump one framebuffer to a PNG in {@code dir} and return its path (null on failure).
     * Framebuffer rows are read bottom-up while PNG rows are top-down, so the image is
     * flipped vertically on the way out.
     */
    public static String export(int index, String dir) {
        // NAMES[index] is read only after the pixels are captured. An index outside NAMES that
        // still yields a framebuffer therefore lands in the catch and returns null.
        final FrameBuffer fb = frameBuffer(index);
        if (fb == null) return null;
        final int w = fb.getWidth(), h = fb.getHeight();
        try {
            // The framebuffer is bound so that createFromFrameBuffer reads its pixels and not the
            // screen's.
            fb.begin();
            final Pixmap raw = Pixmap.createFromFrameBuffer(0, 0, w, h);
            fb.end();
            final Pixmap flipped = new Pixmap(w, h, Pixmap.Format.RGBA8888);
            // Row y goes to row h-1-y. With h = 4, source row 0 becomes PNG row 3.
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    flipped.drawPixel(x, h - 1 - y, raw.getPixel(x, y));
            // For example, "Distance Field" becomes "distance_field_<millis>.png". The timestamp
            // keeps repeated exports of one buffer apart.
            final String file = NAMES[index].toLowerCase()
                    .replace(' ', '_').replace('-', '_')
                    + "_" + System.currentTimeMillis() + ".png";
            final FileHandle out = Gdx.files.absolute(dir).child(file);
            // Creates the target directory if it is missing, so the write does not fail on a fresh
            // path.
            out.parent().mkdirs();
            try {
                PixmapIO.writePNG(out, flipped);
            } finally {
                // Freed whether or not the write went through.
                raw.dispose();
                flipped.dispose();
            }
            return out.path();
        } catch (Throwable t) {
            // Every failure, including errors, is logged and reported to the caller as null.
            Gdx.app.log("DEBUGBUFFERS", "export failed: " + t);
            return null;
        }
    }
}
