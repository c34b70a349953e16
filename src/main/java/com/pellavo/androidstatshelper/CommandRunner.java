/*
 * Runs a shell command through sh -c and returns its standard output as a string, with standard
 * error thrown away. The command is fixed when the object is built, and each Exec call starts a
 * new process.
 */
package com.pellavo.androidstatshelper;

import com.xd.sdk.common.utils.XDLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Runs one shell command and gives back what it printed. */
public class CommandRunner {

    private final String TAG = "[Info] CommandRunner";
    private final String command;

    public CommandRunner(String command) {
        this.command = command;
    }

    /** The command's standard output, or "" when it cannot be run. */
    public String Exec() {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = process.getInputStream()) {
                byte[] temp = new byte[4096];
                int i;
                // read returns -1 at end of stream, which ends the loop. Output is gathered in
                // chunks of up to 4096 bytes.
                while ((i = is.read(temp)) > 0) {
                    out.write(temp, 0, i);
                }
            }
            // The exit status is never checked, so a command that fails still returns whatever it
            // printed. toString decodes the bytes with the platform default charset.
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            XDLogger.d(TAG, "Cannot run " + command + ": " + e);
            return "";
        }
    }
}
