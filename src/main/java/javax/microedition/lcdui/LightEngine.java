package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

import peltavo.menu.LightBridge;
import peltavo.menu.LightBridge.LightState;

import static com.badlogic.gdx.graphics.Texture.TextureFilter.Linear;
import static com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest;

/**
 * Dynamic lighting. Owns the textures, FrameBuffers and Pixmaps of the lighting render path:
 * a distance-field atlas of the map's occluders, an additive light pass, and a Kawase blur
 * chain down to a soft bounce texture.
 */
final class LightEngine {

	/** SDF atlas texels per map cell. */
	private static final int   SDF_CELL = 16;
	/** Wall distance, in atlas texels, that maps onto the full range of the R+G ramp. */
	private static final float SDF_RANGE = 32f;

	/** Shadow edge softness in atlas texels. */
	private static final float SOFT_RANGE = 8f;
	/** Shadow hardness handed to the light shader as {@code u_k}; also the furniture band's range. */
	private static final float HARDNESS = 8f;

	/** Emission colors per light kind (entity row 5). */
	private static final float[][] AUTHORED = {
		{1.00f, 0.89f, 0.77f}, // 0 lantern
		{1.00f, 0.93f, 0.81f}, // 1 flashlight
		null,                  // 2 mirror: borrows its parent's color
		{1.00f, 1.00f, 1.00f}, // 3 ambient
		{0.94f, 0.96f, 1.00f}, // 4 window
		{1.00f, 0.86f, 0.69f}, // 5 fireplace
	};
	/** More saturated emission colors, used unless the floor ramp ends at
	 *  {@link #WOOD_RAMP_TOP}; windows always use these. */
	private static final float[][] PUSHED = {
		{1.00f, 0.74f, 0.42f}, // lantern
		{1.00f, 0.82f, 0.52f}, // flashlight
		null,                  // mirror: borrows its parent's color
		{1.00f, 0.96f, 0.90f}, // ambient: warm white
		{0.62f, 0.76f, 1.00f}, // window
		{1.00f, 0.64f, 0.32f}, // fireplace
	};
	/** Base gain of the bounce light. */
	private static final float BOUNCE = 0.20f;

	/** Light kinds, as stored in entity row 5. */
	private static final int LANTERN = 0, FLASHLIGHT = 1, MIRROR = 2, AMBIENT = 3,
	                         WINDOW = 4, FIREPLACE = 5;
	/** Furniture map texels per map cell. */
	private static final int FURN_CELL = 4;
	/** Top frame of the wooden floor ramp: on such floors lights keep their authored colors. */
	private static final int WOOD_RAMP_TOP = 99;

	/** Cone slopes for {@code u_cone}: mirrors narrow, everything else wide. */
	private static final float SLOPE_NARROW = 3f;
	private static final float SLOPE_WIDE = 2f;

	private static final int TILE = 16;

	static ShaderProgram lightShader;
	static ShaderProgram kawaseDownShader;
	static ShaderProgram kawaseUpShader;

	private static FrameBuffer rawFbo;
	private static FrameBuffer lightFbo;
	private static FrameBuffer bounceFbo;
	private static FrameBuffer mid, half, quarter, halfUp;
	private static int W = Graphics.VIRTUAL_WIDTH;
	private static int H = Graphics.VIRTUAL_HEIGHT;
	/** Light-pass FBO size. */
	private static int LW = W;
	private static int LH = H;

	/** Scroll of the view over the map this frame, in world px. */
	private static float scrollX, scrollY;

	/** Remainder of the scroll below a whole light-pass texel, in world px. */
	private static float shiftX, shiftY;

	/** The distance-field atlas, the furniture map, and diagnostic views of both. */
	private static Texture sdfTex;
	private static Texture furnTex;
	private static FrameBuffer sdfView, gridView;

	private static float time;

	/** Hash of the occluder grid the distance field was last built from. */
	private static long occluderHash;
	private static int mapCols, mapRows;

	/** Per-light fade toward its lit state, rebuilt whenever the entity table changes. */
	private static float[] fade;
	private static byte[][] fadeTable; // fade is stale when this is not the live entity array
	/** The carried light the aim smoothing currently follows, or -1. */
	private static int carried = -1;

	/** Smoothed aim of the carried light. */
	private static float aimX, aimY;

	private static final Matrix4 proj = new Matrix4();

	/** Floor ramp luma per frame, relative to the top frame. */
	private static final float[] levelCurve = new float[] {
		0f, 1f/7, 2f/7, 3f/7, 4f/7, 5f/7, 6f/7, 1f
	};
	/**
	 * Written by emission and read straight after; it is valid only until the next emission call.
	 */
	private static final float[] tmpColor = new float[3];

	/** Per-channel bounce gain: BOUNCE scaled by the ramp top frame's channel balance. */
	private static final float[] bounceGain = new float[] { BOUNCE, BOUNCE, BOUNCE };

	private LightEngine() {}

	/** Drops the render targets so they are rebuilt at the current virtual size. */
	static void resize() {
		FrameBuffer[] buffers = { rawFbo, lightFbo, bounceFbo, mid, half, quarter, halfUp };
		for (FrameBuffer fb : buffers)
			if (fb != null) fb.dispose();
		halfUp = null;
		quarter = null;
		half = null;
		mid = null;
		bounceFbo = null;
		lightFbo = null;
		rawFbo = null;
		W = LW = Graphics.VIRTUAL_WIDTH;
		H = LH = Graphics.VIRTUAL_HEIGHT;
	}

	static void dispose() {
		FrameBuffer[] buffers = { rawFbo, lightFbo, bounceFbo, mid, half, quarter, halfUp, sdfView, gridView };
		for (FrameBuffer fb : buffers)
			if (fb != null) fb.dispose();
		if (sdfTex != null) sdfTex.dispose();
		if (furnTex != null) furnTex.dispose();
		if (sdfPix != null) sdfPix.dispose();
		if (furnPix != null) furnPix.dispose();
		if (lightShader != null) lightShader.dispose();
		if (kawaseDownShader != null) kawaseDownShader.dispose();
		if (kawaseUpShader != null) kawaseUpShader.dispose();
	}

	/** Diagnostic stages: 0 the atlas, 1 the lightmap, 2 the bounce, 3 the furniture map. */
	static FrameBuffer debugFbo(int stage) {
		switch (stage) {
			case 0: return sdfView;
			case 1: return lightFbo;
			case 2: return bounceFbo;
			case 3: return gridView;
			default: return null;
		}
	}

	static Texture lightmap() {
		if (lightFbo != null && sdfTex != null) return lightFbo.getColorBufferTexture();
		return null;
	}

	static Texture bounce() {
		return bounceFbo.getColorBufferTexture();
	}

	static Texture furniture() {
		return furnTex;
	}

	static float scrollX() {
		return scrollX;
	}

	static float scrollY() {
		return scrollY;
	}

	static float shiftX() {
		return shiftX;
	}

	static float shiftY() {
		return shiftY;
	}

	static int mapCols() {
		return mapCols;
	}

	static int mapRows() {
		return mapRows;
	}

	static float[] bounceGain() {
		return bounceGain;
	}

	static float[] levelCurve() {
		return levelCurve;
	}

	/** An RGBA8888 FrameBuffer without depth, filtered with {@code mode}. */
	private static FrameBuffer make(int w, int h, TextureFilter mode) {
		FrameBuffer fb = new FrameBuffer(Format.RGBA8888, w, h, false);
		fb.getColorBufferTexture().setFilter(mode, mode);
		return fb;
	}

	static void render(LightState s) {
		// A no-op until the shaders are loaded and the state carries a grid.
		if (s == null || s.grid == null || lightShader == null
		    || kawaseDownShader == null
		    || kawaseUpShader == null)
			return;

		// All targets are created together after a resize nulls them. mid and bounceFbo are 1/2
		// size, half and halfUp 1/4, and quarter 1/8.
		if (lightFbo == null) {
			rawFbo = make(LW, LH, Linear);
			lightFbo = make(LW, LH, Linear);
			bounceFbo = make(W / 2, H / 2, Linear);
			mid = make(W / 2, H / 2, Linear);
			half = make(W / 4, H / 4, Linear);
			quarter = make(W / 8, H / 8, Linear);
			halfUp = make(W / 4, H / 4, Linear);
		}

		// Adopt the level's play area height when it reports one.
		if (s.playH > 0) Graphics.playAreaH = s.playH;

		// The time step is capped at 0.05 s, so flicker does not jump after a stall.
		time += Math.min(0.05f, Gdx.graphics.getDeltaTime());
		// The view's corner relative to camX/camY, offset by 8 px. The vertical term uses the play
		// area height, not H.
		scrollX = 8f - (W / 2f - s.camX);
		scrollY = 8f - (Graphics.playAreaH / 2f - s.camY);
		// World px per light-pass texel; this is 1 while LW equals W.
		float txel = (float) W / LW;
		// This is the remainder of the scroll modulo one light-pass texel, and floor keeps it
		// non-negative. For example, with txel 1 and scrollX -3.25, shiftX is -3.25 + 4 = 0.75.
		shiftX = scrollX - (float) Math.floor(scrollX / txel) * txel;
		shiftY = scrollY - (float) Math.floor(scrollY / txel) * txel;

		// Must run first: reallocation zeroes occluderHash, which forces the distance field to be
		// rebuilt into the new pixmaps.
		ensureMap(s);
		updateDistanceField(s);
		readFloorRamp();

		drawLights(s);
		// Order matters, because each pass reads the previous pass's output. The first pass
		// produces the full-size lightmap, and the rest step down to 1/8 and back up to the
		// half-size bounce.
		blur(rawFbo, lightFbo, kawaseUpShader);
		blur(lightFbo, mid, kawaseDownShader);
		blur(mid, half, kawaseDownShader);
		blur(half, quarter, kawaseDownShader);
		blur(quarter, halfUp, kawaseUpShader);
		blur(halfUp, bounceFbo, kawaseUpShader);
		// Views are flipped on the way in: FBO row 0 is the texture bottom, Pixmap row 0 the top.
		blit(sdfTex, sdfView);
		blit(furnTex, gridView);
	}

	/** (Re)allocates the atlas, the furniture map and their views when the map size changes. */
	private static void ensureMap(LightState s) {
		// Nothing is reallocated while the map size is unchanged.
		if (sdfTex != null && mapCols == s.cols && mapRows == s.rows) return;
		mapCols = s.cols;
		mapRows = s.rows;
		occluderHash = 0L;
		if (sdfTex != null) {
			sdfTex.dispose(); furnTex.dispose();
			sdfPix.dispose(); furnPix.dispose();
			sdfView.dispose(); gridView.dispose();
		}
		// For example, a 40x30 map gives a 640x480 atlas.
		sdfPix = new Pixmap(mapCols * SDF_CELL, mapRows * SDF_CELL, Format.RGBA8888);
		furnPix = new Pixmap(mapCols * FURN_CELL, mapRows * FURN_CELL, Format.RGBA8888);
		// Pixels are written as they are, never blended.
		sdfPix.setBlending(Pixmap.Blending.None);
		furnPix.setBlending(Pixmap.Blending.None);
		sdfTex = new Texture(sdfPix);
		furnTex = new Texture(furnPix);
		// The atlas is sampled without interpolation.
		sdfTex.setFilter(Nearest, Nearest);
		furnTex.setFilter(Linear, Linear);
		sdfView = make(sdfPix.getWidth(), sdfPix.getHeight(), Nearest);
		gridView = make(mapCols * FURN_CELL, mapRows * FURN_CELL, Nearest);
	}

	/** Rebuilds the distance fields when any occluder cell changed; a hash over the grid
	 *  keeps the rebuild out of frames where nothing moved. */
	private static void updateDistanceField(LightState s) {
		long h = 1;
		for (int y = 0; y < mapRows; y++)
			for (int x = 0; x < mapCols; x++)
				h = h * 31 + Math.min(0, s.grid[y][x]);
		if (h == occluderHash) return;
		occluderHash = h;

		int w = mapCols * SDF_CELL, hh = mapRows * SDF_CELL;
		float[] d2 = new float[w * hh];
		float[] solid = new float[w * hh];
		// 1e9 marks texels with no seed. If a field has no seeds at all, every texel stays far
		// away, clamps to 1 and encodes as the maximum distance.
		java.util.Arrays.fill(d2, 1e9f);
		java.util.Arrays.fill(solid, 1e9f);
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapCols; x++) {
				byte b = s.grid[y][x];
				// Furniture cells: -38..-20.
				if (b <= -20 && b >= -38) {
					// A furniture cell seeds its whole SDF cell as solid.
					for (int sy = 0; sy < SDF_CELL; sy++)
						for (int sx = 0; sx < SDF_CELL; sx++)
							solid[(y * SDF_CELL + sy) * w + x * SDF_CELL + sx] = 0f;
				}
				// Wall tiles: -19..-1.
				if (b <= -1 && b >= -19) {
					float minX = 0, maxX = 16, maxY = 16;
					// Only tiles -19..-7 look up sprite bounds; tiles -6..-1 always fill the whole
					// cell.
					short[] r = b <= -7 ? LightBridge.spriteAttr(LightBridge.tileSpriteId(b)) : null;
					// Tiles with sprite bounds are trimmed to them on faces that border open floor.
					if (r != null) {
						// A face is trimmed only where the neighbour is open floor (>= 0). At the
						// map edge the face stays at the cell boundary. The top face is never
						// trimmed.
						minX = x > 0 && s.grid[y][x - 1] >= 0 ? Math.max(0, 8 - r[4]) : 0;
						maxX = x + 1 < mapCols && s.grid[y][x + 1] >= 0 ? Math.min(16, r[2] + 8 - r[4]) : 16;
						maxY = y + 1 < mapRows && s.grid[y + 1][x] >= 0 ? Math.min(16, r[3] + 8 - r[5]) : 16;
					}
					for (int sy = 0; sy < SDF_CELL; sy++) {
						for (int sx = 0; sx < SDF_CELL; sx++) {
							// Sample at the texel center.
							float px = sx + 0.5f, py = sy + 0.5f;
							if (px >= minX && px < maxX && py < maxY)
								d2[(y * SDF_CELL + sy) * w + x * SDF_CELL + sx] = 0f;
						}
					}
				}
			}
		}
		distanceTransform(d2, w, hh);
		distanceTransform(solid, w, hh);

		// Two fields in one texture: wall distance over SDF_RANGE as 16 bits in R+G, and
		// furniture distance over HARDNESS in B.
		for (int y = 0; y < hh; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				float w0 = Math.min(1f, (float) Math.sqrt(d2[i]) / SDF_RANGE) * 255f;
				// The wall distance is split into two bytes: R holds the whole part of the 0..255
				// scaled value and G its fraction times 255. For example, 10 texels gives
				// 10/32*255 = 79.69, so R=79 and G=175.
				int r = (int) w0, g = (int) ((w0 - r) * 255f);
				// The furniture distance saturates at HARDNESS texels. For example, 4 texels gives
				// round(0.5*255) = 128.
				int b = Math.round(Math.min(1f, (float) Math.sqrt(solid[i]) / HARDNESS) * 255f);
				sdfPix.drawPixel(x, y, (r << 24) | (g << 16) | (b << 8) | 0xFF);
			}
		}
		sdfTex.draw(sdfPix, 0, 0);

		// Furniture map, four texels per cell: red marks a furniture cell.
		for (int fy = 0; fy < mapRows * FURN_CELL; fy++) {
			for (int fx = 0; fx < mapCols * FURN_CELL; fx++) {
				// Each of the four texels per cell reads its cell's value.
				byte b = s.grid[fy / FURN_CELL][fx / FURN_CELL];
				int furn = b <= -20 && b >= -38 ? 0xFF : 0;
				furnPix.drawPixel(fx, fy, furn << 24 | 0xFF);
			}
		}
		furnTex.draw(furnPix, 0, 0);
	}

	private static Pixmap sdfPix, furnPix;

	/** Felzenszwalb-Huttenlocher exact 2D Euclidean distance transform, in place. {@code f}
	 *  holds 0 at seeds and a large value elsewhere on entry, and squared distances on exit. */
	private static void distanceTransform(float[] f, int w, int h) {
		// Scratch buffers are sized for the longer side and shared by the row and column passes.
		float[] line = new float[Math.max(w, h)];
		float[] out = new float[line.length];
		float[] bnd = new float[line.length + 1];
		int[] pos = new int[line.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) line[x] = f[y * w + x];
			transform1d(line, out, pos, bnd, w);
			for (int x = 0; x < w; x++) f[y * w + x] = out[x];
		}
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) line[y] = f[y * w + x];
			transform1d(line, out, pos, bnd, h);
			for (int y = 0; y < h; y++) f[y * w + x] = out[y];
		}
	}

	/** One lower-envelope pass of {@link #distanceTransform}: squared distances in, squared
	 *  distances out. */
	private static void transform1d(float[] f, float[] d, int[] v, float[] z, int n) {
		// v holds parabola vertices and z the envelope boundaries, so z needs n+1 slots.
		int k = 0; v[0] = 0; z[0] = Float.NEGATIVE_INFINITY; z[1] = Float.POSITIVE_INFINITY;
		for (int q = 1; q < n; q++) {
			float s;
			while (true) {
				int p = v[k];
				s = ((f[q] + q * q) - (f[p] + p * p)) / (2f * (q - p));
				// Parabolas hidden by the new one are popped from the envelope.
				if (s > z[k]) break;
				k--;
			}
			k++; v[k] = q; z[k] = s; z[k + 1] = Float.POSITIVE_INFINITY;
		}
		k = 0;
		for (int q = 0; q < n; q++) {
			while (z[k + 1] < q) k++;
			int p = v[k];
			d[q] = (q - p) * (q - p) + f[p];
		}
	}

	/** Top frame of the floor ramp last read into the level curve. */
	private static int tintRampTop = -1;

	/** Calibrates the lights from the floor ramp sprites: per-frame luma relative to the top
	 *  frame for the level curve, and the top frame's channel balance for the bounce. Re-reads
	 *  only when the ramp's top frame changes. */
	private static void readFloorRamp() {
		int[] floor = LightBridge.floorSpriteTable();
		if (floor == null || floor.length != levelCurve.length) return;
		int last = floor[floor.length - 1];
		if (last == tintRampTop) return;
		float[][] crgb = new float[floor.length][3];
		// A ramp table whose length differs from levelCurve leaves the current curve untouched.
		for (int f = 1; f < floor.length; f++) { // frame 0 stays at 0
			int id = floor[f];
			short[] r = LightBridge.spriteAttr(id);
			Object img = LightBridge.spriteImage(id);
			// Aborts before anything is written and tintRampTop stays unchanged, so the read is
			// retried on the next frame.
			if (r == null || !(img instanceof Image)) return;
			Pixmap pm = ((Image) img).pixmap();
			for (int py = r[1]; py < r[1] + r[3]; py++)
				for (int px = r[0]; px < r[0] + r[2]; px++) {
					int c = pm.getPixel(px, py);
					crgb[f][0] += (c >>> 24) & 0xFF;
					crgb[f][1] += (c >>> 16) & 0xFF;
					crgb[f][2] += (c >>> 8) & 0xFF;
				}
		}
		tintRampTop = last;
		float[] top = crgb[floor.length - 1];
		// The floor of 1 avoids dividing by zero on an all-black top frame. For example, a frame
		// with half the top's luma maps to 0.5.
		float max = Math.max(1, luma(top));
		for (int f = 1; f < floor.length; f++) levelCurve[f] = luma(crgb[f]) / max;
		// Bounce tint: the top frame's channels, normalized so the brightest one rides at BOUNCE.
		float chMax = Math.max(1, Math.max(top[0], Math.max(top[1], top[2])));
		bounceGain[0] = BOUNCE * top[0] / chMax;
		bounceGain[1] = BOUNCE * top[1] / chMax;
		bounceGain[2] = BOUNCE * top[2] / chMax;
		Gdx.app.log("LightEngine", "level curve " + java.util.Arrays.toString(levelCurve));
	}

	private static float luma(float[] rgb) {
		return rgb[0] * 0.299f + rgb[1] * 0.587f + rgb[2] * 0.114f;
	}

	/** Smooth 1D value noise. */
	private static float noise(float t) {
		float fi = (float) Math.floor(t);
		float f = t - fi;
		// Smoothstep between hashed lattice values keeps the noise continuous, with a flat slope
		// at each integer.
		float s = f * f * (3f - 2f * f);
		float a = hash((int) fi), b = hash((int) fi + 1);
		return a * (1f - s) + b * s;
	}

	private static float hash(int n) {
		n = (n << 13) ^ n;
		// The mask to 31 bits over 2^31 puts the result in [0, 1). Integer overflow wraps as Java
		// defines.
		return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648f;
	}

	/** Brightness flicker per light kind (1.0 = steady), salted per entity so two lights do
	 *  not pulse as one. */
	private static float flicker(int entType, int index) {
		float salt = index * 17.31f;
		switch (entType) {
			case LANTERN:
				// Range 0.93..1.07.
				return 0.93f + 0.14f * noise(time * 3f + salt);
			case WINDOW:
				// Range 0.95..1.05, drifting slowly.
				return 0.95f + 0.10f * noise(time / 15f + salt);
			case FIREPLACE:
				// The weights sum to 1, so the range is 0.6..1.0.
				return 0.6f + 0.4f * (0.65f * noise(time * 10f + salt) + 0.35f * noise(time * 1.5f + salt));
			default:
				return 1f;
		}
	}

	/** The lit light whose footprint covers the mirror's cell, or -1. */
	private static int mirrorParent(LightState s, int mirror) {
		byte[][] e = s.entities;
		if (s.footprints == null) return -1;
		// Bounded by both the entity count and the footprint table length.
		int n = Math.min(s.entCount, s.footprints.length);
		for (int m = 0; m < n; m++) {
			// Skips the mirror itself, unlit lights and lights with no footprint. The first match
			// wins.
			if (m == mirror || e[4][m] == 0 || s.footprints[m] == null) continue;
			// The offset is taken relative to the candidate and shifted by its range minus one, so
			// the candidate's own cell maps to index e[2][m]-1. For example, with range 3 and the
			// mirror one cell further along row 0, bx is 3.
			int bx = e[0][mirror] - e[0][m] + e[2][m] - 1;
			int by = e[1][mirror] - e[1][m] + e[2][m] - 1;
			byte[][] f = s.footprints[m];
			if (bx >= 0 && bx < f.length && by >= 0 && by < f[bx].length && f[bx][by] > 0)
				return m;
		}
		return -1;
	}

	/** Loads a light's color into {@code tmpColor} and returns its flicker. A mirror follows
	 *  its parent (up to four levels deep) at half the deviation, or acts as ambient light
	 *  when it has none. */
	private static float emission(LightState s, int i, boolean woodFloor, int depth) {
		byte type = s.entities[5][i];
		if (type == MIRROR) {
			// At depth 4 a mirror counts as having no parent. This bounds recursion through chains
			// or cycles of mirrors and turns the last one into ambient light.
			int parent = depth < 4 ? mirrorParent(s, i) : -1;
			if (parent >= 0) {
				float inner = emission(s, parent, woodFloor, depth + 1);
				// The mirror keeps half its parent's deviation from steady. For example, a parent
				// flicker of 1.10 gives 1.05. tmpColor keeps the innermost light's color.
				return 1f + (inner - 1f) * 0.5f;
			}
			type = AMBIENT;
		}
		float[] em = type >= 0 && type < AUTHORED.length
			? (woodFloor && type != WINDOW ? AUTHORED : PUSHED)[type] : AUTHORED[AMBIENT];
		System.arraycopy(em, 0, tmpColor, 0, 3);
		return flicker(type, i);
	}

	/** Draws every visible light additively into {@code rawFbo}: one sprite per light, sized
	 *  to its radius and centered on it, with cone and range in the shader. */
	private static void drawLights(LightState s) {
		byte[][] e = s.entities;

		rawFbo.begin();
		Gdx.gl.glViewport(0, 0, LW, LH);
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		if (e == null || e.length < 6 || e[0] == null) {
			rawFbo.end();
			return;
		}

		// Fades are rebuilt when the entity array object or the count changes. Aim tracking
		// restarts too.
		if (fadeTable != e || fade == null || fade.length != s.entCount) {
			fadeTable = e;
			fade = new float[s.entCount];
			// Fresh entity table: lit lights start lit.
			for (int i = 0; i < s.entCount; i++)
				fade[i] = e[4][i] != 0 ? 1f : 0f;
			carried = -1;
		}
		// The cap keeps a long stall from jumping fades and aim in one step.
		float dt = Math.min(0.05f, Gdx.graphics.getDeltaTime());

		int[] floor = LightBridge.floorSpriteTable();
		boolean woodFloor = floor != null && floor.length > 0
			&& floor[floor.length - 1] == WOOD_RAMP_TOP;
		int carriedIdx = LightBridge.carriedLight();
		int[] player = LightBridge.actor(0);

		// World-to-target offset for light positions, including the sub-texel shift.
		float dx = W / 2f - s.camX + shiftX, dy = Graphics.playAreaH / 2f - s.camY + shiftY;
		proj.setToOrtho2D(0, 0, W, H);
		Graphics.batch.setProjectionMatrix(proj);
		Graphics.batch.setShader(lightShader);
		Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE);
		Graphics.batch.setColor(Color.WHITE);
		Graphics.batch.begin();
		// The shader gets only the whole-texel part of the scroll; the remainder is already in
		// dx/dy.
		lightShader.setUniformf("u_scroll", scrollX - shiftX, scrollY - shiftY);
		lightShader.setUniformf("u_k", HARDNESS);
		lightShader.setUniformf("u_sdfSize", mapCols * SDF_CELL, mapRows * SDF_CELL);

		for (int i = 0; i < s.entCount; i++) {
			int type = e[5][i], facing = e[3][i];
			float target = e[4][i] != 0 ? 1f : 0f;
			// Mirrors and windows fade in and out; everything else switches at once.
			float tau = 0f;
			if (type == MIRROR) tau = 0.1f;
			else if (type == WINDOW) tau = 0.2f;
			// Frame-rate-independent exponential ease. With dt 0.05 and tau 0.1, each frame closes
			// about 39% of the gap.
			if (tau > 0f) fade[i] += (target - fade[i]) * (1f - (float) Math.exp(-dt / tau));
			else fade[i] = target;
			if (fade[i] < 0.01f) continue; // fully dark: nothing to add

			// Cone direction from the facing; lanterns and ambient light are omnidirectional.
			float dirX = facing == 1 ? 1f : facing == 3 ? -1f : 0f;
			float dirY = facing == 2 ? 1f : facing == 4 ? -1f : 0f;
			if (type == LANTERN || type == AMBIENT) { dirX = 0; dirY = 0; }

			// Here entity row 1 gives the horizontal cell and row 0 the vertical one, 16 px per
			// cell.
			float px = e[1][i] * TILE + dx, py = e[0][i] * TILE + dy;
			// Per-kind offsets from the cell anchor to the light's source.
			if (i == carriedIdx && player != null) {
				// A carried light follows the actor holding it.
				int playerFacing = player[2];
				px = player[0] + dx;
				py = player[1] + dy;
				if (type == LANTERN) {
					// Offsets are keyed on player[2] values 1..3; any other value adds none.
					px += playerFacing == 1 ? 2.5f : playerFacing == 2 ? -0.5f : playerFacing == 3 ? -4.5f : 0f;
					py += playerFacing == 1 || playerFacing == 3 ? -1.9f : playerFacing == 2 ? -2.9f : 0f;
				} else if (type == FLASHLIGHT) {
					px += playerFacing == 1 ? 6.7f : playerFacing == 2 ? -1.5f : playerFacing == 3 ? -8.7f : 0f;
					py += playerFacing == 1 || playerFacing == 3 ? -3.5f : playerFacing == 2 ? 0.1f : 0f;
				}
				// Aim snaps on acquire, then eases toward the facing and is renormalized.
				if (carriedIdx != carried) {
					carried = carriedIdx;
					aimX = dirX;
					aimY = dirY;
				}
				// The carried light's aim eases with a time constant of 0.08 s.
				float aim = 1f - (float) Math.exp(-dt / 0.08f);
				aimX += (dirX - aimX) * aim;
				aimY += (dirY - aimY) * aim;
				float mag = (float) Math.sqrt(aimX * aimX + aimY * aimY);
				// Below this magnitude the raw facing is used instead. Reversing the facing swings
				// the smoothed aim through near zero, where normalizing would be unstable.
				if (mag > 0.05f) {
					dirX = aimX / mag;
					dirY = aimY / mag;
				}
			} else if (type == LANTERN) {
				px += 0.5f; py -= 0.9f;
			} else if (type == FLASHLIGHT) {
				px += facing == 1 ? 6.7f : facing == 3 ? -2.7f : 0.5f;
				py += facing == 2 ? 2.1f : facing == 4 ? -4.2f : 0.5f;
			} else if (type == FIREPLACE) {
				px += facing == 1 ? -2f : facing == 3 ? 2f : 0f;
				py -= 4f;
			}

			// Radius: the light's range in cells, at least one.
			float R = Math.max(1, e[2][i]) << 4;

			// Lights whose disc is entirely off-screen are skipped.
			if (px < -R || px > W + R || py < -R || py > H + R) continue;

			float emit = emission(s, i, woodFloor, 0);
			lightShader.setUniformf("u_lightPx", px, py);
			lightShader.setUniformf("u_radiusPx", R);
			lightShader.setUniformf("u_tile", TILE);
			lightShader.setUniformf("u_color", tmpColor[0], tmpColor[1], tmpColor[2]);
			lightShader.setUniformf("u_dir", dirX, dirY);
			lightShader.setUniformf("u_cone", type == MIRROR ? SLOPE_NARROW : SLOPE_WIDE);
			// Halved: additive lights double up where they overlap.
			lightShader.setUniformf("u_intensity", emit * 0.5f * fade[i]);
			// The quad covers the light's 2R square. The shader does the shaping, and sdfTex is
			// bound as the batch texture.
			Graphics.batch.draw(sdfTex, px - R, py - R, 2 * R, 2 * R);
			// One sprite per light, flushed before the uniforms change again.
			Graphics.batch.flush();
		}
		Graphics.batch.end();
		Graphics.batch.setShader(null);
		// Restores the default blending for other batch users.
		Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		if (carriedIdx < 0) carried = -1; // nothing carried: re-acquire on the next pick-up
		rawFbo.end();
	}

	/** One Kawase pass from {@code src} into {@code dst}: a full-target quad through the
	 *  batch, with the source's half-texel size in {@code u_half}. */
	private static void blur(FrameBuffer src, FrameBuffer dst, ShaderProgram shader) {
		dst.begin();
		Gdx.gl.glViewport(0, 0, dst.getWidth(), dst.getHeight());
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		proj.setToOrtho2D(0, 0, 1, 1);
		Graphics.batch.setProjectionMatrix(proj);
		Graphics.batch.setShader(shader);
		// Overwrites the destination outright, so no clear is needed.
		Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ZERO);
		Graphics.batch.begin();
		// The half-texel size comes from the source, not the destination.
		shader.setUniformf("u_half", 0.5f / src.getWidth(), 0.5f / src.getHeight());
		// UVs run 0..1 in both axes, so FBO-to-FBO copies keep their orientation.
		Graphics.batch.draw(src.getColorBufferTexture(), 0, 0, 1, 1, 0, 0, 1, 1);
		Graphics.batch.end();
		Graphics.batch.setShader(null);
		Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		dst.end();
	}

	/** Straight copy for the diagnostic views, flipped vertically: Texture row 0 is the
	 *  bottom (GL), Pixmap row 0 the top. */
	private static void blit(Texture src, FrameBuffer dst) {
		dst.begin();
		Gdx.gl.glViewport(0, 0, dst.getWidth(), dst.getHeight());
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		proj.setToOrtho2D(0, 0, 1, 1);
		Graphics.batch.setProjectionMatrix(proj);
		Graphics.batch.setShader(null);
		Graphics.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ZERO);
		Graphics.batch.begin();
		Graphics.batch.draw(src, 0, 0, 1, 1, 0, 1, 1, 0);
		Graphics.batch.end();
		Graphics.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		dst.end();
	}
}
