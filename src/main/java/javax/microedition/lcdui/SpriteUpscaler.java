package javax.microedition.lcdui;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * The 4x pixel-art upscale applied to packed sprites, plus the shape map built from an
 * upscaled sheet. Regions are given as a flat array with a stride of 5:
 * x, y, width, height, ghost flag.
 */
final class SpriteUpscaler {

    /** Integer pixel-art scale applied to every packed sprite. */
    static final int SCALE = 4;

    /** Depth that maps to a full shape-map depth channel. */
    static final float SHAPE_RANGE = 16f;

    /** Strength of the surface gradient in the shape map's normals. */
    private static final float SLOPE = 3f;

    /** Depth over which the bevel ramps from the edge to flat. */
    private static final float BEVEL = 10f;

    /** Spread depth at or above which a texel is flagged in the alpha channel. */
    private static final float THIN = 6f;

    /** Radius of the max-spread window, in texels. */
    private static final int THIN_WINDOW = 8;

    private SpriteUpscaler() {}

    /**
     * Shared art upscale: each texel becomes a flat SCALE square, then each region is
     * re-drawn from two Scale2x passes so diagonals are smoothed. Texels with zero alpha
     * are treated as blank. Color is never blended.
     */
    static Pixmap upscale(Pixmap src, int[] regions) {
        int w = src.getWidth(), h = src.getHeight();
        // Every texel is first copied as a flat SCALE×SCALE block, so areas outside any region are
        // still upscaled.
        Pixmap padded = new Pixmap(w * SCALE, h * SCALE, Pixmap.Format.RGBA8888);
        // Without blending, writes replace the pixel's alpha and color exactly rather than mixing
        // with what is there.
        padded.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                padded.setColor(src.getPixel(x, y));
                padded.fillRectangle(x * SCALE, y * SCALE, SCALE, SCALE);
            }
        }
        // Regions are read in groups of 5. A trailing incomplete group is ignored.
        for (int ri = 0; ri + 4 < regions.length; ri += 5) {
            int rx = Math.max(0, regions[ri]), ry = Math.max(0, regions[ri + 1]);
            int rw = Math.min(regions[ri + 2], w - rx), rh = Math.min(regions[ri + 3], h - ry);
            // Regions clipped to nothing by the sheet bounds are skipped.
            if (rw <= 0 || rh <= 0) continue;
            // Optional one-texel ring around the region, filled by clamping to its edge.
            int ghost = regions[ri + 4] != 0 ? 1 : 0;
            int gw = rw + ghost * 2, gh = rh + ghost * 2;
            int[] grid = new int[gw * gh];
            for (int gy = 0; gy < gh; gy++) {
                for (int gx = 0; gx < gw; gx++) {
                    // Coordinates are clamped into the region, so the ghost ring repeats the edge
                    // texels and Scale2x sees the edge continue.
                    int px = rx + Math.max(0, Math.min(rw - 1, gx - ghost));
                    int py = ry + Math.max(0, Math.min(rh - 1, gy - ghost));
                    int c = src.getPixel(px, py);
                    // The low byte of an RGBA8888 pixel is alpha. Any zero-alpha texel becomes 0
                    // whatever its RGB, so all blanks compare equal in Scale2x.
                    if ((c & 0xFF) != 0) grid[gy * gw + gx] = c; // transparent stays blank
                }
            }
            // Two doublings give 4x, which matches SCALE only while SCALE is 4. For example, gw =
            // 10 becomes 20, then 40, which equals gw * SCALE.
            int[] smooth = scale2x(scale2x(grid, gw, gh), gw * 2, gh * 2);
            // The inset skips the ghost ring, which is 4 texels wide after upscaling, so only the
            // region itself is written back.
            int outW = gw * SCALE, inset = ghost * SCALE;
            for (int y = 0; y < rh * SCALE; y++)
                for (int x = 0; x < rw * SCALE; x++)
                    padded.drawPixel((rx * SCALE) + x, (ry * SCALE) + y,
                                     smooth[(y + inset) * outW + x + inset]);
        }
        return padded;
    }

    /**
     * Shape map for an upscaled sheet. Per opaque texel: R/G = surface normal x/y from the
     * blurred bevel, B = depth from the region's silhouette edge, A = 255 where the spread
     * depth reaches {@link #THIN}. Regions are given in source texels and scaled by 4.
     */
    static Pixmap shape(Pixmap src, int[] regions) {
        int w = src.getWidth(), h = src.getHeight();
        Pixmap out = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        // R and G at 0x80 encode a zero x/y normal, B at 0xFF is full depth, and A at 0 means no
        // flag. Transparent texels keep this value.
        out.setColor(0x8080FF00); // flat normal, full depth channel, no flag
        out.fill();
        for (int ri = 0; ri + 4 < regions.length; ri += 5) {
            // Source texels to upscaled ones.
            int rx = Math.max(0, regions[ri]) * SCALE, ry = Math.max(0, regions[ri + 1]) * SCALE;
            int rw = Math.min(regions[ri + 2] * SCALE, w - rx), rh = Math.min(regions[ri + 3] * SCALE, h - ry);
            if (rw <= 0 || rh <= 0) continue;
            // With ghost set, the outside of the region counts as opaque for the depth.
            boolean ghost = regions[ri + 4] != 0;
            int n = rw * rh;
            boolean[] op = new boolean[n];
            for (int py = 0; py < rh; py++)
                for (int px = 0; px < rw; px++)
                    op[py * rw + px] = (src.getPixel(rx + px, ry + py) & 0xFF) != 0;
            float[] height = depth(op, rw, rh, ghost);
            float[] luma = new float[n];
            for (int i = 0; i < n; i++) {
                float t = Math.min(height[i] / BEVEL, 1f);
                // For example, height 5 gives t = 0.5 and luma 0.75. Height 10 or more gives 1.
                luma[i] = op[i] ? t * (2f - t) : 0f; // circle quadrant: stiff toe, soft shoulder
            }
            // Blurring twice smooths the bevel before gradients are taken, which keeps the normals
            // from stepping.
            float[] edge = blur(blur(luma, rw, rh), rw, rh);
            float[] reach = spread(height, rw, rh);
            for (int py = 0; py < rh; py++)
                for (int px = 0; px < rw; px++) {
                    int row = py * rw;
                    int i = row + px;
                    if (!op[i]) continue;
                    // Central differences, clamped at the region's borders.
                    float gx = edge[row + Math.min(rw - 1, px + 1)] - edge[row + Math.max(0, px - 1)];
                    float gy = edge[Math.min(rh - 1, py + 1) * rw + px] - edge[Math.max(0, py - 1) * rw + px];
                    float nx = -gx * SLOPE, ny = -gy * SLOPE;
                    // Normalizes (nx, ny, 1), so a flat area gives the normal (0, 0, 1).
                    float inv = (float) (1.0 / Math.sqrt(nx * nx + ny * ny + 1f));
                    // Normal components map from [-1, 1] to [0, 255]. B is height/16, so a height
                    // of 8 gives 128.
                    out.drawPixel(rx + px, ry + py,
                            Math.round((nx * inv * 0.5f + 0.5f) * 255f) << 24
                            | Math.round((ny * inv * 0.5f + 0.5f) * 255f) << 16
                            | Math.round(Math.min(height[i] / SHAPE_RANGE, 1f) * 255f) << 8
                            | (reach[i] >= THIN ? 255 : 0));
                }
        }
        return out;
    }

    /**
     * Chamfer (3/4) distance from each opaque texel to the nearest transparent one, in
     * texels and capped at 64. Outside the grid counts as distance {@code far}.
     */
    private static float[] depth(boolean[] op, int w, int h, boolean ghost) {
        // With ghost, outside cells start as "infinitely" far and never pull distances down.
        // Without it, they count as transparent with distance 0.
        float far = ghost ? 1_000_000f : 0f;
        int n = w * h;
        float[] d = new float[n];
        // Opaque texels start at a large value that stands for "not yet reached". Transparent
        // texels start at 0.
        for (int i = 0; i < n; i++) d[i] = op[i] ? 1_000_000f : 0f;
        // Forward pass, then backward pass.
        for (int pass = 0; pass < 2; pass++) {
            int step = pass == 0 ? 1 : -1;
            for (int y = pass == 0 ? 0 : h - 1; y >= 0 && y < h; y += step)
                for (int x = pass == 0 ? 0 : w - 1; x >= 0 && x < w; x += step) {
                    int i = y * w + x;
                    float v = d[i];
                    if (v == 0f) continue;
                    // Only neighbours already visited in this pass's scan order are checked.
                    int bx = x - step, by = y - step;
                    // Orthogonal steps cost 3 and diagonal steps cost 4. Dividing by 3 later turns
                    // two orthogonal steps (6) into 2.0 texels.
                    float best = Math.min(v, at(d, bx, y, w, h, far) + 3f);
                    best = Math.min(best, at(d, x, by, w, h, far) + 3f);
                    best = Math.min(best, at(d, bx, by, w, h, far) + 4f);
                    best = Math.min(best, at(d, x + step, by, w, h, far) + 4f);
                    d[i] = best;
                }
        }
        // A region with no transparent texel and ghost set keeps the large start value, which this
        // cap reduces to 64.
        for (int i = 0; i < n; i++) d[i] = Math.min(d[i] / 3f, 64f);
        return d;
    }

    private static float at(float[] a, int x, int y, int w, int h, float outside) {
        if (x < 0 || y < 0 || x >= w || y >= h) return outside;
        return a[y * w + x];
    }

    /** 3x3 box blur, clamped at the grid's edges. */
    private static float[] blur(float[] a, int w, int h) {
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0f;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        s += a[Math.max(0, Math.min(h - 1, y + dy)) * w + Math.max(0, Math.min(w - 1, x + dx))];
                // A plain 3x3 mean. Samples past the edge reuse the nearest border cell.
                out[y * w + x] = s / 9f;
            }
        return out;
    }

    /** Separable max filter over a square window of radius {@link #THIN_WINDOW}. */
    private static float[] spread(float[] a, int w, int h) {
        // A horizontal max followed by a vertical max equals the max over the full 17×17 square.
        float[] tmp = new float[w * h];
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Starting at 0 is enough because depths are never negative.
                float m = 0f;
                for (int k = Math.max(0, x - THIN_WINDOW); k <= Math.min(w - 1, x + THIN_WINDOW); k++)
                    m = Math.max(m, a[y * w + k]);
                tmp[y * w + x] = m;
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float m = 0f;
                for (int k = Math.max(0, y - THIN_WINDOW); k <= Math.min(h - 1, y + THIN_WINDOW); k++)
                    m = Math.max(m, tmp[k * w + x]);
                out[y * w + x] = m;
            }
        return out;
    }

    /**
     * Scale2x: doubles the grid, taking each output corner from an edge neighbour where
     * that neighbour matches the adjacent one and the pixel sits on a corner. Colors are
     * copied from the source grid, never blended. Outside the grid counts as 0.
     */
    private static int[] scale2x(int[] g, int w, int h) {
        int[] o = new int[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int p = g[i];
                // A is above, C below, L left and R right. Outside the grid they are 0, the same
                // as a blank texel.
                int A = y > 0 ? g[i - w] : 0;
                int C = y < h - 1 ? g[i + w] : 0;
                int L = x > 0 ? g[i - 1] : 0;
                int R = x < w - 1 ? g[i + 1] : 0;
                // A corner needs both opposite pairs to differ. Otherwise the 2x2 block is filled
                // with p.
                boolean corner = A != C && L != R;
                // Index of the block's top-left cell in the output, whose width is w * 2.
                int b = (y << 1) * (w * 2) + (x << 1);
                o[b] = corner && L == A ? L : p;
                o[b + 1] = corner && A == R ? R : p;
                o[b + w * 2] = corner && L == C ? L : p;
                o[b + w * 2 + 1] = corner && C == R ? R : p;
            }
        }
        return o;
    }

}
