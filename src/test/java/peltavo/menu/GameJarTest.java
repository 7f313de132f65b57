/*
 * Builds throwaway archives with chosen manifest entries and checks the message GameJar.problem
 * gives for each way a file can fall short of the one accepted build. The helper writes a temp
 * file holding a single entry and, when asked, a manifest with MIDlet-Name and MIDlet-Version. The
 * test then goes from a file that is no archive at all, through a missing manifest or name, to a
 * wrong name, a wrong or absent version, and padded values.
 */
package peltavo.menu;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The check that only the one build of the original game passes. */
public class GameJarTest {

    /**
     * Each call makes a new temp file. A null name or version leaves that attribute out, and with
     * manifest false the manifest built here is never written.
     */
    private static File jar(String name, String version, boolean manifest) throws Exception {
        File file = File.createTempFile("game", ".jar");
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (name != null) {
            m.getMainAttributes().putValue("MIDlet-Name", name);
        }
        if (version != null) {
            m.getMainAttributes().putValue("MIDlet-Version", version);
        }
        try (ZipOutputStream out = manifest ? new JarOutputStream(new FileOutputStream(file), m)
                : new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new JarEntry("a.class"));
            out.write(new byte[]{(byte) 0xCA, (byte) 0xFE});
            out.closeEntry();
        }
        return file;
    }

    @Test
    public void refusesEveryOtherFileWithItsReason() throws Exception {
        File text = File.createTempFile("notes", ".txt");
        Files.writeString(text.toPath(), "plain text");
        assertEquals("This file can't be opened as a jar.", GameJar.problem(text));
        assertEquals("This file is not a phone game.", GameJar.problem(jar(null, null, false)));
        assertEquals("This file is not a phone game.", GameJar.problem(jar(null, "1.0", true)));
        assertEquals("This is Other Game, not " + GameJar.NAME + ".",
                GameJar.problem(jar(" Other Game ", GameJar.VERSION, true)));
        assertEquals("This is " + GameJar.NAME + " 1.5. Version " + GameJar.VERSION + " is needed.",
                GameJar.problem(jar(GameJar.NAME, "1.5", true)));
        assertEquals("This is " + GameJar.NAME + " of an unknown version. Version "
                + GameJar.VERSION + " is needed.", GameJar.problem(jar(GameJar.NAME, null, true)));
        // Name and version match once trimmed but not as written, and this case is expected as a
        // different build rather than a wrong name or version.
        assertEquals("This is a different build of " + GameJar.NAME + " " + GameJar.VERSION
                + ". The 240x320 build is needed.",
                GameJar.problem(jar(" " + GameJar.NAME + " ", " " + GameJar.VERSION, true)));
    }
}
