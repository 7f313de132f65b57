package peltavo.menu;

import com.badlogic.gdx.Gdx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The game's jar and the class loader it runs through.
 */
public final class GameJar {

    /** What the game calls itself, what the manifest of the right jar says. */
    public static final String NAME = "Darkest Fear";
    public static final String VERSION = "1.55";

    /** The digest of the class files of the 240x320 build of 1.55. */
    private static final String CODE = "4b0cfcbf501bd0df9f10fd0c8eb95076060334d889a084fe90ac03c1356837e6";

    private static ClassLoader loader;
    private static File file;

    private GameJar() {
    }

    public static ClassLoader loader() {
        return loader;
    }

    /**
     * Must be called before loader() or remove() is relied on, since both start out null.
     */
    public static void use(ClassLoader loader, File file) {
        GameJar.loader = loader;
        GameJar.file = file;
    }

    /** Deletes the jar and exits. */
    static void remove() {
        // use() must have set the file before this is called.
        file.delete();
        Gdx.app.exit();
    }

    /**
     * Null when it is the one the game has been built for, the problem otherwise.
     */
    public static String problem(File file) {
        // Checks run from cheapest to dearest, and the first failure is returned. The class digest
        // is only computed once the name and version match.
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                return "This file is not a phone game.";
            }
            Attributes attributes = manifest.getMainAttributes();
            String name = attributes.getValue("MIDlet-Name");
            String version = attributes.getValue("MIDlet-Version");
            if (name == null) {
                return "This file is not a phone game.";
            }
            // Surrounding spaces are ignored, but the name must otherwise match exactly, including
            // case.
            if (!NAME.equals(name.trim())) {
                return "This is " + name.trim() + ", not " + NAME + ".";
            }
            // Exact match after trimming. For example, "1.5" or "1.550" is rejected.
            if (version == null || !VERSION.equals(version.trim())) {
                String found = version == null ? "of an unknown version" : version.trim();
                return "This is " + NAME + " " + found + ". Version " + VERSION + " is needed.";
            }
            if (!CODE.equals(code(jar))) {
                return "This is a different build of " + NAME + " " + VERSION
                        + ". The 240x320 build is needed.";
            }
            return null;
        } catch (IOException e) {
            return "This file can't be opened as a jar.";
        }
    }

    /**
     * A SHA-256 over the names and contents of the class files, in name order.
     */
    private static String code(JarFile jar) throws IOException {
        // Sorted so the digest doesn't depend on the order of the entries.
        TreeSet<String> names = new TreeSet<String>();
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                names.add(entry.getName());
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that problem() reports it like any other unreadable jar.
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        for (String name : names) {
            // The name goes in before the contents, so renaming a class file changes the digest
            // even when its bytes stay the same.
            digest.update(name.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256. This has to match
        // the form of CODE for equals to succeed.
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
