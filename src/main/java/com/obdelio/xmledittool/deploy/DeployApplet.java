/*
 * Generates an HTML page, index.html in the deployment directory, that embeds the editor as an
 * applet, filling in the hooks of DeployTool. parseOptions reads the command line into fields,
 * exiting through usage on any bad option. beginProcess must run first because it opens the shared
 * index writer that every later method uses. processJarFiles opens the applet element and writes
 * its caching and preference parameters, the other process methods add one param each, and
 * endProcess closes the element and the page and checks for write errors.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class DeployApplet extends DeployTool
{
    /**
     * Command-line entry point: builds the tool and hands all arguments to the inherited run
     * method.
     */
    public static void main(String[] args)
    {
        new DeployApplet().run(args);
    }

    public DeployApplet()
    {
        super("deployapplet", "applet");
    }

    /**
     * Returns a new array on each call, listing the four jar file names this tool reports as
     * excluded.
     */
    protected String[] getExcludedJarNames()
    {
        return new String[] {
            "xsdvalid.jar",
            "xxe_tool.jar",
            "xxe_help.jar",
            "kunststoff.jar"
        };
    }

    /**
     * Platform default encoding, kept so the usage text can show it even after -charset changes
     * charset.
     */
    private String defaultCharset;

    /**
     * Encoding of the generated page, used both by the writer and by the meta Content-Type tag so
     * the two agree.
     */
    private String charset;
    private String name;
    private int width;
    /**
     * When true, width is written followed by a percent sign instead of as a pixel count.
     */
    private boolean percent;
    private int height;
    /**
     * Default deployment version, kept so the usage text can print its composite form.
     */
    private int defaultVersion;
    private int version;
    /**
     * Flat list of -pref arguments stored as alternating key and value strings, so entry 2k is a
     * key and 2k+1 its value.
     */
    private ArrayList preferencesList;
    private File preferencesFile; 
    /**
     * Emitted as an applet parameter only when it differs from HOURS_BEFORE_DELETING_LOCAL_COPY.
     */
    private int hoursBeforeDeletingLocalCopy;
    
    protected void parseOptions(String[] args)
    {
        // Defaults are set before the loop so that options only override them, and so usage, which
        // may be called during the loop, can print the defaults.
        this.charset = defaultCharset = FileUtil.defaultEncoding();
        this.name = "XXE";
        this.width = 90;
        this.percent = true;
        this.height = 550;
        // Default version counts the seconds since a fixed millisecond instant, so later runs get
        // larger numbers without any option.
        this.version = this.defaultVersion =
            (int) ((System.currentTimeMillis() - 1133513321620L) / 1000L);

        this.preferencesList = new ArrayList();
        this.preferencesFile = null;
        this.hoursBeforeDeletingLocalCopy =
            HOURS_BEFORE_DELETING_LOCAL_COPY;

        // Each option that takes a value advances i past it with ++i; every branch first checks
        // that enough arguments remain, otherwise it calls usage, which exits.
        for (int i = 0; i < args.length; ++i) {
            String option = args[i];

            if ("-version".equals(option)) {
                if (i + 1 < args.length) {
                    try {
                        // Zero is accepted here because the check is < 0, unlike width and height,
                        // which must be positive.
                        this.version = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException e) {
                        // A parse failure is mapped to -1 so it falls into the same range check
                        // and ends in usage.
                        this.version = -1;
                    }

                    if (this.version < 0) {
                        usage(null);
                    }
                } else {
                    usage(null);
                }
            } else if ("-pref".equals(option)) {
                // Needs two following arguments; for example "-pref a b" at the end of args has
                // i+2 equal to the last index, which passes.
                if (i + 2 < args.length) {
                    // The key is trimmed but the value is kept as given, so a value may carry
                    // spaces.
                    String key = args[++i].trim();
                    String value = args[++i];

                    if (key.length() == 0) {
                        usage("empty preference key");
                    }

                    this.preferencesList.add(key);
                    this.preferencesList.add(value);
                } else {
                    usage(null);
                }
            } else if ("-prefs".equals(option)) {
                if (i + 1 < args.length) {
                    this.preferencesFile = new File(args[++i]);

                    // Checked at parse time so a missing file is reported before any output is
                    // written.
                    if (!this.preferencesFile.isFile()) {
                        usage("'" + this.preferencesFile + "' is not a file");
                    }
                } else {
                    usage(null);
                }
            } else if ("-width".equals(option)) {
                if (i + 1 < args.length) {
                    String widthText = args[++i];
                    
                    // A trailing percent sign is stripped before parsing: "90%" gives width 90
                    // with percent true, "800" gives width 800 with percent false, and "0%" or
                    // "abc" end in usage.
                    if (widthText.endsWith("%")) {
                        this.percent = true;
                        widthText =
                            widthText.substring(0, widthText.length()-1);
                    } else {
                        this.percent = false;
                    }

                    try {
                        this.width = Integer.parseInt(widthText);
                    } catch (NumberFormatException e) {
                        this.width = -1;
                    }

                    if (this.width <= 0) {
                        usage(null);
                    }                    
                } else {
                    usage(null);
                }
            } else if ("-height".equals(option)) {
                if (i + 1 < args.length) {
                    try {
                        this.height = Integer.parseInt(args[++i]);
                    } catch (NumberFormatException e) {
                        this.height = -1;
                    }

                    if (this.height <= 0) {
                        usage(null);
                    }                    
                } else {
                    usage(null);
                }
            } else if ("-name".equals(option)) {
                if (i + 1 < args.length) {
                    this.name = args[++i];
                } else {
                    usage(null);
                }
            } else if ("-keepcopy".equals(option)) {
                if (i + 1 < args.length) {
                    try {
                        this.hoursBeforeDeletingLocalCopy =
                            Integer.parseInt(args[++i]);
                    } catch (NumberFormatException e) {
                        this.hoursBeforeDeletingLocalCopy = -1;
                    }

                    if (this.hoursBeforeDeletingLocalCopy <= 0) {
                        usage(null);
                    }                    
                } else {
                    usage(null);
                }
            } else if ("-charset".equals(option)) {
                if (i + 1 < args.length) {
                    this.charset = args[++i];

                    try {
                        // Only validates the name: forName throws for an illegal or unsupported
                        // charset, and any such exception is turned into a usage error.
                        Charset.forName(this.charset);
                    } catch (Exception e) {
                        usage("'" + this.charset + "' unknown charset");
                    }
                } else {
                    usage(null);
                }
            } else if ("-storepass".equals(option)) {
                if (i + 1 < args.length) {
                    // storepass, keystore, keypass, alias, online, genkeyDname and quiet are
                    // inherited fields that these options fill in.
                    storepass = args[++i];
                } else {
                    usage(null);
                }
            } else if ("-keystore".equals(option)) {
                if (i + 1 < args.length) {
                    keystore = args[++i];
                } else {
                    usage(null);
                }
            } else if ("-keypass".equals(option)) {
                if (i + 1 < args.length) {
                    keypass = args[++i];
                } else {
                    usage(null);
                }
            } else if ("-alias".equals(option)) {
                if (i + 1 < args.length) {
                    alias = args[++i];
                } else {
                    usage(null);
                }
            } else if ("-online".equals(option)) {
                online = true;
            } else if ("-selfsigner".equals(option)) {
                if (i + 1 < args.length) {
                    genkeyDname = args[++i];

                    // A bad distinguished name prints the dname syntax help instead of the general
                    // usage, then exits with status 1.
                    if (!checkDname(genkeyDname)) {
                        System.err.println(dnameHelpString());
                        System.exit(1);
                    }
                } else {
                    usage(null);
                }
            } else if ("-quiet".equals(option)) {
                quiet = true;
            } else {
                usage(null);
            }
        }
    }

    /**
     * Prints an optional error line and the full option summary to standard error, then exits with
     * status 1, so callers never continue after it.
     */
    private void usage(String message)
    {
        if (message != null) {
            System.err.println("*** error: " + message);
        }
        
        System.err.println(
"usage: deployapplet ?options?\n" +
"Options are:\n" +
"  -storepass <password> Password for keystore.\n" +
"      Default: teststorepass\n" +
"  -keystore <url> Keystore location.\n" +
"      Default: <XXE_install_dir>/applet/testkeystore\n" +
"  -keypass <password> Password for private key.\n" +
"      Default: testkeypass\n" +
"  -alias <alias> Alias of keystore entry.\n" +
"      Default: " + defaultAlias + "\n" +
"\n" +
"  -width <width> Specifies the width of the applet\n" +
"      in pixels (no unit) or in percent (ends with '%')\n" +
"      Default: 90%\n" +
"  -height <height> Specifies the height of the applet\n" +
"      in pixels\n" +
"      Default: 550\n" +
"\n" +
"  -prefs <properties file> Java[tm] .properties file\n" +
"      specifying user preferences. Content similar to\n" +
"      <XXE_user_preferences_dir>/preferences.properties.\n" +
"      Default: none (built-in defaults)\n" +
"  -pref <key> <value> Specifies a single user preference.\n" +
"      Up to 20 -pref command-line options may be used.\n" +
"      Overrides user preferences specified using -prefs.\n" +
"      Default: none (built-in defaults)\n" +
"\n" +
"  -keepcopy <hours> The local copy of a document is deleted\n" +
"      after specified number of hours following its\n" +
"      last modification.\n" +
"      Default: " + HOURS_BEFORE_DELETING_LOCAL_COPY + "\n" +
"\n" +
"Advanced options:\n" +
"  -name <name> Specifies the name of the applet\n" +
"      (useful for scripting it)\n" +
"      Default: XXE\n" +
"\n" +
"  -version <version> Specifies a version number\n" +
"      (decimal, >=0) for *current deployment*.\n" +
"      The hexadecimal, composite, version number of\n" +
"      the *cached applet* is built using <XXE_major>,\n" +
"      <XXE_minor>, <XXE_patch> and specified <version>\n" +
"      Default: automatically generated (which gives composite\n" +
"      version number '" + hexVersion(defaultVersion) + "')\n" +
"\n" +
"  -charset <charset> Specifies the charset of the generated\n" +
"      index.html\n" +
"      Default: " + defaultCharset + " (platform native)\n" +
"\n" +
"  -selfsigner <dname> Specifies a distinguished name (dname)\n" +
"      for *testkeystore*.\n" +
"      Ignored unless testkeystore is used. That is, this\n" +
"      option is ignored when a real certificate is used.\n" +
"      Use '-selfsigner help' to print a description of\n" +
"      the syntax of distinguished names.\n" +
"      Default: CN=" + defaultAlias + "\n" +
"\n" +
"  -online Force the applet to download its configuration\n" +
"      files from its server.\n" +
"\n" +
"  -quiet Turns verbosity off.");

        System.exit(1);
    }

    private File indexFile;
    private PrintWriter index;

    /**
     * Default for -keepcopy and the value processJarFiles compares against to decide whether to
     * emit the parameter.
     */
    private static final int HOURS_BEFORE_DELETING_LOCAL_COPY = 48;
    
    protected void beginProcess()
    {
        try {
            indexFile = new File(deployDir, "index.html");
            // Autoflush is on, so each println pushes text to the file as it is written.
            index = new PrintWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(indexFile), charset),
                        true); // autoflush
        } catch (Exception e) {
            // indexFile is assigned before the writer is built, so the message names the file even
            // when opening it fails.
            fatalError("cannot create file " + indexFile + ": " +
                       MiscUtil.reason(e));
        }

        index.println("<!DOCTYPE html PUBLIC " +
                      "\"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        
        index.println("<html>");
        index.println("<head>");
        
        // Declares the same charset the writer encodes with, so browsers decode the page
        // correctly.
        index.println("<meta http-equiv=\"Content-Type\" " +
                      "content=\"text/html; charset=" + charset + "\" />");
        
        // The title is escaped once and reused for both the title and the h1 heading.
        String title = XMLUtil.escapeXML(TITLE);
        index.println("<title>" + title + "</title>");
        index.println("</head>");

        index.println("<body>");
        index.println("<h1>" + title + "</h1>");
    }

    /**
     * Returns each path unchanged, with no rewriting for online deployment.
     */
    protected String onlinePath(String path)
    {
        return path;
    }
    
    /**
     * Opens the applet element, which stays open until endProcess writes its closing tag; the
     * param elements written here and by the other process methods go inside it.
     */
    protected void processJarFiles(File[] files)
    {
        // The comma-joined, escaped jar list is built once and written both as the archive
        // attribute and as the cache_archive parameter.
        String archives = joinEscaped(files);
        
        index.print("<applet name=\"");
        index.print(XMLUtil.escapeXML(name));
        index.print("\" mayscript width=\"");
        index.print(width);
        if (percent) {
            index.print('%');
        }
        index.print("\" height=\"");
        index.print(height);
        index.print("\"");

        index.print(
"\n  code=\"com/obdelio/xmleditapp/applet/XMLEditorApplet.class\"");

        index.print("\n  archive=\"");
        index.print(archives);
        index.println("\">\n");

        index.println("  <param name=\"cache_archive\"");
        index.print("    value=\"");
        index.print(archives);
        index.println("\" />\n");

        // One version string is shared by all jars, so each gets the same cache version.
        String version = hexVersion(this.version);
            
        index.println("  <param name=\"cache_version\"");
        index.print("    value=\"");
        // Writes the version once per jar, separated by commas, so the count matches
        // cache_archive; for three jars it gives "v,v,v".
        for (int i = 0; i < files.length; ++i) {
            if (i > 0) {
                index.print(',');
            }
            index.print(version);
        }
        index.println("\" />\n");

        index.println("  <param name=\"cache_version_ex\"");
        index.print("    value=\"");
        // Each entry has the form name;preload;version, one per jar in the same order as the
        // archive list.
        for (int i = 0; i < files.length; ++i) {
            if (i > 0) {
                index.print(',');
            }
            index.print(XMLUtil.escapeXML(files[i].getName()));
            index.print(";preload;");
            index.print(version);
        }
        index.println("\" />\n");

        if (hoursBeforeDeletingLocalCopy != HOURS_BEFORE_DELETING_LOCAL_COPY) {
            index.println("  <param name=\"hoursBeforeDeletingLocalCopy\"");
            index.print("    value=\"");
            index.print(hoursBeforeDeletingLocalCopy);
            index.println("\" />\n");
        }

        if (preferencesFile != null) {
            if (!this.quiet) {
                System.out.println("copying '" + preferencesFile +
                                   "' to " + deployDir);
            }

            // This local variable shadows the name field; it holds the file's bare name, under
            // which the file is copied into deployDir and then referred to by the preferences
            // parameter.
            String name = preferencesFile.getName();
            
            try {
                FileUtil.copyFile(preferencesFile, new File(deployDir, name));
            } catch (IOException e) {
                fatalError("cannot copy " + preferencesFile + " to " +
                           deployDir + ": " + MiscUtil.reason(e));
            }
            
            index.println("  <param name=\"preferences\"");
            index.print("    value=\"");
            index.print(XMLUtil.escapeXML(name));
            index.println("\" />\n");
        }

        // The list holds two entries per -pref option, so the cap of 40 allows at most 20
        // preferences; with three -pref options the size is 6 and params preference0 to
        // preference2 are written.
        int n = Math.min(40, preferencesList.size());

        for (int i = 0; i < n; i += 2) {
            String key = (String) preferencesList.get(i);
            String value = (String) preferencesList.get(i + 1);
            
            index.print("  <param name=\"preference");
            // i steps by 2, so i / 2 numbers the pairs 0, 1, 2 and so on.
            index.print(i / 2);
            index.println("\"");
            index.print("    value=\"");
            // Key and value are escaped separately and joined by an unescaped equals sign.
            index.print(XMLUtil.escapeXML(key));
            index.print('=');
            index.print(XMLUtil.escapeXML(value));
            index.println("\" />\n");
        }
    }

    /**
     * Joins the bare file names, without directories, each escaped for use inside an attribute
     * value, separated by commas; an empty array gives an empty string.
     */
    private static final String joinEscaped(File[] files)
    {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < files.length; ++i) {
            if (i > 0) {
                buffer.append(','); 
            }
            buffer.append(XMLUtil.escapeXML(files[i].getName())); 
        }

        return buffer.toString();
    }

    // Composite version number.

    private static final String hexVersion(int version)
    {
        // Builds four dot-separated hexadecimal fields: two constant fields, then the high and low
        // 16 bits of version. For example version 74565 (0x12345) gives high 1 and low 0x2345, so
        // the result is "300.1.1.2345".
        StringBuffer buffer = new StringBuffer();

        buffer.append(Integer.toHexString(768));
        buffer.append('.');
        buffer.append(Integer.toHexString(1));
        buffer.append('.');
        buffer.append(Integer.toHexString((version >> 16) & 0xffff));
        buffer.append('.');
        buffer.append(Integer.toHexString(version & 0xffff));

        return buffer.toString();
    }
    
    protected void processGUISpecLocation(String location)
    {
        // The location is escaped because it is placed inside a double-quoted attribute value.
        index.println("  <param name=\"guiSpecification\"\n " +
                      "   value=\"" + XMLUtil.escapeXML(location) + "\" />\n");
    }

    protected void processConfigurationLocations(String[] locations)
    {
        // Writes the locations as a single comma-separated value using joinEscaped, the same list
        // form as the archive list.
        index.println("  <param name=\"configurations\"\n    value=\"" +
                      joinEscaped(locations) + "\" />\n");
    }
    
    protected void processXMLCatalogLocations(String[] locations)
    {
        // Same list format as the configurations parameter.
        index.println("  <param name=\"catalogs\"\n    value=\"" +
                      joinEscaped(locations) + "\" />\n");
    }

    protected void processFormatPluginClassNames(String[] classNames)
    {
        index.println("  <param name=\"formatPluginClassNames\"\n" +
                      "    value=\"" + joinEscaped(classNames) + "\" />\n");
    }

    protected void processFOProcessorPluginClassNames(String[] classNames)
    {
        index.println("  <param name=\"foProcessorPluginClassNames\"\n" +
                      "    value=\"" + joinEscaped(classNames) + "\" />\n");
    }

    protected void processImageToolkitPluginClassNames(String[] classNames)
    {
        index.println("  <param name=\"imageToolkitPluginClassNames\"\n" +
                      "    value=\"" + joinEscaped(classNames) + "\" />\n");
    }

    protected void endProcess()
    {
        // Text inside the applet element is fallback content, shown by browsers that do not run
        // the applet.
        index.println(
"This applet requires the Java<sup>TM</sup> Plug-in 1.4.1+.<br />\n" +
"The Java Plug-in is part of the Java 2 Runtime Environment,\n" +
"Standard Edition (JRE).<br />\n" +
"Please download the JRE from\n" +
"<a href=\"http://java.sun.com/getjava/download.html\">http://java.sun.com/getjava/download.html</a>\n" +
"and install it on your computer.");

        index.println("</applet>");

        index.println("</body>");
        index.println("</html>\n");
        // Flush and close run before checkError, so any failure during the final writes is also
        // recorded.
        index.flush();
        index.close();
       
        // PrintWriter never throws on write failures; it only sets an error flag, so checking that
        // flag is the only way to detect a failed or partial write.
        if (index.checkError()) {
            fatalError("cannot write '" + indexFile + "'");
        }
    }
}
