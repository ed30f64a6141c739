// Stand-in for the editor's Console: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.util;

public interface Console {
    /**
     * messageType is 0 for information, 1 for a warning and 2 for an error.
     */
    void showMessage(String message, int messageType);
}
