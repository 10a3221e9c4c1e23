/*
 * Delegates each setting to one java.lang.ProcessBuilder and wraps the started java.lang.Process
 * in ProcessImpl.
 */
package com.atlassian.git.tripper.internal.proc;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProcessBuilderImpl implements ProcessBuilder {

    private java.lang.ProcessBuilder builder;

    public ProcessBuilderImpl() {
        this.builder = new java.lang.ProcessBuilder();
    }

    private ProcessBuilderImpl(java.lang.ProcessBuilder builder) {
        this.builder = builder;
    }

    @Override
    public ProcessBuilder directory(File file) {
        // The JDK setter returns the same builder, so the new wrapper shares it with this one and
        // settings accumulate whichever wrapper is used next.
        return new ProcessBuilderImpl(builder.directory(file));
    }

    @Override
    public ProcessBuilder command(String... cmd) {
        return new ProcessBuilderImpl(builder.command(cmd));
    }

    @Override
    public ProcessBuilder command(List<String> cmd) {
        return new ProcessBuilderImpl(builder.command(cmd));
    }

    @Override
    public ProcessBuilder redirectErrorStream(boolean redirect) {
        return new ProcessBuilderImpl(builder.redirectErrorStream(redirect));
    }

    @Override
    public Process start() throws IOException {
        // Launches with every setting applied so far to the shared builder; an IOException from
        // the JDK propagates unchanged.
        return new ProcessImpl(builder.start());
    }

}
