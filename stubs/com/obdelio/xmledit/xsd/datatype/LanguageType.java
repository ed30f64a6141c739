// Stand-in for the editor's LanguageType: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.xsd.datatype;

import java.util.Arrays;
import java.util.Locale;

public final class LanguageType {
    private LanguageType() {}

    /**
     * The ISO 639 language codes that the JDK knows.
     */
    public static final String[] LANGUAGE_LIST = Locale.getISOLanguages();

    public static boolean isKnownLanguage(String code) {
        return Arrays.asList(LANGUAGE_LIST).contains(code);
    }
}
