// Stand-in for the editor's Start: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.start;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the install directory, scans its addon directory and starts the application.
 */
public class Start {
    private final ArrayList errors = new ArrayList();
    private final ArrayList classPath = new ArrayList();
    private final ArrayList dictionaries = new ArrayList();
    private final ArrayList configurations = new ArrayList();
    private final ArrayList xmlCatalogs = new ArrayList();
    private final ArrayList formatPlugins = new ArrayList();
    private final ArrayList foProcessorPlugins = new ArrayList();
    private final ArrayList imageToolkitPlugins = new ArrayList();
    private URL guiSpecURL;

    /**
     * The parent of the lib directory holding the jar this class was loaded from; null when it
     * was not loaded from a jar.
     */
    public static File appDir() {
        CodeSource source = Start.class.getProtectionDomain().getCodeSource();
        if (source == null) {
            return null;
        }

        File jar = FileUtil.urlToFile(source.getLocation());
        if (!jar.isFile()) {
            return null;
        }

        try {
            return jar.getCanonicalFile().getParentFile().getParentFile();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Walks addonDir in name order. The jars of the lib directory beside it come first in the
     * class path.
     */
    public void scanAddonDir(File addonDir) {
        File[] libFiles = new File(addonDir.getParentFile(), "lib").listFiles();
        if (libFiles != null) {
            Arrays.sort(libFiles);
            for (int i = 0; i < libFiles.length; ++i) {
                if (libFiles[i].getName().endsWith(".jar")) {
                    classPath.add(FileUtil.fileToURL(libFiles[i]));
                }
            }
        }

        scan(addonDir);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            String name = file.getName();

            if (file.isDirectory()) {
                scan(file);
            } else if (name.endsWith(".xxe")) {
                addWellFormed(file, configurations);
            } else if (name.endsWith(".xxe_gui")) {
                if (guiSpecURL == null) {
                    ArrayList found = new ArrayList();
                    addWellFormed(file, found);
                    guiSpecURL = found.isEmpty() ? null : (URL) found.get(0);
                }
            } else if (name.endsWith("catalog.xml")) {
                addWellFormed(file, xmlCatalogs);
            } else if (name.endsWith(".jar")) {
                addJar(file);
            } else if (name.endsWith(".dar")) {
                dictionaries.add(FileUtil.fileToURL(file));
            }
        }
    }

    private void addWellFormed(File file, ArrayList list) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(file, new DefaultHandler());
            list.add(FileUtil.fileToURL(file));
        } catch (Exception e) {
            errors.add(file + ": " + MiscUtil.reason(e));
        }
    }

    private void addJar(File file) {
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attributes = manifest.getMainAttributes();
                addClassNames(attributes.getValue("Format-Plugin"), formatPlugins);
                addClassNames(attributes.getValue("FO-Processor-Plugin"), foProcessorPlugins);
                addClassNames(attributes.getValue("Image-Toolkit-Plugin"), imageToolkitPlugins);
            }
            classPath.add(FileUtil.fileToURL(file));
        } catch (IOException e) {
            errors.add(file + ": " + MiscUtil.reason(e));
        }
    }

    private static void addClassNames(String value, ArrayList list) {
        if (value != null && value.trim().length() > 0) {
            list.addAll(Arrays.asList(value.trim().split("\\s+")));
        }
    }

    public String[] getErrors() {
        return (String[]) errors.toArray(new String[0]);
    }

    public URL[] getClassPath() {
        return (URL[]) classPath.toArray(new URL[0]);
    }

    public URL[] getDictionaries() {
        return (URL[]) dictionaries.toArray(new URL[0]);
    }

    public URL getGUISpecURL() {
        return guiSpecURL;
    }

    public URL[] getConfigurations() {
        return (URL[]) configurations.toArray(new URL[0]);
    }

    public URL[] getXMLCatalogs() {
        return (URL[]) xmlCatalogs.toArray(new URL[0]);
    }

    public String[] getFormatPluginClassNames() {
        return (String[]) formatPlugins.toArray(new String[0]);
    }

    public String[] getFOProcessorPluginClassNames() {
        return (String[]) foProcessorPlugins.toArray(new String[0]);
    }

    public String[] getImageToolkitPluginClassNames() {
        return (String[]) imageToolkitPlugins.toArray(new String[0]);
    }

    /**
     * Scans the addon directory of the install, then creates the application through its
     * (HashMap options) constructor, on a class path holding the lib and addon jars, and
     * initializes it.
     */
    public void start(String appClassName, String[] args) {
        ClassLoader loader = Start.class.getClassLoader();
        File appDir = appDir();

        if (appDir == null) {
            errors.add("cannot find the install directory");
        } else {
            scanAddonDir(new File(appDir, "addon"));
            loader = new URLClassLoader(getClassPath(), loader.getParent());
        }

        HashMap options = new HashMap();
        options.put("startErrors", getErrors());
        options.put("configurations", getConfigurations());
        options.put("xmlCatalogs", getXMLCatalogs());
        options.put("dictionaries", getDictionaries());
        options.put("formatPluginClassNames", getFormatPluginClassNames());
        options.put("foProcessorPluginClassNames", getFOProcessorPluginClassNames());
        options.put("imageToolkitPluginClassNames", getImageToolkitPluginClassNames());
        if (guiSpecURL != null) {
            options.put("guiSpecLocation", guiSpecURL.toExternalForm());
        }
        options.put("commandLineArguments", args);

        try {
            Object app = Class.forName(appClassName, true, loader)
                .getConstructor(HashMap.class).newInstance(options);
            app.getClass().getMethod("initialize").invoke(app);
        } catch (ReflectiveOperationException e) {
            Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
            System.err.println("cannot start " + appClassName + ": " + MiscUtil.reason(cause));
            System.exit(2);
        }
    }
}
