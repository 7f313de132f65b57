package javax.microedition.midlet;

import com.badlogic.gdx.Gdx;

/**
 * The game's application class; the runner calls its life cycle methods.
 */
public abstract class MIDlet {

    protected MIDlet() {
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);

    /** The game is done: ends the application. */
    public final void notifyDestroyed() {
        Gdx.app.exit();
    }
}
