// Stand-in for the editor's ProcessCommand: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.Console;

/**
 * A command that runs its items in order on a document.
 */
public class ProcessCommand implements Command {
    private final ProcessCommandItem[] items;

    public ProcessCommand(ProcessCommandItem[] items) {
        this.items = items;
    }

    public ProcessCommandItem[] getItems() {
        return items;
    }

    /**
     * arguments are the values of %0, %1, ... Returns null on success, else the error message
     * of the first item that failed.
     */
    public String execute(Document doc, String[] arguments, Console console) {
        for (int i = 0; i < items.length; ++i) {
            String error = items[i].execute(doc, arguments, console);
            if (error != null) {
                return error;
            }
        }
        return null;
    }
}
