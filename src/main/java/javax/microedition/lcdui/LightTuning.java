package javax.microedition.lcdui;

/**
 * Tunable coefficients for the lighting sprite prep, held as public statics so they
 * can be changed at runtime.
 */
public final class LightTuning {

    /**
     * Holds only statics, so it is never instantiated.
     */
    private LightTuning() {}

    /** Rim multiplier for actor silhouettes. 1.0 leaves the rim unchanged. */
    public static float actorPixel = 1.0f;

    /** Rim multiplier for walls. 1.0 leaves the rim unchanged. */
    public static float wallSoft = 1.0f;
}
