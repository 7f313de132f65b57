package javax.microedition.media;

/**
 * A sound the game plays, made by {@link Manager#createPlayer}.
 */
public interface Player {

    /** A control of the player, such as its volume. */
    Control getControl(String controlType);

    /** Gets the player ready to start. */
    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    /** Releases what prefetch acquired; prefetch again before the next start. */
    void deallocate();

    /** Releases the player for good. */
    void close();

    /** How many times start plays the sound. */
    void setLoopCount(int count);

    int getState();
}
