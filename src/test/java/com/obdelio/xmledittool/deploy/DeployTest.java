package com.obdelio.xmledittool.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdelio.xmledittool.InstallCopy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class DeployTest {
    @Rule
    public InstallCopy install = new InstallCopy();

    @Before
    public void setUp() throws Exception {
        install.write("addon/memo/memo.xxe", "<configuration/>");
        install.write("addon/memo/catalog.xml", "<catalog/>");
        install.write("addon/custom.xxe_gui", "<gui/>");
        install.jar("addon/memo/plugins.jar", "Image-Toolkit-Plugin: com.example.Images\n",
                    "com/example/Images.class", "");
        install.jar("addon/en.dar", null, "words", "hello");
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(install.file(path).toPath()),
                          StandardCharsets.UTF_8);
    }

    private void assertSigned(String path) throws Exception {
        try (ZipFile jar = new ZipFile(install.file(path))) {
            boolean signed = false;
            for (ZipEntry entry : Collections.list(jar.entries())) {
                signed |= entry.getName().matches("META-INF/[^/]+\\.SF");
            }
            assertTrue(path + " is not signed", signed);
        }
    }

    @Test
    public void deploysApplet() throws Exception {
        Files.write(new File(install.work, "my.properties").toPath(), "a=b\n".getBytes());
        InstallCopy.Result result = install.run("deployapplet", "-quiet",
            "-width", "800", "-version", "70000", "-prefs", "my.properties", "-pref", "k", "v");
        assertEquals(result.toString(), 0, result.status);

        String jars = "xxe.jar,xxe_app.jar,plugins.jar,xxe_addon.jar,en_dict.jar";
        for (String jar : jars.split(",")) {
            assertSigned("applet/" + jar);
        }
        assertTrue(install.file("applet/testkeystore").isFile());
        assertTrue(install.file("applet/my.properties").isFile());

        String index = read("applet/index.html");
        assertTrue(index, index.contains("width=\"800\" height=\"550\""));
        assertTrue(index, index.contains("archive=\"" + jars + "\""));
        assertTrue(index, index.contains("value=\"300.1.1.1170,"));
        assertTrue(index, index.contains("value=\"my.properties\""));
        assertTrue(index, index.contains("name=\"preference0\"\n    value=\"k=v\""));
        assertTrue(index, index.contains("value=\"addon:custom.xxe_gui\""));
        assertTrue(index, index.contains(
            "name=\"configurations\"\n    value=\"addon:memo/memo.xxe\""));
        assertTrue(index, index.contains("name=\"catalogs\"\n    value=\"addon:memo/catalog.xml\""));
        assertTrue(index, index.contains("value=\"com.example.Images\""));

        // Online, the addon directory is unzipped beside index.html and named by path.
        result = install.run("deployapplet", "-quiet", "-online");
        assertEquals(result.toString(), 0, result.status);
        assertFalse(install.file("applet/xxe_addon.jar").exists());
        assertTrue(install.file("applet/addon/memo/memo.xxe").isFile());
        index = read("applet/index.html");
        assertTrue(index, index.contains("value=\"addon/memo/memo.xxe\""));
    }

    @Test
    public void deploysWebStart() throws Exception {
        InstallCopy.Result result = install.run("deploywebstart",
            "-codebase", "http://localhost/xxe", "-index");
        assertEquals(result.toString(), 0, result.status);

        String jars = "xxe.jar,xxe_app.jar,plugins.jar,xxe_addon.jar,en_dict.jar";
        String jnlp = read("webstart/xxe.jnlp");
        for (String jar : jars.split(",")) {
            assertSigned("webstart/" + jar);
            assertTrue(jnlp, jnlp.contains("<jar download=\"eager\" href=\"" + jar + "\"/>"));
        }
        assertTrue(install.file("webstart/logo32.gif").length() > 0);
        assertTrue(install.file("webstart/logo64.gif").length() > 0);
        assertTrue(jnlp, jnlp.contains("<jnlp codebase=\"http://localhost/xxe\""));
        assertTrue(jnlp, jnlp.contains("\"XXE_WEB_START.configurations\"\n" +
                                       "      value=\"addon:memo/memo.xxe\""));
        assertTrue(jnlp, jnlp.contains("\"XXE_WEB_START.imageToolkitPluginClassNames\""));
        assertTrue(read("webstart/index.html").contains("http://localhost/xxe/xxe.jnlp"));
    }

    @Test
    public void distinguishedNames() throws Exception {
        assertTrue(DeployTool.checkDname(
            "CN=Susan Jones, OU=Purchasing, O=ABCSystems\\, Inc., L=Palo Alto, " +
            "S=California, C=CH"));
        assertTrue(DeployTool.checkDname("o = Org,c=CH"));
        assertFalse(DeployTool.checkDname("OU=Purchasing,CN=Susan"));
        assertFalse(DeployTool.checkDname("CN=Susan,CN=Ann"));
        assertFalse(DeployTool.checkDname("CN=Susan,OU="));
        assertFalse(DeployTool.checkDname("=Susan"));
        assertFalse(DeployTool.checkDname("E=susan@example.com"));
        assertFalse(DeployTool.checkDname(""));

        InstallCopy.Result result =
            install.run("deploywebstart", "-selfsigner", "OU=Purchasing,CN=Susan");
        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.err, result.err.startsWith("The syntax for distinguished names"));
        result = install.run("deployapplet", "-bogus");
        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.err, result.err.startsWith("usage: deployapplet"));
    }
}
