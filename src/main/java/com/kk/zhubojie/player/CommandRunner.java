package com.kk.zhubojie.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CommandRunner {
    /**
     * Runs one command at a time per instance, optionally in the given working directory. Errors
     * are merged into the output. Any failure is printed, and the call returns what was read so
     * far, or an empty string.
     */
    public synchronized String runCommand(String[] paramArrayOfString, String paramString) throws IOException {
        String str = "";

        try {
            ProcessBuilder localProcessBuilder = new ProcessBuilder(paramArrayOfString);

            if (paramString != null)
                localProcessBuilder.directory(new File(paramString));

            localProcessBuilder.redirectErrorStream(true);

            Process localProcess = localProcessBuilder.start();
            InputStream localInputStream = localProcess.getInputStream();
            ByteArrayOutputStream localOutput = new ByteArrayOutputStream();
            try {
                localProcess.getOutputStream().close();
                byte[] arrayOfByte = new byte[1024];
                int i = localInputStream.read(arrayOfByte);

                while (i != -1) {
                    localOutput.write(arrayOfByte, 0, i);
                    i = localInputStream.read(arrayOfByte);
                }
            } finally {
                str = localOutput.toString();
                localProcess.destroy();
                localInputStream.close();
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        return str;
    }
}
