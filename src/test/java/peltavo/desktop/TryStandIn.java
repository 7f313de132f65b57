package peltavo.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import peltavo.PeltaVoGame;

import java.io.File;
import java.lang.reflect.Method;

/**
 * A try of the desktop program with the stand-in game (stubs/game, built as target/game.jar).
 * The stand-in is not the original game, so the check refuses it as it must; this launcher,
 * which lives among the tests only, hands the stand-in's class loader to the program past the
 * check, which stays untouched.
 */
public class TryStandIn extends DesktopLauncher {

  private final File _Game;

  public TryStandIn(File dir, File game) {
    super(dir);
    _Game = game;
  }

  public static void main(String[] args) {
    TryStandIn launcher = new TryStandIn(new File("target/try"),
      new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "target/game.jar"));
    launcher.options(args);
    launcher.run(launcher.config());
  }

  /** Once the program has been created, starts the stand-in as a checked game starts. */
  @Override
  public void created(Lwjgl3Window window) {
    window.postRunnable(() -> {
      try {
        Method start = PeltaVoGame.class.getDeclaredMethod("start", ClassLoader.class);
        start.setAccessible(true);
        start.invoke(Gdx.app.getApplicationListener(), load(_Game));
      } catch (Exception e) {
        throw new IllegalStateException("the stand-in could not be started", e);
      }
    });
  }
}
