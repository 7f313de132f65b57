package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.Test;

/** The screen's spaces, and MIDP drawing into a mutable image. */
public class GraphicsTest {

    @Test
    public void spacesFitTheClassicFrameToTheScreen() {
        // A landscape window: 240x320 fits its height, centred across.
        Graphics.resized(800, 600);
        assertTrue(Graphics.wide());
        assertEquals(427, Graphics.wideWidth());
        assertEquals(320, Graphics.wideHeight());
        assertEquals(new Vector2(0, 0), Graphics.toVirtual(175, 0));
        assertEquals(new Vector2(240, 320), Graphics.toWide(450, 600));
        assertEquals(600f, Graphics.gameBottom(), 0.01f);
        // An upright phone: it fits the width and sits at the top, the controls below it.
        Graphics.resized(1080, 2160);
        assertFalse(Graphics.wide());
        assertEquals(480, Graphics.wideHeight());
        assertEquals(new Vector2(120, 160), Graphics.toVirtual(540, 720));
        assertEquals(1440f, Graphics.gameBottom(), 0.01f);
        assertEquals(1 / 4.5f, Graphics.screenToWorldScaleY(), 1e-6f);
    }

    private static int pixel(Image image, int x, int y) {
        return image.pixmap().getPixel(x, y) >>> 8;
    }

    @Test
    public void regionsAreTurnedAnchoredAndClippedInImages() {
        GdxNativesLoader.load();
        // A 2x1 source: red then green.
        Image source = Image.createImage(2, 1);
        Graphics s = source.getGraphics();
        s.setColor(0xFF0000);
        s.fillRect(0, 0, 1, 1);
        s.setColor(0x00FF00);
        s.fillRect(1, 0, 1, 1);

        Image target = Image.createImage(4, 4);
        Graphics g = target.getGraphics();
        // Turned a quarter clockwise, the left pixel goes on top.
        g.drawRegion(source, 0, 0, 2, 1, 5, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0xFF0000, pixel(target, 0, 0));
        assertEquals(0x00FF00, pixel(target, 0, 1));
        // Three quarters: the right pixel on top.
        g.drawRegion(source, 0, 0, 2, 1, 6, 1, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x00FF00, pixel(target, 1, 0));
        // Mirrored, and "facing the other way", anchored at its bottom right.
        g.drawRegion(source, 0, 0, 2, 1, 2, 4, 3, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(0x00FF00, pixel(target, 2, 2));
        assertEquals(0xFF0000, pixel(target, 3, 2));
        g.drawRegion(source, 0, 0, 2, 1, 256, 2, 3, Graphics.TOP | Graphics.HCENTER);
        assertEquals(0x00FF00, pixel(target, 1, 3));
        // Nothing lands outside the clip.
        g.setClip(0, 0, 1, 4);
        g.setColor(0x0000FF);
        g.fillRect(0, 3, 4, 1);
        assertEquals(0x0000FF, pixel(target, 0, 3));
        assertEquals(0x00FF00, pixel(target, 1, 3));
    }
}
