// Stand-in for the editor's Editor: the editor is the host program and is not rebuilt here.
package com.obdelio.xmleditapp.kit;

/**
 * A view of an opened document. The stand-in has no GUI: this is a type only.
 */
public interface Editor {
}
