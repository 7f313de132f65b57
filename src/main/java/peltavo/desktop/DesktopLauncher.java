package peltavo.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;

import peltavo.GameFiles;
import peltavo.PeltaVoGame;
import peltavo.debug.Debug;
import peltavo.debug.DebugPanel;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Desktop launcher: a window running the runner. The game jar is picked with a file
 * dialog or dropped onto the window, and kept in a folder of the user's.
 */
public class DesktopLauncher extends Lwjgl3WindowAdapter implements GameFiles {

  private final File _Dir;
  private PeltaVoGame _Game;

  public DesktopLauncher(File dir) {
    _Dir = dir;
  }

  public static void main(String[] args) {
    DesktopLauncher launcher =
      new DesktopLauncher(new File(System.getProperty("user.home"), ".peltavo"));
    launcher.options(args);
    launcher.run(launcher.config());
  }

  /** The command line: --debug installs the debug panel, exporting into the program's folder. */
  public void options(String[] args) {
    if (Arrays.asList(args).contains("--debug")) {
      Debug.install(new DebugPanel(new File(_Dir, "debug")));
    }
  }

  /** The window: 800x600, resizable, and this launcher listening for dropped files. */
  public Lwjgl3ApplicationConfiguration config() {
    Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
    config.setTitle("PeltaVo");
    config.setWindowedMode(800, 600);
    config.setWindowListener(this);
    return config;
  }

  /** Opens the window and returns once it has closed. */
  public void run(Lwjgl3ApplicationConfiguration config) {
    _Game = new PeltaVoGame(this);
    new Lwjgl3Application(_Game, config);
  }

  @Override
  public File dir() {
    return _Dir;
  }

  @Override
  public void choose(Chosen chosen) {
    // The dialog waits for the user on a thread of its own while the window keeps drawing.
    new Thread(() -> {
      FileDialog dialog = new FileDialog((Frame) null, "Choose the game file", FileDialog.LOAD);
      dialog.setFilenameFilter((folder, name) -> name.toLowerCase().endsWith(".jar"));
      dialog.setVisible(true);
      String name = dialog.getFile();
      dialog.dispose();
      // A closed dialog hands nothing on.
      if (name != null) {
        chosen.file(new File(dialog.getDirectory(), name));
      }
    }).start();
  }

  @Override
  public ClassLoader load(File gameJar) throws Exception {
    // The program's loader is the parent, so the game resolves the runner's javax.microedition
    // classes.
    return new URLClassLoader(new URL[]{ gameJar.toURI().toURL() },
      DesktopLauncher.class.getClassLoader());
  }

  /** A file dropped onto the window is opened as a chosen one is. */
  @Override
  public void filesDropped(String[] files) {
    if (files.length > 0) {
      _Game.open(new File(files[0]));
    }
  }
}
