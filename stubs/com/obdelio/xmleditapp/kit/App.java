// Stand-in for the editor's App: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.process.ProcessCommand;
import com.obdelio.xmleditapp.process.ProcessCommandItem;
import com.obdelio.xmleditapp.process.SubProcessItem;
import com.obdelio.xmleditapp.process.TransformItem;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The application. Start creates it with the results of the scan of the addon directory, then
 * calls initialize().
 */
public abstract class App {
    protected boolean initialized;
    protected File userPreferencesDirectory;
    protected String[] commandLineArguments;
    protected URL[] configurationURLs;
    protected URL[] xmlCatalogURLs;
    protected URL[] dictionaryURLs;
    protected String[] formatPluginClassNames;
    protected String[] foProcessorPluginClassNames;
    protected String[] imageToolkitPluginClassNames;

    private final String[] startErrors;

    public App() {
        this(new HashMap());
    }

    public App(HashMap options) {
        File dir = new File(System.getProperty("user.home"), ".xxe");
        userPreferencesDirectory = dir.isDirectory() ? dir : null;

        startErrors = (String[]) option(options, "startErrors", new String[0]);
        commandLineArguments =
            (String[]) option(options, "commandLineArguments", new String[0]);
        configurationURLs = (URL[]) option(options, "configurations", new URL[0]);
        xmlCatalogURLs = (URL[]) option(options, "xmlCatalogs", new URL[0]);
        dictionaryURLs = (URL[]) option(options, "dictionaries", new URL[0]);
        formatPluginClassNames =
            (String[]) option(options, "formatPluginClassNames", new String[0]);
        foProcessorPluginClassNames =
            (String[]) option(options, "foProcessorPluginClassNames", new String[0]);
        imageToolkitPluginClassNames =
            (String[]) option(options, "imageToolkitPluginClassNames", new String[0]);
    }

    private static Object option(HashMap options, String key, Object defaultValue) {
        Object value = options.get(key);
        return (value != null) ? value : defaultValue;
    }

    public void initialize() {
        doInitialize();
        initialized = true;
    }

    protected void doInitialize1(HashMap options, HashMap errors) {
        loadPreferences();
    }

    /**
     * Loads every configuration, registering its process commands. The errors of a
     * configuration are put in configErrors, an ArrayList of messages under its URL.
     */
    protected void doInitialize2(HashMap options, HashMap configErrors) {
        for (int i = 0; i < configurationURLs.length; ++i) {
            ArrayList messages = new ArrayList();
            loadConfiguration(configurationURLs[i], messages);
            if (!messages.isEmpty()) {
                configErrors.put(configurationURLs[i], messages);
            }
        }

        HashMap guiErrors = new HashMap();
        createGUI(guiErrors);

        if (startErrors.length > 0 || !guiErrors.isEmpty() || !configErrors.isEmpty()) {
            showConfigErrors(startErrors, guiErrors, new HashMap(), configErrors);
        }
    }

    private static void loadConfiguration(URL url, ArrayList messages) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(url.toExternalForm())
                .getDocumentElement();
        } catch (Exception e) {
            messages.add(MiscUtil.reason(e));
            return;
        }

        for (Node command = root.getFirstChild(); command != null;
             command = command.getNextSibling()) {
            if ("command".equals(command.getLocalName())) {
                String name = ((Element) command).getAttribute("name");
                for (Node process = command.getFirstChild(); process != null;
                     process = process.getNextSibling()) {
                    if ("process".equals(process.getLocalName())) {
                        Commands.register(name, loadProcess(name, process, url, messages));
                    }
                }
            }
        }
    }

    /**
     * A process holds &lt;transform stylesheet="S" to="T"&gt; elements, with their
     * &lt;parameter name="P"&gt;V&lt;/parameter&gt; children, and &lt;subProcess name="N"/&gt;
     * elements. Any other element is an error.
     */
    private static ProcessCommand loadProcess(String name, Node process, URL url,
                                              ArrayList messages) {
        ArrayList items = new ArrayList();

        for (Node item = process.getFirstChild(); item != null; item = item.getNextSibling()) {
            if (!(item instanceof Element)) {
                continue;
            }
            Element element = (Element) item;

            if ("transform".equals(element.getLocalName())) {
                ArrayList parameters = new ArrayList();
                for (Node parameter = element.getFirstChild(); parameter != null;
                     parameter = parameter.getNextSibling()) {
                    if ("parameter".equals(parameter.getLocalName())) {
                        parameters.add(((Element) parameter).getAttribute("name"));
                        parameters.add(parameter.getTextContent());
                    }
                }
                items.add(new TransformItem(url, element.getAttribute("stylesheet"),
                                            element.getAttribute("to"),
                                            (String[]) parameters.toArray(new String[0])));
            } else if ("subProcess".equals(element.getLocalName())) {
                items.add(new SubProcessItem(element.getAttribute("name")));
            } else {
                messages.add("command '" + name + "': unknown element <" +
                             element.getTagName() + "> in <process>");
            }
        }

        return new ProcessCommand(
            (ProcessCommandItem[]) items.toArray(new ProcessCommandItem[0]));
    }

    public OpenedDocument createOpenedDocument() {
        return new OpenedDocument(this);
    }

    public void showStatus(String message) {
        doShowStatus(message);
    }

    protected abstract void doInitialize();

    protected abstract Preferences loadPreferences();

    protected abstract void createGUI(HashMap errors);

    protected abstract void showConfigErrors(String[] startErrors, HashMap guiErrors,
                                             HashMap pluginErrors, HashMap configErrors);

    protected abstract void doShowStatus(String message);

    public abstract void addOpenedDocument(OpenedDocument odoc);

    public abstract void removeOpenedDocument(OpenedDocument odoc);

    public abstract OpenedDocument[] getOpenedDocuments();

    public abstract void addEditor(Editor editor, Object viewPart);

    public abstract void removeEditor(Editor editor);

    public abstract Editor[] getEditors();

    public abstract void setActiveEditor(Editor editor);

    public abstract Editor getActiveEditor();

    public abstract Component getDialogParent();

    public abstract void waitCursor(boolean on);
}
