/*
 * Starts sh or su, feeds it the command on standard input followed by exit, and collects stdout,
 * stderr and the exit code into a CommandResult. Each stream is read until it ends, so the call
 * blocks until the shell quits.
 */
package com.quanetia.palm.lib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs a shell command (as root through su when asked) and returns its exit code and output.
 */
public final class ShellUtils {

    private ShellUtils() {
    }

    /**
     * The result is -1 when the shell could not run; the messages are null unless wantMsg.
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean wantMsg) {
        int result = -1;
        String successMsg = null, errorMsg = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            OutputStream os = process.getOutputStream();
            // The trailing exit makes the shell quit after the command, and closing the stream
            // ends its input, so the reads below reach end of stream.
            os.write((command + "\nexit\n").getBytes());
            os.close();
            String out = read(process.getInputStream());
            String err = read(process.getErrorStream());
            // The shell's exit status; a bare exit passes on the status of the command before it.
            result = process.waitFor();
            if (wantMsg) {
                successMsg = out;
                errorMsg = err;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; result stays -1.
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg, errorMsg);
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                // readLine drops line breaks, so each line gets a newline back; non-empty output
                // therefore always ends with one.
                text.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
