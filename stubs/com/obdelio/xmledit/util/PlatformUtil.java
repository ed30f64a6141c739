// Stand-in for the editor's PlatformUtil: the editor is the host program and is not rebuilt here.
package com.obdelio.xmledit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PlatformUtil {
    private PlatformUtil() {}

    /**
     * Runs the command line through the platform shell. Its standard output goes to output[0],
     * its standard error to output[1]; the exit status is returned.
     */
    public static int shellExec(String command, String[] output)
        throws IOException, InterruptedException {
        String[] shell = System.getProperty("os.name").startsWith("Windows") ?
            new String[] { "cmd.exe", "/c", command } :
            new String[] { "/bin/sh", "-c", command };

        Process process = Runtime.getRuntime().exec(shell);
        process.getOutputStream().close();

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(process.getInputStream(), out);
        errReader.join();

        output[0] = out.toString();
        output[1] = err.toString();
        return process.waitFor();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try {
            in.transferTo(out);
        } catch (IOException ignored) {
            // The process has gone: what was read is kept.
        }
    }
}
