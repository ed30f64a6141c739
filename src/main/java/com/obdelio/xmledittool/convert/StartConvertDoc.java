package com.obdelio.xmledittool.convert;

import com.obdelio.xmleditapp.start.Start;

public final class StartConvertDoc {
    /**
     * <p>Application's <code>main()</code> method.</p>
     *
     * @param args command-line arguments.
     */
    public static void main(String[] args) {
        // ConvertDoc is named by string and passed the raw arguments.
        new Start().start("com.obdelio.xmledittool.convert.ConvertDoc", args);
    }
}
