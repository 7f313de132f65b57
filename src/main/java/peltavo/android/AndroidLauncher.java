package peltavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.dx.command.dexer.Main;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import dalvik.system.DexClassLoader;

import peltavo.PeltaVoGame;
import peltavo.GameFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Manager;

/**
 * Android launcher: picks the game jar through the system's document picker
 * and loads it after converting it to dex.
 */
public class AndroidLauncher extends AndroidApplication implements GameFiles {

  /**
   * Request code matched in onActivityResult.
   */
  private static final int PICK = 1;
  private static final String DEXED = "game.dex.jar";

  private Chosen _Chosen;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Play the game's sounds through Android MediaPlayers.
    Manager.setPlayerFactory(AndroidPlayer::new);
    // Without an installed game, drop any leftover conversion.
    if (!new File(getFilesDir(), PeltaVoGame.JAR).exists()) {
      // Otherwise an old conversion could outlive its jar.
      new File(getCodeCacheDir(), DEXED).delete();
    }
    AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
    initialize(new PeltaVoGame(this), config);
  }

  @Override
  public File dir() {
    return getFilesDir();
  }

  @Override
  public void choose(Chosen consumer) {
    _Chosen = consumer;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    // startActivityForResult runs on the UI thread; choose is called from the render thread.
    runOnUiThread(() -> startActivityForResult(intent, PICK));
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled pick or an empty result does nothing.
    if (requestCode != PICK || resultCode != RESULT_OK || data == null
        || data.getData() == null) {
      return;
    }
    // Copying runs off the UI thread.
    new Thread(() -> {
      // The jar can only be read by its content Uri; the game needs a file,
      // so copy it into our cache.
      File copy = new File(getCacheDir(), "picked.jar");
      try (InputStream in = getContentResolver().openInputStream(data.getData());
           OutputStream out = new FileOutputStream(copy)) {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
          out.write(buffer, 0, read);
        }
      } catch (IOException e) {
        Log.e("PeltaVo", "reading the chosen file failed", e);
      }
      // Handed on even after a failed copy; open() then checks whatever was written.
      _Chosen.file(copy);
    }).start();
  }

  @Override
  public ClassLoader load(File gameJar) throws Exception {
    // Convert the jar to dex, again whenever the jar is newer than the
    // conversion.
    File dex = new File(getCodeCacheDir(), DEXED);
    // install() rewrites game.jar, giving it a newer time than the conversion, so a new pick is
    // converted again.
    if (!dex.exists() || dex.lastModified() < gameJar.lastModified()) {
      dex.delete();
      Main.Arguments args = new Main.Arguments();
      args.outName = dex.getPath();
      args.jarOutput = true;
      args.fileNames = new String[]{ gameJar.getPath() };
      args.makeOptionsObjects();
      if (Main.run(args) != 0) {
        throw new IOException("conversion failed");
      }
      // Recent Android releases refuse to load writable dex files.
      dex.setReadOnly();
    }
    // The app's loader is the parent, so the game resolves the launcher's javax.microedition
    // classes.
    return new DexClassLoader(dex.getPath(), null, null,
      getClassLoader());
  }
}
