/*
 * Runs an external command and returns everything it printed as one string. Output is read until
 * end of stream, so the call blocks until the process closes its output. The method is
 * synchronized, so one instance runs one command at a time. On any failure the error is printed
 * and not rethrown, and the caller gets an empty or partial string.
 */
package com.kk.zhubojie.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CommandRunner {
    public synchronized String runCommand(String[] command, String workingDir) throws IOException {
        String result = "";

        try {
            ProcessBuilder builder = new ProcessBuilder(command);

            if (workingDir != null)
                builder.directory(new File(workingDir));

            // Merging stderr into stdout lets one read loop collect both streams.
            builder.redirectErrorStream(true);

            Process process = builder.start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // Closing the child's stdin gives end-of-input to a command that reads it.
                process.getOutputStream().close();
                byte[] buffer = new byte[1024];
                int i = in.read(buffer);

                while (i != -1) {
                    output.write(buffer, 0, i);
                    i = in.read(buffer);
                }
            } finally {
                // Runs even if a read throws, so output read so far is still returned.
                result = output.toString();
                process.destroy();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
