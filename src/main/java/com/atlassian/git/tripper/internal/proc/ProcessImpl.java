/*
 * Forwards waiting and output reading to a wrapped java.lang.Process.
 */
package com.atlassian.git.tripper.internal.proc;

import java.io.InputStream;

/**
 * Simple abstraction to {@link java.lang.Process}
 */
public class ProcessImpl implements Process {

    private final java.lang.Process p;

    public ProcessImpl(java.lang.Process p) {
        this.p = p;
    }

    @Override
    public int waitFor() throws InterruptedException {
        // Blocks until the process exits and returns its exit code.
        return p.waitFor();
    }

    @Override
    public InputStream getInputStream() {
        // Supplies the process's standard output, which includes its error output when
        // redirectErrorStream(true) was set.
        return p.getInputStream();
    }
}
