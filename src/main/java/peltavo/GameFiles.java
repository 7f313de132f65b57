package peltavo;

import java.io.File;

/**
 * The platform-specific file handling the launcher needs: a place to keep the
 * game and a way to pick one.
 */
public interface GameFiles {

  /** Directory in the app's own storage for the game. */
  File dir();

  /**
   * Lets the user pick a game jar and hands the chosen (readable) file to
   * the consumer.
   */
  void choose(Chosen chosen);

  /** Returns a class loader for the given game jar. */
  ClassLoader load(File gameJar) throws Exception;

  /**
   * The Android launcher calls this from its copying thread, not the render thread.
   */
  interface Chosen {
    void file(File file);
  }
}
