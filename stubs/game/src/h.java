// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.

/** A menu item: one or more text blocks (options), the one shown, enabled flag, type and action. */
final class h {
    d[] a__blocks;
    int a__cur;
    boolean a__on = true;
    /** 0 plain text, 1 a button. */
    byte a__type;
    int act;

    h(int type, int act, d... blocks) {
        a__type = (byte) type;
        this.act = act;
        a__blocks = blocks;
    }

    d shown() {
        return a__blocks[a__cur < 0 || a__cur >= a__blocks.length ? 0 : a__cur];
    }

    int height() {
        return shown().e + 4;
    }
}
