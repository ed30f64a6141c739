/*
 * Command-line tool with two modes for translating message bundles. With -m it reads key=value
 * messages from properties files found in jars and files located relative to the directory holding
 * xxe_tool.jar on the class path, optionally fills in translations from an existing translations
 * jar, and writes a text file in which every message appears twice, first the original and then a
 * translation slot. With -j it parses such a text file back, keeping only non-empty translations,
 * and writes a jar with one properties file per section, each named with the language suffix.
 * Sections in the text file are bracketed by begin and end marker lines carrying the bundle path.
 * main parses the arguments and sets the static verbose flag, and usage ends the process on any
 * argument error.
 */
package com.obdelio.xmledittool.translate;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xsd.datatype.LanguageType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Used to extract text messages embedded inside XXE message bundles to a
 * text file. This text file can then be translated. Once translated, the
 * file can then be converted back to a compact jar file.
 */
public final class TranslateXXE {

    /**
     * Used for every line break written to the message file, so the file gets the platform's line
     * ending; reading back uses readLine, which accepts any ending.
     */
    private static final String lineSeparator = 
        System.getProperty("line.separator");

    /**
     * Written before a bundle path to open a section of the message file; parseMessageFile opens a
     * section on any trimmed line starting with it.
     */
    private static final String TranslateBegin = "++++++++++";
    /**
     * Closes a section and must be followed by the same path as the opening marker;
     * parseMessageFile also passes it as the stop marker, so a continued value cannot run past the
     * end of its section.
     */
    private static final String TranslateEnd = "----------";

    /**
     * Set by -v; when true, both modes print message and file counts to stderr.
     */
    private static boolean verbose = false;

    /**
     * Options are read left to right, and -m and -j must come last because they check that their
     * file names end exactly at the last argument. If neither is given, mode stays -1 and the
     * default case prints the usage text. Example: for "-l it -m out.txt it.jar", args.length is 5
     * and -m sits at i=2, so i+2 == 4 and both names are taken.
     */
    public static void main(String args[]) {
        int mode = -1;
        File msgFile = null, jarFile = null;

        String languageCode = null;
        String encoding = null;

	for (int i = 0; i < args.length; i++) {
	    String param = args[i];
            
	    if ("-v".equals(param)) {
		verbose = true;
            } else if ("-l".equals(param)) {
                if (i + 1 >= args.length) {
                    usage(null);
                }

                // usage never returns, because it calls System.exit, so the bounds check above
                // keeps args[++i] from going past the array.
                languageCode = args[++i];
            } else if ("-e".equals(param)) {
                if (i + 1 >= args.length) {
                    usage(null);
                }

                encoding = args[++i];
                // The value is compared with the canonical names from Charset.availableCharsets,
                // so an alias not listed there is rejected.
                String[] encodings = availableEncodings();
                if (! StringUtil.contains(encodings, encoding)) {
                    usage("encoding must one of " +
                          StringUtil.join(encodings, ", ") + ".");
                }
	    } else if ("-m".equals(param)) {
		// Example: for "-m out.txt", args.length is 2 and i is 0, so 1 == 1 and only the message
		// file is taken.
		if (i + 1 == args.length-1) {
                    msgFile = new File(args[++i]);
                } else if (i + 2 == args.length-1) {
                    msgFile = new File(args[++i]);
                    jarFile = new File(args[++i]);
                } else {
                    usage("-m must be followed by one or two file names");
                }

                // Only the input jar must exist; the output message file is created later by
                // saveMessageFile.
                if (jarFile != null && ! jarFile.isFile()) {
                    usage("'" + jarFile + "' does not exist or is not a file");
                }

                mode = 0;
            } else if ("-j".equals(param)) {
                // -j needs exactly two more arguments: the output jar, then the input message
                // file.
                if (i + 2 != args.length-1) usage(null);

                String jarName = args[++i];
                jarFile = new File(jarName);
                msgFile = new File(args[++i]);

                if (! (jarName.endsWith(".jar"))) {
                    usage("'" + jarName + "' must have a '.jar' suffix");
                }

                if (! msgFile.isFile()) {
                    usage("'" + msgFile + "' does not exist or is not a file");
                }

                mode = 1;
            } else if ("-?".equals(param) || param.startsWith("-h")) {
                usage(null);
	    } else {
                usage("'" + param + "', unknow option");
            }
	}

        if (languageCode == null && jarFile != null) {
            // The language defaults to the jar's basename without its extension, so "it.jar" gives
            // "it". With "-m out.txt" alone and no -l, it stays null, which is fine because no
            // translations jar is read.
            languageCode = FileUtil.trimFileExtension(jarFile.getName());
        }

        if (languageCode != null && 
            ! LanguageType.isKnownLanguage(languageCode)) {
            usage("two_letter_language_code must one of " +
                  StringUtil.join(LanguageType.LANGUAGE_LIST, ", ") + ".");
        }

        if (encoding == null) {
            encoding = FileUtil.defaultEncoding();
        }

        // Exit status is 1 for usage errors, 2 when extraction fails and 3 when building the jar
        // fails.
        switch (mode) {
        case 0:
            try {
                extractMessageFile(msgFile, encoding, jarFile, languageCode);
            } catch (IOException e) {
                System.err.println("cannot create message file '" +
                                   msgFile + "': " +
                                   MiscUtil.reason(e));
                System.exit(2);
            }
            break;

        case 1:
            try {
                createMessageJar(jarFile, languageCode, msgFile, encoding);
            } catch (IOException e) {
                System.err.println("cannot create message jar '" +
                                   jarFile + "': " + 
                                   MiscUtil.reason(e));
                System.exit(3);
            }
            break;

        default:
            usage(null);
            break;
        }
    }

    /**
     * Prints the optional error and the usage text to stderr, then exits with status 1, so every
     * check in main that calls it stops the program there.
     */
    private static void usage(String msg) {
        if (msg != null) {
            System.err.println("*** error: " + msg);
        }

        String def = FileUtil.defaultEncoding();
        String usageText =
            "usage: translatexxe [-v] [-l two_letter_language_code] [-e message_file_encoding]\n" +
            
            "    -m out_message_file [in_jar_file]\n" +
            "OR\n" +
            "    -j out_jar_file in_message_file\n\n" +

            "* Use '-m out_message_file' to create a text file\n" + 
            "containing XXE messages to be translated.\n\n" +

            "* If you have already translated XXE messages,\n" +
            "say to Italian, and want to update your translation,\n" +
            "use '-m out_message_file my_italian_messages.jar'.\n\n" +

            "* Use '-j out_jar_file in_message_file' to convert\n" +
            "your message file 'in_message_file' to an easy-to-deploy\n" +
            "message jar 'out_jar_file'.\n\n" +

            "* In all cases, '-e message_file_encoding' may be used to\n" +
            "specify the encoding of the input or output message file.\n" +
            "By default, it is the native encoding of the platform\n" +
            "(in the case of your platform '" + def + "').\n" +

            "\n" +

            "* Use '-l two_letter_language_code' to specify the target\n" +
            "language of your translation of XXE messages.\n" +
            "By default, this language is inferred from the basename\n" +
            "of the message jar file. Example: '-j it.jar msg.txt' implies\n" +
            "that you have translated XXE messages to Italian.";

        System.err.println(usageText);

        System.exit(1);
    }

    // --------------------------------------------------------------------
    // Message file generation
    // --------------------------------------------------------------------

    private static String[] availableEncodings() {
        // The map's keys are canonical charset names in sorted order, so the error message lists
        // them alphabetically.
        SortedMap map = Charset.availableCharsets();
        String[] encodings = new String[map.size()];
        int n = 0;
        Iterator iter = map.keySet().iterator();
        while (iter.hasNext()) {
            encodings[n++] = (String) iter.next();
        }

        return encodings;
    }

    /**
     * Locates the library directory through the class path, takes its canonical parent as the
     * install directory, reads every source bundle, sorts them by path, merges any existing
     * translations by path and id, and writes the message file.
     */
    private static void extractMessageFile(
        File msgFile, String encoding,
        File translationsJarFile, String languageCode) throws IOException {

        String classPath = System.getProperty("java.class.path");
        if (classPath == null) {
            throw new IOException("cannot get CLASSPATH");
        }

        File libDir = null;

        String[] paths = StringUtil.split(classPath, File.pathSeparatorChar);
        for (int i = 0; i < paths.length; ++i) {
            String path = paths[i].trim();

            // The first class path entry ending with that name is used; a bare name with no
            // directory has a null parent, so the current directory is used instead.
            if (path.endsWith("xxe_tool.jar")) {
                libDir = new File(path).getParentFile();
                if (libDir == null) {
                    libDir = new File(".");
                }
                break;
            }
        }

        if (libDir == null) {
            throw new IOException("don't find xxe_tool.jar in CLASSPATH");
        }

        // Making the path canonical resolves "." and links, so getParentFile returns a real
        // directory instead of null.
        libDir = libDir.getCanonicalFile();

        File xxeDir = libDir.getParentFile();
        if (xxeDir == null) {
            throw new IOException("don't find XXE install directory");
        }

        File configDir = new File(xxeDir, "addon" + File.separatorChar +
                                          "config");
        if (configDir == null) {
            throw new IOException("don't find XXE directory containing configurations");
        }

        // Entries come in groups of three: bundle name, language, file. A null bundle name means
        // the file is a jar scanned for every matching entry, while a non-null name means the file
        // is itself one properties file recorded under that name. A null language selects entries
        // ending in Messages.properties; "en" selects entries ending in _en.properties and drops
        // that suffix. xxe_app.jar is scanned twice, once each way.
        Object sources[] = {
            null, null, new File(libDir, "xxe.jar"),

            null, null, new File(libDir, "xxe_app.jar"),

            null, "en", new File(libDir, "xxe_app.jar"),

            null, null, new File(configDir, "docbook" + 
                                            File.separatorChar +
                                            "docbook.jar"),

            "docbook.properties", null, 
                new File(configDir, "docbook" + 
                                    File.separatorChar +
                                    "docbook_en.properties"),

            null, null, new File(configDir, "xhtml" +
                                            File.separatorChar +
                                            "xhtml.jar"),

            "xhtml.properties", null,
                new File(configDir, "xhtml" +
                                    File.separatorChar +
                                    "xhtml_en.properties")
        };
        
        ArrayList allMessages = new ArrayList();

        int i = 0;
        while (i < sources.length) {
            String messageBundle = (String) sources[i++];
            String targetLanguageName = (String) sources[i++];
            File bundleJarFile = (File) sources[i++];

            // A single missing source aborts the whole extraction; main reports it and exits with
            // status 2.
            if (! bundleJarFile.isFile()) {
                throw new FileNotFoundException(bundleJarFile.getPath());
            }

            if (messageBundle == null) {
                extractAllMessages(bundleJarFile, true,
                                   targetLanguageName, allMessages);
            } else {
                // A single properties file is expected.

                Messages messages = new Messages(messageBundle);
                InputStream in = new FileInputStream(bundleJarFile);

                extractMessages(in, messages);
                in.close();

                allMessages.add(messages);
            }
        }

        // Sorting uses Messages.compareTo, so sections appear in the message file in path order.
        Collections.sort(allMessages);

        if (translationsJarFile != null) {
            ArrayList allTranslations = new ArrayList();
            // Read with topLevel false, so each path stays the full entry name, such as
            // "com/x/Messages_it.properties".
            extractAllMessages(translationsJarFile, false, 
                               languageCode, allTranslations);

            HashMap map = new HashMap();
            String suffix = "_" + languageCode;
            int suffixSize = suffix.length();

            i = 0;
            int size = allTranslations.size();
            while (i < size) {
                Messages translation = (Messages) allTranslations.get(i++);
                String path = translation.path;
                // The last occurrence of the language suffix is cut out, so
                // "com/x/Messages_it.properties" becomes "com/x/Messages.properties" and matches
                // the source bundle's path. A path that starts with the suffix or lacks it is
                // skipped, and if two entries reduce to the same path, the later one replaces the
                // earlier.
                int suffixIndex = path.lastIndexOf(suffix);
                if (suffixIndex > 0) {
                    path = path.substring(0, suffixIndex) + 
                           path.substring(suffixIndex + suffixSize);
                    map.put(path, translation);
                }
            }

            i = 0;
            size = allMessages.size();
            while (i < size) {
                Messages messages = (Messages) allMessages.get(i++);

                Messages translation = (Messages) map.get(messages.path);
                if (translation != null) {
                    ArrayList list = messages.messages;

                    int j = 0;
                    int nMessages = list.size();
                    while (j < nMessages) {
                        Message msg = (Message) list.get(j++);

                        // Only messages with an id get a translation, and comments keep a null
                        // translation. An id absent from the translations jar also leaves it null,
                        // so its translation line stays empty.
                        if (msg.id != null) {
                            msg.translation = translation.getTextById(msg.id);
                        }
                    }
                }
            }
        }

        // The counts come from the merged list, so the second line reports the translations found
        // in the translations jar.
        if (verbose) {
            int[] counters = countMessages(allMessages);

            System.err.println("translatexxe: " + counters[0] + 
                               " messages found in " +
                               counters[1] + " files.");
            System.err.println("translatexxe: " + counters[2] + 
                               " translated messages found in " +
                               counters[3] + " files.");
        }

        saveMessageFile(allMessages, msgFile, encoding);
    }

    /**
     * A message with a null id is a comment line held in text. translation holds the existing
     * translation when extracting.
     */
    private static class Message {
        public String id;
        /**
         * Holds the comment line or the original value when extracting; in bundles parsed from a
         * message file, it holds the translated value instead.
         */
        public String text;
        public String translation;

        public Message(String comment) {
            text = comment;
            translation = null;
            id = null;
        }

        public Message(String id, String text) {
            this.id = id;
            this.text = text;
            translation = null;
        }
    }
    
    /**
     * One properties file. path drives sorting, matching against translations and the output entry
     * name, and messages keeps the file's order, comments included.
     */
    private static class Messages implements Comparable {
        public String path;
        public ArrayList messages;

        /**
         * Built once from the list at the first lookup, so it reflects the list as it was then;
         * with duplicate ids, the last one wins.
         */
        private HashMap idToText;

        public Messages(String path) {
            this.path = path;
            messages = new ArrayList();

            idToText = null;
        }

        /**
         * Returns null for an unknown id, which extractMessageFile turns into an empty translation
         * slot.
         */
        public String getTextById(String id) {
            // Create the hash table on demand.

            if (idToText == null) {
                idToText = new HashMap();
                int i = 0;
                int size = messages.size();
                while (i < size) {
                    Message message = (Message) messages.get(i++);
                    if (message.id != null) {
                        idToText.put(message.id, message.text);
                    }
                }
            }

            return (String) idToText.get(id);
        }

        public int compareTo(Object obj) {
            // Casts its argument, so only other Messages can be compared; String.compareTo orders
            // the paths by character code.
            return path.compareTo(((Messages) obj).path);
        }
    }

    /**
     * counters[0] counts messages with an id and text, [1] counts files holding any of them, [2]
     * counts messages with a translation and [3] counts files holding any translation. For parsed
     * message files, text holds the translation, so [0] and [1] count translations there.
     */
    private static int[] countMessages(ArrayList allMessages) {
        // messages, files, translations, files

        int[] counters = new int[4];

        int i = 0;
        int size = allMessages.size();
        while (i < size) {
            Messages messages = (Messages) allMessages.get(i++);
            
            boolean textsFound = false;
            boolean translationsFound = false;

            int j = 0;
            int nMessages = messages.messages.size();
            while (j < nMessages) {
                Message msg = (Message) messages.messages.get(j++);

                if (msg.id != null) {
                    if (msg.text != null) {
                        ++counters[0];
                        textsFound = true;
                    }

                    if (msg.translation != null) {
                        ++counters[2];
                        translationsFound = true;
                    }
                }
            }

            if (textsFound) {
                ++counters[1];
            }

            if (translationsFound) {
                ++counters[3];
            }
        }
        
        return counters;
    }

    // If topLevel, entries outside "com/" are named after their basename
    // (with the language suffix dropped when targetLanguageName is given).
    private static void extractAllMessages(File jarFile, boolean topLevel,
                                           String targetLanguageName,
                                           ArrayList allMessages) 
	throws IOException {

        // Example: a null language matches names ending in "Messages.properties", while "en"
        // matches names ending in "_en.properties".
        String filenameSuffix = (targetLanguageName == null) ?
            "Messages.properties" :
            ("_" + targetLanguageName + ".properties");

        ZipFile zipFile = new ZipFile(jarFile);
        for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();

            if (! (zipEntry.isDirectory())) {
                String path = zipEntry.getName();

                if (path.endsWith(filenameSuffix)) {
                    InputStream in = zipFile.getInputStream(zipEntry);

                    // Top-level entries outside com/ keep only their basename, so
                    // "a/b/docbook_en.properties" becomes "docbook_en.properties" and then
                    // "docbook.properties". Entries under com/ keep their full path.
                    if (topLevel) {
                        if (! (path.startsWith("com/"))) {
                            int index = path.lastIndexOf('/');
                            if (index >= 0) {
                                path = path.substring(index + 1);
                            }

                            // PATH_en.properties => PATH.properties

                            if (targetLanguageName != null) {
                                // This works because path is known to end with filenameSuffix, so
                                // cutting that many characters leaves the basename stem.
                                path = path.substring(0, 
                                                      path.length() - 
                                                      filenameSuffix.length());
                                path = path + ".properties";
                            }
                        }
                    }

                    Messages messages = new Messages(path);

                    extractMessages(in, messages);
                
                    in.close();

                    allMessages.add(messages);
                }
            }
        }

        zipFile.close();
    }

    /**
     * Properties files are read as ISO-8859-1, their standard encoding. Blank lines are dropped,
     * trimmed lines starting with '#' are kept as comment messages, and lines that are not
     * key=value or whose value is empty are skipped.
     */
    private static void extractMessages(InputStream in, Messages messages)
	throws IOException {

        LineNumberReader lineReader = 
            new LineNumberReader(new InputStreamReader(in, "ISO-8859-1"));

        String line;
        String[] kv = new String[2];

        while ((line = lineReader.readLine()) != null) {
            line = line.trim();

            if (line.length() == 0) {
                continue;  // Empty line.
            }

            if (line.indexOf('#') == 0) {
                messages.messages.add(new Message(line));
                continue;
            }

            // No stop marker is given here, so continuation lines join until a line without an odd
            // trailing backslash, an empty line, or the end of input.
            if (! (splitKeyValue(line, lineReader, null, kv)) ||
                kv[1].length() <= 0) {
                continue;  // Not <key>=<value> or empty value.
            }

            messages.messages.add(new Message(kv[0], kv[1]));
        }

    }

    /**
     * The key is everything before the first '=' on the first physical line, taken untrimmed, and
     * the value is everything after it. The index stays valid after joining because the first
     * line's text up to its final backslash is appended unchanged. Returns false when there is no
     * '=' or it is the first character, and also when a continuation reaches the stop marker.
     */
    private static boolean splitKeyValue(
        String line, LineNumberReader lineReader, String stopMarker,
        String[] kv) throws IOException {

        int index = line.indexOf('=');
        if (index <= 0) {
            return false;
        }

        // Handle multi-line property values. A line ending with "\\" ends with an escaped
        // backslash and is not continued.
        if (isContinued(line)) {
            // Example: "a=one \" followed by "  two" is joined as "a=one two", because the
            // trailing backslash is removed and each continuation line is trimmed.
            StringBuffer sbuf = new StringBuffer();

            while (isContinued(line)) {
                sbuf.append(line.substring(0, line.length() - 1));
                line = lineReader.readLine();

                // A null line means end of input; a line starting with the stop marker is left in
                // line, so the check below returns false and parseMessageFile reports a syntax
                // error.
                if (line == null ||
                    (stopMarker != null && line.startsWith(stopMarker))) {
                    break;
                }

                line = line.trim();
                if (line.length() == 0) {
                    break;  // An empty line ends the value.
                }
            }

            if (line != null && line.length() > 0) {
                if (stopMarker != null && line.startsWith(stopMarker)) {
                    return false;
                }

                sbuf.append(line);
            }

            line = sbuf.toString();
        }

        // Whitespace around '=' is kept: "a = b" gives the key "a " and the value " b".
        kv[0] = line.substring(0, index);
        kv[1] = unescapePropertyValue(line.substring(index + 1));

        return true;
    }

    /**
     * Only an odd count of trailing backslashes continues the line. Example: a line ending in two
     * backslashes has count 2, an escaped backslash, so it does not continue; three backslashes
     * has count 3 and does continue.
     */
    private static boolean isContinued(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; --i) {
            ++count;
        }

        return (count % 2) == 1;
    }

    /**
     * After StringUtil.unescape, the remaining escaped '=', ':', '#' and '!' are turned into their
     * literal characters in that order.
     */
    private static String unescapePropertyValue(String value) {
        value = StringUtil.unescape(value);

        if (value.indexOf("\\=") >= 0) {
            value = StringUtil.replaceAll(value, "\\=", "=");
        }

        if (value.indexOf("\\:") >= 0) {
            value = StringUtil.replaceAll(value, "\\:", ":");
        }

        if (value.indexOf("\\#") >= 0) {
            value = StringUtil.replaceAll(value, "\\#", "#");
        }

        if (value.indexOf("\\!") >= 0) {
            value = StringUtil.replaceAll(value, "\\!", "!");
        }

        return value;
    }

    /**
     * Writes each bundle as the begin marker plus path, then its messages, a blank line and the
     * end marker plus path. A run of comments is preceded by one blank line, and each message is
     * written as a blank line, "id=original" and "id=translation", which parseMessageFile reads
     * back as a pair. The chosen encoding is used, so translated text can be edited as plain
     * characters.
     */
    private static void saveMessageFile(ArrayList allMessages, 
                                        File file, String encoding) 
	throws IOException {

        BufferedWriter out = 
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                                                      encoding));

        int i = 0;
        int size = allMessages.size();
        while (i < size) {
            Messages messages = (Messages) allMessages.get(i++);

            out.write(TranslateBegin);
            out.write(messages.path);
            out.write(lineSeparator);

            Message previousMessage = null;
            int j = 0;
            int nMessages = messages.messages.size();
            while (j < nMessages) {
                Message msg = (Message) messages.messages.get(j++);

                if (msg.id == null) {
                    if (previousMessage == null || previousMessage.id != null) {
                        // Empty line serves as separator between comments
                        // and (usually previous) message.
                        out.write(lineSeparator);
                    }

                    // Cannot translate comments.
                    out.write(msg.text);
                    out.write(lineSeparator);
                } else {
                    out.write(lineSeparator);  // Empty line.
                    out.write(msg.id);
                    out.write('=');
                    out.write(formatMessage(msg.text));
                    out.write(lineSeparator);
                    out.write(msg.id);
                    out.write('=');
                    // A missing translation leaves "id=" with an empty value, which
                    // parseMessageFile treats as untranslated and drops.
                    if (msg.translation != null) {
                        out.write(formatMessage(msg.translation));
                    }
                    out.write(lineSeparator);
                }

                previousMessage = msg;
            }

            out.write(lineSeparator);  // Ending empty line.

            out.write(TranslateEnd);
            out.write(messages.path);
            out.write(lineSeparator);
        }

        out.flush();
        out.close();
    }

    /**
     * Turns a value back into properties syntax for the message file: each newline becomes "\n\"
     * plus a line break, so the value spans readable lines that splitKeyValue joins again, a tab
     * becomes "\t" and a backslash is doubled. In values containing "{0}", a doubled apostrophe
     * collapses to one. Example: "Can''t open {0}" is written as "Can't open {0}".
     */
    private static String formatMessage(String s) {
        StringBuffer sbuf = new StringBuffer();
        boolean isMessageFormat = s.indexOf("{0}") >= 0;
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\n':
                // Escaped newline followed by a line continuation.
                sbuf.append("\\n\\");
                sbuf.append(lineSeparator);
                break;
            case '\t':
                sbuf.append("\\t");
                break;
            case '\\':
                sbuf.append("\\\\");
                break;

            case '\'':
                if (isMessageFormat && i+1 < len && s.charAt(i+1) == '\'') {
                    ++i;
                }
                sbuf.append(c);
                break;

            default:
                sbuf.append(c);
                break;
            }
        }

        return sbuf.toString();        
    }

    // --------------------------------------------------------------------
    // Message jar file generation
    // --------------------------------------------------------------------

    private static void createMessageJar(File translationsJarFile, 
                                         String languageCode,
                                         File msgFile, String encoding) 
	throws IOException {

        // Parsed bundles hold only non-empty translations, with the translated value in each
        // Message's text.
        ArrayList translations = new ArrayList();
        parseMessageFile(msgFile, encoding, translations);

        if (verbose) {
            int[] counters = countMessages(translations);

            System.err.println("translatexxe: " + counters[0] + 
                               " translated messages found in " +
                               counters[1] + " files.");
        }

        saveMessageJar(translations, translationsJarFile, languageCode);
    }

    /**
     * Works as a small state machine. messages is non-null inside a section, and expectedKey holds
     * the key of an original line waiting for its translation line. Each key must appear twice in
     * a row: the first line sets expectedKey, and its original value is discarded; the second,
     * with the same key, supplies the translation, which is kept only if non-empty. Comments may
     * appear only between pairs. Lines outside a section other than markers are ignored, and any
     * other deviation throws through parseError.
     */
    private static void parseMessageFile(
        File file, String encoding, ArrayList translations) 
	throws IOException {

        LineNumberReader lineReader = 
            new LineNumberReader(
                new InputStreamReader(new FileInputStream(file), encoding));

        Messages messages = null;
        String expectedKey = null;

        String line = lineReader.readLine();
        String[] kv = new String[2];

        while (line != null) {
            String trimmedLine = line.trim();

            if (trimmedLine.length() == 0) {
                line = lineReader.readLine();
                continue;  // Empty line.
            }

            // Nested sections are rejected, and the opening marker must carry a non-empty path.
            if (trimmedLine.startsWith(TranslateBegin)) {
                if (messages != null) {
                    parseError(file, lineReader, "unexpected '" + trimmedLine + "'");
                }
                trimmedLine = trimmedLine.substring(TranslateBegin.length()).trim();
                if (trimmedLine.length() == 0) {
                    parseError(file, lineReader, "expected a path after '" + TranslateBegin + "'");
                }
                messages = new Messages(trimmedLine);
                expectedKey = null;

                line = lineReader.readLine();
                continue;
            } else if (trimmedLine.startsWith(TranslateEnd)) {
                if (messages == null) {
                    parseError(file, lineReader, "unexpected '" + trimmedLine + "'");
                }
                trimmedLine = trimmedLine.substring(TranslateEnd.length()).trim();
                // The closing path must equal the opening one exactly after trimming.
                if (! (messages.path.equals(trimmedLine))) {
                    parseError(file, lineReader, "expected '" + TranslateEnd + 
                               messages.path + "', found '" + TranslateEnd + 
                               trimmedLine + "'");
                }

                translations.add(messages);
                messages = null;
                expectedKey = null;

                line = lineReader.readLine();
                continue;
            }

            if (messages != null) {
                if (trimmedLine.indexOf('#') == 0) {
                    if (expectedKey != null) {
                        parseError(file, lineReader, 
                        	   "expected " + expectedKey + "=<value>, found '" +
                        	   trimmedLine + "'");
                    }

                    messages.messages.add(new Message(trimmedLine));
                } else {
                    // TranslateEnd is the stop marker, so a value ending in an odd backslash
                    // cannot swallow the section's closing line.
                    if (! splitKeyValue(trimmedLine, lineReader, TranslateEnd,
                                        kv)) {
                        parseError(file, lineReader, 
                        	   "expected <key>=<value>, found '" + 
                        	   trimmedLine + "'");
                    }

                    // Example: "k=Open" sets expectedKey to "k"; the next line "k=Apri" adds the
                    // Message ("k", "Apri") and clears expectedKey.
                    if (expectedKey == null) {
                        expectedKey = kv[0];
                    } else if (! (kv[0].equals(expectedKey))) {
                        parseError(file, lineReader,
                        	   "expected " + expectedKey + "=<value>, found '" + 
                        	   trimmedLine + "'");
                    } else {
                        String translation = kv[1];
                        if (translation.length() > 0) {
                            messages.messages.add(new Message(kv[0], translation));
                        }
                        expectedKey = null;
                    }
                }
            }

            line = lineReader.readLine();
        }

        lineReader.close();

        // An open section or a pending translation line at end of file is a syntax error.
        if (messages != null || expectedKey != null) {
            parseError(file, lineReader, "unexpected end of file");
        }
    }

    /**
     * Always throws, so callers never run code after it on that input. The line number is the
     * count of lines read so far, so for a joined value it points at the last physical line
     * consumed.
     */
    private static void parseError(File file, LineNumberReader lineReader, 
                                   String msg) throws IOException {

        // A syntax error ends the parse, so the message file is closed first.
        lineReader.close();
	throw new IOException("file " + file + ", line " +
	                      lineReader.getLineNumber() + 
	                      ": syntax error: " + msg);
    }

    private static void saveMessageJar(ArrayList translations, 
                                       File jarFile, String languageCode) 
	throws IOException {

        JarOutputStream jarOut = 
            new JarOutputStream(new FileOutputStream(jarFile));

        // We must create directory entries.

        HashSet allDirEntries = new HashSet(); 

        Properties messageBundle = new Properties();

        String comments = "Created";
        // The header comment names the user from the user.name property when it is set.
        String userName = System.getProperty("user.name");
        if (userName != null) {
            comments += (" by " + userName);
        }
        comments += " using translatexxe V3.0p1.";

        int itr = 0;
        int size = translations.size();
        while (itr < size) {
            Messages messages = (Messages) translations.get(itr++);

            ArrayList list = messages.messages;
            int listSize = list.size();

            if (listSize > 0) {
                // Cleared because the same Properties object is reused for every bundle.
                messageBundle.clear();

                int i = 0;
                while (i < listSize) {
                    Message msg = (Message) list.get(i++);
                    String translation = msg.text;

                    if (msg.id != null && translation != null ) {
                        // Mirrors formatMessage: in a value containing "{0}", every apostrophe is
                        // doubled for MessageFormat, so "Can't open {0}" is stored as "Can''t open
                        // {0}".
                        if (translation.indexOf("{0}") >= 0 && 
                            translation.indexOf('\'') >= 0) {
                            translation = StringUtil.replaceAll(translation, "'", "''");
                        }

                        messageBundle.setProperty(msg.id, translation);
                    }
                }

                if (messageBundle.size() > 0) {
                    // "PATH.properties" => "PATH_<languageCode>.properties"

                    int index = messages.path.lastIndexOf(".properties");

                    // Example: "com/x/Messages.properties" with "it" gives
                    // "com/x/Messages_it.properties"; a path with no ".properties" after its first
                    // character is skipped.
                    if (index > 0) {
                        String path = 
                            messages.path.substring(0, index) + '_' + 
                            languageCode + 
                            messages.path.substring(index);

                        addJarDirs(path, jarOut, allDirEntries);

                        jarOut.putNextEntry(new ZipEntry(path));
                        messageBundle.store(jarOut, comments);
                        jarOut.closeEntry();
                    }
                }
            }
        }

        jarOut.finish();
        jarOut.close();
    }

    /**
     * Adds a directory entry for each parent of entryPath before its file entry is written.
     * Example: "com/x/M_it.properties" adds "com/" and then "com/x/", and a root-level path adds
     * nothing.
     */
    private static void addJarDirs(String entryPath, JarOutputStream jarOut, 
				   HashSet allDirEntries) 
	throws IOException {

        StringBuffer path = new StringBuffer();

        // A leading slash is dropped so the split does not yield an empty first component.
        if (entryPath.startsWith("/")) {
            entryPath = entryPath.substring(1);
        }

        String[] dirs = StringUtil.split(entryPath, '/');
        int lastIndex = dirs.length-1;

        // Add an entry for each parent directory not yet added.
        for (int i = 0; i < lastIndex; ++i) {
            if (i > 0) {
                path.append('/');
            }

            path.append(dirs[i]);

            String p = path.toString() + '/';

            if (! (allDirEntries.contains(p))) {
                jarOut.putNextEntry(new ZipEntry(p));
                jarOut.closeEntry();
                allDirEntries.add(p);
            }
        }
    }
}
