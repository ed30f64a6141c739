// Stand-in for the editor's Preferences: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Preferences {
    private final Properties properties = new Properties();
    private final String prefix;

    /**
     * Loads the properties file when file is not null.
     */
    public Preferences(File file, String prefix) {
        this.prefix = prefix;

        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ignored) {
                // An unreadable preferences file leaves the built-in defaults.
            }
        }
    }

    public void putBoolean(String key, boolean value) {
        properties.setProperty(prefix + key, Boolean.toString(value));
    }
}
