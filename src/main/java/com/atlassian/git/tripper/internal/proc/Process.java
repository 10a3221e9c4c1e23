package com.atlassian.git.tripper.internal.proc;

import java.io.InputStream;

/**
 * Simple abstraction to {@link java.lang.Process}
 */
public interface Process {

    /**
     * Blocks until the process exits, then returns its exit code.
     */
    int waitFor() throws InterruptedException;

    /**
     * Carries the process's stdout, plus stderr if redirectErrorStream(true) was set.
     */
    InputStream getInputStream();

}
