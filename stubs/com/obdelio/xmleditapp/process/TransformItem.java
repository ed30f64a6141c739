// Stand-in for the editor's TransformItem: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runs an XSLT style sheet on the document and writes the result to the file or URL named by
 * "to", in which %0 to %9 stand for the arguments.
 */
public class TransformItem extends ProcessCommandItem {
    private final URL baseURL;
    private String styleSheet;
    private final String to;
    private String[] parameters;

    /**
     * styleSheet is relative to baseURL, the location of the configuration. parameters holds
     * name/value pairs.
     */
    public TransformItem(URL baseURL, String styleSheet, String to, String[] parameters) {
        this.baseURL = baseURL;
        this.styleSheet = styleSheet;
        this.to = to;
        this.parameters = parameters;
    }

    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public String execute(Document doc, String[] arguments, final Console console) {
        String out = to;
        for (int i = 0; i < arguments.length && i < 10; ++i) {
            out = out.replace("%" + i, arguments[i]);
        }

        File outFile;
        try {
            outFile = FileUtil.urlToFile(new URL(out));
        } catch (MalformedURLException e) {
            outFile = new File(out);
        }

        try {
            URL styleSheetURL = new URL(baseURL, styleSheet);
            console.showMessage("transforming '" + doc.getURL() + "' using '" +
                                styleSheetURL + "' to '" + outFile + "'", 0);

            ErrorListener listener = new ErrorListener() {
                public void warning(TransformerException e) {
                    console.showMessage(e.getMessageAndLocation(), 1);
                }

                public void error(TransformerException e) {
                    console.showMessage(e.getMessageAndLocation(), 2);
                }

                public void fatalError(TransformerException e) throws TransformerException {
                    console.showMessage(e.getMessageAndLocation(), 2);
                    throw e;
                }
            };

            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setErrorListener(listener);
            Transformer transformer =
                factory.newTransformer(new StreamSource(styleSheetURL.toExternalForm()));
            transformer.setErrorListener(listener);
            for (int i = 0; i + 1 < parameters.length; i += 2) {
                transformer.setParameter(parameters[i], parameters[i + 1]);
            }

            transformer.transform(new DOMSource(doc.getDOM(), doc.getURL().toExternalForm()),
                                  new StreamResult(outFile));
            return null;
        } catch (Exception e) {
            return "cannot transform '" + doc.getURL() + "' using '" + styleSheet + "': " +
                MiscUtil.reason(e);
        }
    }
}
