package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the game's players through the factory the platform sets.
 */
public final class Manager {

    /** Makes a player for a sound stream. */
    @FunctionalInterface
    public interface PlayerFactory {
        Player create(InputStream stream);
    }

    // Volatile: set by the launcher, read by the game's thread.
    private static volatile PlayerFactory factory;

    private Manager() {
    }

    /** Sets the factory every later createPlayer uses. */
    public static void setPlayerFactory(PlayerFactory factory) {
        Manager.factory = factory;
    }

    /** A player for the stream; the type is left to the factory's player to work out. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        PlayerFactory f = factory;
        if (f == null) {
            throw new MediaException("no player is available for " + type);
        }
        return f.create(stream);
    }
}
