/*
 * Operations on one git working directory: reading status, locating admin directories, resolving
 * commits, staging, committing and pushing. open returns the subprocess-backed implementation
 * bound to the given directory, and every operation then acts on that directory.
 */
package com.atlassian.git.tripper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@SuppressWarnings("checkstyle:InterfaceIsType")
public interface Git extends AutoCloseable {
    static Git open(String workdir) throws IOException {
        return new GitSubprocess(workdir);
    }

    Status status();
    File adminDir();
    File globalAdminDir();
    Commit mergeBase(List<String> commits);
    Commit revParse(String revision);

    boolean currentlyMerging();
    String localBranch();
    Optional<String> remoteBranch();
    void add(Set<String> targets);
    void addAll();
    void commit(String msg);
    void push();
    void push(String remote, String branch);
}
