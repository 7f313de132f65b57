package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import peltavo.menu.GameJar;
import peltavo.menu.LightBridge;

/**
 * A MIDP image. Its pixels live in a {@link Pixmap}, so the game may load and draw into
 * images from any thread; the GL texture is made, or brought up to date, when it is drawn.
 */
public class Image {

    private final Pixmap pixmap;
    private final boolean mutable;
    /** Set by drawing into a mutable image; the texture is uploaded again on its next use. */
    private volatile boolean dirty;
    private Texture texture;
    private Texture upscaled;
    private Texture shape;

    private Image(Pixmap pixmap, boolean mutable) {
        this.pixmap = pixmap;
        this.mutable = mutable;
        pixmap.setBlending(Pixmap.Blending.SourceOver);
    }

    /** A resource of the game's jar, such as "/sheet.png". */
    public static Image createImage(String name) throws IOException {
        String path = name.startsWith("/") ? name.substring(1) : name;
        try (InputStream in = GameJar.loader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("no resource " + name);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            byte[] data = bytes.toByteArray();
            return createImage(data, 0, data.length);
        }
    }

    /** An encoded (PNG) image. */
    public static Image createImage(byte[] data, int offset, int length) {
        return new Image(new Pixmap(data, offset, length), false);
    }

    /** A mutable image, white as MIDP starts it. */
    public static Image createImage(int width, int height) {
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        return new Image(pixmap, true);
    }

    /** Draws into this image; only mutable images take drawing. */
    public Graphics getGraphics() {
        if (!mutable) {
            throw new IllegalStateException("immutable image");
        }
        return new Graphics(this);
    }

    public int getWidth() {
        return pixmap.getWidth();
    }

    public int getHeight() {
        return pixmap.getHeight();
    }

    /** The pixels, read with getPixel by the lighting code. */
    public Pixmap pixmap() {
        return pixmap;
    }

    void changed() {
        dirty = true;
    }

    /** The GL texture of the current pixels. */
    public Texture texture() {
        return GlThread.call(() -> {
            if (texture == null) {
                texture = new Texture(pixmap);
                dirty = false;
            } else if (dirty) {
                dirty = false;
                texture.draw(pixmap, 0, 0);
            }
            return texture;
        });
    }

    /** The 4x sheet of the sprites drawn from this image, or null when none are. */
    Texture upscaled() {
        if (upscaled == null) {
            int[] frames = LightBridge.spriteFrames(this);
            if (frames.length == 0) {
                return null;
            }
            Pixmap big = SpriteUpscaler.upscale(pixmap, frames);
            Pixmap map = SpriteUpscaler.shape(big, frames);
            upscaled = new Texture(big);
            shape = new Texture(map);
            big.dispose();
            map.dispose();
        }
        return upscaled;
    }

    /** The shape map of the upscaled sheet, for the object light shader; null when there is none. */
    public Texture shapeTexture() {
        return Graphics.upscaledSheet(this) != null ? shape : null;
    }
}
