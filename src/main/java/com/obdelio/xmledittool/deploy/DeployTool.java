/*
 * Builds a deployment directory under the install directory from the contents of its addon
 * directory. run sets default signing settings, lets the subclass parse options, then init finds
 * the directories, recreates the deploy directory, generates a test keystore with keytool and zips
 * the addon tree into an addon jar. A Start scan then supplies class-path jars and dictionaries,
 * which are copied and signed with jarsigner, plus the locations and plugin class names handed to
 * the abstract hooks between beginProcess and endProcess. Failures print a tool-prefixed message
 * and end the process through System.exit.
 */
package com.obdelio.xmledittool.deploy;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmleditapp.start.Start;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public abstract class DeployTool
{	
	protected DeployTool(String toolName, String deployDirName)
	{
		this.toolName = toolName;
		this.deployDirName = deployDirName;
	}
	
	protected void error(String message)
	{
		System.err.println(toolName + ": error: " + message + "\n");
	}
	
	/**
	 * Exits with status 2 after printing, so callers can treat any code after a fatalError call as
	 * unreached.
	 */
	protected void fatalError(String message)
	{
		error(message);
		System.exit(2);
	}
	
	protected void run(String[] args)
	{
		// Defaults are set before parseOptions so that options can override them; init relies on
		// keystore still being null when no option set it.
		keystore = null;
		storepass = "teststorepass";
		keypass = "testkeypass";
		// defaultAlias is fixed here and later used for the generated key, even if parseOptions
		// changes alias.
		alias = defaultAlias = System.getProperty("user.name");
		if (alias == null) {
			alias = defaultAlias = "test";
		}
		genkeyDname = "CN=" + defaultAlias;

		online = false;
		quiet = false;
		
		parseOptions(args);
		// init runs after parseOptions because createAddonJar and copyJar read quiet, and
		// createDefaultKeystore only fills keystore when options left it null.
		init();
		beginProcess();
		
		// Scan the addon directory.
		
		Start start = new Start();
		start.scanAddonDir(addonDir);

		{
			String[] errors = start.getErrors();
			if (errors.length > 0) {
				for (int i = 0; i < errors.length; ++i) {
					error(errors[i]);
				}

				// Scan errors end the process with status 3, unlike fatalError's status 2.
				System.exit(3);
			}
		}
		
		String[] excludedJarNames = getExcludedJarNames();
	
		ArrayList jarFiles = new ArrayList();
		
		// Copy-Sign application jar files.

		{
			URL[] classPath = start.getClassPath();

			for (int i = 0; i < classPath.length; ++i) {
				File src = FileUtil.urlToFile(classPath[i]);
				
				String fileName = src.getName();
				
				// Only class-path entries whose file name ends in ".jar" and is not in the
				// excluded list are deployed; directories and other entries are skipped.
				if (fileName.endsWith(".jar") &&
				    !StringUtil.contains(excludedJarNames, fileName)) {
					File jarFile = copySignJar(src);
					jarFiles.add(jarFile);
				}
			}
		}

		// Unzip or sign addon.jar.
		
		if (online) {
			if (!quiet) {
				System.out.println(
					"unzipping \"" + addonJarFile + "\"" +
					" in \"" + deployDir + "\" and then deleting it");
			}

			try {
				unzip(addonJarFile, deployDir);
			} catch(IOException e) {
				fatalError(
					"cannot unzip \"" + addonJarFile + "\"" +
					" in \"" + deployDir + "\": " + MiscUtil.reason(e));
			}
			
			if (!addonJarFile.delete()) {
				// Non-fatal error.
				error("cannot delete \"" + addonJarFile + "\"");
			}
		} else {
			signJar(addonJarFile);
			jarFiles.add(addonJarFile);
		}

		// Copy-Sign dictionary jar files.

		{
			URL[] dictionaries = start.getDictionaries();

			for (int i = 0; i < dictionaries.length; ++i) {
				File src = FileUtil.urlToFile(dictionaries[i]);
				File jarFile = copySignJar(src);
				jarFiles.add(jarFile);
			}
		}
		
		// The array order is application jars, then the addon jar when not online, then dictionary
		// jars.
		processJarFiles((File[]) jarFiles.toArray(NO_FILES));
		jarFiles = null;
		
		// Length of the install directory's URL text, used to cut each scanned URL down to the
		// part below that directory.
		int addonDirLen = 
			FileUtil.fileToURL(appDir).toExternalForm().length();
		
		// GUI spec
		
		{
			URL guiSpecURL = start.getGUISpecURL();
			
			if (guiSpecURL != null) {
				// For a non-online deploy the first six characters of rest are dropped and
				// "addon:" prefixed, e.g. rest "addon/a/gui.xml" becomes "addon:a/gui.xml".
				String rest = guiSpecURL.toExternalForm().substring(addonDirLen);
				String locationStr = 
					online ? onlinePath(rest) : "addon:" + rest.substring(6);
					
				processGUISpecLocation(locationStr);
			}
		}
		
		// Configurations

		{
			ArrayList paths = new ArrayList();

			URL[] configurations = start.getConfigurations();
			
			// Hooks for configurations, catalogs and each plugin kind are called only when the
			// scan found at least one item.
			if (configurations.length > 0) {
				for (int i = 0; i < configurations.length; ++i) {
					String rest = configurations[i].toExternalForm().substring(addonDirLen);
					String locationStr =
						online ? onlinePath(rest) : "addon:" + rest.substring(6);
					paths.add(locationStr);
				}

				processConfigurationLocations((String[]) paths.toArray(NO_STRINGS));
			}
		}

		// XML Catalogs

		{
			ArrayList paths = new ArrayList();

			URL[] xmlCatalogs = start.getXMLCatalogs();
			
			if (xmlCatalogs.length > 0) {
				for (int i = 0; i < xmlCatalogs.length; ++i) {
					String rest = xmlCatalogs[i].toExternalForm().substring(addonDirLen);
					String locationStr =
						online ? onlinePath(rest) : "addon:" + rest.substring(6);
					paths.add(locationStr);
				}
				
				processXMLCatalogLocations((String[]) paths.toArray(NO_STRINGS));
			}
		}

		// Plugins

		{
			String[] classNames = start.getFormatPluginClassNames();
			if (classNames.length > 0) {
				processFormatPluginClassNames(classNames);
			}

			classNames = start.getFOProcessorPluginClassNames();
			if (classNames.length > 0) {
				processFOProcessorPluginClassNames(classNames);
			}

			classNames = start.getImageToolkitPluginClassNames();
			if (classNames.length > 0) {
				processImageToolkitPluginClassNames(classNames);
			}
		}
		
		endProcess();
	}

	/**
	 * Jars with these file names are left out of the deployment; subclasses may override the list.
	 */
	protected String[] getExcludedJarNames()
	{
		return new String[] { "xsdvalid.jar", "xxe_tool.jar" };
	}

	protected void init()
	{
		findAppDir();
		createDeployDir();                                                                      
		// Always generates the test keystore with the default alias and test passwords, even when
		// options named another keystore; that keystore is then used only for signing.
		createDefaultKeystore();
		createAddonJar();
	}

	protected void findAppDir()
	{
		appDir = Start.appDir();
		if (appDir == null) {
			fatalError("cannot find ObdeLio XML Editor install directory");
		}

		addonDir = new File(appDir, "addon");
		if (!addonDir.isDirectory()) {
			fatalError("\"" + addonDir + "\" is not a directory");
		}
	}

	protected void createDeployDir()
	{
		// Any existing deploy directory is deleted recursively first, so every run starts from an
		// empty directory.
		deployDir = new File(appDir, deployDirName);
		
		if (deployDir.exists()) {
			FileUtil.removeFile(deployDir, /* force_delete_recursive= */ true);
		}

		if (!deployDir.mkdir()) {
			fatalError("cannot create directory " + deployDir);
		}
	}

	protected void createDefaultKeystore()
	{
		File deployKeystore = new File(deployDir, "testkeystore");

		if (keystore == null) {
			keystore = deployKeystore.getPath();
		}
		
		StringBuffer buf = new StringBuffer();
		// keytool writes into the new, empty deploy directory, so no existing alias can clash.
		buf.append("keytool -genkey -keyalg rsa -storetype jks" +
			" -storepass teststorepass");
		buf.append(" -keystore ");
		appendQuoted(buf, deployKeystore.getPath());
		buf.append(" -validity 365");
		buf.append(" -keypass testkeypass -alias ");
		appendQuoted(buf, defaultAlias);
		buf.append(" -dname ");
		appendQuoted(buf, genkeyDname);

		shellExec(buf.toString());
	}

	/**
	 * Wraps s in double quotes unchanged so that paths or names with spaces stay one shell
	 * argument.
	 */
	protected static final void appendQuoted(StringBuffer buf, String s)
	{
		buf.append('"');
		buf.append(s);
		buf.append('"');
	}
	
	protected void shellExec(String command)
	{
		// The first captured string is echoed to standard output and the second to standard error.
		String[] output = new String[2];
		int status = 0;
		
		try {
			status = PlatformUtil.shellExec(command, output);
		} catch(Exception e) {
			fatalError("cannot execute command \"" + command + "\": " +
				MiscUtil.reason(e));
		}
		
		if (output[0] != null && output[0].length() > 0) {
			System.out.println(output[0]);
		}
		if (output[1] != null && output[1].length() > 0) {
			System.err.println(output[1]);
		}
		
		// A non-zero exit status is fatal; an exception is fatal too, so status is only tested
		// after a completed command.
		if (status != 0) {
			fatalError("command \"" + command +
				"\" exited abnormally (status = " + status + ")");
		}
	}

	protected void createAddonJar()
	{
		// Entries are rooted at "addon/", so the jar mirrors the addon directory under that name.
		addonJarFile = new File(deployDir, "xxe_addon.jar");

		if (!quiet) {
			System.out.println(
				"creating  \"" + addonJarFile + "\"" +
				" by zipping the content of \"" + addonDir + "\"");
		}
		
		try {
			ZipOutputStream zout = 
				new ZipOutputStream(new FileOutputStream(addonJarFile));
			try {
				jarAll(addonDir, "addon", zout);

				// finish writes the zip central directory; close in the finally releases the file
				// even when jarAll throws.
				zout.finish();
			} finally {
				zout.close();
			}
		} catch(IOException e) {
			fatalError("cannot create .jar file by zipping" +
				" the content of \"" + addonDir + "\": " +
				MiscUtil.reason(e));
		}
	}
	
	/**
	 * Writes a directory entry for dir, then recurses into subdirectories and copies each file
	 * under entryDir plus its name, e.g. dir/x/y.xml becomes "addon/x/y.xml".
	 */
	protected void jarAll(File dir, String entryDir, ZipOutputStream zout)
		throws IOException
	{
		// Add an entry for the directory itself.
		zout.putNextEntry(new ZipEntry(entryDir + '/'));
		zout.closeEntry();

		String[] names = dir.list();
		
		for (int i = 0; i < names.length; ++i) {
			String name = names[i];
			
			// The skip applies at every depth and by name alone, so a directory whose name ends in
			// ".jar" is also left out.
			if (name.endsWith(".jar") || name.endsWith(".dar")) {
				// Jar and dictionary files are deployed separately.
				continue;
			}

			StringBuffer buf = new StringBuffer();
			buf.append(entryDir);
			buf.append('/');
			buf.append(name);
			String childEntryDir = buf.toString();

			File file = new File(dir, name);
	
			if (file.isDirectory()) {
				jarAll(file, childEntryDir, zout);
			} else {	
				zout.putNextEntry(new ZipEntry(childEntryDir));

				InputStream in = new FileInputStream(file);
				try {
					copyBytes(in, zout);
				} finally {
					in.close();
				}
				
				zout.closeEntry();
			}
		}
	}

	/**
	 * Copies until end of stream in 8192-byte chunks; neither stream is closed here, the caller
	 * owns both.
	 */
	protected static final void copyBytes(InputStream in, OutputStream out)
		throws IOException
	{
		byte[] buf = new byte[8192];
		
		int read;
		while ((read = in.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
	}
	
	protected File copySignJar(File src) 
	{
		File dest = copyJar(src);
		signJar(dest);
		return dest;
	}
	
	protected File copyJar(File src)
	{
		String fileName = src.getName();
		
		File dest;
		
		// Dictionary files are renamed so they deploy as jars, e.g. "en.dar" becomes
		// "en_dict.jar".
		if (fileName.endsWith(".dar")) {
			fileName = fileName.substring(0, fileName.length() - 4) + "_dict.jar";
		}

		dest = new File(deployDir, fileName);
		
		// On a name clash, numbers 2 to 99 are tried before the extension, e.g. "a.jar" then
		// "a2.jar", "a3.jar"; if every candidate exists, dest stays at the "99" name.
		if (dest.exists()) {
			String baseName, ext;
			int dot = fileName.lastIndexOf('.');
			if (dot < 0) {
				baseName = fileName;
				ext = "";
			} else {
				baseName = fileName.substring(0, dot);
				ext = fileName.substring(dot);
			}

			// Let's accept no more than 100 files with the same name!

			for (int i = 2; i < 100; ++i) {
				StringBuffer buf = new StringBuffer();
				buf.append(baseName);
				buf.append(Integer.toString(i));
				buf.append(ext);
				fileName = buf.toString();

				dest = new File(deployDir, fileName);
				
				if (!dest.exists()) {
					// Stop at the first "non existing" digit.
					break;
				}
			}
		}

		if (!quiet) {
			System.out.println(
				"copying \"" + src.getPath() + "\" to \"" + dest.getPath() + "\"");
		}

		try {
			FileUtil.copyFile(src.getPath(), dest.getPath());
		} catch(IOException e) {
			fatalError("cannot copy " + src + " to " + dest + ": " +
				MiscUtil.reason(e));
		}
		
		return dest;
	}

	protected void signJar(File jarFile)
	{
		if (!quiet) {
			System.out.println("signing \"" + jarFile.getName() + "\"");
		}
	
		// Builds "jarsigner -keystore K -storepass P -keypass Q JAR ALIAS", signing the file in
		// place.
		StringBuffer buf = new StringBuffer();
		buf.append("jarsigner -keystore ");
		appendQuoted(buf, keystore);
		buf.append(" -storepass ");
		appendQuoted(buf, storepass);
		buf.append(" -keypass ");
		appendQuoted(buf, keypass);
		buf.append(' ');
		appendQuoted(buf, jarFile.getPath());
		buf.append(' ');
		appendQuoted(buf, alias);
		
		shellExec(buf.toString());
	}
	
	protected static final void unzip(File zipFile, File destDir) 
		throws IOException
	{
		// The canonical path gives each extracted file an absolute base path built by
		// fromEntryName.
		destDir = destDir.getCanonicalFile();
		
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration entries = zip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				File f = new File(fromEntryName(
					destDir, entry.getName()));

				if (entry.isDirectory()) {
					if (!f.isDirectory()) {
						if (!f.mkdirs()) {
							throw new IOException(
								"cannot create directory '" + f.getPath() + "'"); 
						}
					}
				} else {
					// Parent directories are created for each file entry because a zip need not
					// list a directory entry before its files.
					File parentDir = f.getParentFile();
					if (!parentDir.isDirectory()) {
						if (!parentDir.mkdirs()) {
							throw new IOException(
								"cannot create directory '" + 
								parentDir.getPath() + "'"); 
						}
					}

					InputStream in = zip.getInputStream(entry);

					try {
						OutputStream fout = new FileOutputStream(f);
						try {
							copyBytes(in, fout);
							fout.flush();
						} finally {
							fout.close();
						}
					} finally {
						in.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * Maps a zip entry name to a path under dir: one trailing '/' is dropped and '/' becomes the
	 * platform separator, e.g. "addon/img/" on Windows gives dir\addon\img.
	 */
	private static String fromEntryName(File dir, String entryName)
	{
		int entryNameLen = entryName.length();
		if (entryNameLen > 1) {
			if (entryName.endsWith("/")) {
				entryName = entryName.substring(0, entryNameLen-1);
			}
		}

		char sep = File.separatorChar;		

		if (sep != '/') {
			entryName = entryName.replace('/', sep);
		}

		return dir.getPath() + sep + entryName;
	}
	
	// Abstract methods --------------------------------------------------

	protected abstract void parseOptions(String[] args);
	
	/**
	 * Called after init and before the scan, so the deploy directory and addon jar already exist.
	 */
	protected abstract void beginProcess();
	
	/**
	 * Receives the URL text below the install directory and returns the location string used in
	 * online mode.
	 */
	protected abstract String onlinePath(String rest);
	
	/**
	 * The jars are already copied into the deploy directory and signed.
	 */
	protected abstract void processJarFiles(File[] jarFiles);
	
	protected abstract void processGUISpecLocation(String location);

	protected abstract void processConfigurationLocations(String[] locations);
	
	protected abstract void processXMLCatalogLocations(String[] locations);
	
	protected abstract void processFormatPluginClassNames(String[] classNames);
	
	protected abstract void processFOProcessorPluginClassNames(String[] classNames);
	
	protected abstract void processImageToolkitPluginClassNames(String[] classNames);
	
	protected abstract void endProcess();
	
	// Shared code -------------------------------------------------------

	protected static final boolean checkDname(String dname)
	{
		String s = dname;

		// An escaped comma is swapped for a placeholder character so the split below does not cut
		// the value; s is used only for checking.
		if (dname.indexOf("\\,") >= 0) {
			// Protect "\,".
			s = StringUtil.replaceAll(dname, "\\,", "\uE000");
		}
		
		int maxLevel = 0;		

		String[] fields = StringUtil.split(s, ',');

		for (int i = 0; i < fields.length; ++i) {
			String field = fields[i].trim();
			int eq = field.indexOf('=');

			// Rejects fields with no '=', an empty name ('=' first) or nothing after '=' ('='
			// last).
			if (eq <= 0 || eq >= field.length() - 1) {
				return false;
			}

			String name = field.substring(0, eq).trim();
			name = name.toUpperCase();
			String value = field.substring(eq + 1).trim();

			if (value.length() == 0) {
				return false;
			}
	
			final int CN = 1;
			final int OU = 2;
			final int O = 3;
			final int L = 4;
			final int S = 5;
			final int C = 6;
			int level;

			if ("CN".equals(name)) {
				level = CN;
				// Each level must exceed the previous one, so fields must follow the CN, OU, O, L,
				// S, C order and none may repeat, e.g. "CN=a,O=b" passes but "O=b,CN=a" and
				// "CN=a,CN=b" fail.
				if (level <= maxLevel) {
					return false;
				}
			} else if ("OU".equals(name)) {
				level = OU;
				if (level <= maxLevel) {
					return false;
				}
			} else if ("O".equals(name)) {
				level = O;
				if (level <= maxLevel) {
					return false;
				}
			} else if ("L".equals(name)) {
				level = L;
				if (level <= maxLevel) {
					return false;
				}
			} else if ("S".equals(name)) {
				level = S;
				if (level <= maxLevel) {
					return false;
				}
			} else if ("C".equals(name)) {
				level = C;
				if (level <= maxLevel) {
					return false;
				}
			} else {
				return false;
			}
			
			maxLevel = level;
		}
		
		// Any unknown field name has already returned false, so this is true once at least one
		// field was accepted.
		return (maxLevel > 0);
	}

	/**
	 * Describes the same field order that checkDname enforces.
	 */
	protected static final String dnameHelpString()
	{
		return "The syntax for distinguished names (dname) is:\n" +
			"CN=cName,OU=orgUnit,O=org,L=city,S=state,C=countryCode\n" +
			"\n" + 
			"where:\n" +
			"  cName - common name of a person, e.g., 'Susan Jones'\n" +
			"  orgUnit - department or division name, e.g., 'Purchasing'\n" +
			"  org - large organization name, e.g., 'ABCSystems\\, Inc.'\n" +
			"        (notice the '\\' used to protect the ',')\n" +
			"  city - city name, e.g., 'Palo Alto'\n" +
			"  state - state or province name, e.g., 'California'\n" +
			"  countryCode - two-letter country code, e.g., 'CH'\n" +
			"\n" + 
			"Each field must appear in the above order but\n" +
			"it is not necessary to specify all fields.";
	}

	/**
	 * Escapes each element for XML and joins them with ';'. For example {"a&b","c"} gives
	 * "a&amp;b;c", and an empty array gives "".
	 */
	protected static final String joinEscaped(String[] args)
	{
		StringBuffer buf = new StringBuffer();
		
		for (int i = 0; i < args.length; ++i) {
			if (i > 0) {
				buf.append(';');
			}
			
			buf.append(XMLUtil.escapeXML(args[i]));
		}
		
		return buf.toString();
	}
	
	// Variables ---------------------------------------------------------

	protected String toolName;
	protected String deployDirName;
	
	/**
	 * Keystore path passed to jarsigner; defaults to the generated test keystore in the deploy
	 * directory.
	 */
	protected String keystore;
	protected String storepass;
	protected String keypass;
	protected String defaultAlias;
	protected String alias;		
	protected String genkeyDname;
	
	/**
	 * When true, the addon jar is unpacked instead of signed and locations come from onlinePath
	 * instead of "addon:" strings.
	 */
	protected boolean online;
	protected boolean quiet;

	protected File appDir;
	protected File addonDir;
	protected File deployDir;
	protected File addonJarFile;
	
	/**
	 * Typed empty arrays for the toArray calls that turn the raw lists into String[] and File[].
	 */
	protected static final String[] NO_STRINGS = new String[0];
	protected static final File[] NO_FILES = new File[0];
	
	protected static final String TITLE = "ObdeLio XML Editor Professional Edition V3.0p1";
}
