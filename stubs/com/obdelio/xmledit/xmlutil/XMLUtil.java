// Stand-in for the editor's XMLUtil: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.xmlutil;

public final class XMLUtil {
    private XMLUtil() {}

    /**
     * Escapes '&amp;', '&lt;', '&gt;' and '"'.
     */
    public static String escapeXML(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
            case '&': buffer.append("&amp;"); break;
            case '<': buffer.append("&lt;"); break;
            case '>': buffer.append("&gt;"); break;
            case '"': buffer.append("&quot;"); break;
            default: buffer.append(c); break;
            }
        }
        return buffer.toString();
    }
}
