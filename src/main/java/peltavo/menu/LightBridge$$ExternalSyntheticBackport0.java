package peltavo.menu;

/**
 * The compiler's backport of {@code Math.floorDiv}, called by the scene compositor.
 */
public final class LightBridge$$ExternalSyntheticBackport0 {
    /** x / y rounded toward negative infinity. */
    public static int m(int x, int y) {
        return Math.floorDiv(x, y);
    }
}
