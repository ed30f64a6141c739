// Stand-in for the editor's Document: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.doc;

import java.net.URL;

/**
 * A parsed document: its DOM and the URL it was read from.
 */
public class Document {
    private final org.w3c.dom.Document dom;
    private final URL url;

    public Document(org.w3c.dom.Document dom, URL url) {
        this.dom = dom;
        this.url = url;
    }

    public org.w3c.dom.Document getDOM() {
        return dom;
    }

    public URL getURL() {
        return url;
    }
}
