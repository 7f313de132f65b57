package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.IntArray;

import peltavo.menu.LightBridge;

/**
 * MIDP drawing, and the render state shared by the runner.
 *
 * <p>Three kinds of Graphics draw: the screen's (the setup card and the overlays), the game
 * frame's (the game's Canvas paints into {@link #gameFbo} through {@link #gameCam}, y down,
 * four FBO pixels per game pixel), and a mutable {@link Image}'s (on its pixels, on the CPU).
 *
 * <p>The screen is drawn in one of three spaces: the 240x320 virtual frame fitted to the
 * screen at its top, the wide frame in which 240x320 just fits (one side is 240 or 320), and
 * screen pixels ({@link #beginHud}).
 */
public class Graphics {

    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    /** The classic frame. */
    private static final int CLASSIC_W = 240, CLASSIC_H = 320;
    /** FBO pixels per game pixel. */
    private static final int FBO_SCALE = 4;
    /** Zoom of the expanded view: Far, Near, Closer. */
    private static final float[] ZOOMS = {1f, 1.5f, 2f};

    public static SpriteBatch batch;
    /** The game frame's camera: y down, in game pixels. */
    public static OrthographicCamera gameCam;
    /** The game frame (the scene). */
    public static FrameBuffer gameFbo;
    public static int VIRTUAL_WIDTH = CLASSIC_W, VIRTUAL_HEIGHT = CLASSIC_H;
    public static int FBO_W = CLASSIC_W * FBO_SCALE, FBO_H = CLASSIC_H * FBO_SCALE;
    /**
     * Height of the level's play area, above the game's own status strip; the whole frame when
     * no level is shown. The rows shown as the scene in the wide frame.
     */
    public static int playAreaH = CLASSIC_H;
    /** The light shaders; null while not loaded. */
    public static ShaderProgram objectLightShader, sceneLightShader;
    /** One white texel, stretched for rectangles. */
    public static Texture white;
    public static boolean lightingEnabled, cuesEnabled, sceneClassifyDebug;
    /**
     * Whether the game's floor is done in this lit frame: its first draw from the tile-object
     * sheet ends it, and from then on its drawing is routed to the bands.
     */
    static boolean floorDone;

    private static final String PREFS = "Settings";
    private static boolean upscaleEnabled, expandedView, fullscreenSaved;
    private static int zoom;

    private static int screenW = CLASSIC_W, screenH = CLASSIC_H;

    private static final int VIRTUAL = 0, WIDE = 1, HUD = 2;
    private static int space = VIRTUAL;
    /** The spaces entered before, and whether each entry began the batch. */
    private static final IntArray outer = new IntArray();
    private static float originX, originY;
    private static final Matrix4 projection = new Matrix4();

    private static final int SCREEN = 0, GAME = 1, IMAGE = 2;
    private final int kind;
    private final Image image;
    private int color;
    private Font font;
    private int clipX, clipY, clipW, clipH;

    /** The screen's Graphics. */
    public Graphics(int width, int height) {
        this(SCREEN, null);
        resized(width, height);
    }

    /** A mutable image's Graphics. */
    Graphics(Image image) {
        this(IMAGE, image);
    }

    /** The game frame's Graphics. */
    Graphics() {
        this(GAME, null);
    }

    private Graphics(int kind, Image image) {
        this.kind = kind;
        this.image = image;
        reset();
    }

    /** What a paint starts from: the whole surface, black. */
    void reset() {
        color = 0;
        setClip(0, 0, surfaceWidth(), surfaceHeight());
    }

    private int surfaceWidth() {
        return kind == IMAGE ? image.getWidth() : kind == GAME ? VIRTUAL_WIDTH : wideWidth();
    }

    private int surfaceHeight() {
        return kind == IMAGE ? image.getHeight() : kind == GAME ? VIRTUAL_HEIGHT : wideHeight();
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    /** Called once on the GL thread when the application is created. */
    public static void init() {
        GlThread.init();
        batch = new SpriteBatch();
        Pixmap pixel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixel.setColor(Color.WHITE);
        pixel.fill();
        white = new Texture(pixel);
        pixel.dispose();
        gameCam = new OrthographicCamera();
        objectLightShader = shader("object");
        sceneLightShader = shader("scene");
        LightEngine.lightShader = shader("light");
        LightEngine.kawaseDownShader = shader("kawase_down");
        LightEngine.kawaseUpShader = shader("kawase_up");
        Preferences prefs = Gdx.app.getPreferences(PREFS);
        lightingEnabled = prefs.getBoolean("lighting", false);
        upscaleEnabled = prefs.getBoolean("upscale", false);
        cuesEnabled = prefs.getBoolean("cues", false);
        expandedView = prefs.getBoolean("expanded", false);
        zoom = prefs.getInteger("zoom", 0);
        fullscreenSaved = prefs.getBoolean("fullscreen", false);
        makeScene(CLASSIC_W, CLASSIC_H);
    }

    /** A light shader of shaders/; null, its log written, when it does not compile. */
    static ShaderProgram shader(String name) {
        ShaderProgram program = new ShaderProgram(Gdx.files.internal("shaders/sprite.vert"),
                Gdx.files.internal("shaders/" + name + ".frag"));
        if (program.isCompiled()) {
            return program;
        }
        Gdx.app.error("Graphics", "shader " + name + ": " + program.getLog());
        program.dispose();
        return null;
    }

    /** Whether all five light shaders are loaded, so the lit path can run. */
    static boolean lightShaders() {
        return objectLightShader != null && sceneLightShader != null
                && LightEngine.lightShader != null && LightEngine.kawaseDownShader != null
                && LightEngine.kawaseUpShader != null;
    }

    /** The window or screen changed size. */
    public static void resized(int width, int height) {
        screenW = Math.max(1, width);
        screenH = Math.max(1, height);
    }

    /** Gives the game frame a new size in game pixels (the expanded view). */
    public static void resizeScene(int width, int height) {
        if (width != VIRTUAL_WIDTH || height != VIRTUAL_HEIGHT) {
            makeScene(width, height);
            SceneCompositor.dispose();
            LightEngine.resize();
        }
    }

    private static void makeScene(int width, int height) {
        VIRTUAL_WIDTH = width;
        VIRTUAL_HEIGHT = height;
        FBO_W = width * FBO_SCALE;
        FBO_H = height * FBO_SCALE;
        if (gameFbo != null) {
            gameFbo.dispose();
        }
        gameFbo = new FrameBuffer(Pixmap.Format.RGBA8888, FBO_W, FBO_H, false);
        gameFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear,
                Texture.TextureFilter.Linear);
        gameFbo.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        gameFbo.end();
        gameCam.setToOrtho(true, width, height);
        gameCam.update();
    }

    /** Binds the game frame and opens the batch on it; its old contents stay, as on a phone. */
    static void beginFrame() {
        gameFbo.begin();
        Gdx.gl.glViewport(0, 0, FBO_W, FBO_H);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        batch.setProjectionMatrix(gameCam.combined);
        batch.setShader(null);
        batch.setColor(Color.WHITE);
        batch.begin();
    }

    static void endFrame() {
        batch.end();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        gameFbo.end();
    }

    // ------------------------------------------------------------------
    // Spaces
    // ------------------------------------------------------------------

    /** Game pixels to screen pixels, in the virtual and the wide frame alike. */
    private static float scale() {
        return Math.min(screenW / (float) CLASSIC_W, screenH / (float) CLASSIC_H);
    }

    /** Left edge of the virtual frame, which is centred across and sits at the top. */
    private static float frameLeft() {
        return (screenW - CLASSIC_W * scale()) / 2;
    }

    public static int wideWidth() {
        return (int) Math.ceil(screenW / scale() - 1e-3f);
    }

    public static int wideHeight() {
        return (int) Math.ceil(screenH / scale() - 1e-3f);
    }

    /** Whether the wide frame is wider than the virtual one. */
    public static boolean wide() {
        return wideWidth() > CLASSIC_W;
    }

    public static int wideInsetLeft() {
        return Math.round(Gdx.graphics.getSafeInsetLeft() / scale());
    }

    public static int wideInsetRight() {
        return Math.round(Gdx.graphics.getSafeInsetRight() / scale());
    }

    /** Screen pixels to the virtual frame. */
    public static Vector2 toVirtual(int x, int y) {
        return new Vector2((x - frameLeft()) / scale(), y / scale());
    }

    /** Screen pixels to the wide frame. */
    public static Vector2 toWide(int x, int y) {
        return new Vector2(x / scale(), y / scale());
    }

    /** Screen y of the bottom of the virtual frame. */
    public static float gameBottom() {
        return CLASSIC_H * scale();
    }

    /** Game pixels per screen pixel. */
    public static float screenToWorldScaleY() {
        return 1 / scale();
    }

    /** Moves the wide frame's origin, for drawing a 240-wide column anywhere in it. */
    public static void wideOrigin(float x, float y) {
        originX = x;
        originY = y;
        if (space == WIDE) {
            project();
        }
    }

    public static void beginWide() {
        enter(WIDE);
    }

    public static void endWide() {
        leave();
    }

    /** Screen pixels, until {@link #endHud}. */
    public static void beginHud() {
        enter(HUD);
    }

    public static void endHud() {
        leave();
    }

    /** The virtual frame on the screen, until {@link #leave}. */
    static void beginVirtual() {
        enter(VIRTUAL);
    }

    private static void enter(int next) {
        boolean begins = !batch.isDrawing();
        outer.add(space << 1 | (begins ? 1 : 0));
        space = next;
        if (next == WIDE) {
            originX = 0;
            originY = 0;
        }
        if (begins) {
            batch.setShader(null);
            batch.begin();
        }
        project();
    }

    static void leave() {
        int saved = outer.pop();
        space = saved >> 1;
        if ((saved & 1) != 0) {
            batch.end();
        } else {
            project();
        }
        batch.setColor(Color.WHITE);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    }

    /** Points the batch at the screen in the current space. */
    private static void project() {
        batch.flush();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        float s = space == HUD ? 1 : scale();
        float left = space == VIRTUAL ? -frameLeft() / s : space == WIDE ? -originX : 0;
        float top = space == WIDE ? -originY : 0;
        projection.setToOrtho(left, left + screenW / s, top + screenH / s, top, 0, 1);
        batch.setProjectionMatrix(projection);
    }

    // ------------------------------------------------------------------
    // The scene
    // ------------------------------------------------------------------

    private static float zoomFactor() {
        return expandedView && wide() ? ZOOMS[zoom] : 1f;
    }

    /** Game pixels that fit the wide frame at the current zoom. */
    public static int sceneRoomWidth() {
        return (int) (wideWidth() / zoomFactor());
    }

    public static int sceneRoomHeight() {
        return (int) (wideHeight() / zoomFactor());
    }

    /** Where the scene is shown in the wide frame, centred. */
    public static int sceneX() {
        return (wideWidth() - sceneWidth()) / 2;
    }

    public static int sceneY() {
        return (wideHeight() - sceneHeight()) / 2;
    }

    public static int sceneWidth() {
        return Math.round(VIRTUAL_WIDTH * zoomFactor());
    }

    public static int sceneHeight() {
        return Math.round(playAreaH * zoomFactor());
    }

    /** The level position at the frame's left edge. */
    public static int sceneScrollX() {
        LightBridge.LightState state = LightBridge.read();
        return state == null ? 0 : state.camX - VIRTUAL_WIDTH / 2;
    }

    public static int sceneScrollY() {
        LightBridge.LightState state = LightBridge.read();
        return state == null ? 0 : state.camY - state.playH / 2;
    }

    /** Shows the game frame: the whole of it in the virtual frame, the scene in the wide one. */
    static void showScene() {
        if (space == WIDE) {
            wideOrigin(0, 0);
            drawScene(0, 0, VIRTUAL_WIDTH, playAreaH, sceneX(), sceneY(), sceneWidth(),
                    sceneHeight());
        } else {
            drawScene(0, 0, VIRTUAL_WIDTH, VIRTUAL_HEIGHT, 0, 0, CLASSIC_W, CLASSIC_H);
        }
    }

    /** Draws a part of the game frame (in game pixels) at 1:1 in the current space. */
    public static void drawGame(int sx, int sy, int w, int h, int dx, int dy) {
        drawScene(sx, sy, w, h, dx, dy, w, h);
    }

    private static void drawScene(int sx, int sy, int w, int h, float dx, float dy, float dw,
            float dh) {
        batch.setColor(Color.WHITE);
        // FBO rows run bottom-up, so the part's top is FBO_H less its bottom edge.
        batch.draw(gameFbo.getColorBufferTexture(), dx, dy, dw, dh, sx * FBO_SCALE,
                FBO_H - (sy + h) * FBO_SCALE, w * FBO_SCALE, h * FBO_SCALE, false, false);
    }

    /** Darkens a rectangle of the current space. */
    public static void dim(int x, int y, int w, int h, float alpha) {
        batch.setColor(0f, 0f, 0f, alpha);
        batch.draw(white, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    /** Draws a texture centred on a point of the screen, tinted. */
    public static void drawHud(Texture texture, float cx, float cy, float w, float h, int rgb) {
        drawHud(texture, cx, cy, w, h, rgb, 1f);
    }

    public static void drawHud(Texture texture, float cx, float cy, float w, float h, int rgb,
            float alpha) {
        batch.setColor(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f,
                alpha);
        batch.draw(texture, cx - w / 2, cy - h / 2, w, h, 0, 0, texture.getWidth(),
                texture.getHeight(), false, true);
        batch.setColor(Color.WHITE);
    }

    // ------------------------------------------------------------------
    // Settings, kept across runs
    // ------------------------------------------------------------------

    private static void save(String key, boolean value) {
        Preferences prefs = Gdx.app.getPreferences(PREFS);
        prefs.putBoolean(key, value);
        prefs.flush();
    }

    public static boolean isLightingEnabled() {
        return lightingEnabled;
    }

    public static void setLightingEnabled(boolean on) {
        lightingEnabled = on;
        save("lighting", on);
    }

    public static boolean isUpscaleEnabled() {
        return upscaleEnabled;
    }

    public static void setUpscaleEnabled(boolean on) {
        upscaleEnabled = on;
        save("upscale", on);
    }

    public static boolean isCuesEnabled() {
        return cuesEnabled;
    }

    public static void setCuesEnabled(boolean on) {
        cuesEnabled = on;
        save("cues", on);
    }

    public static boolean isExpandedView() {
        return expandedView;
    }

    public static void setExpandedView(boolean on) {
        expandedView = on;
        save("expanded", on);
    }

    /** 0 Far, 1 Near, 2 Closer. */
    public static int zoom() {
        return zoom;
    }

    public static void setZoom(int level) {
        zoom = level;
        Preferences prefs = Gdx.app.getPreferences(PREFS);
        prefs.putInteger("zoom", zoom);
        prefs.flush();
    }

    public static boolean isFullscreenSaved() {
        return fullscreenSaved;
    }

    public static void saveFullscreen(boolean on) {
        fullscreenSaved = on;
        save("fullscreen", on);
    }

    // ------------------------------------------------------------------
    // Lighting
    // ------------------------------------------------------------------

    /** The 4x sheet of an image's sprites while Upscale is on, else null. */
    public static Texture upscaledSheet(Image image) {
        return upscaleEnabled ? image.upscaled() : null;
    }

    /** The rim multipliers both light shaders take. */
    public static void setEdgeUniforms(ShaderProgram shader) {
        shader.setUniformf("u_actorPixel", LightTuning.actorPixel);
        shader.setUniformf("u_wallSoft", LightTuning.wallSoft);
    }

    // ------------------------------------------------------------------
    // MIDP drawing
    // ------------------------------------------------------------------

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Font getFont() {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font;
    }

    public void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = Math.max(0, w);
        clipH = Math.max(0, h);
        applyClip();
    }

    /** The clip as a scissor box; a mutable image clips its own pixel writes. */
    private void applyClip() {
        if (kind == IMAGE || batch == null) {
            return;
        }
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        if (kind == GAME) {
            // Scissor boxes count from the bottom-left.
            Gdx.gl.glScissor(clipX * FBO_SCALE, FBO_H - (clipY + clipH) * FBO_SCALE,
                    clipW * FBO_SCALE, clipH * FBO_SCALE);
            return;
        }
        float s = space == HUD ? 1 : scale();
        float left = space == VIRTUAL ? frameLeft() : space == WIDE ? originX * s : 0;
        float top = space == WIDE ? originY * s : 0;
        int x0 = Math.round(left + clipX * s), y0 = Math.round(top + clipY * s);
        int x1 = Math.round(left + (clipX + clipW) * s), y1 = Math.round(top + (clipY + clipH) * s);
        HdpiUtils.glScissor(x0, screenH - y1, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (kind == IMAGE) {
            int left = Math.max(x, clipX), top = Math.max(y, clipY);
            int right = Math.min(x + w, clipX + clipW), bottom = Math.min(y + h, clipY + clipH);
            if (right > left && bottom > top) {
                Pixmap pixmap = image.pixmap();
                pixmap.setColor(color << 8 | 0xFF);
                pixmap.fillRectangle(left, top, right - left, bottom - top);
                image.changed();
            }
            return;
        }
        toEffects();
        tint();
        batch.draw(white, x, y, w, h);
        batch.setColor(Color.WHITE);
    }

    /** Whether the game's drawing goes to the bands: the game frame of a lit frame. */
    private boolean routed() {
        return kind == GAME && SceneCompositor.active();
    }

    /**
     * Plain colours after the floor go to the effects band: in the object shader's bands they
     * would be read as packed light data.
     */
    private void toEffects() {
        if (floorDone && routed()) {
            SceneCompositor.setBand(SceneCompositor.FX);
        }
    }

    /** An outline w+1 by h+1 pixels, as MIDP draws it. */
    public void drawRect(int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    /** A one-pixel line, both ends included. */
    public void drawLine(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            // Straight runs are one rectangle.
            if (y1 == y2) {
                fillRect(Math.min(x1, x2), y1, dx + 1, 1);
                return;
            }
            if (x1 == x2) {
                fillRect(x1, Math.min(y1, y2), 1, Math.abs(y2 - y1) + 1);
                return;
            }
            fillRect(x1, y1, 1, 1);
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    private void tint() {
        batch.setColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
                (color & 255) / 255f, 1f);
    }

    public void drawString(String text, int x, int y, int anchor) {
        if (kind == IMAGE) {
            throw new UnsupportedOperationException("text is not drawn into images");
        }
        Font f = getFont();
        BitmapFont bf = f.getBitmapFont();
        toEffects();
        synchronized (Font.TEXT_LOCK) {
            float fx = x, fy = y;
            if ((anchor & (HCENTER | RIGHT)) != 0) {
                float width = f.width(text);
                fx -= (anchor & HCENTER) != 0 ? width / 2 : width;
            }
            // The glyph tops sit at y; the baseline is a cap height below.
            if ((anchor & VCENTER) != 0) {
                fy -= bf.getCapHeight() / 2;
            } else if ((anchor & BOTTOM) != 0) {
                fy -= bf.getLineHeight();
            }
            bf.setColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
                    (color & 255) / 255f, 1f);
            bf.draw(batch, text, fx, fy);
        }
    }

    /**
     * Draws the part of the image inside the clip, so a sprite drawn from a sheet through the
     * clip is seen as that sprite.
     */
    public void drawImage(Image img, int x, int y, int anchor) {
        int w = img.getWidth(), h = img.getHeight();
        x -= (anchor & HCENTER) != 0 ? w / 2 : (anchor & RIGHT) != 0 ? w : 0;
        y -= (anchor & VCENTER) != 0 ? h / 2 : (anchor & BOTTOM) != 0 ? h : 0;
        int left = Math.max(x, clipX), top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipW), bottom = Math.min(y + h, clipY + clipH);
        drawRegion(img, left - x, top - y, right - left, bottom - top, 0, left, top, TOP | LEFT);
    }

    /**
     * Draws a part of an image turned by a MIDP sprite transform (0 none, 2 mirror, 3 rot180,
     * 1 mirror rot180, 5 rot90, 6 rot270, 7 mirror rot90, 4 mirror rot270); 256 draws it facing
     * the other way.
     */
    public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y,
            int anchor) {
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean turned = transform == 4 || transform == 5 || transform == 6 || transform == 7;
        int dw = turned ? h : w, dh = turned ? w : h;
        x -= ((anchor & HCENTER) != 0 ? dw / 2 : (anchor & RIGHT) != 0 ? dw : 0);
        y -= ((anchor & VCENTER) != 0 ? dh / 2 : (anchor & BOTTOM) != 0 ? dh : 0);
        if (kind == IMAGE) {
            copy(src, sx, sy, w, h, transform, x, y, dw, dh);
            return;
        }
        boolean mirror = transform == 2 || transform == 1 || transform == 7 || transform == 4
                || transform == 256;
        int degrees = transform == 3 || transform == 1 ? 180
                : transform == 5 || transform == 7 ? 90 : transform == 6 || transform == 4 ? 270 : 0;
        batch.setColor(Color.WHITE);
        boolean routed = routed();
        // The game's first sprite from the tile-object sheet ends the floor; the tile objects
        // and people are drawn then, and each later sprite goes to its band.
        if (routed && !floorDone && LightBridge.isTileObjectSheet(src)) {
            SceneCompositor.levelPainted();
            floorDone = true;
        }
        routed &= floorDone;
        if (routed) {
            SceneCompositor.routeSprite(src, x - sx, y - sy, sx, sy, w, h);
            SceneCompositor.useShape(src);
        }
        // The 4x sheet, while Upscale is on, is drawn from the source rectangle times four.
        Texture up = kind == GAME ? upscaledSheet(src) : null;
        int k = up != null ? SpriteUpscaler.SCALE : 1;
        // Turned about the destination's centre; with y down, positive degrees turn clockwise.
        batch.draw(up != null ? up : src.texture(), x + dw / 2f - w / 2f, y + dh / 2f - h / 2f,
                w / 2f, h / 2f, w, h, 1, 1, degrees, sx * k, sy * k, w * k, h * k, mirror, true);
        if (routed) {
            SceneCompositor.flushCues();
        }
    }

    /** Draws a part of an image stretched over a rectangle. */
    public void drawRegionScaled(Image src, int sx, int sy, int sw, int sh, int dx, int dy,
            int dw, int dh) {
        batch.setColor(Color.WHITE);
        batch.draw(src.texture(), dx, dy, dw, dh, sx, sy, sw, sh, false,
                true);
    }

    /** Copies pixels into this Graphics' image, turned, clipped and blended over. */
    private void copy(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int dw,
            int dh) {
        Pixmap from = src.pixmap(), to = image.pixmap();
        int left = Math.max(x, clipX), top = Math.max(y, clipY);
        int right = Math.min(x + dw, clipX + clipW), bottom = Math.min(y + dh, clipY + clipH);
        for (int ty = top; ty < bottom; ty++) {
            for (int tx = left; tx < right; tx++) {
                int u = tx - x, v = ty - y;
                // The source pixel that lands on (u, v) of the destination.
                int a, b;
                switch (transform) {
                    case 2: case 256: a = w - 1 - u; b = v; break;
                    case 3: a = w - 1 - u; b = h - 1 - v; break;
                    case 1: a = u; b = h - 1 - v; break;
                    case 5: a = v; b = h - 1 - u; break;
                    case 6: a = w - 1 - v; b = u; break;
                    case 7: a = w - 1 - v; b = h - 1 - u; break;
                    case 4: a = v; b = u; break;
                    default: a = u; b = v; break;
                }
                int pixel = from.getPixel(sx + a, sy + b);
                if ((pixel & 0xFF) != 0) {
                    to.drawPixel(tx, ty, pixel);
                }
            }
        }
        image.changed();
    }
}
