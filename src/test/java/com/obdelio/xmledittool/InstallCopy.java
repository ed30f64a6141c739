package com.obdelio.xmledittool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import org.junit.rules.TemporaryFolder;

/**
 * A test rule: a copy of the built install in a temporary folder, its launchers, and a work
 * folder beside it where they run.
 */
public final class InstallCopy extends TemporaryFolder {
    public File dir;
    public File work;

    protected void before() throws Throwable {
        super.before();
        Path from = new File(System.getProperty("install.dir", "target/xxe")).toPath();
        Path to = new File(getRoot(), "xxe").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()),
                           StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        dir = to.toFile();
        work = newFolder("work");
    }

    public File file(String path) {
        return new File(dir, path);
    }

    public File write(String path, String text) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes a jar holding the given entry names and contents, with the given manifest main
     * attributes ("name: value" lines, or null).
     */
    public File jar(String path, String manifest, String... entries) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (manifest != null) {
            mf.read(new java.io.ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)));
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), mf)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Runs bin/TOOL with the arguments, in the work folder.
     */
    public Result run(String tool, String... args)
        throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(file("bin/" + tool).getPath());
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt", work);
        File err = File.createTempFile("err", ".txt", work);
        Process process = new ProcessBuilder(command).directory(work)
            .redirectOutput(out).redirectError(err).start();
        Result result = new Result();
        result.status = process.waitFor();
        result.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        result.err = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        out.delete();
        err.delete();
        return result;
    }

    public static final class Result {
        public int status;
        public String out;
        public String err;

        public String toString() {
            return "status " + status + "\n" + out + err;
        }
    }
}
