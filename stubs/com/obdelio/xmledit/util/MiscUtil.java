// Stand-in for the editor's MiscUtil: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.util;

public final class MiscUtil {
    private MiscUtil() {}

    /**
     * The message of the throwable, else its class name.
     */
    public static String reason(Throwable throwable) {
        String message = throwable.getMessage();
        return (message != null) ? message : throwable.getClass().getName();
    }
}
