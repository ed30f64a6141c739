// Stand-in for the editor's OpenedDocument: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.InputStream;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A document opened by the application. A failure is shown through App.showStatus.
 */
public class OpenedDocument {
    private final App app;
    private Document document;

    public OpenedDocument(App app) {
        this.app = app;
    }

    /**
     * Returns true when the URL can be read.
     */
    public boolean opening(URL url) {
        try (InputStream in = url.openStream()) {
            return true;
        } catch (Exception e) {
            app.showStatus("cannot read '" + url + "': " + MiscUtil.reason(e));
            return false;
        }
    }

    /**
     * Parses the document and adds it to the application.
     */
    public boolean open(URL url) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = new Document(
                factory.newDocumentBuilder().parse(url.toExternalForm()), url);
        } catch (Exception e) {
            app.showStatus("cannot parse '" + url + "': " + MiscUtil.reason(e));
            return false;
        }

        app.addOpenedDocument(this);
        return true;
    }

    public Document getDocument() {
        return document;
    }
}
