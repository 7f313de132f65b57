/*
 * Drives AndroidLauncher under Robolectric through startup, the document picker and game loading.
 * Startup must install the MIDP player factory, hand libGDX the game, and delete a leftover
 * converted dex file only when no game jar is installed. A picked document must come back as a
 * copy in the cache, handed on from a thread other than the main one. Loading converts the jar to
 * a read-only dex file and converts again only when the jar is newer; install registers the jar
 * with ShadowBaseDexClassLoader so the returned loader can define its classes on the JVM.
 */
package peltavo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.microedition.media.Manager;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import peltavo.PeltaVoGame;

@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static AndroidLauncher launch() {
        // setup takes the activity through create, start and resume, so the launcher's startup
        // work is done on return.
        return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    }

    private static File dex(AndroidLauncher launcher) {
        // Where the launcher's converted dex jar is expected; tests read its existence,
        // permissions and modification time.
        return new File(launcher.getCodeCacheDir(), "game.dex.jar");
    }

    private static File game(AndroidLauncher launcher) {
        // The installed game jar, whose presence decides whether startup keeps a leftover dex
        // file.
        return new File(launcher.getFilesDir(), PeltaVoGame.JAR);
    }

    /** Installs a game jar holding one class, Lamp, compiled for Java 8 so that dx reads it. */
    private File install(AndroidLauncher launcher) throws IOException {
        File source = tmp.newFile("Lamp.java");
        Files.writeString(source.toPath(), "public class Lamp {}");
        // run returns 0 only on success, so a failed compile stops the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "--release", "8", "-d", tmp.getRoot().getPath(), source.getPath()));
        File jar = game(launcher);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("Lamp.class"));
            out.write(Files.readAllBytes(new File(tmp.getRoot(), "Lamp.class").toPath()));
        }
        // Keyed by the dex path, which the shadow loader looks up; without this entry its
        // findClass throws ClassNotFoundException.
        ShadowBaseDexClassLoader.ORIGINALS.put(dex(launcher).getPath(), jar);
        return jar;
    }

    /**
     * Calls choose from another thread, as the render thread does, and returns the picker's request;
     * each file handed to the consumer goes to picks with the thread that handed it on.
     */
    private static Intent choose(AndroidLauncher launcher, BlockingQueue<Map.Entry<File, Thread>> picks)
            throws InterruptedException {
        Thread render = new Thread(() -> launcher.choose(file -> picks.add(Map.entry(file, Thread.currentThread()))));
        render.start();
        render.join();
        // Runs whatever choose posted to the main thread, so a picker started from there is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivityForResult().intent;
    }

    @Test
    public void startSetsThePlayerFactoryAndHandsTheGameToLibgdx() throws Exception {
        // Cleared first so the check below proves this launch set the factory, not an earlier
        // test.
        Manager.setPlayerFactory(null);
        AndroidLauncher launcher = launch();
        assertTrue(Manager.createPlayer(new ByteArrayInputStream(new byte[0]), "audio/x-wav")
            instanceof AndroidPlayer);
        assertTrue(launcher.getApplicationListener() instanceof PeltaVoGame);
    }

    @Test
    public void startDropsALeftoverConversionOnlyWithoutAnInstalledGame() throws Exception {
        AndroidLauncher first = launch();
        File dex = dex(first);
        // A one-byte file serves as a leftover conversion; with no game jar written yet, the next
        // launch deletes it.
        Files.write(dex.toPath(), new byte[1]);
        launch();
        assertFalse(dex.exists());

        Files.write(dex.toPath(), new byte[1]);
        // Now a game jar exists too, so the next launch keeps the dex file.
        Files.write(game(first).toPath(), new byte[1]);
        launch();
        assertTrue(dex.exists());
    }

    @Test
    public void dirIsTheAppsFilesFolder() {
        AndroidLauncher launcher = launch();
        assertEquals(launcher.getFilesDir(), launcher.dir());
    }

    @Test
    public void chooseStartsTheDocumentPicker() throws Exception {
        Intent intent = choose(launch(), new LinkedBlockingQueue<>());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", intent.getType());
    }

    @Test
    public void aPickedDocumentIsCopiedToTheCacheAndHandedOnFromItsOwnThread() throws Exception {
        AndroidLauncher launcher = launch();
        BlockingQueue<Map.Entry<File, Thread>> picks = new LinkedBlockingQueue<>();
        Intent request = choose(launcher, picks);
        File document = tmp.newFile("some.jar");
        Files.write(document.toPath(), new byte[] {1, 2, 3});

        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));

        // The copy is handed on from another thread, so the test waits up to ten seconds instead
        // of reading at once.
        Map.Entry<File, Thread> pick = picks.poll(10, TimeUnit.SECONDS);
        assertEquals(new File(launcher.getCacheDir(), "picked.jar"), pick.getKey());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(pick.getKey().toPath()));
        assertNotSame(Looper.getMainLooper().getThread(), pick.getValue());
    }

    @Test
    public void aCancelledOrEmptyPickHandsNothingOn() throws Exception {
        AndroidLauncher launcher = launch();
        BlockingQueue<Map.Entry<File, Thread>> picks = new LinkedBlockingQueue<>();
        Intent request = choose(launcher, picks);
        Intent picked = new Intent().setData(Uri.fromFile(tmp.newFile("some.jar")));

        // Three answers that must all be ignored: cancelled, OK with no intent, and OK with an
        // intent lacking data.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, picked);
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, new Intent());

        // Half a second gives any wrongly started copy time to arrive; null means nothing was
        // handed on.
        assertNull(picks.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void loadConvertsTheGameToDexAndFindsItsClasses() throws Exception {
        AndroidLauncher launcher = launch();
        ClassLoader loader = launcher.load(install(launcher));

        assertFalse(Files.getPosixFilePermissions(dex(launcher).toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // The game loader's parent is the app's own loader, so game classes can resolve launcher
        // and library classes through it.
        assertSame(launcher.getClassLoader(), loader.getParent());
        assertEquals("Lamp", loader.loadClass("Lamp").getName());
    }

    @Test
    public void loadConvertsAgainOnlyWhenTheJarIsNewer() throws Exception {
        AndroidLauncher launcher = launch();
        File jar = install(launcher);
        File dex = dex(launcher);
        // Whole seconds, since file times may be kept at second precision, and a minute back so
        // every time set below stays before now: 1,234,567 ms gives 1,234,000, then 1,174,000.
        long then = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        jar.setLastModified(then);
        launcher.load(jar);

        // The dex is now ten seconds newer than the jar, so loading again must leave its time
        // untouched.
        dex.setLastModified(then + 10_000);
        launcher.load(jar);
        assertEquals(then + 10_000, dex.lastModified());

        // The jar is now newer than the dex, so loading converts again and the dex gets a current
        // time, past then plus 20 seconds.
        jar.setLastModified(then + 20_000);
        launcher.load(jar);
        assertTrue(dex.lastModified() > then + 20_000);
    }
}
