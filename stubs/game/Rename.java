// Part of "Lantern Ward", a stand-in game written for the runner's tests and tries; it is not the original game.
// Build step: java Rename <inDir> <outDir>
// Copies every file of inDir to outDir; in class files, each field and method whose name
// contains "__" is renamed to the part before the first "__", in declarations and references
// alike. That gives members that share a name and differ only by type, which bytecode allows
// and Java source does not.
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public final class Rename {

    static String strip(String name) {
        int cut = name.indexOf("__");
        return cut > 0 ? name.substring(0, cut) : name;
    }

    static final Remapper REMAPPER = new Remapper() {
        @Override
        public String mapFieldName(String owner, String name, String descriptor) {
            return strip(name);
        }

        @Override
        public String mapMethodName(String owner, String name, String descriptor) {
            return strip(name);
        }

        @Override
        public String mapInvokeDynamicMethodName(String name, String descriptor) {
            return strip(name);
        }

        @Override
        public String mapRecordComponentName(String owner, String name, String descriptor) {
            return strip(name);
        }
    };

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Rename <inDir> <outDir>");
            System.exit(2);
        }
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(in)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = out.resolve(in.relativize(file).toString());
            Files.createDirectories(target.getParent());
            byte[] bytes = Files.readAllBytes(file);
            if (file.toString().endsWith(".class")) {
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, REMAPPER), 0);
                bytes = writer.toByteArray();
            }
            Files.write(target, bytes);
        }
    }
}
