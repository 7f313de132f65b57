package peltavo;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.utils.ScreenUtils;

import peltavo.debug.Debug;
import peltavo.menu.GameJar;
import peltavo.menu.SetupScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Host-independent part of the Darkest Fear application: it shows the setup
 * screen, prepares the game, starts its RMIDlet and feeds the engine every
 * frame. Everything host-specific (picking and loading the game) is delegated
 * to the host's {@link GameFiles}.
 */
public class PeltaVoGame extends ApplicationAdapter {

  /** The file name of the installed game jar. */
  public static final String JAR = "game.jar";

  private Graphics _Screen;
  private Object _MIDlet;
  private boolean _Paused;
  private final GameFiles _Files;

  /**
   * Stored for dir(), choose() and load(); everything host-specific goes through it.
   */
  public PeltaVoGame(GameFiles files) {
    _Files = files;
  }

  @Override
  public void create() {
    Graphics.init();
    _Screen = new Graphics(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    Gdx.input.setInputProcessor(new InputAdapter() {
      @Override
      public boolean touchUp(int x, int y, int pointer, int button) {
        // Every touch is consumed, but only a release on the button opens the picker.
        if (SetupScreen.onButton(x, y)) {
          choose();
        }
        return true;
      }

      @Override
      public boolean keyDown(int keycode) {
        // Enter and space answer like clicking the button.
        if (keycode == Input.Keys.ENTER || keycode == Input.Keys.SPACE) {
          choose();
        }
        return true;
      }
    });

    Debug.ui().init();

    // An earlier pick is kept in the app's storage, start it right away.
    File jar = new File(_Files.dir(), JAR);
    // An installed jar is opened in place; open() skips the copy when the file already is
    // game.jar.
    if (jar.exists()) {
      open(jar);
    }
  }

  /** Starts the picker, unless the game is being prepared already. */
  private void choose() {
    if (!SetupScreen.busy) {
      _Files.choose(this::open);
    }
  }

  /**
   * Checks, installs and loads the given game jar on a thread; the game starts
   * once the work is done. Called for the installed jar on start and for
   * freshly picked ones.
   */
  public void open(File file) {
    // One game per run: a second open while a game runs or is being prepared is dropped.
    if (_MIDlet != null || SetupScreen.busy) {
      return;
    }
    // Set before the thread starts so choose() refuses the picker until preparing ends, either
    // with a problem or in start().
    SetupScreen.busy = true;
    new Thread(() -> {
      String problem = GameJar.problem(file);
      ClassLoader cl = null;
      if (problem == null) {
        try {
          // Preparing runs off the main thread so the render loop keeps going.
          File jar = new File(_Files.dir(), JAR);
          // Only a jar other than the installed one is copied over game.jar.
          if (!file.equals(jar)) {
            install(file, jar);
          }
          cl = _Files.load(jar);
        } catch (Exception ex) {
          Gdx.app.error("PeltaVo", "preparing the game failed", ex);
          problem = "The game couldn't be prepared: " + ex.getMessage();
        }
      }
      // The result goes back through postRunnable, so start() and the setup screen fields are set
      // on the render thread.
      final ClassLoader loader = cl;
      final String err = problem;
      Gdx.app.postRunnable(() -> {
        // A null loader means the check rejected the file or preparing threw; err holds the
        // message for the setup screen.
        if (loader == null) {
          SetupScreen.problem = err;
          SetupScreen.busy = false;
        } else {
          start(loader);
        }
      });
    }).start();
  }

  /** Copies the picked jar atomically, so an interrupted copy is retried
   *  by the next launch rather than mistaken for the game. */
  private static void install(File src, File dst) throws IOException {
    dst.getParentFile().mkdirs();
    // The copy is written to game.jar.part and renamed afterwards, so game.jar exists only when
    // complete.
    File part = new File(dst.getPath() + ".part");
    try (InputStream in = new FileInputStream(src);
         OutputStream out = new FileOutputStream(part)) {
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, read);
      }
    }
    // The old jar is removed first, as File.renameTo may fail onto an existing file on some
    // platforms.
    dst.delete();
    if (!part.renameTo(dst)) {
      throw new IOException("can't write " + dst);
    }
  }

  private void start(ClassLoader cl) {
    // Hand the loaded game to the MIDlet environment before it starts.
    GameJar.use(cl, new File(_Files.dir(), JAR));

    J2meInput input = new J2meInput();
    InputProcessor setup = Gdx.input.getInputProcessor();
    GamepadInput pad = new GamepadInput();
    // Intercept the back key.
    Gdx.input.setCatchKey(Input.Keys.BACK, true);
    // The multiplexer passes each event on until one returns true; gestures are looked at before
    // J2meInput's own handlers.
    Gdx.input.setInputProcessor(new InputMultiplexer(
      new GestureDetector(input), input));
    Controllers.addListener(pad);

    // Create and start the game's RMIDlet through its class loader.
    try {
      // RMIDlet is looked up through the game's loader; true runs its static initializers.
      _MIDlet = Class.forName("RMIDlet", true, cl)
        .getDeclaredConstructor().newInstance();
      _MIDlet.getClass().getMethod("startApp").invoke(_MIDlet);
    } catch (Throwable t) {
      Gdx.app.error("PeltaVo", "RMIDlet.startApp() failed", t);
      if (_MIDlet == null) {
        // No game was made: the setup screen takes the input back and shows why.
        Gdx.input.setInputProcessor(setup);
        Controllers.removeListener(pad);
        SetupScreen.problem = "The game couldn't be started: " + t;
      }
    }
    // Cleared whether or not startApp succeeded.
    SetupScreen.busy = false;
  }

  @Override
  public void render() {
    // Start every frame without scissoring on a black screen.
    Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
    ScreenUtils.clear(0, 0, 0, 1);

    // Until a MIDlet exists the setup screen is drawn; endWide in finally so a throwing render
    // doesn't leave wide mode on.
    if (_MIDlet == null) {
      Graphics.beginWide();
      try {
        SetupScreen.render(_Screen);
      } finally {
        Graphics.endWide();
      }
      return;
    }

    Canvas.renderFrame(_Screen);
    Debug.ui().render();
  }

  @Override
  public void pause() {
    if (_MIDlet == null) {
      return;
    }
    try
      {
        _MIDlet.getClass().getMethod("pauseApp").invoke(_MIDlet);
        // Set only after pauseApp returned, so resume calls startApp only after a pause that went
        // through.
        _Paused = true;
      }
    catch (Throwable t)
      {
        Gdx.app.error("PeltaVo", "RMIDlet.pauseApp() failed", t);
      }
  }

  @Override
  public void resume() {
    // Also skips a resume without an earlier successful pause.
    if (_MIDlet == null || !_Paused) {
      return;
    }
    try
      {
        _MIDlet.getClass().getMethod("startApp").invoke(_MIDlet);
        _Paused = false;
      }
    catch (Throwable t)
      {
        Gdx.app.error("PeltaVo", "RMIDlet.startApp() failed", t);
      }
  }

  @Override
  public void dispose() {
    Debug.ui().dispose();
    if (_MIDlet == null) {
      return;
    }
    try {
      _MIDlet.getClass().getMethod("destroyApp", boolean.class)
        .invoke(_MIDlet, true);
    } catch (Throwable t) {
      Gdx.app.error("PeltaVo", "RMIDlet.destroyApp() failed", t);
    }
    Gdx.app.exit();
    // Make sure the process ends.
    System.exit(0);
  }

  @Override
  public void resize(int width, int height) {
    Graphics.resized(width, height);
  }
}
