package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * The phone's one display. The game shows its Canvas here, and the render loop paints
 * whatever is current (see {@link Canvas#renderFrame}).
 */
public class Display {

    private static final Display DISPLAY = new Display();

    /** Read by the render thread, set by the game's thread. */
    private static volatile Displayable current;

    private Display() {
    }

    /** There is one display, whichever MIDlet asks. */
    public static Display getDisplay(MIDlet midlet) {
        return DISPLAY;
    }

    public void setCurrent(Displayable displayable) {
        current = displayable;
    }

    public Displayable getCurrent() {
        return current;
    }

    /** The shown Canvas, or null while something else (or nothing) is shown. */
    static Canvas canvas() {
        Displayable shown = current;
        return shown instanceof Canvas ? (Canvas) shown : null;
    }
}
