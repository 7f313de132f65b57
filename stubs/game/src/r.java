// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import javax.microedition.lcdui.Graphics;

/** A screen of the game: painted every frame, ticked by the loop, given the keys. */
abstract class r {
    /** Screen width and height (the runner may widen them for the expanded view). */
    static int b__w = 240, c__h = 320;

    abstract void a(Graphics g);

    void key(int code) {
    }

    void tick() {
    }
}
