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

    public void pauseApp() {
        l.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
