// Stand-in for the editor's ProcessCommandItem: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

/**
 * A step of a process command.
 */
public abstract class ProcessCommandItem {
    /**
     * Returns null on success, else the error message.
     */
    public abstract String execute(Document doc, String[] arguments, Console console);
}
