// Test-only stand-in for loading classes from a dex jar: a shadow of Android's
// dalvik.system.BaseDexClassLoader.findClass. The JVM cannot run dex, so a class is read from the
// jar the dex file was converted from (named in ORIGINALS by the test) and defined by a
// URLClassLoader under the dex loader's parent. Registered in robolectric.properties.
package peltavo.android;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    /** The jar each dex file was converted from, by the dex file's path. */
    public static final Map<String, File> ORIGINALS = new ConcurrentHashMap<>();

    @RealObject private BaseDexClassLoader real;
    private String dexPath;
    private URLClassLoader original;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath,
                                   ClassLoader parent) {
        this.dexPath = dexPath;
        Shadow.invokeConstructor(BaseDexClassLoader.class, real,
            ClassParameter.from(String.class, dexPath), ClassParameter.from(File.class, optimizedDirectory),
            ClassParameter.from(String.class, librarySearchPath), ClassParameter.from(ClassLoader.class, parent));
    }

    @Implementation
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        File jar = ORIGINALS.get(dexPath);
        if (jar == null) {
            throw new ClassNotFoundException(name + ": no original jar for " + dexPath);
        }
        if (original == null) {
            try {
                original = new URLClassLoader(new URL[] {jar.toURI().toURL()}, real.getParent());
            } catch (MalformedURLException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        return original.loadClass(name);
    }
}
