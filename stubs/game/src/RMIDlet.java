// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: loads the resources, shows the host canvas and starts its loop. */
public class RMIDlet extends MIDlet {
    private l canvas;

    public RMIDlet() {
    }

    public void startApp() {
        System.out.println("Lantern Ward: startApp");
        if (canvas == null) {
            try {
                b.load();
            } catch (IOException ex) {
                throw new IllegalStateException("the sprite sheet is missing", ex);
            }
            q.loadProgress();
            f.a__ctl = new q();
            canvas = new l(this);
            l.a(new a());
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.start();
    }

    /** The loop stops until the app is started again. */
    public void pauseApp() {
        System.out.println("Lantern Ward: pauseApp");
        l.pause();
        canvas.stop();
    }

    public void destroyApp(boolean unconditional) {
        System.out.println("Lantern Ward: destroyApp(" + unconditional + ")");
        if (canvas != null) {
            canvas.stop();
        }
    }
}
