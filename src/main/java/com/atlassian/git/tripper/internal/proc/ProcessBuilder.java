/*
 * Wraps process creation behind an interface, so callers configure a command and directory and
 * then start it to obtain a Process.
 */
package com.atlassian.git.tripper.internal.proc;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Simple abstraction to {@link java.lang.ProcessBuilder}
 */
public interface ProcessBuilder {

    /**
     * Each call returns a fresh implementation with its own underlying builder.
     */
    public static ProcessBuilder New() {
        return new ProcessBuilderImpl();
    }

    ProcessBuilder directory(File file);

    ProcessBuilder command(String... cmd);

    ProcessBuilder command(List<String> cmd);

    ProcessBuilder redirectErrorStream(boolean b);

    Process start() throws IOException;

}
