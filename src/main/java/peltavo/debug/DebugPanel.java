package peltavo.debug;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.DebugBuffers;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.LightTuning;

import peltavo.menu.DebugOverlay;
import peltavo.menu.MenuOverlay;

/**
 * The debug overlay of the desktop start with --debug, drawn over the game each frame. Its keys
 * are read from Gdx.input: F1 to F8 switch a family of {@link DebugOverlay} on or off and F9 all
 * of them at once (off while any is on); F10 switches the classify view and shows its buffer;
 * F11 steps through the buffers of {@link DebugBuffers}, shown in the lower right corner, and
 * F12 exports the shown one; [ and ] step {@link LightTuning#actorPixel}, - and =
 * {@link LightTuning#wallSoft}.
 */
public final class DebugPanel implements DebugUi {

    private static final float TUNING_STEP = 0.1f;
    private static final int TEXT_COLOR = 0xFFFFFF;

    /** Where the exported buffers go. */
    private final File exports;
    private final Matrix4 sceneProjection = new Matrix4();
    private Graphics screen;
    /** A texture whose binding binds the shown buffer's texture. */
    private Texture view;
    /** The shown buffer, -1 for none, and its texture. */
    private int shown = -1, shownHandle;
    /** The path of the last export, or why there is none. */
    private String exported;

    public DebugPanel(File exports) {
        this.exports = exports;
    }

    @Override
    public void init() {
        screen = new Graphics(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        screen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        view = new Texture(1, 1, Pixmap.Format.RGBA8888) {
            @Override
            public void bind() {
                Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, shownHandle);
            }
        };
    }

    @Override
    public void render() {
        keys();
        // The families are drawn in the game frame's coordinates, over the level where it is shown.
        if (!MenuOverlay.active()) {
            Graphics.beginWide();
            try {
                if (Graphics.wide()) {
                    screen.setClip(Graphics.sceneX(), Graphics.sceneY(), Graphics.sceneWidth(),
                            Graphics.sceneHeight());
                    float zoom = Graphics.sceneWidth() / (float) Graphics.VIRTUAL_WIDTH;
                    Graphics.batch.setProjectionMatrix(sceneProjection
                            .set(Graphics.batch.getProjectionMatrix())
                            .translate(Graphics.sceneX(), Graphics.sceneY(), 0)
                            .scale(zoom, zoom, 1));
                }
                DebugOverlay.render(screen);
            } finally {
                Graphics.endWide();
            }
        }
        Graphics.beginHud();
        try {
            drawBuffer();
            drawText();
        } finally {
            Graphics.endHud();
        }
    }

    private void keys() {
        Input input = Gdx.input;
        for (int family = 0; family < DebugOverlay.FAMILIES.length; family++) {
            if (input.isKeyJustPressed(Input.Keys.F1 + family)) {
                DebugOverlay.setFamily(family, !DebugOverlay.family(family));
            }
        }
        if (input.isKeyJustPressed(Input.Keys.F9)) {
            DebugOverlay.setAllFamilies(!DebugOverlay.gizmosActive());
        }
        if (input.isKeyJustPressed(Input.Keys.F10)) {
            Graphics.sceneClassifyDebug = !Graphics.sceneClassifyDebug;
            show(Graphics.sceneClassifyDebug ? DebugBuffers.classifyIndex() : -1);
        }
        if (input.isKeyJustPressed(Input.Keys.F11)) {
            // Past the last buffer none is shown.
            show(shown + 1 < DebugBuffers.names().length ? shown + 1 : -1);
        }
        if (input.isKeyJustPressed(Input.Keys.F12) && shown >= 0) {
            String path = DebugBuffers.export(shown, exports.getAbsolutePath());
            exported = path != null ? path : "not exported";
        }
        LightTuning.actorPixel += step(Input.Keys.LEFT_BRACKET, Input.Keys.RIGHT_BRACKET);
        LightTuning.wallSoft += step(Input.Keys.MINUS, Input.Keys.EQUALS);
    }

    private void show(int buffer) {
        shown = buffer;
        exported = null;
    }

    private static float step(int down, int up) {
        return Gdx.input.isKeyJustPressed(down) ? -TUNING_STEP
                : Gdx.input.isKeyJustPressed(up) ? TUNING_STEP : 0;
    }

    /** The shown buffer in the lower right corner, a third of the screen high. */
    private void drawBuffer() {
        shownHandle = shown >= 0 ? DebugBuffers.handle(shown) : 0;
        if (shownHandle == 0) {
            return;
        }
        float h = Gdx.graphics.getHeight() / 3f;
        float w = h * DebugBuffers.width(shown) / DebugBuffers.height(shown);
        float x = Gdx.graphics.getWidth() - w, y = Gdx.graphics.getHeight() - h;
        Graphics.dim((int) x, (int) y, (int) w + 1, (int) h + 1, 1f);
        // Framebuffer rows run bottom up.
        Graphics.batch.draw(view, x, y, w, h, 0, 1, 1, 0);
    }

    /** The status line, the tuning and the shown buffer, in the lower left corner. */
    private void drawText() {
        List<String> lines = new ArrayList<>();
        String status = DebugOverlay.statusLine();
        if (status != null) {
            lines.add(status);
        }
        lines.add(String.format("actorPixel %.2f  wallSoft %.2f  classify %s",
                LightTuning.actorPixel, LightTuning.wallSoft,
                Graphics.sceneClassifyDebug ? "on" : "off"));
        if (shown >= 0) {
            lines.add(DebugBuffers.names()[shown] + " " + DebugBuffers.width(shown) + "x"
                    + DebugBuffers.height(shown) + (exported != null ? "  " + exported : ""));
        }
        Font font = screen.getFont();
        int lineHeight = font.getHeight();
        int y = Gdx.graphics.getHeight() - lines.size() * lineHeight - 4;
        screen.setColor(TEXT_COLOR);
        for (String line : lines) {
            Graphics.dim(0, y, font.stringWidth(line) + 8, lineHeight, 0.6f);
            screen.drawString(line, 4, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }

    @Override
    public void dispose() {
        view.dispose();
    }
}
