// Stand-in for the editor's Commands: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

import java.util.HashMap;

/**
 * The commands of the application, by name.
 */
public final class Commands {
    private static final HashMap commands = new HashMap();

    private Commands() {}

    public static void register(String name, Command command) {
        commands.put(name, command);
    }

    public static Command getCommand(String name) {
        return (Command) commands.get(name);
    }
}
