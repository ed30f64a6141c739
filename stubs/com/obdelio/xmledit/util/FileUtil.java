// Stand-in for the editor's FileUtil: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
    private FileUtil() {}

    /**
     * An absolute <code>file:</code> URL; that of a directory ends in '/'.
     */
    public static URL fileToURL(File file) {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static File urlToFile(URL url) {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            return new File(url.getPath());
        }
    }

    public static boolean removeFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; ++i) {
                removeFile(children[i], true);
            }
        }
        return file.delete();
    }

    public static void copyFile(String src, String dest) throws IOException {
        copyFile(new File(src), new File(dest));
    }

    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(),
                   StandardCopyOption.REPLACE_EXISTING);
    }

    public static void saveString(String string, File file) throws IOException {
        Files.write(file.toPath(), string.getBytes(defaultEncoding()));
    }

    /**
     * The canonical name of the platform charset.
     */
    public static String defaultEncoding() {
        return Charset.defaultCharset().name();
    }

    /**
     * "it.jar" gives "it"; a name without extension is returned as is.
     */
    public static String trimFileExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar))) {
            return path;
        }
        return path.substring(0, dot);
    }
}
