/*
 * Takes scene drawing and splits it into six offscreen bands, then blends those bands in index
 * order into a target framebuffer. A frame calls begin() first, which clears every band and opens
 * the floor band. levelPainted() then reads the level state once and draws the tile objects and
 * people, and routeSprite() sends each later sprite to a band and, under the object light shader,
 * sets its packed color. end() closes the last band, and composite() draws the bands over each
 * other, applying the scene light shader to the lit bands and putting the darkness vignette just
 * below the effects band. All of this state is static and shared, so these calls must come from
 * one thread in the order begin, draw, end, composite.
 */
package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import peltavo.menu.LightBridge;

/**
 * Routes scene drawing into six layered bands (floor, decals, objects,
 * actors, overhang, effects) and composites them, with per-band lighting,
 * into a target framebuffer.
 */
final class SceneCompositor {

    /**
     * Band indices are also the compositing order: compositeInto draws band 0 first and band 5
     * last, so a higher band covers a lower one where both have opaque pixels.
     */
    static final int FLOOR = 0;
    static final int DECAL = 1;
    static final int OBJECTS = 2;
    static final int ACTORS = 3;
    static final int OVERHANG = 4;
    static final int FX = 5;
    private static final int BAND_COUNT = 6;

    /** Bands lit by the scene light shader when compositing. */
    private static final boolean[] FLOOR_LIT =
            {true, true, false, false, false, false};
    /** Bands drawn with the per-sprite object light shader. */
    private static final boolean[] PER_SPRITE =
            {false, false, true, true, true, false};
    /** Material classes packed into sprite colors for the object shader. */
    private static final int CLS_WALL = 1, CLS_PROP = 2, CLS_ACTOR = 3, CLS_LOW = 4, CLS_PLAYER = 5, CLS_CUE = 6;
    private static final int ALONG_BOTH = 0, ALONG_X = 1, FLAT = 2, ALONG_Y = 3;

    /** Sprite ids drawn for interactable kinds 18 and 19. */
    private static final int PATIENT_UNSAVED = 60, CHILD_UNSAVED = 79;
    /**
     * Passed unchanged to the object shader as u_structFloor; SHAPE_LIFT and SHAPE_EDGE go into
     * the first two components of u_shapeLight.
     */
    private static final float STRUCT_FLOOR = 0.07f;
    private static final float SHAPE_LIFT = 0.6f;
    private static final float SHAPE_EDGE = 0.5f;
    private static final float SHAPE_EDGE_WIDTH = 2f;
    /** Object-shader body dimming for people while cues are on. */
    private static final float PERSON_BODY = 0.1f;
    /** Ambient light color for both light shaders. */
    private static final float AMB_R = 0.04f, AMB_G = 0.035f, AMB_B = 0.065f;
    /**
     * The vignette's peak alpha goes from MIN at zero darkness progress to MAX at full progress:
     * 0.3 at progress 0 and 0.475 at progress 0.5.
     */
    private static final float DANGER_VIGNETTE_MIN = 0.3f;
    private static final float DANGER_VIGNETTE_MAX = 0.65f;
    /**
     * Side length of the square vignette texture in texels; linear filtering stretches it over the
     * play area.
     */
    private static final int VIGNETTE_SIZE = 64;
    /**
     * Rate per second at which dangerAmount moves toward 1 or 0, so a full fade in or out takes
     * about a sixth of a second.
     */
    private static final float DANGER_FADE = 6f;
    private static final float DANGER_BODY = 0.35f;
    private static final float DANGER_PULSE = 0.45f;
    /** The darkness heartbeat runs 70..130 BPM. */
    private static final float DANGER_BPM_MIN = 70f, DANGER_BPM_MAX = 130f;
    /**
     * The level state for the current frame. begin() clears it, levelPainted() sets it at most
     * once, and while it is null routeSprite sends every sprite to the actor band and compositing
     * skips the vignette.
     */
    private static LightBridge.LightState frame;
    /**
     * Packed opaque white, used to restore the batch color after packed class colors have been
     * set.
     */
    private static final float WHITE = Color.WHITE.toFloatBits();
    /** Cue tint passed to the object shader. */
    private static final float CUE_R = 0.46f, CUE_G = 0.39f, CUE_B = 0.70f;
    /**
     * The dimmest base alpha an ember cue reaches at the low point of its flicker.
     */
    private static final float CUE_LIT = 0.25f;
    /**
     * Largest number of cue rectangles held at once; cue() drops any matches past this count.
     */
    private static final int MAX_PENDING = 4;
    /**
     * Ranges are in grid cells and are compared as squared distances, so an ember cue needs dr*dr
     * + dc*dc <= 49 and a handle cue needs at most 6.25.
     */
    private static final float EMBER_RANGE = 7f, EMBER_PERIOD = 2.4f, EMBER_MIN = 0.25f;
    private static final float HANDLE_RANGE = 2.5f, HANDLE_LEVEL = 0.6f;
    private static final int EMBER = 0, HANDLE = 1;
    /** Role cue table: {spriteId, targetDx, targetDy, targetW, targetH, kind}. */
    private static final int[] CUES = {
        92, 3, 6, 2, 2, EMBER,
        91, 0, 2, 1, 3, EMBER,
        50, 3, 4, 2, 2, EMBER,
        57, 10, 4, 2, 2, EMBER,
        48, 8, 14, 1, 4, EMBER,
        54, 8, 10, 1, 5, EMBER,
        1, 16, 13, 3, 1, HANDLE,
        42, 9, 12, 1, 2, HANDLE,
        13, 6, 15, 2, 1, HANDLE,
        13, 11, 15, 2, 1, HANDLE
    };

    /**
     * Neighbor offsets stored as {rowDelta, colDelta} pairs and tried in order by firstOpen,
     * brightestOpen and cueAlpha. A row delta of +1 is the cell to the south.
     */
    private static final int[] EAST_THEN_SOUTH = { 0, 1, 1, 0 };
    private static final int[] SOUTH_THEN_NORTH = { 1, 0, -1, 0 };
    private static final int[] EAST_WEST = { 0, 1, 0, -1 };
    private static final int[] EAST_WEST_NORTH = { 0, 1, 0, -1, -1, 0 };

    /**
     * Created lazily by ensure() and freed by dispose(). bands[0] being null means none exist yet.
     */
    private static final FrameBuffer[] bands = new FrameBuffer[BAND_COUNT];
    /**
     * The band that is open while active is true. Sprites drawn through the batch land in this
     * band.
     */
    private static int current = FLOOR;
    /** true after begin(): setBand/end may only act inside a begin..end pair. */
    private static boolean active;
    /** Sprite id per negative tile code, built once. */
    private static int[] tileSid;

    /** Player position in screen pixels; x is MIN_VALUE when unknown. */
    private static int playerX = Integer.MIN_VALUE;
    /**
     * Only meaningful while playerX is not MIN_VALUE.
     */
    private static int playerY;

    /**
     * Count of rectangles waiting in cueRect. Each one takes four ints: x, y, width, height.
     */
    private static int cuesPending;
    private static final int[] cueRect = new int[MAX_PENDING * 4];
    /**
     * A single color shared by all pending cue rectangles. Each sprite's first matching cue
     * overwrites it.
     */
    private static float cueBits;
    /**
     * Seconds used for the ember flicker. It wraps at 38.4, which is 16 times EMBER_PERIOD.
     */
    private static float cueTime;
    /** Current u_dangerBody value of the object shader. */
    private static float dimBody;

    /** Darkness: eased presence, last progress, heartbeat phase and pulse. */
    private static float dangerAmount, dangerProgress, dangerPhase, dangerPulse;

    /** The single vignette texture, created on the first danger frame. */
    private static Texture vignette;
    /** Shape texture currently bound to unit 3. */
    private static Texture boundShape;
    /** One-texel fallback shape texture. */
    private static Texture flatShape;

    /**
     * Never instantiated; all state and behavior is static.
     */
    private SceneCompositor() {}

    /** A band's buffer; null when out of range or before the first begin(). */
    static FrameBuffer band(int which) {
        // Entries stay null until the first begin() and become null again after dispose().
        return which < 0 || which >= BAND_COUNT ? null : bands[which];
    }

    /**
     * Allocates all six bands once, at FBO resolution. The nearest filter keeps pixels sharp when
     * a band is drawn back at virtual size.
     */
    private static void ensure() {
        // bands[0] stands for all six, because they are always created and disposed together.
        if (bands[0] != null) return;
        for (int i = 0; i < BAND_COUNT; i++) {
            FrameBuffer b = new FrameBuffer(Pixmap.Format.RGBA8888, Graphics.FBO_W, Graphics.FBO_H, false);
            b.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest,
                    Texture.TextureFilter.Nearest);
            // Start every band transparent.
            b.begin();
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            b.end();
            bands[i] = b;
        }
    }

    /** Clear all bands, bind the floor band with the game camera and open the batch. */
    static void begin() {
        // Must come first: the clear loop below dereferences every band.
        ensure();
        for (int i = 0; i < BAND_COUNT; i++) {
            bands[i].begin();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            bands[i].end();
        }
        // Clearing frame lets levelPainted() read the level again this frame.
        frame = null;
        current = FLOOR;
        active = true;
        // Opens the floor band and leaves it open, so drawing that happens before the first
        // setBand() lands on the floor band.
        bands[FLOOR].begin();
        // Each FrameBuffer.begin() is followed by this viewport so that drawing covers the whole
        // band at FBO size.
        Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
        Graphics.batch.setShader(null);
        // Alpha is kept as coverage, so each band holds premultiplied color that composites
        // once over the bands below.
        Graphics.batch.setBlendFunctionSeparate(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA,
                GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Graphics.batch.begin();
    }

    /** Whether a frame is open between begin() and end(). */
    static boolean active() {
        return active;
    }

    /** Switch the active band; does nothing outside begin/end or while the batch is idle. */
    static void setBand(int which) {
        // Switching needs an open batch because it must end the batch, change the framebuffer and
        // start the batch again; when any condition fails the call does nothing and the current
        // band stays.
        if (active && which != current
                && Graphics.batch != null && Graphics.batch.isDrawing()) {
            Graphics.batch.end();
            bands[current].end();
            current = which;
            bands[current].begin();
            Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
            Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
            // Cue rectangles queued for the previous band are discarded on a switch, so
            // flushCues() has to run before any setBand() if they are to be drawn.
            cuesPending = 0;
            // Objects, actors and overhang are drawn with the object light shader; floor, decal
            // and effects use the batch default.
            Graphics.batch.setShader(PER_SPRITE[which] ? Graphics.objectLightShader : null);
            Graphics.batch.begin();
            // Uniforms are set after batch.begin() because begin() binds the shader, and setting
            // uniforms needs the program to be bound.
            if (PER_SPRITE[which] && Graphics.objectLightShader != null) {
                configureObjectShader(false);
            }
        }
    }

    /** Close the batch and the last band. */
    static void end() {
        // A second end(), or an end() without a begin(), does nothing.
        if (!active) return;
        Graphics.batch.end();
        Graphics.batch.setShader(null);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        // Closes whichever band was open last; the next begin() reopens the floor band.
        bands[current].end();
        active = false;
    }

    private static boolean lit() {
        return Graphics.lightingEnabled && LightEngine.lightmap() != null;
    }

    /**
     * Sets every object-shader uniform for a batch that has just started. Unit 1 holds the
     * lightmap, unit 2 the bounce map and unit 3 the per-sprite shape texture.
     */
    private static void configureObjectShader(boolean debug) {
        ShaderProgram s = Graphics.objectLightShader;
        boolean lightsOn = lit();
        float[] cap = capColor();
        float[] bounce = LightEngine.bounceGain();
        s.setUniformi("u_light", 1);
        s.setUniformi("u_bounce", 2);
        s.setUniformf("u_lightShift", LightEngine.shiftX(), LightEngine.shiftY());
        s.setUniformf("u_screen", Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
        s.setUniformf("u_lit", lightsOn ? 1f : 0f);
        s.setUniformf("u_ambient", AMB_R, AMB_G, AMB_B);
        s.setUniformf("u_bounceGain", bounce[0], bounce[1], bounce[2]);
        s.setUniformf("u_capColor", cap[0], cap[1], cap[2]);
        s.setUniformf("u_structFloor", STRUCT_FLOOR);
        s.setUniform1fv("u_curveF", LightEngine.levelCurve(), 0, 8);
        s.setUniformf("u_actorPixel", LightTuning.actorPixel);
        s.setUniformf("u_wallSoft", LightTuning.wallSoft);
        s.setUniformf("u_debug", debug ? 1f : 0f);
        s.setUniformf("u_cueColor", CUE_R, CUE_G, CUE_B);
        s.setUniformi("u_shape", 3);
        s.setUniformf("u_shapeLight", SHAPE_LIFT, SHAPE_EDGE, SHAPE_EDGE_WIDTH / SpriteUpscaler.SHAPE_RANGE);
        // Forgets the cached shape binding so the next useShape() binds unit 3 again.
        boundShape = null;
        Graphics.setEdgeUniforms(s);
        // Starts the body-dimming uniform at the value routeSprite uses for non-player people, so
        // that routeSprite only flushes when a sprite needs a different value.
        dimBody = Graphics.cuesEnabled ? PERSON_BODY : 0f;
        s.setUniformf("u_dangerBody", dimBody);
        // The light textures are bound only when lighting is on; with u_lit at 0 the shader is
        // given no light maps.
        if (lightsOn) {
            LightEngine.lightmap().bind(1);
            LightEngine.bounce().bind(2);
            // Sets unit 0 as active again so the batch binds its own sprite texture there.
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        }
    }

    /** RGB of the cap tile's sprite at its source origin; negative while unavailable. */
    private static float[] capColor() {
        // The cached value is returned only after one successful read. The negative fallback below
        // is not cached, so each call retries until the sprite image is available.
        if (capColor != null) return capColor;
        int id = LightBridge.tileSpriteId(-40);
        short[] a = LightBridge.spriteAttr(id);
        Object img = LightBridge.spriteImage(id);
        if (a == null || !(img instanceof Image)) {
            return new float[] {-1f, -1f, -1f};
        }
        // a[0] and a[1] are used as the sprite's source origin. The top three bytes of the pixel
        // are read as red, green and blue.
        int rgba = ((Image) img).pixmap().getPixel(a[0], a[1]);
        return capColor = new float[] {
            ((rgba >>> 24) & 0xff) / 255f,
            ((rgba >>> 16) & 0xff) / 255f,
            ((rgba >>> 8) & 0xff) / 255f
        };
    }
    /**
     * Filled on the first successful capColor() call and kept for the rest of the run; dispose()
     * leaves it alone.
     */
    private static float[] capColor;

    /**
     * Reads the level state once per frame and draws the tile objects and
     * people; returns true when it did.
     */
    static boolean levelPainted() {
        // Returns false when the level was already painted this frame or when no begin()/end()
        // pair is open.
        if (frame != null || !active) return false;
        LightBridge.LightState state = LightBridge.read();
        if (state == null || state.grid == null) return false;
        // Set before drawing so that routeSprite sees this state and any later call this frame
        // returns early.
        frame = state;
        updateDanger(state);
        setBand(OBJECTS);
        // Flushes before the scissor changes so that sprites already batched are not clipped by
        // it.
        Graphics.batch.flush();
        // The scissor stays on after this method returns and covers later band drawing until end()
        // or compositing turns it off. Sizes are scaled by four because each virtual pixel covers
        // four band pixels.
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // glScissor uses a bottom-left origin; clip to the play area.
        Gdx.gl.glScissor(0, Graphics.FBO_H - (Graphics.playAreaH << 2), Graphics.FBO_W,
                Graphics.playAreaH << 2);
        // Must run before drawUnlitPeople, because drawObjects builds tileSid and drawUnlitPeople
        // indexes into it.
        drawObjects(state);
        Graphics.batch.flush();
        drawUnlitPeople(state);
        return true;
    }

    /**
     * Redraws interactable people standing on open cells into the actor band
     * with the person class, clipped above any tile directly south of them.
     */
    private static void drawUnlitPeople(LightBridge.LightState state) {
        // Rows 0, 1 and 3 of interactables hold each entry's grid row, column and kind, which is
        // why at least four rows are required.
        byte[][] actors = state.interactables;
        if (!Graphics.cuesEnabled || !lit() || Graphics.objectLightShader == null
                || actors == null || actors.length < 4 || actors[0] == null) return;
        // Reads no more entries than the arrays hold, even when the reported count is larger.
        int n = Math.min(LightBridge.interactableCount(), actors[0].length);
        // cx and cy map a grid cell to screen space with the camera at the center of the play
        // area: cell (row, col) is at (col*16 + cx, row*16 + cy).
        int cx = Graphics.VIRTUAL_WIDTH / 2 - state.camX;
        int cy = Graphics.playAreaH / 2 - state.camY;
        boolean bound = false;
        for (int i = 0; i < n; i++) {
            int row = actors[0][i], col = actors[1][i];
            byte kind = actors[3][i];
            // Skips entries outside the grid and entries whose own cell holds a nonzero code.
            if (row < 0 || row >= state.rows || col < 0 || col >= state.cols
                    || state.grid[row][col] != 0) continue;
            // Kinds 18 and 19 use fixed sprite ids; every other kind gets its id from LightBridge.
            int sid = kind == 18 ? PATIENT_UNSAVED
                    : kind == 19 ? CHILD_UNSAVED : LightBridge.npcSpriteId(kind);
            short[] a = LightBridge.spriteAttr(sid);
            Object img = LightBridge.spriteImage(sid);
            if (a == null || !(img instanceof Image)) continue;
            // a[4] and a[5] are subtracted as the sprite's anchor offset; a[2] and a[3] are its
            // width and height.
            int x = (col << 4) + cx - a[4], y = (row << 4) + cy - a[5];
            if (x + a[2] <= 0 || x >= Graphics.VIRTUAL_WIDTH
                    || y + a[3] <= 0 || y >= Graphics.playAreaH) continue;
            // Clip to the top of a tile directly south of the person.
            int clipTo = Graphics.playAreaH;
            // A negative code in the cell below means a tile sprite. That tile's top edge is its
            // cell top minus its anchor y, and the person is cut off there.
            if (row + 1 < state.rows && state.grid[row + 1][col] < 0) {
                short[] bp = LightBridge.spriteAttr(tileSid[-state.grid[row + 1][col]]);
                if (bp != null) clipTo = Math.min(clipTo, (row + 1 << 4) + cy - bp[5]);
            }
            // A person whose clip line is at or above the top of the screen is skipped.
            if (clipTo <= 0) continue;
            // Switches to the actor band only when there is a person to draw, so an empty pass
            // leaves the current band as it was.
            if (!bound) {
                setBand(ACTORS);
                bound = true;
            }
            // Each person has its own scissor, so the earlier person's sprites must be flushed
            // before the rectangle changes.
            Graphics.batch.flush();
            Gdx.gl.glScissor(0, Graphics.FBO_H - (clipTo << 2), Graphics.FBO_W, clipTo << 2);
            // Packs the anchor point (x + a[4], y + a[5]) with the player class and direction 2,
            // so the shader lights the person from its own feet.
            Graphics.batch.setPackedColor(pack(x + a[4], y + a[5], CLS_PLAYER, 2));
            Image src = (Image) img;
            // Binds the shape texture before drawing. A change of shape flushes the batch first.
            useShape(src);
            Texture up = Graphics.upscaledSheet(src);
            // The upscaled sheet is four times the size of the original, so its source rectangle
            // is shifted left by two bits; when there is no upscaled sheet the original texture is
            // drawn at source scale.
            if (up != null) {
                Graphics.batch.draw(up, x, y, a[2], a[3],
                        a[0] << 2, a[1] << 2, a[2] << 2, a[3] << 2, false, true);
            } else {
                Graphics.batch.draw(src.texture(), x, y, a[2], a[3], a[0], a[1], a[2], a[3], false, true);
            }
        }
        // Cleanup only happens if at least one person was drawn.
        if (bound) {
            Graphics.batch.flush();
            // Restore the color and the play-area scissor.
            Graphics.batch.setPackedColor(WHITE);
            // Puts back the play-area scissor that levelPainted set.
            Gdx.gl.glScissor(0, Graphics.FBO_H - (Graphics.playAreaH << 2), Graphics.FBO_W,
                    Graphics.playAreaH << 2);
        }
    }

    /**
     * Draws every visible tile sprite, splitting door frames so each part
     * takes the lighting of its own side.
     */
    private static void drawObjects(LightBridge.LightState state) {
        // Maps each negative code d to a sprite id at tileSid[-d] and never rebuilds it. Index 0
        // is left unused.
        if (tileSid == null) {
            tileSid = new int[129];
            for (int i = -128; i < 0; i++) tileSid[-i] = LightBridge.tileSpriteId(i);
        }
        // With no object shader, every tile is drawn whole in white, with no split and no cues.
        boolean shaded = Graphics.objectLightShader != null;
        int cx = Graphics.VIRTUAL_WIDTH / 2 - state.camX;
        int cy = Graphics.playAreaH / 2 - state.camY;
        for (int row = 0; row < state.rows; row++) {
            for (int col = 0; col < state.cols; col++) {
                byte d = state.grid[row][col];
                // Only negative codes are tile sprites; zero and positive values are open cells.
                if (d >= 0) continue;
                int sid = tileSid[-d];
                short[] a = LightBridge.spriteAttr(sid);
                Object img = LightBridge.spriteImage(sid);
                if (a == null || !(img instanceof Image)) continue;
                // Tiles lying wholly outside the play area are skipped. The sprite's anchor puts
                // its cell origin a[4], a[5] into the image.
                int x = (col << 4) + cx - a[4], y = (row << 4) + cy - a[5];
                if (x + a[2] <= 0 || x >= Graphics.VIRTUAL_WIDTH
                        || y + a[3] <= 0 || y >= Graphics.playAreaH) continue;
                if (shaded && isSideDoor(d)) {
                    // Left part lit from the west cell, right part from the east cell.
                    int leftW = a[4];
                    // The first a[4] pixels of a side door are lit from the cell to the west and
                    // the remaining pixels from the cell to the east, each with prop class and
                    // direction 3.
                    Graphics.batch.setPackedColor(pack(
                            (col - 1 << 4) + cx, y + a[5], CLS_PROP, 3));
                    drawTile((Image) img, x, y, leftW, a[3], a[0], a[1], leftW, a[3]);
                    Graphics.batch.setPackedColor(pack(
                            (col + 1 << 4) + cx, y + a[5], CLS_PROP, 3));
                    drawTile((Image) img, x + leftW, y, a[2] - leftW, a[3],
                            a[0] + leftW, a[1], a[2] - leftW, a[3]);
                    // Cues are queued and drawn at once, while this band is still open and before
                    // the batch color is changed for the next tile.
                    cue(state, sid, x, y, row, col);
                    flushCues();
                    continue;
                }
                // A wall piece directly north of a side door is split at its anchor x in the same
                // way: the left part samples the door's west neighbor and the right part uses the
                // wall's usual tileBits.
                if (shaded && isWallPiece(d) && row + 1 < state.rows
                        && isSideDoor(state.grid[row + 1][col])) {
                    // Wall above a side door: left part takes the door's west cell.
                    int leftW = a[4];
                    Graphics.batch.setPackedColor(pack(
                            (col - 1 << 4) + cx, (row + 1 << 4) + cy,
                            CLS_WALL, 2));
                    drawTile((Image) img, x, y, leftW, a[3], a[0], a[1], leftW, a[3]);
                    Graphics.batch.setPackedColor(tileBits(state, row, col));
                    drawTile((Image) img, x + leftW, y, a[2] - leftW, a[3],
                            a[0] + leftW, a[1], a[2] - leftW, a[3]);
                    continue;
                }
                // Looks for a front door in the cell to the east of a wall piece; other stays null
                // in every other case.
                short[] other = shaded && isWallPiece(d) && col + 1 < state.cols
                        && isFrontDoor(state.grid[row][col + 1])
                        ? LightBridge.spriteAttr(tileSid[-state.grid[row][col + 1]]) : null;
                // dx and dy give the door's top-left corner inside the wall sprite. Example: wall
                // anchor x 8 and door anchor x 4 give dx = 8 + 16 - 4 = 20.
                int dx = other == null ? 0 : a[4] + 16 - other[4];
                int dy = other == null ? 0 : a[5] - other[5];
                // When there is no door, or the corner falls outside the wall sprite, the tile is
                // drawn in one piece.
                if (other == null || dx <= 0 || dx >= a[2] || dy <= 0 || dy >= a[3]) {
                    Graphics.batch.setPackedColor(shaded ? tileBits(state, row, col) : WHITE);
                    drawTile((Image) img, x, y, a[2], a[3], a[0], a[1], a[2], a[3]);
                    if (shaded) {
                        cue(state, sid, x, y, row, col);
                        flushCues();
                    }
                    continue;
                }
                // Wall beside a front door: the corner above the door takes
                // the cell north-east of the wall, the rest the wall's own.
                Graphics.batch.setPackedColor(pack((col + 1 << 4) + cx,
                        (row - 1 << 4) + cy, CLS_WALL, 2));
                // The wall is cut into three rectangles: the top-right corner above the door, then
                // the full-height left strip and the lower right part, which both use the wall's
                // own light.
                Image tile = (Image) img;
                // This corner, of width a[2]-dx and height dy, is the part lit from the cell
                // north-east of the wall.
                drawTile(tile, x + dx, y, a[2] - dx, dy, a[0] + dx, a[1],
                        a[2] - dx, dy);
                Graphics.batch.setPackedColor(tileBits(state, row, col));
                drawTile(tile, x, y, dx, a[3], a[0], a[1], dx, a[3]);
                drawTile(tile, x + dx, y + dy, a[2] - dx, a[3] - dy,
                        a[0] + dx, a[1] + dy, a[2] - dx, a[3] - dy);
            }
        }
        // Leaves the batch white so the packed color of the last tile does not tint later drawing.
        Graphics.batch.setPackedColor(WHITE);
    }

    /**
     * The destination is given in virtual pixels and the source in original sheet pixels. The
     * flipY of true matches the y-down game camera.
     */
    private static void drawTile(Image img, int dx, int dy, int dw, int dh,
            int sx, int sy, int sw, int sh) {
        // Binds the shape before drawing because a change of shape flushes the batch.
        useShape(img);
        Texture up = Graphics.upscaledSheet(img);
        if (up != null) {
            Graphics.batch.draw(up, dx, dy, dw, dh, sx << 2, sy << 2, sw << 2, sh << 2,
                    false, true);
        } else {
            Graphics.batch.draw(img.texture(), dx, dy, dw, dh, sx, sy, sw, sh, false, true);
        }
    }

    /**
     * Picks the band for a sprite about to be drawn and, with the object
     * shader, sets its packed class color and queues its cues.
     */
    static void routeSprite(Image img, int sheetX, int sheetY, int sx,
            int sy, int w, int h) {
        // Unrecognised sprites go to the actor band.
        int sid = frame == null ? -1 : LightBridge.spriteAt(img, sx, sy, w, h);
        // A sprite id of -1, meaning no frame or no match, yields no attributes, so the sprite
        // goes to the actor band with its current color.
        short[] a = sid < 0 ? null : LightBridge.spriteAttr(sid);
        if (a == null) {
            setBand(ACTORS);
            return;
        }
        // Decal sprites keep the color set by the caller and are never tinted by the shader.
        if (isDecal(sid)) {
            setBand(DECAL);
            return;
        }
        LightBridge.LightState st = frame;
        boolean shaded = Graphics.objectLightShader != null;
        // Here a[0] and a[4] are added rather than subtracted, giving the anchor point of the
        // sprite in screen space from the drawing position passed in.
        int x = sheetX + a[0] + a[4], y = sheetY + a[1] + a[5];
        int cx = Graphics.VIRTUAL_WIDTH / 2 - st.camX;
        int cy = Graphics.playAreaH / 2 - st.camY;
        // The half-cell offset of 8 makes the anchor map to the cell whose center is nearest,
        // horizontally and vertically.
        int col = Math.floorDiv(x - cx + 8, 16);
        int row = Math.floorDiv(y - cy + 8, 16);
        boolean on = row >= 0 && row < st.rows && col >= 0 && col < st.cols;
        // Tile sprites drawn outside drawObjects go to the overhang band, on top of actors.
        if (LightBridge.isTileSprite(sid)) {
            setBand(OVERHANG);
            // An alpha-zero color hides the second draw of a side door, so each side door appears
            // only once, as drawn by drawObjects.
            if (shaded && on && isSideDoor(st.grid[row][col])) {
                // Side doors are already drawn by drawObjects.
                Graphics.batch.setColor(0f, 0f, 0f, 0f);
                return;
            }
            // Tile sprites on a tile cell are lit the same way drawObjects lights them. Tile
            // sprites off the grid, or on an open cell, keep the caller's color.
            if (shaded && on && st.grid[row][col] < 0) {
                Graphics.batch.setPackedColor(tileBits(st, row, col));
                cue(st, sid, sheetX + a[0], sheetY + a[1], row, col);
                return;
            }
        } else {
            // All non-tile sprites go to the actor band. Without the object shader nothing else is
            // done to them.
            setBand(ACTORS);
            if (shaded && on) {
                cue(st, sid, sheetX + a[0], sheetY + a[1], row, col);
            }
            if (shaded) {
                // fx and fy are the center of the source rectangle as placed on screen; they
                // decide whether the sprite belongs to the player.
                int fx = sheetX + sx + w / 2, fy = sheetY + sy + h / 2;
                // A sprite counts as the player when its center is within 8 pixels of the player
                // horizontally and between 18 pixels above and 6 pixels below the player's
                // position.
                boolean close = playerX != Integer.MIN_VALUE && Math.abs(fx - playerX) <= 8
                        && fy >= playerY - 18 && fy <= playerY + 6;
                int cls;
                // People who stand in an interactable's cell also get the player class, but a
                // fixed body dim.
                if (close || (on &&
                        personAt(st, row, col))) {
                    // The player's body dims with the darkness heartbeat; other people keep a fixed dim.
                    float s = 1f - (1f - dangerPulse) * DANGER_PULSE;
                    // Example: dangerAmount 1, progress 0.5, pulse 1 gives s = 1, scale 0.5 and
                    // body = 0.35 * (1 * (0.5 - 1) + 1) = 0.175. With dangerAmount 0 the body
                    // stays at 0.35.
                    float scale = (1f - dangerProgress) * s;
                    float body = !Graphics.cuesEnabled ? 0f
                            : close ? DANGER_BODY * (dangerAmount * (scale - 1f) + 1f)
                            : PERSON_BODY;
                    // The uniform is only changed when the value differs, and the batch is flushed
                    // first so that sprites already queued keep the old value.
                    if (body != dimBody) {
                        Graphics.batch.flush();
                        Graphics.objectLightShader.setUniformf("u_dangerBody", body);
                        dimBody = body;
                    }
                    cls = CLS_PLAYER;
                } else {
                    cls = CLS_ACTOR;
                }
                // Actors are packed with direction 2 and sample the light at their own anchor
                // point.
                Graphics.batch.setPackedColor(pack(x, y, cls, 2));
            }
        }
    }

    /** Queues the cue rectangles of a sprite whose cell the player can see. */
    private static void cue(LightBridge.LightState st, int sid, int dx, int dy, int row, int col) {
        // Needs cues to be on, lighting to be on and a known player row, because visibility is
        // measured from the player's cell.
        if (!Graphics.cuesEnabled || !lit() || st.playerRow < 0) return;
        // Alpha is worked out lazily, once per sprite, on the first matching table entry, and is
        // then reused for all of that sprite's entries.
        float alpha = -1f;
        // Walks the table in six-int records. A sprite id can appear more than once, giving it one
        // rectangle per record.
        for (int i = 0; i < CUES.length && cuesPending < MAX_PENDING; i += 6) {
            if (CUES[i] != sid) continue;
            if (alpha < 0f) {
                alpha = cueAlpha(st, row, col, CUES[i + 5]);
                if (alpha <= 0f) return;
                // If this sprite is not visible, none of its rectangles are queued. The alpha is
                // scaled to 0..254.
                cueBits = Color.toFloatBits(0, 0, CLS_CUE << 5, (int) (254f * alpha));
            }
            // Each rectangle is offset from the sprite's top-left by the entry's dx and dy and
            // takes the entry's width and height.
            int q = cuesPending++ * 4;
            cueRect[q] = dx + CUES[i + 1];
            cueRect[q + 1] = dy + CUES[i + 2];
            cueRect[q + 2] = CUES[i + 3];
            cueRect[q + 3] = CUES[i + 4];
        }
    }

    /**
     * Returns 0 when the cell is out of range or out of sight. Otherwise it returns a base level,
     * a flicker for embers or a fixed level for handles, reduced by up to 75% as the cell's light
     * level rises to 7.
     */
    private static float cueAlpha(LightBridge.LightState st, int row, int col, int kind) {
        int level = st.grid[row][col];
        float range = kind == EMBER ? EMBER_RANGE : HANDLE_RANGE;
        int dr = row - st.playerRow, dc = col - st.playerCol;
        // Range is measured from the player's cell, without a square root. Line of sight is tested
        // only for cells within range.
        if (dr * dr + dc * dc > range * range || !sees(st, row, col)) return 0f;
        // A tile cell has no light level of its own, so it uses the largest level among its open
        // neighbors. If none is open the level stays 0 and the cue is at its brightest.
        if (level < 0) {
            // Tile cells take the brightest open neighbour (east, west, north, south).
            level = 0;
            // Reads the three pairs of EAST_WEST_NORTH and then, for i = 6, the south neighbor
            // (+1, 0).
            for (int i = 0; i < EAST_WEST_NORTH.length + 2; i += 2) {
                int r = row + (i < 6 ? EAST_WEST_NORTH[i] : 1);
                int c = col + (i < 6 ? EAST_WEST_NORTH[i + 1] : 0);
                if (open(st, r, c)) level = Math.max(level, st.grid[r][c]);
            }
        }
        float base = CUE_LIT;
        if (kind == EMBER) {
            // The offset (row*31 + col*17) & 15 puts nearby embers out of step in sixteenths of a
            // period. For cell (1, 1) that is 48 & 15 = 0.
            float phase = 0.5f + 0.5f * (float) Math.sin(2 * Math.PI
                    * (cueTime / EMBER_PERIOD + (((row * 31 + col * 17) & 15) / 16f)));
            base += (1f - CUE_LIT) * phase;
        } else {
            base = HANDLE_LEVEL;
        }
        // Example: a handle on a cell of level 7 gives 0.6 * (1 - 0.75) = 0.15, and on level 0 it
        // gives 0.6. An ember at the peak of its flicker on level 0 gives 1.0.
        return base * (1f - 0.75f * Math.min(level, 7) / 7f);
    }

    /**
     * Draws every queued rectangle with the shared cue color, using the stretched white texture,
     * and leaves that color set on the batch.
     */
    static void flushCues() {
        if (cuesPending == 0) return;
        Graphics.batch.setPackedColor(cueBits);
        // Rectangles are drawn in the order they were queued; the count is reset afterwards so the
        // same rectangles are not drawn again.
        for (int i = 0; i < cuesPending * 4; i += 4) {
            Graphics.batch.draw(Graphics.white,
                    cueRect[i], cueRect[i + 1], cueRect[i + 2], cueRect[i + 3]);
        }
        cuesPending = 0;
    }

    /** Bresenham line of sight from the player; tiles -19..-1 strictly between the ends block it. */
    private static boolean sees(LightBridge.LightState st, int row, int col) {
        // Steps from the player's cell toward (row, col) one cell at a time, moving along columns,
        // rows or both in each iteration.
        int pr = st.playerRow, pc = st.playerCol;
        int dr = Math.abs(row - pr), dc = Math.abs(col - pc);
        int sr = pr < row ? 1 : -1, sc = pc < col ? 1 : -1;
        // The error term compares the column and row distances so that each step follows the
        // straight line between the two cells.
        int err = dc - dr;
        while (true) {
            // Covers the case where the target is the player's own cell, before any step is taken.
            if (pr == row && pc == col) return true;
            int e2 = err << 1;
            if (e2 > -dr) {
                err -= dr;
                pc += sc;
            }
            if (e2 < dc) {
                err += dc;
                pr += sr;
            }
            // Reaching the target returns true before the blocking test, so the target cell never
            // blocks itself. The start cell is never tested either.
            if (pr == row && pc == col) return true;
            // Only codes from -19 to -1 block sight; lower codes and open cells let it pass.
            if (st.grid[pr][pc] <= -1 && st.grid[pr][pc] >= -19) return false;
        }
    }

    /**
     * Binds the image's shape texture to unit 3 for the object shader, or a
     * flat one-texel shape when unlit or none exists.
     */
    static void useShape(Image src) {
        // Only acts in the bands drawn with the object shader; in other bands unit 3 is left as it
        // is.
        if (!active || !PER_SPRITE[current] || Graphics.objectLightShader == null) return;
        Texture bound = null;
        // Without lighting, the flat shape is always used, even for images that have a shape
        // texture.
        if (lit()) bound = src.shapeTexture();
        // Created once and kept until dispose().
        if (bound == null) {
            if (flatShape == null) {
                Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                // Blending is off so the texel gets exactly the value written, with no mixing into
                // the pixmap's contents.
                p.setBlending(Pixmap.Blending.None);
                p.drawPixel(0, 0, 0x8080ff00);
                flatShape = new Texture(p);
                p.dispose();
            }
            bound = flatShape;
        }
        // Rebinding happens only when the texture changes, and the flush before it stops queued
        // sprites from being drawn with the new shape.
        if (bound != boundShape) {
            Graphics.batch.flush();
            bound.bind(3);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            boundShape = bound;
        }
    }

    /**
     * Linear search for an interactable entry on exactly this cell, bounded as in drawUnlitPeople.
     */
    private static boolean personAt(LightBridge.LightState st, int row, int col) {
        byte[][] actors = st.interactables;
        if (actors == null || actors.length < 4 || actors[0] == null) return false;
        for (int i = Math.min(LightBridge.interactableCount(), actors[0].length) - 1; i >= 0; i--) {
            if (actors[0][i] == row && actors[1][i] == col) return true;
        }
        return false;
    }

    /** Advance the darkness fade and heartbeat and keep the player's screen position. */
    private static void updateDanger(LightBridge.LightState st) {
        // Runs once per painted frame, so timers stop while no level is painted.
        float dt = Gdx.graphics.getDeltaTime();
        // Wraps after 16 ember periods so the cue phase stays continuous.
        cueTime = (cueTime + dt) % 38.4f;
        // While cues or lighting are off, progress counts as 0: the fade runs down and the player
        // position is marked unknown.
        boolean live = Graphics.cuesEnabled && lit();
        float progress = live ? LightBridge.darknessProgress() : 0f;
        // The last nonzero progress is kept, so heartbeat rate and vignette strength hold steady
        // while dangerAmount fades out.
        if (progress > 0f) dangerProgress = progress;
        float step = DANGER_FADE * dt;
        dangerAmount = progress > 0f ? Math.min(1f, dangerAmount + step)
                : Math.max(0f, dangerAmount - step);
        // Example: progress 0.5 gives 100 BPM, so the phase advances about 1.67 cycles per second.
        float bpm = DANGER_BPM_MIN + dangerProgress * (DANGER_BPM_MAX - DANGER_BPM_MIN);
        dangerPhase = (dangerPhase + dt * bpm / 60f) % 1f;
        dangerPulse = 0.5f + 0.5f * (float) Math.sin(2 * Math.PI * dangerPhase);
        // Actor 0's first two ints are taken as the player's level coordinates and moved into
        // screen space with the same camera offset as the cells.
        int[] player = live ? LightBridge.actor(0) : null;
        if (player == null) {
            playerX = Integer.MIN_VALUE;
        } else {
            playerX = player[0] + Graphics.VIRTUAL_WIDTH / 2 - st.camX;
            playerY = player[1] + Graphics.playAreaH / 2 - st.camY;
        }
    }

    /**
     * Draws the darkness vignette over the play area: a black texture whose
     * alpha rises from a rounded-square core towards the edges.
     */
    private static void drawVignette() {
        // Built once: the alpha of each texel rises from 0 inside the core to 255 at the edge.
        if (vignette == null) {
            Pixmap p = new Pixmap(VIGNETTE_SIZE, VIGNETTE_SIZE, Pixmap.Format.RGBA8888);
            p.setBlending(Pixmap.Blending.None);
            for (int py = 0; py < VIGNETTE_SIZE; py++) {
                for (int px = 0; px < VIGNETTE_SIZE; px++) {
                    double nx = (px + 0.5) / VIGNETTE_SIZE * 2 - 1;
                    double ny = (py + 0.5) / VIGNETTE_SIZE * 2 - 1;
                    // Cube root of |nx|^3 + |ny|^3 gives a distance with rounded-square level
                    // curves. It is 0 at the center and 1 at each edge midpoint.
                    double rn = Math.cbrt(Math.abs(nx) * Math.abs(nx) * Math.abs(nx)
                            + Math.abs(ny) * Math.abs(ny) * Math.abs(ny));
                    // The ramp starts at distance 0.45 and ends at 1. For example rn = 0.725 gives
                    // t = 0.5, and smoothstep then gives alpha 0.5, or 128.
                    double t = Math.max(0, Math.min(1, (rn - 0.45) / 0.55));
                    double a = t * t * (3 - 2 * t);
                    p.drawPixel(px, py, (int) Math.round(a * 255));
                }
            }
            vignette = new Texture(p);
            vignette.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            p.dispose();
        }
        // Strength grows with darkness progress and beats with the pulse.
        float maxAlpha = DANGER_VIGNETTE_MIN
                + dangerProgress * (DANGER_VIGNETTE_MAX - DANGER_VIGNETTE_MIN);
        // Opens its own batch under the default shader; it is called between compositeInto's
        // per-band begin and end, never inside them.
        Graphics.batch.setShader(null);
        Graphics.batch.begin();
        // Alpha = amount times peak times a pulse factor from 0.8 to 1. Example: amount 1,
        // progress 0 and pulse 0 give 0.24.
        Graphics.batch.setColor(1f, 1f, 1f,
                dangerAmount * maxAlpha * (0.8f + 0.2f * dangerPulse));
        Graphics.batch.draw(vignette, 0, 0, Graphics.VIRTUAL_WIDTH, Graphics.playAreaH);
        Graphics.batch.setColor(Color.WHITE);
        Graphics.batch.end();
    }

    /**
     * Out-of-range cells count as closed, so callers can test neighbors at the grid edge without
     * their own bounds checks.
     */
    private static boolean open(LightBridge.LightState st, int r, int c) {
        return r >= 0 && r < st.rows && c >= 0 && c < st.cols && st.grid[r][c] >= 0;
    }

    /**
     * The cell chosen by firstOpen, brightestOpen or pick. Callers read it right after a
     * successful call, before anything else overwrites it.
     */
    private static int selR, selC;

    /**
     * Records the first open neighbor, taken in the order of the given offset pairs, and reports
     * whether any was found.
     */
    private static boolean firstOpen(LightBridge.LightState st, int r, int c, int[] order) {
        for (int i = 0; i < order.length; i += 2) {
            if (open(st, r + order[i], c + order[i + 1])) {
                selR = r + order[i];
                selC = c + order[i + 1];
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the open neighbor with the highest level; because the comparison is strict, the
     * earlier neighbor in the list wins a tie.
     */
    private static boolean brightestOpen(LightBridge.LightState st, int r, int c, int[] order) {
        byte best = -1;
        for (int i = 0; i < order.length; i += 2) {
            int rr = r + order[i], cc = c + order[i + 1];
            if (open(st, rr, cc) && st.grid[rr][cc] > best) {
                best = st.grid[rr][cc];
                selR = rr;
                selC = cc;
            }
        }
        // Returns true as soon as any open neighbor exists, because open cells have levels of 0 or
        // more.
        return best >= 0;
    }

    /**
     * Picks the cell whose light a tile samples and packs it with the tile's
     * class and the direction from the tile to that cell.
     */
    private static float tileBits(LightBridge.LightState st, int row, int col) {
        // Chooses which cell's light a tile samples and the direction bin that goes with it,
        // depending on the tile's code.
        byte d = st.grid[row][col];
        boolean found = false;
        int cls;
        if (isWallPiece(d)) {
            // For these three wall codes: a prop cell below takes priority, then an open or
            // passable cell below, then the cell to the east.
            if (d == -2 || d == -3 || d == -5) {
                int below = row + 1;
                // A prop directly south lends its own cell.
                if (below < st.rows && st.grid[below][col] < -19 && st.grid[below][col] != -40) {
                    return pack((col << 4) + Graphics.VIRTUAL_WIDTH / 2 - st.camX,
                            (below << 4) + Graphics.playAreaH / 2 - st.camY, CLS_WALL, 1);
                }
                // A cell beyond the last row reads as 0, which fails both of the following tests.
                int sb = below < st.rows ? st.grid[below][col] : 0;
                // pick() always returns true and only records the cell, which lets the choice be
                // written as one boolean expression.
                if (open(st, below, col) && pick(below, col)
                        || (sb <= -7 && sb >= -11 || sb == -19) && pick(below, col)) {
                    found = true;
                } else {
                    found = open(st, row, col + 1) && pick(row, col + 1);
                }
            } else if (d != -40) {
                // Other wall codes, apart from -40, try east, then south, then south-east. Code
                // -40 samples its own cell.
                found = firstOpen(st, row, col, EAST_THEN_SOUTH)
                        || open(st, row + 1, col + 1) && pick(row + 1, col + 1);
            }
            cls = CLS_WALL;
        } else if (d == -103 || d == -105) {
            found = firstOpen(st, row, col, SOUTH_THEN_NORTH);
            cls = CLS_WALL;
        } else if (d == -104 || d == -106) {
            found = brightestOpen(st, row, col, EAST_WEST);
            cls = CLS_WALL;
        } else {
            // Front doors and side doors repeat the searches above with prop class.
            if (d == -12 || d == -14 || d == -16 || d == -100) {
                found = firstOpen(st, row, col, SOUTH_THEN_NORTH);
            } else if (d == -13 || d == -15 || d == -17 || d == -101) {
                found = brightestOpen(st, row, col, EAST_WEST);
            } else if (d < -19) {
                // Low props sample their own cell.
                return pack((col << 4) + Graphics.VIRTUAL_WIDTH / 2 - st.camX,
                        (row << 4) + Graphics.playAreaH / 2 - st.camY, CLS_LOW, 0);
            } else {
                // Any other tile code samples the open cell to the south; failing that, the
                // brightest of east, west and north.
                int r = row + 1;
                found = open(st, r, col) ? pick(r, col) : brightestOpen(st, row, col, EAST_WEST_NORTH);
            }
            cls = CLS_PROP;
        }
        // If no cell was found, the tile samples its own cell.
        int r = found ? selR : row, c = found ? selC : col;
        // The direction bin is 1 when only the row changed, 3 when only the column changed, and 2
        // when both or neither changed.
        int dir = r != row && c == col ? 1 : c != col && r == row ? 3 : 2;
        return pack((c << 4) + Graphics.VIRTUAL_WIDTH / 2 - st.camX,
                (r << 4) + Graphics.playAreaH / 2 - st.camY, cls, dir);
    }

    /**
     * Always returns true so that it can record a cell inside a conditional chain.
     */
    private static boolean pick(int r, int c) {
        selR = r;
        selC = c;
        return true;
    }

    /**
     * Encodes a clamped screen position, class and cap direction into an
     * opaque packed color: red and green carry the low bytes of x and y,
     * blue carries cls << 5, the high bits of x and y, and capBin in its
     * low two bits.
     */
    private static float pack(int x, int y, int cls, int capBin) {
        // Clamps the position to the virtual screen so that each of the high bits stays within its
        // single bit for the expected screen sizes.
        x = Math.max(0, Math.min(Graphics.VIRTUAL_WIDTH - 1, x));
        y = Math.max(0, Math.min(Graphics.VIRTUAL_HEIGHT - 1, y));
        // Example: x 300, y 100, cls 2, capBin 3 gives red 44, green 100 and blue 64 + ((1 << 1) +
        // 0 << 2) + 3 = 75, with alpha 255.
        return Color.toFloatBits(x & 255, y & 255,
                (cls << 5) + ((x >> 8 << 1) + (y >> 8) << 2) + capBin, 255);
    }

    /**
     * Composites the bands into the target, and into the classification
     * buffer as well while that debug view is enabled.
     */
    static void composite(FrameBuffer target) {
        // Does nothing until begin() has created the bands.
        if (bands[0] == null || target == null) return;
        compositeInto(target, false);
        if (Graphics.sceneClassifyDebug) {
            // The classification buffer is created the first time the debug flag is seen and then
            // kept, even after the flag is cleared.
            if (classifyFbo == null) {
                classifyFbo = new FrameBuffer(Pixmap.Format.RGBA8888, Graphics.FBO_W, Graphics.FBO_H, false);
                classifyFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest,
                        Texture.TextureFilter.Nearest);
            }
            compositeInto(classifyFbo, true);
        }
    }

    /**
     * Lives until dispose(); classify() returns null until it has been created.
     */
    private static FrameBuffer classifyFbo;

    /** The classification debug buffer, or null when never enabled. */
    static FrameBuffer classify() {
        return classifyFbo;
    }

    /** composite() into an arbitrary target; debug sets the shaders' debug output. */
    private static void compositeInto(FrameBuffer target, boolean debug) {
        // With lighting off, or with no scene shader, every band is drawn plainly.
        ShaderProgram ls = Graphics.sceneLightShader;
        boolean lightsOn = lit() && ls != null;
        // The target is cleared to opaque black, so band pixels left transparent show black.
        target.begin();
        Gdx.gl.glViewport(0, 0, Graphics.FBO_W, Graphics.FBO_H);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Graphics.batch.setProjectionMatrix(Graphics.gameCam.combined);
        Graphics.batch.setColor(Color.WHITE);
        Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Bands are drawn in index order with alpha blending of their premultiplied color, each
        // under its own batch begin and end so each can have its own shader.
        for (int b = 0; b < BAND_COUNT; b++) {
            // The vignette is drawn only in the normal pass, and only while the darkness fade is
            // above zero.
            if (b == FX && !debug && dangerAmount > 0f && frame != null) {
                // The vignette sits below the effects band.
                drawVignette();
            }
            // In debug, the objects band is replaced by a fresh object-shader draw with debug
            // output. Its sprites come straight from frame, not from the band texture.
            if (debug && b == OBJECTS && frame != null && Graphics.objectLightShader != null) {
                // Redraw the tile objects through the object shader in debug mode.
                Graphics.batch.setShader(Graphics.objectLightShader);
                Graphics.batch.begin();
                configureObjectShader(true);
                // useShape binds the tiles' shapes only inside a frame's objects band, so the
                // redraw opens that band's state around it.
                active = true;
                current = OBJECTS;
                drawObjects(frame);
                active = false;
                Graphics.batch.end();
                continue;
            }
            // Only the floor and decal bands use the scene light shader; the others already have
            // their light applied, or have none.
            boolean lit = lightsOn && FLOOR_LIT[b];
            Graphics.batch.setShader(lit ? ls : null);
            Graphics.batch.begin();
            if (lit) {
                float[] bounce = LightEngine.bounceGain();
                // Unit 0 holds the band texture; light maps use units 1 to 3.
                ls.setUniformi("u_light", 1);
                ls.setUniformi("u_bounce", 2);
                ls.setUniformi("u_furniture", 3);
                ls.setUniformf("u_view", Graphics.FBO_H, 4f);
                ls.setUniformf("u_screen", Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
                ls.setUniformf("u_scroll", LightEngine.scrollX(), LightEngine.scrollY());
                ls.setUniformf("u_lightShift", LightEngine.shiftX(), LightEngine.shiftY());
                ls.setUniformf("u_mapTiles", LightEngine.mapCols(), LightEngine.mapRows());
                ls.setUniformf("u_ambient", AMB_R, AMB_G, AMB_B);
                Graphics.setEdgeUniforms(ls);
                ls.setUniformf("u_bounceGain", bounce[0], bounce[1], bounce[2]);
                ls.setUniform1fv("u_curveF", LightEngine.levelCurve(), 0, 8);
                ls.setUniformf("u_debug", debug ? 1f : 0f);
                LightEngine.lightmap().bind(1);
                LightEngine.bounce().bind(2);
                LightEngine.furniture().bind(3);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            }
            // The band is drawn over the whole virtual screen, so its FBO texels scale down by the
            // ratio between the FBO and virtual sizes.
            Texture tex = bands[b].getColorBufferTexture();
            Graphics.batch.draw(tex, 0, 0, Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT,
                    0, 0, tex.getWidth(), tex.getHeight(), false, false);
            Graphics.batch.end();
        }
        // Leaves the batch on the default shader and blending for whatever draws next.
        Graphics.batch.setShader(null);
        Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        target.end();
    }

    /**
     * Frees every GPU resource this class owns and nulls its fields, so the next begin() and later
     * calls recreate them lazily. The tileSid and capColor caches are kept.
     */
    static void dispose() {
        for (int i = 0; i < BAND_COUNT; i++) {
            if (bands[i] != null) {
                bands[i].dispose();
                bands[i] = null;
            }
        }
        if (vignette != null) {
            vignette.dispose();
            vignette = null;
        }
        if (flatShape != null) {
            flatShape.dispose();
            flatShape = null;
        }
        if (classifyFbo != null) {
            classifyFbo.dispose();
            classifyFbo = null;
        }
    }

    /** Sprite ids routed to the decal band. */
    private static boolean isDecal(int sid) {
        // Sprite ids routed to the decal band by routeSprite; all other recognised non-tile
        // sprites go to actors.
        return sid == 45 || sid == 30 || sid == 82 || sid == 83
                || sid == 86 || sid == 98;
    }

    /**
     * Tile codes that drawObjects treats as front doors when they lie east of a wall piece.
     */
    private static boolean isFrontDoor(int d) {
        return d == -12 || d == -14 || d == -16 || d == -100;
    }

    /**
     * Tile codes drawn as two halves lit from the west and east cells, which routeSprite then
     * hides when they are drawn a second time.
     */
    private static boolean isSideDoor(int d) {
        return d == -13 || d == -15 || d == -17 || d == -101;
    }

    /**
     * Codes -6 to -1 and -40 count as wall pieces for splitting and for the light-cell rules in
     * tileBits.
     */
    private static boolean isWallPiece(int d) {
        return d <= -1 && d >= -6 || d == -40;
    }
}
