// Stand-in for the editor's Command: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.gadget;

/**
 * The type of a command registered in Commands.
 */
public interface Command {
}
