package com.obdelio.xmledittool.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdelio.xmledittool.InstallCopy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ConvertDocTest {
    @Rule
    public InstallCopy install = new InstallCopy();

    @Before
    public void setUp() throws Exception {
        install.write("addon/memo/memo.xxe",
            "<configuration>\n" +
            "  <command name=\"toText\"><process><subProcess name=\"transform\"/></process>" +
            "</command>\n" +
            "  <command name=\"transform\"><process>\n" +
            "    <transform stylesheet=\"xsl/text.xsl\" to=\"%0\">\n" +
            "      <parameter name=\"greeting\">Hello</parameter>\n" +
            "      <parameter name=\"who\">world</parameter>\n" +
            "    </transform>\n" +
            "  </process></command>\n" +
            "  <command name=\"nothing\"><process><subProcess name=\"none\"/></process>" +
            "</command>\n" +
            "</configuration>\n");
        install.write("addon/memo/xsl/text.xsl",
            "<xsl:stylesheet version=\"1.0\" " +
            "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n" +
            "  <xsl:output method=\"text\"/>\n" +
            "  <xsl:param name=\"greeting\"/><xsl:param name=\"who\"/>\n" +
            "  <xsl:template match=\"/\"><xsl:value-of select=\"$greeting\"/>, " +
            "<xsl:value-of select=\"$who\"/>: <xsl:value-of select=\"/memo\"/>" +
            "</xsl:template>\n" +
            "</xsl:stylesheet>\n");
        Files.write(new File(install.work, "memo.xml").toPath(),
                    "<memo>see you</memo>".getBytes(StandardCharsets.UTF_8));
    }

    private InstallCopy.Result convertdoc(String... args) throws Exception {
        return install.run("convertdoc", args);
    }

    @Test
    public void convertsWithParameterThroughSubProcess() throws Exception {
        InstallCopy.Result result =
            convertdoc("-v", "-p", "who", "Ann", "toText", "memo.xml", "-s", "out.txt");
        assertEquals(result.toString(), 0, result.status);
        assertTrue(result.out, result.out.startsWith("convertdoc: transforming "));
        assertEquals("Hello, Ann: see you",
                     new String(Files.readAllBytes(new File(install.work, "out.txt").toPath()),
                                StandardCharsets.UTF_8));
    }

    @Test
    public void listsTheAddonDirectory() throws Exception {
        install.write("addon/memo/catalog.xml", "<catalog/>");
        install.write("addon/custom.xxe_gui", "<gui/>");
        install.jar("addon/plugins.jar", "Format-Plugin: com.example.Format\n");
        install.jar("addon/en.dar", null, "words", "hello");

        InstallCopy.Result result = convertdoc("-l");
        assertEquals(result.toString(), 0, result.status);
        String addon = install.file("addon").toURI().toString();
        assertTrue(result.out, result.out.startsWith(
            "Configurations:\n  " + addon + "memo/memo.xxe\n\n" +
            "XML catalogs:\n  " + addon + "memo/catalog.xml\n\n" +
            "Format plug-ins:\n  com.example.Format\n\n" +
            "Spell checker dictionaries:\n  " + addon + "en.dar\n\n" +
            "GUI specification: " + addon + "custom.xxe_gui\n"));
        assertTrue(result.out, result.out.contains("  " + addon + "plugins.jar\n"));
    }

    @Test
    public void errors() throws Exception {
        InstallCopy.Result result = convertdoc("missing", "memo.xml");
        assertEquals(result.toString(), 2, result.status);
        assertTrue(result.err, result.err.contains("command 'missing' not found"));

        result = convertdoc("toText", "absent.xml");
        assertEquals(result.toString(), 1, result.status);
        assertTrue(result.err, result.err.contains("usage: convertdoc"));

        result = convertdoc("-t", "memo.xml", "nothing", "memo.xml");
        assertEquals(result.toString(), 2, result.status);
        assertTrue(result.err, result.err.contains("has no <transform> child element"));

        install.write("addon/bad/unknown.xxe",
            "<configuration><command name=\"x\"><process><copy/></process></command>" +
            "</configuration>");
        install.write("addon/bad/broken.xxe", "<configuration>");
        result = convertdoc("toText", "memo.xml", "-s", "out.txt");
        assertEquals(result.toString(), 2, result.status);
        assertTrue(result.err, result.err.contains("broken.xxe: "));
        assertTrue(result.err, result.err.contains("-- command 'x': unknown element <copy>"));
    }
}
