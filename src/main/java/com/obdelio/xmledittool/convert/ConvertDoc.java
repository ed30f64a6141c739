/*
 * Runs as a headless, command-line App that opens one XML document, runs a named process command
 * on it, and writes its messages to the standard streams instead of showing a GUI. doInitialize
 * first parses the command line into the private fields, then runs the two base initialization
 * steps, and then either prints the configuration (-l) or calls run, ending with System.exit. run
 * opens the document and finds the command by name. It may override the style sheet and parameters
 * of the first transform item it finds, searching sub-processes recursively, and then executes the
 * command with this object as the Console. The window and editor methods of App do nothing or
 * return empty values, and usage and fatal errors end the process with status 1 and 2.
 */
package com.obdelio.xmledittool.convert;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.process.ProcessCommand;
import com.obdelio.xmleditapp.process.ProcessCommandItem;
import com.obdelio.xmleditapp.process.SubProcessItem;
import com.obdelio.xmleditapp.process.TransformItem;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>A minimal application for applying process commands called from the
 * command-line.</p>
 */
public class ConvertDoc extends App implements Console {
    // [Local] //////////////////////////////////////////////////////////

    private String guiSpecLocation;

    /**
     * Set by -l; doInitialize then prints the configuration instead of calling run, and parseArgs
     * skips the positional arguments.
     */
    private boolean listEnv;
    /**
     * Set by -t; null means the transform keeps its own style sheet.
     */
    private URL styleSheetURL;
    /**
     * Flat list of -p pairs: even indices hold names and odd indices hold values, so its size is
     * always even.
     */
    private ArrayList parameters = new ArrayList();
    private String commandName;
    private URL docURL;
    /**
     * Values of the -s/-u options in command-line order, passed to execute; an empty array when
     * none are given.
     */
    private String[] arguments;
    /**
     * Set by -v; info and showMessage print nothing unless it is true.
     */
    private boolean verbose;

    // [Construction] ///////////////////////////////////////////////////

    public ConvertDoc(HashMap options) {
        super(options);

        // Taken from the options map; when absent the field stays null and initGUISpecLocation is
        // not called.
        guiSpecLocation =
            (String) options.get("guiSpecLocation");

        if (guiSpecLocation != null) {
            initGUISpecLocation(guiSpecLocation);
        }
    }

    /**
     * <p>Constructor.</p>
     */
    public ConvertDoc() {
    }

    /**
     * Must be called before initialization: once the inherited initialized flag is true it throws
     * IllegalStateException.
     */
    public void initGUISpecLocation(String guiSpecLocation) {
        if (initialized) {
            throw new IllegalStateException();
        }

        this.guiSpecLocation = guiSpecLocation;
    }

    /**
     * <p>Get the location of XXE's GUI specification.</p>
     */
    public String getGUISpecLocation() {
        return guiSpecLocation;
    }

    /**
     * Order matters: parseArgs must fill the fields (verbose, listEnv, commandName and so on)
     * before the base initialization steps and run read them.
     */
    protected void doInitialize() {
        // Do not use the default locale!
        Locale.setDefault(Locale.US);

        // Parse the command-line *before* doInitialize1().
        parseArgs();
        
        // The same two maps are passed to both initialization steps, so results from the first
        // step are visible to the second.
        LinkedHashMap options = new LinkedHashMap();
        LinkedHashMap errors = new LinkedHashMap();

        doInitialize1(options, errors);
        doInitialize2(options, errors);

        if (listEnv) {
            listEnv();
        } else {
            // Use the class loader of this class as the context class loader.
            Thread.currentThread().setContextClassLoader(
                getClass().getClassLoader());

            // If run fails, fatalError exits with status 2 before the exit below is reached.
            this.run();
        }

        // Reached only on success or after listing, so the process exits with status 0.
        System.exit(0);
    }

    /**
     * Reads the user's preferences file only when the directory is known and the file exists as a
     * regular file; otherwise null is passed and no file is read.
     */
    protected Preferences loadPreferences() {
        File file = null;
        // Beware: may be null.
        if (userPreferencesDirectory != null) {
            file = new File(userPreferencesDirectory, "preferences.properties");
        }

        Preferences preferences = new Preferences(
            (file != null && file.isFile()) ? file : null, "");

        // Disable these warnings.
        preferences.putBoolean("warnAboutLossOfPhysicalStructure", false);
        // Turns off two preference flags so those two messages are not raised during batch
        // processing.
        preferences.putBoolean("infoAboutReadOnlyInclusions", false);

        return preferences;
    }

    protected void createGUI(HashMap errors) {
        // Do nothing.
    }

    /**
     * Builds one report whose sections appear only for inputs that are non-null and non-empty.
     * fatalError is then called unconditionally, so any call ends the process with status 2, even
     * when every section is empty.
     */
    protected void showConfigErrors(String[] startErrors,
                                    HashMap guiErrors,
                                    HashMap pluginErrors,
                                    HashMap configErrors) {
        StringBuffer buffer = new StringBuffer();

        if (startErrors != null && startErrors.length > 0) {
            buffer.append("Start Errors:\n");

            for (int i = 0; i < startErrors.length; ++i) {
                buffer.append("- ");
                buffer.append(startErrors[i]);
                buffer.append('\n');
            }

            buffer.append('\n');
        }

        if (guiErrors != null && guiErrors.size() > 0) {
            buffer.append("GUI Errors:\n");
            appendErrors(guiErrors, buffer);
            buffer.append('\n');
        }

        if (pluginErrors != null && pluginErrors.size() > 0) {
            buffer.append("Plug-in Errors:\n");
            appendErrors(pluginErrors, buffer);
            buffer.append('\n');
        }

        if (configErrors != null && configErrors.size() > 0) {
            buffer.append("Configuration Errors:\n");
            appendErrors(configErrors, buffer);
            buffer.append('\n');
        }

        fatalError(buffer.toString());
    }

    /**
     * Each map value must be an ArrayList of Strings, or the casts throw ClassCastException; a key
     * K with messages [a, b] yields "- K", "-- a", "-- b" on three lines.
     */
    private static final void appendErrors(HashMap map, StringBuffer buffer) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            Object key = entry.getKey();
            ArrayList value = (ArrayList) entry.getValue();

            buffer.append("- ");
            buffer.append(key.toString());
            buffer.append('\n');

            int n = value.size();

            for (int j = 0; j < n; ++j) {
                buffer.append("-- ");
                buffer.append((String) value.get(j));
                buffer.append('\n');
            }
        }
    }

    // [App] ////////////////////////////////////////////////////////////

    public void addOpenedDocument(OpenedDocument odoc) {
        // Do nothing.
    }

    public void removeOpenedDocument(OpenedDocument odoc) {
        // Do nothing.
    }

    /**
     * Returns an empty array rather than null, so callers can loop over it without a check.
     */
    public OpenedDocument[] getOpenedDocuments() {
        return new OpenedDocument[0];
    }

    public void addEditor(Editor editor, Object viewPart) {
        // Do nothing.
    }

    public void removeEditor(Editor editor) {
        // Do nothing.
    }

    public Editor[] getEditors() {
        return new Editor[0];
    }

    public void setActiveEditor(Editor editor) {
        // Do nothing.
    }

    /**
     * No editors exist in this headless tool, so callers get null for both the active editor and
     * the dialog parent.
     */
    public Editor getActiveEditor() {
        return null;
    }

    public Component getDialogParent() {
        return null;
    }

    public void waitCursor(boolean on) {
        // Do nothing.
    }

    /**
     * Null or empty status messages are dropped; the others reach stdout only in verbose mode,
     * through info.
     */
    protected void doShowStatus(String message) {
        if (message != null && message.length() > 0) {
            info(message);
        }
    }

    // [Console] ////////////////////////////////////////////////////////

    public void showMessage(String message, int messageType) {
        // Message type 1 gets the prefix "warning: ", type 2 gets "error: ", and any other type
        // gets none; when verbose is false every message, errors included, is dropped.
        if (verbose == true) {
            String prefix = "";

            switch (messageType) {
            case 1:
                prefix = "warning: ";
                break;

            case 2:
                prefix = "error: ";
                break;
            }

            info(prefix + message);
        }
    }

    // [Local] //////////////////////////////////////////////////////////

    private void parseArgs() {
        // i is shared by both loops: the options loop leaves it on the first argument that does
        // not start with "-", which is where the positional arguments start.
        int i = 0;

        // Options section.

        for (; i < commandLineArguments.length; ++i) {
            String option = commandLineArguments[i];

            if ("-p".equals(option)) {
                // -p needs a name and a value after it: for the arguments ["-p", "a"], i=0 and 0+2
                // >= 2, so usage exits.
                if (i + 2 >= commandLineArguments.length) {
                    usage("too few arguments");
                }

                parameters.add(commandLineArguments[i + 1]);
                parameters.add(commandLineArguments[i + 2]);
                i += 2;

            } else if ("-t".equals(option)) {
                if (i + 1 >= commandLineArguments.length) {
                    usage("too few arguments");
                }

                // With fileMustExist true, a -t value that does not parse as a URL must name an
                // existing regular file.
                styleSheetURL = toURL(commandLineArguments[i + 1], true);

                if (styleSheetURL == null) {
                    usage("'" + commandLineArguments[i + 1] + 
                          "' not a file or URL");
                }

                ++i;

            } else if ("-v".equals(option)) {
                verbose = true;

            } else if ("-l".equals(option)) {
                listEnv = true;

            } else if (option.startsWith("-")) {
                usage("'" + option + "' unknown option");

            } else {
                // The first non-option argument ends the options section; later dash arguments are
                // handled in the -s/-u loop.
                break;
            }
        }

        // Listing needs no command or document, so the rest of the parsing is skipped.
        if (listEnv) {
            return;
        }

        // Remaining parameters.

        if (i + 1 >= commandLineArguments.length) {
            usage("too few arguments");
        }

        commandName = commandLineArguments[i];
        String docLocation = commandLineArguments[i + 1];

        i += 2;

        if (commandLineArguments.length > i) {
            // Each -s/-u takes two slots, so the array length is half the remainder; with 4 left
            // the length is 2. With an odd remainder the last option has no value, and the check
            // below exits before the array can overflow.
            arguments = new String[(commandLineArguments.length - i) / 2];

            int nbArguments = 0;

            for (; i < commandLineArguments.length; ++i) {
                String option = commandLineArguments[i];

                if ("-s".equals(option) || "-u".equals(option)) {
                    if (i + 1 >= commandLineArguments.length) {
                        usage("too few arguments");
                    }

                    String value;

                    if ("-u".equals(option)) {
                        // fileMustExist is false here, so a path that does not exist yet (an
                        // output file, for example) is still turned into a file URL.
                        URL url = toURL(commandLineArguments[i + 1], false);

                        if (url == null) {
                            usage("'" + commandLineArguments[i + 1] + 
                                  "' not a file or URL");
                        }

                        // url cannot be null here because usage has already exited in that case.
                        value = url.toExternalForm();
                    } else {
                        value = commandLineArguments[i + 1];
                    }

                    arguments[nbArguments++] = value;
                    ++i;

                } else {
                    usage("'" + option + "' unknown option");
                }
            }

        } else {
            arguments = new String[0];
        }

        // The document location is converted last; a plain path must name an existing regular
        // file.
        docURL = toURL(docLocation, true);

        if (docURL == null) {
            usage("'" + docLocation + "' not a file or URL");
        }
    }

    /**
     * First tries to parse the string as a URL; only a MalformedURLException makes it fall back to
     * a file path. With fileMustExist true a missing path, or a directory, returns null; otherwise
     * FileUtil converts the File to a URL.
     */
    private static final URL toURL(String fileNameOrURL, boolean fileMustExist) {
        // Try to interpret fileNameOrURL as an URL.

        URL url = null;

        try {
            url = new URL(fileNameOrURL);
        } catch (MalformedURLException e) {
        }

        if (url == null) {
            // Interpret fileNameOrURL as a file name, not as an
            // URL.

            File file = new File(fileNameOrURL);

            if (fileMustExist && !file.isFile()) {
                url = null;
            } else {
                url = FileUtil.fileToURL(file);
            }
        }

        return url;
    }

    /**
     * Prints the message (if any) and the usage text to stderr, then exits with status 1; callers
     * rely on it never returning.
     */
    private static void usage(String message) {
        if (message != null) {
            error(message);
        }

        System.err.println(
"usage: convertdoc -l |\n" +
"convertdoc ?-v? ?-t XSLT_stylesheet_file_or_URL?\n" +
"   ?-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value? ...\n" +
"   ?-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value?\n" +
"   process_command_name doc_file_or_URL\n" +
"   ?-s|-u process_command_arg? ... ?-s|-u process_command_arg?\n" +
"\n" +
"Converts XML document doc_file_or_URL using process command\n" +
"called process_command_name, found in any of the XXE\n" +
"configuration files scanned during the startup of convertdoc.\n" +
"\n" +
"Options:\n" +
"-l\n" +
"    Print XXE configuration and exit.\n" +
"-v\n" +
"    Turn verbosity on.\n" +
"-t XSLT_stylesheet_file_or_URL\n" +
"    Use this alternate XSLT style sheet instead of the one\n" +
"    specified in the first the first <transform>\n" +
"    child element of the process command.\n" +
"-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value\n" +
"    Add/replace corresponding XSLT style sheet parameter in\n" +
"    the first <transform> child element of the process command.\n" +
"-s|-u process_command_arg ... -s|-u process_command_arg\n" +
"    Pass these arguments to the process command as the values of\n" +
"    process variables %0, %1, ..., %9.\n" +
"    If -s (String) is specified, the argument is passed as is.\n" +
"    If -u (URL) is specified, the argument, a file or directory\n" +
"    name, is first converted to an URL." +
""
);

        System.exit(1);
    }

    /**
     * Each section is printed only when non-empty, and every heading after the first starts with a
     * blank line.
     */
    private void listEnv() {
        // configurationURLs:

        if (configurationURLs.length > 0) {
            System.out.println("Configurations:");

            for (int i = 0; i < configurationURLs.length; ++i) {
                System.out.print("  ");
                System.out.println(configurationURLs[i]);
            }
        }

        // xmlCatalogURLs:

        if (xmlCatalogURLs.length > 0) {
            System.out.println("\nXML catalogs:");

            for (int i = 0; i < xmlCatalogURLs.length; ++i) {
                System.out.print("  ");
                System.out.println(xmlCatalogURLs[i]);
            }
        }

        // formatPluginClassNames:

        if (formatPluginClassNames.length > 0) {
            System.out.println("\nFormat plug-ins:");

            for (int i = 0; i < formatPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(formatPluginClassNames[i]);
            }
        }

        // foProcessorPluginClassNames:

        if (foProcessorPluginClassNames.length > 0) {
            System.out.println("\nFO processor plug-ins:");

            for (int i = 0; i < foProcessorPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(foProcessorPluginClassNames[i]);
            }
        }

        // imageToolkitPluginClassNames:

        if (imageToolkitPluginClassNames.length > 0) {
            System.out.println("\nImage toolkit plug-ins:");

            for (int i = 0; i < imageToolkitPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(imageToolkitPluginClassNames[i]);
            }
        }

        // dictionaryURLs:

        if (dictionaryURLs.length > 0) {
            System.out.println("\nSpell checker dictionaries:");

            for (int i = 0; i < dictionaryURLs.length; ++i) {
                System.out.print("  ");
                System.out.println(dictionaryURLs[i]);
            }
        }

        // guiSpecLocation:

        if (guiSpecLocation != null) {
            System.out.println("\nGUI specification: " + guiSpecLocation);
        }

        // class path:

        ClassLoader classLoader = getClass().getClassLoader();

        // The class path can be listed only when the class loader is a URLClassLoader; otherwise
        // that section is left out.
        if (classLoader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) classLoader).getURLs();

            if (urls != null && urls.length > 0) {
                System.out.println("\nClass path:");

                for (int i = 0; i < urls.length; ++i) {
                    System.out.print("  ");
                    System.out.println(urls[i]);
                }
            }
        }
    }

    /**
     * Every failure goes through fatalError, which exits, so the later steps never see an unopened
     * document or a null command.
     */
    private void run() {
        // Open document docURL.

        OpenedDocument doc = createOpenedDocument();

        // Short-circuit order: open is called only when opening returns true, and a false result
        // from either call is fatal.
        if (!doc.opening(docURL) || !doc.open(docURL)) {
            fatalError("cannot open '" + docURL + "'");
        }

        Document xxeDoc = doc.getDocument();

        // Find process command commandName.

        Command command = Commands.getCommand(commandName);

        if (command == null) {
            fatalError("command '" + commandName + "' not found");
        }

        if (!(command instanceof ProcessCommand)) {
            fatalError(
                "command '" + commandName + "' is not a process command");
        }

        ProcessCommand processCommand = (ProcessCommand) command;

        // Possibly modify the parameters of the <transform> child element
        // of process command processCommand.

        int n = parameters.size();

        // The process command is only looked up and changed when -t or -p was given.
        if (n > 0 || styleSheetURL != null) {
            TransformItem item = findTransformItem(processCommand);

            if (item == null) {
                fatalError(
"cannot apply -t and/or -p options: process command '" + commandName + "' " +
"(and, recursively, all its <subProcess> children)" +
" has no <transform> child element");
            }

            if (styleSheetURL != null) {
                item.setStyleSheet(styleSheetURL.toExternalForm());
            }

            if (n > 0) {
                // Existing parameters use the same flat name/value layout as the parameters field.
                String[] exists = item.getParameters();
                String[] parameters;

                if (exists != null && exists.length > 0) {
                    // Existing pairs go in first and command-line pairs are put after them, so a
                    // repeated name takes the command-line value. Existing [a,1,b,2] with -p b 3 c
                    // 4 gives {a=1, b=3, c=4}, written as 6 strings in HashMap iteration order,
                    // which is not the original order.
                    HashMap map = new HashMap();

                    for (int i = 0; i < exists.length; i += 2) {
                        map.put(exists[i], exists[i + 1]);
                    }

                    for (int i = 0; i < n; i += 2) {
                        map.put((String) this.parameters.get(i),
                                (String) this.parameters.get(i + 1));
                    }

                    parameters = new String[map.size() * 2];

                    int i = 0;

                    for (Iterator e = map.entrySet().iterator();
                         e.hasNext();) {
                        Map.Entry entry = (Map.Entry) e.next();

                        parameters[i++] = (String) entry.getKey();
                        parameters[i++] = (String) entry.getValue();
                    }

                } else {
                    // With no existing parameters the -p pairs are copied as given, in order, and
                    // duplicate names are kept.
                    parameters = new String[n];
                    this.parameters.toArray(parameters);
                }

                item.setParameters(parameters);
            }
        }

        // Execute the process command.

        String error = processCommand.execute(xxeDoc, arguments, this);

        if (error != null) {
            fatalError(error);
        }
    }

    /**
     * A direct TransformItem child wins: the first one is returned. Only when there is none are
     * the SubProcessItem children searched in order, each by recursing into the process command it
     * names, so the search is depth-first.
     */
    private static final TransformItem findTransformItem(ProcessCommand cmd) {
        TransformItem item = null;

        ProcessCommandItem[] items = cmd.getItems();

        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof TransformItem) {
                item = (TransformItem) items[i];
                break;
            }
        }

        if (item == null) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] instanceof SubProcessItem) {
                    SubProcessItem subItem = (SubProcessItem) items[i];

                    // Sub-process commands are found by name in the same registry; names that
                    // resolve to null or to a command that is not a process command are skipped.
                    Command subCommand =
                        Commands.getCommand(subItem.getCommandName());

                    if (subCommand instanceof ProcessCommand) {
                        item = findTransformItem((ProcessCommand) subCommand);

                        if (item != null) {
                            break;
                        }
                    }              
                }
            }
        }

        return item;
    }

    /**
     * Writes to stdout, and only in verbose mode.
     */
    private void info(String message) {
        if (verbose) {
            System.out.println("convertdoc: " + message);
        }
    }

    private static void warning(String message) {
        System.err.println("convertdoc: warning: " + message);
    }

    /**
     * Always written to stderr, whatever the verbose setting.
     */
    private static void error(String message) {
        System.err.println("convertdoc: *** error: " + message);
    }

    /**
     * Prints the message as an error, then ends the process with status 2; code after a call never
     * runs.
     */
    private static void fatalError(String message) {
        error(message);
        System.exit(2);
    }
}
