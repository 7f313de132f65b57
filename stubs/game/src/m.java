// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.

/** A character on the grid: pixel position, facing and the cell it stands on or walks to. */
final class m {
    /** Pixel x and y of the cell origin it is drawn at. */
    int i__x, j;
    /** Facing: 1 right, 2 down, 3 left, 4 up. */
    byte e = 2;
    /** Column and row of the cell it stands on, or walks to. */
    byte f__col, g;
    /** Column the current step started from (equal to the column while standing). */
    byte h__from;

    m(int col, int row) {
        f__col = h__from = (byte) col;
        g = (byte) row;
        i__x = col << 4;
        j = row << 4;
    }

    boolean moving() {
        return i__x != f__col << 4 || j != g << 4;
    }

    /** Walks four pixels toward the target cell; true when it has just arrived. */
    boolean step() {
        i__x += Integer.signum((f__col << 4) - i__x) * 4;
        j += Integer.signum((g << 4) - j) * 4;
        if (moving()) {
            return false;
        }
        h__from = f__col;
        return true;
    }

    /** The walking frame: the second one over the middle of a step. */
    int frame() {
        int walked = Math.abs(i__x - (h__from << 4)) + (j & 15);
        return moving() && walked >= 8 ? 1 : 0;
    }
}
