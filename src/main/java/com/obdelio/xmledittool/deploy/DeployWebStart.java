/*
 * Builds a Java Web Start deployment in deployDir by copying two icons, optionally writing an
 * index.html launch page, and writing the xxe.jnlp descriptor. parseOptions fills the codebase,
 * signing and flag fields before any output is produced. beginProcess opens the shared jnlp writer
 * and writes everything up to an open resources element. The process* overrides then append jar
 * and property elements inside it, and endProcess closes the document. Every method that writes to
 * jnlp relies on beginProcess having opened it first.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Calendar;

/**
 * Tool used to deploy an already installed XXE distribution to a WebStart
 * repository.
 * <p>
 * Deployment tool used to create JNLP descriptors for XXE.
 */

public final class DeployWebStart
    extends DeployTool
{
    /**
     * Main method, uses {@link DeployTool#run(String[])}.
     *
     * @param args command-line arguments
     */
    public static void main(String args[])
    {
        DeployWebStart app = new DeployWebStart();
        app.run(args);
    }

    /**
     * DeployWebStart constructor
     */
    public DeployWebStart()
    {
        super("deploywebstart", "webstart");
    }

    // Override
    /**
     * Parse the command-line arguments.
     *
     * <ul>
     * <li> -codebase:  directory containing xxe.jnlp
     * <li> -keystore: signing keystore
     * <li> -storepass:  keystore password
     * <li> -alias:  alias of key pair in keystore
     * <li> -keypass:  alias's specific key pair password
     * <li> -selfsigner:  distinguished name of the self-signed certificate
     *      (testkeystore)
     * <li> -index: create an index.html file referencing the xxe.jnlp
     * <li> -online: force using online resources
     * <li> -quiet:  don't print status
     * </ul>
     *
     * @param args command-line arguments.
     */
    protected void parseOptions(String[] args)
    {
        String host;

        // If the local host name cannot be resolved, the loopback address is used so that a
        // default codebase still exists.
        try {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch(Exception unused) {
            host = "127.0.0.1";
        }

        codebase = defaultCodebase = "http://" + host + "/xxe";
        index = false;

        // Each option that takes a value checks i + 1 before reading args[++i], which also skips
        // the value on the next pass. Because usage never returns, a missing value never reaches
        // the out-of-range read.
        for(int i = 0; i < args.length; ++i) {
            String arg = args[i];

            if("-codebase".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                codebase = args[++i];
            } else if("-storepass".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                storepass = args[++i];      
            } else if("-keystore".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                keystore = args[++i];
            } else if("-keypass".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                keypass = args[++i];
            } else if("-alias".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                alias = args[++i];
            } else if("-index".equals(arg)) {
                index = true;
            } else if("-online".equals(arg)) {
                online = true;
            } else if("-selfsigner".equals(arg)) {
                if(i + 1 >= args.length) 
                    usage();
                genkeyDname = args[++i];
                
                // The distinguished name is validated as soon as it is read. If it is rejected,
                // the dname help text is printed and the process exits with status 1 without
                // looking at the remaining options.
                if(!DeployTool.checkDname(genkeyDname)) {
                    System.err.println(DeployTool.dnameHelpString());
                    System.exit(1);
                }
            } else if("-quiet".equals(arg)) {
                quiet = true;
            } else {
                // Any unrecognized token, including a stray positional value, ends parsing through
                // usage.
                usage();
            }
        }
    }

    /**
     * Display the command-line usage message
     */
    private void usage()
    {
        // The message shows defaultCodebase, so it is correct only after parseOptions has set that
        // field. This holds because usage is called only from inside the option loop.
        System.err.println(
"usage: deploywebstart ?options?\n" +
"Options are:\n" +
"  -codebase <url> (possibly virtual) path of directory\n" +
"      containing xxe.jnlp.\n" +
"      Default: " + defaultCodebase + "\n" +
"\n" + 
"  -storepass <password> Password for keystore.\n" +
"      Default: teststorepass\n" +
"  -keystore <url> Keystore location.\n" +
"      Default: <XXE_install_dir>/webstart/testkeystore\n" +
"  -keypass <password> Password for private key.\n" +
"      Default: testkeypass\n" +
"  -alias <alias> Alias of keystore entry.\n" +
"      Default: " + defaultAlias + "\n" +
"\n" +
"  -index Generate a simple index.html.\n" +
"\n" +
"Advanced options:\n" +
"  -selfsigner <dname> Specifies a distinguished name (dname)\n" +
"      for *testkeystore*.\n" +
"      Ignored unless testkeystore is used. That is, this\n" +
"      option is ignored when a real certificate is used.\n" +
"      Use '-selfsigner help' to print a description of\n" +
"      the syntax of distinguished names.\n" +
"      Default: CN=" + defaultAlias + "\n" +
"\n" +
"  -online Do not allow user to work off-line by forcing XXE\n" +
"      to download its configuration files from the server.\n" +
"\n" +
"  -quiet Turns verbosity off.");

        // Exits with status 1, so callers of usage never continue past the call.
        System.exit(1);
    }

    /**
     * The %TITLE%, %YEAR% and %CODEBASE% placeholders are replaced in beginProcess. The launch
     * button sends the browser to the codebase followed by "/xxe.jnlp".
     */
    private static final String INDEX_TEMPLATE = 
"<html>\n" +
"  <head>\n" +
"    <title>%TITLE%</title>\n" +
"  </head>\n" +
"  <body bgcolor='white'>\n" +
"    <table border='0' width='100%' cellpadding='10'>\n" +
"      <tr>\n" +
"        <td valign='top'>" +
"<img src='logo64.gif' alt='ObdeLio'></td>\n" + 
"        <td><bold><font color='navy' size='+3'>%TITLE%</font></bold>" + 
"<br>\n" +
"        Copyright (c) 2000-%YEAR% Example Vendor, all\n" +
"        rights reserved.<br>For more information, please visit <a\n" +
"        href='http://www.vendor.example/xmleditor/'\n" +
"        >http://www.vendor.example/xmleditor/</a>.</td>\n" +
"      </tr>\n" +
"      <tr>\n" +
"        <td align='center' colspan='2'><form><input\n" +
"        onclick='window.location.href=&quot;%CODEBASE%/xxe.jnlp&quot" +
";'\n" +
"        value='Launch ObdeLio XML Editor' type='button'></form></td>\n" +
"      </tr>\n" +
"      <tr>\n" +
"        <td colspan='2'><b>Required Software:</b> Launching ObdeLio XML\n" +
"        Editor requires having Java<sup><small>TM</small></sup> runtime\n" +
"        version 1.4.1+ and Java<sup><small>TM</small></sup> Web Start\n" +
"        installed on your computer.  <br>You can download and install all\n" +
"        the required software from <a\n" +
"        href='http://java.sun.com/getjava/download.html'\n" +
"        >http://java.sun.com/getjava/download.html</a>.</td>\n" +
"      </tr>\n" +
"    </table>\n" +
"  </body>\n" +
"</html>";

    // Override
    protected void beginProcess()
    {
        String copyrightYear;
            
        {
            // Year of a fixed timestamp, not of the current date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(1133513321620L);
            copyrightYear =
                Integer.toString(calendar.get(Calendar.YEAR));
        }
        
        // The same year string is used here and for %YEAR% in index.html, so the descriptor and
        // the page always show the same range.
        String shortDescription =
            TITLE +
            ". Copyright (c) 2000-" + copyrightYear + " Example Vendor, " +
            "all rights reserved.";

        // --------------------------------------------------------------
        // Copy xxe icons to deployDir. 
        // --------------------------------------------------------------
        copyIcon("logo32.gif", new File(deployDir, "logo32.gif"));
        // The icon hrefs written into the descriptor are bare file names resolved against the
        // codebase, so the icons must be placed in deployDir next to xxe.jnlp.
        copyIcon("logo64.gif", new File(deployDir, "logo64.gif"));

        // --------------------------------------------------------------
        // Create index.html.
        // --------------------------------------------------------------
        if(index) {
            if(!quiet) {
                System.out.println("creating \"index.html\"...");
            }

            String html = INDEX_TEMPLATE;
            // The title and codebase are escaped because they are inserted into HTML text and into
            // an attribute. The year needs no escaping because Integer.toString yields only digits
            // and possibly a minus sign.
            html = StringUtil.replaceAll(html, "%TITLE%", 
                XMLUtil.escapeXML(TITLE));
            html = StringUtil.replaceAll(html, "%YEAR%", copyrightYear);
            html = StringUtil.replaceAll(html, "%CODEBASE%", 
                XMLUtil.escapeXML(codebase));

            File file = new File(deployDir, "index.html");

            try {
               FileUtil.saveString(html, file);
            }
            catch(Exception ex) {
                fatalError("cannot create \"" + file + "\": " + 
                    MiscUtil.reason(ex));
            }
        }

        // --------------------------------------------------------------
        // Create xxe.jnlp.
        // --------------------------------------------------------------
        try {
            // jnlpFile is assigned before the stream is opened, so the error message can name the
            // file even when opening it fails.
            jnlpFile = new File(deployDir, "xxe.jnlp");

            // A PrintWriter never throws on write errors; it only records them. This is why
            // endProcess checks checkError instead of catching exceptions. The UTF8 charset
            // matches the encoding declared in the XML header.
            jnlp = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(jnlpFile),
                                       "UTF8"), true);
        }
        catch(Exception ex) {
            fatalError("cannot create file " + jnlpFile + ": " + 
                MiscUtil.reason(ex));
        }

        jnlp.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

        // The codebase attribute is the base against which Web Start resolves the relative hrefs
        // used below, including href="xxe.jnlp" itself.
        jnlp.println("<jnlp codebase=\"" + XMLUtil.escapeXML(codebase) +
                     "\" href=\"xxe.jnlp\">");

        jnlp.println("  <information>");
        jnlp.println(
            "    <title>" +
            XMLUtil.escapeXML(TITLE) +
            "</title>");
        jnlp.println("    <vendor>Example Vendor</vendor>");
        jnlp.println("    <homepage href=\"http://www.vendor.example/xmleditor\"/>");

        jnlp.println(
            "    <description>" +
            XMLUtil.escapeXML(TITLE) +
            "</description>");
        jnlp.println(
            "    <description kind=\"short\">" + 
            XMLUtil.escapeXML(shortDescription) + 
            "</description>");

        jnlp.println("    <icon href=\"logo64.gif\" width=\"64\" height=\"64\"/>");
        jnlp.println("    <icon href=\"logo32.gif\" width=\"32\" height=\"32\"/>");
        jnlp.println("  </information>");

        jnlp.println("  <security>");
        // Web Start grants all-permissions only to applications whose jars are signed, which is
        // why the keystore and alias options exist.
        jnlp.println("    <all-permissions/>");
        jnlp.println("  </security>");

        jnlp.println("  <resources>");
        // The resources element is deliberately left open. The process* overrides write their jar
        // and property elements inside it, and endProcess closes it.
        jnlp.println("    <j2se version=\"1.4+\" max-heap-size=\"128m\"/>");
    }

    /**
     * Copies a class-relative resource to file. Any IOException is reported through fatalError
     * together with the resource and target names.
     */
    private void copyIcon(String resourceName, File file)
    {
        try {
            // The icon is read as a resource located next to this class.
            BufferedInputStream in = new BufferedInputStream(
                DeployWebStart.class.getResourceAsStream(resourceName));
            FileOutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[8192];
            int count;

            // read returns -1 at end of stream, so the loop copies in chunks of up to 8192 bytes.
            // For example, a 20000-byte icon is copied as 8192, 8192 and then 3616 bytes.
            while((count = in.read(buf)) >= 0) {
                out.write(buf, 0, count);
            }

            in.close();
            out.flush();
            out.close();
        }
        catch(IOException ex) {
            fatalError("cannot copy icon " + resourceName + " to " +
                file + ": " + MiscUtil.reason(ex));
        }
    }

    // Override
    protected String onlinePath(String path)
    {
        return codebase + '/' + path;
    }

    // Override
    protected void processJarFiles(File[] jarFiles)
    {
        // Writes one eager jar element per file and uses only the file name, which Web Start
        // resolves relative to the codebase. An empty array writes no jar elements.
        for(int i = 0; i < jarFiles.length; ++i) {
            String jarFileName = jarFiles[i].getName();

            jnlp.println("    <jar download=\"eager\" href=\"" +
                XMLUtil.escapeXML(jarFileName) +
                "\"/>");
        }
    }

    // Override
    protected void processGUISpecLocation(String guiSpecificationLocation)
    {
        // The location is escaped because it becomes the value of an XML attribute in the
        // descriptor.
        jnlp.println(
            "    <property name=\"XXE_WEB_START.guiSpecification\"\n" + 
            "      value=\"" +
            XMLUtil.escapeXML(guiSpecificationLocation) +
            "\"/>");
    }

    // Override
    protected void processConfigurationLocations(String[] configurationLocations)
    {
        // The whole array is combined by joinEscaped into a single attribute value, so the editor
        // receives all configuration locations through one property.
        jnlp.println(
            "    <property name=\"XXE_WEB_START.configurations\"\n" + 
            "      value=\"" +
            joinEscaped(configurationLocations) +
            "\"/>");
    }

    // Override
    protected void processXMLCatalogLocations(String[] xmlCatalogLocations)
    {
        // Follows the same one-property pattern as the configuration list, under the
        // XXE_WEB_START.catalogs name.
        jnlp.println(
            "    <property name=\"XXE_WEB_START.catalogs\"\n" + 
            "      value=\"" +
            joinEscaped(xmlCatalogLocations) + 
            "\"/>");
    }

    // Override
    protected void processFormatPluginClassNames(String[] classNames)
    {
        // Each plugin list gets its own XXE_WEB_START-prefixed property name so that the three
        // class-name lists stay distinct.
        jnlp.println(
            "    <property name=\"XXE_WEB_START.formatPluginClassNames\"\n" + 
            "      value=\"" +
            joinEscaped(classNames) + 
            "\"/>");
    }

    // Override
    protected void processFOProcessorPluginClassNames(String[] classNames)
    {
        jnlp.println(
            "    <property name=\"XXE_WEB_START.foProcessorPluginClassNames\"\n" + 
            "      value=\"" +
            joinEscaped(classNames) + 
            "\"/>");
    }

    // Override
    protected void processImageToolkitPluginClassNames(String[] classNames)
    {
        jnlp.println(
            "    <property name=\"XXE_WEB_START.imageToolkitPluginClassNames\"\n" + 
            "      value=\"" +
            joinEscaped(classNames) + 
            "\"/>");
    }

    // Override
    protected void endProcess()
    {
        // Closes the resources element left open by beginProcess, then names the main class that
        // Web Start launches.
        jnlp.println("  </resources>");
        jnlp.println("  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>");
        jnlp.println("</jnlp>");

        jnlp.flush();
        jnlp.close();

        // checkError reports any write failure recorded since the writer was opened, including
        // failures during flush and close.
        if(jnlp.checkError()) {
            fatalError("cannot write " + jnlpFile);
        }
    }

    // Declarations
    // -----------------------------------------------------------------------

    private String defaultCodebase;
    /**
     * Starts as defaultCodebase and is replaced by -codebase. It is used for the descriptor, the
     * index page and onlinePath.
     */
    private String codebase;
    /**
     * Set by -index. When false, no index.html is written.
     */
    private boolean index;

    /**
     * Kept so that error messages in beginProcess and endProcess can name the descriptor file.
     */
    private File jnlpFile;
    /**
     * Opened in beginProcess and closed in endProcess. Every process* override writes through it
     * in between.
     */
    private PrintWriter jnlp;
}
