package com.obdelio.xmledittool.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdelio.xmledittool.InstallCopy;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class TranslateXXETest {
    @Rule
    public InstallCopy install = new InstallCopy();

    @Before
    public void setUp() throws Exception {
        install.jar("addon/config/docbook/docbook.jar", null,
                    "com/example/docbook/Messages.properties",
                    "# Menu\ninsert=Insert paragraph\nopen=Cannot open ''{0}''\n",
                    "css/Messages.properties", "tab=a\\tb\n");
        install.write("addon/config/docbook/docbook_en.properties", "hello=Hello DocBook\n");
        install.jar("addon/config/xhtml/xhtml.jar", null);
        install.write("addon/config/xhtml/xhtml_en.properties", "hello=Hello XHTML\n");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(install.work, name).toPath()),
                          StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(install.work, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Properties bundle(String jar, String entry) throws Exception {
        try (ZipFile zip = new ZipFile(new File(install.work, jar));
             InputStream in = zip.getInputStream(zip.getEntry(entry))) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        }
    }

    @Test
    public void extractsTranslatesAndMergesBack() throws Exception {
        InstallCopy.Result result = install.run("translatexxe", "-m", "out.txt");
        assertEquals(result.toString(), 0, result.status);
        String messages = read("out.txt");
        assertTrue(messages, messages.contains(
            "++++++++++com/example/docbook/Messages.properties\n\n# Menu\n\n" +
            "insert=Insert paragraph\ninsert=\n"));
        assertTrue(messages, messages.contains("tab=a\\tb\ntab=\n"));
        assertTrue(messages, messages.contains("hello=Hello XHTML\nhello=\n"));

        write("it.txt", messages.replace("insert=\n", "insert=Inserisci\n")
                                .replace("hello=\n\n----------docbook.properties",
                                         "hello=Ciao\n\n----------docbook.properties"));
        result = install.run("translatexxe", "-j", "it.jar", "it.txt");
        assertEquals(result.toString(), 0, result.status);
        assertEquals("Inserisci",
                     bundle("it.jar", "com/example/docbook/Messages_it.properties")
                         .getProperty("insert"));
        assertEquals("Ciao", bundle("it.jar", "docbook_it.properties").getProperty("hello"));

        result = install.run("translatexxe", "-m", "again.txt", "it.jar");
        assertEquals(result.toString(), 0, result.status);
        String again = read("again.txt");
        assertTrue(again, again.contains("insert=Insert paragraph\ninsert=Inserisci\n"));
        assertTrue(again, again.contains("hello=Hello DocBook\nhello=Ciao\n"));
    }

    @Test
    public void messageFileRules() throws Exception {
        String block = "++++++++++com/a/Messages.properties\n\n" +
            "open=Cannot open '{0}'\nopen=Non posso aprire '{0}'\n\n";

        // The end marker must name the path of its block.
        write("bad.txt", block + "----------com/b/Messages.properties\n");
        InstallCopy.Result result = install.run("translatexxe", "-j", "it.jar", "bad.txt");
        assertEquals(result.toString(), 3, result.status);
        assertTrue(result.err, result.err.contains("line 6: syntax error: expected " +
                                                   "'----------com/a/Messages.properties'"));

        // A translation line that never comes.
        write("short.txt", "++++++++++com/a/Messages.properties\nopen=Cannot open\n");
        result = install.run("translatexxe", "-j", "it.jar", "short.txt");
        assertEquals(result.toString(), 3, result.status);
        assertTrue(result.err, result.err.contains("unexpected end of file"));

        // A message with {0} is a MessageFormat pattern: its quotes are doubled in the jar.
        write("good.txt", block + "----------com/a/Messages.properties\n");
        result = install.run("translatexxe", "-j", "it.jar", "good.txt");
        assertEquals(result.toString(), 0, result.status);
        assertEquals("Non posso aprire ''{0}''",
                     bundle("it.jar", "com/a/Messages_it.properties").getProperty("open"));
    }
}
