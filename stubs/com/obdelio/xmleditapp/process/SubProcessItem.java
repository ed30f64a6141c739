// Stand-in for the editor's SubProcessItem: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.Console;

/**
 * Runs another process command with the same document and arguments.
 */
public class SubProcessItem extends ProcessCommandItem {
    private final String commandName;

    public SubProcessItem(String commandName) {
        this.commandName = commandName;
    }

    public String getCommandName() {
        return commandName;
    }

    public String execute(Document doc, String[] arguments, Console console) {
        Command command = Commands.getCommand(commandName);
        if (!(command instanceof ProcessCommand)) {
            return "process command '" + commandName + "' not found";
        }
        return ((ProcessCommand) command).execute(doc, arguments, console);
    }
}
