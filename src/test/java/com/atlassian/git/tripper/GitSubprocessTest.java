/*
 * Runs each Git call against real repositories built in a temporary folder with the git command
 * line, then checks the result against what the git CLI reports for the same repository. setUp
 * gives every test a fresh repository on branch main that already has one commit, and a Git opened
 * on it. The private run and git helpers call the CLI directly, so the repository state is set up
 * without going through the code under test. RecordingProcessBuilder sits between GitSubprocess
 * and ProcessBuilder.New() to record the exact argument lists it sends to git.
 */
package com.atlassian.git.tripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.git.tripper.internal.proc.Process;
import com.atlassian.git.tripper.internal.proc.ProcessBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each call of Git.open against throw-away repositories made with the git CLI.
 */
public class GitSubprocessTest {
    /**
     * The rule gives each test its own empty folder and removes it afterwards, so repositories
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repo;
    private Git git;

    @Before
    public void setUp() throws Exception {
        // Uses the canonical root so that paths which tests compare, such as the admin
        // directories, match the form git reports.
        repo = new File(tmp.getRoot().getCanonicalFile(), "repo");
        run(tmp.getRoot(), "init", "-q", "-b", "main", repo.getPath());
        // A commit fails without a configured identity, so name and email are set before the first
        // commit.
        run(repo, "config", "user.name", "Tester");
        run(repo, "config", "user.email", "tester@example.com");
        // The first commit gives HEAD a commit to resolve, which revParse, push and the merge-base
        // test all depend on.
        commitFile("base.txt", "base\n", "base");
        git = Git.open(repo.getPath());
    }

    @Test
    public void statusSortsPathsIntoStagedSets() throws Exception {
        commitFile("mm.txt", "1\n", "mm");
        commitFile("wt.txt", "1\n", "wt");
        write("new.txt", "new\n");
        // mm.txt is staged at "2" and then changed again to "3", so its index and worktree columns
        // both differ, making it partially staged.
        write("mm.txt", "2\n");
        run(repo, "add", "new.txt", "mm.txt");
        write("mm.txt", "3\n");
        write("wt.txt", "2\n");
        write("untracked.txt", "u\n");
        // The doubled spaces and the non-ASCII letter check that the path comes back exactly as
        // written.
        write("two  spaces \u00e9.txt", "u\n");
        // git mv makes a staged rename, and only the new name, moved.txt, is expected in the fully
        // staged set.
        run(repo, "mv", "base.txt", "moved.txt");

        Status status = git.status();
        assertEquals(ImmutableSet.of("new.txt", "moved.txt"), status.fullyStaged());
        assertEquals(ImmutableSet.of("mm.txt"), status.partiallyStaged());
        assertEquals(ImmutableSet.of("wt.txt", "untracked.txt", "two  spaces \u00e9.txt"), status.notStaged());
        // staged() is the union of the fully and partially staged sets.
        assertEquals(ImmutableSet.of("new.txt", "moved.txt", "mm.txt"), status.staged());
    }

    @Test
    public void adminDirsOfLinkedWorktree() throws Exception {
        File worktree = addWorktree();
        Git linked = Git.open(worktree.getPath());
        File dotGit = new File(repo, ".git");

        // A linked worktree keeps its own admin directory under the main .git/worktrees, named
        // after its folder "wt", while globalAdminDir is the main .git.
        assertEquals(new File(dotGit, "worktrees/wt").getCanonicalFile(), linked.adminDir().getCanonicalFile());
        assertEquals(dotGit.getCanonicalFile(), linked.globalAdminDir().getCanonicalFile());
    }

    @Test
    public void localBranchAndUpstream() throws Exception {
        addRemote();
        // The -u flag sets origin/main as upstream, which remoteBranch reports.
        run(repo, "push", "-q", "-u", "origin", "main");

        assertEquals("main", git.localBranch());
        assertEquals(Optional.of("origin/main"), git.remoteBranch());
    }

    @Test
    public void currentlyMergingWhileMergeStopsOnConflict() throws Exception {
        File worktree = addWorktree();
        run(repo, "checkout", "-q", "-b", "side");
        commitFile("base.txt", "side\n", "side");
        run(repo, "checkout", "-q", "main");
        commitFile("base.txt", "main\n", "main");
        assertFalse(git.currentlyMerging());

        // Both branches changed base.txt differently since the shared base commit, so the merge
        // conflicts and git exits with 1.
        runExpectingFailure(repo, "merge", "side");
        assertTrue(git.currentlyMerging());
        // The linked worktree shares the repository but not the merge in progress, so it reports
        // false.
        assertFalse(Git.open(worktree.getPath()).currentlyMerging());

        run(repo, "merge", "--abort");
        assertFalse(git.currentlyMerging());
    }

    @Test
    public void addNamedPathsThenAll() throws Exception {
        write("a.txt", "a\n");
        write("b.txt", "b\n");
        git.add(ImmutableSet.of("a.txt"));
        assertEquals(ImmutableSet.of("a.txt"), git.status().staged());
        assertEquals(ImmutableSet.of("b.txt"), git.status().notStaged());

        // The deletion of a tracked file is staged by addAll together with the untracked b.txt.
        Files.delete(new File(repo, "base.txt").toPath());
        git.addAll();
        assertEquals(ImmutableSet.of("a.txt", "b.txt", "base.txt"), git.status().fullyStaged());
        assertTrue(git.status().notStaged().isEmpty());
    }

    @Test
    public void commitMovesHead() throws Exception {
        String before = run(repo, "rev-parse", "HEAD");
        write("a.txt", "a\n");
        git.add(ImmutableSet.of("a.txt"));
        git.commit("add a");

        String after = run(repo, "rev-parse", "HEAD");
        assertNotEquals(before, after);
        // run trims the trailing newline, so the CLI hash can be compared with getHash directly.
        assertEquals(after, git.revParse("HEAD").getHash());
        assertEquals("add a", run(repo, "log", "-1", "--format=%s"));
    }

    @Test
    public void pushUpdatesRemoteBranch() throws Exception {
        File bare = addRemote();
        // Pushes with remote and branch named explicitly, before any upstream exists.
        git.push("origin", "main");
        assertEquals(run(repo, "rev-parse", "HEAD"), run(bare, "rev-parse", "main"));

        // Sets the upstream so that the argument-less push() has a target.
        run(repo, "branch", "-q", "-u", "origin/main");
        commitFile("next.txt", "n\n", "next");
        git.push();
        assertEquals(run(repo, "rev-parse", "HEAD"), run(bare, "rev-parse", "main"));
    }

    @Test
    public void revParseAndMergeBase() throws Exception {
        String fork = run(repo, "rev-parse", "HEAD");
        Commit head = git.revParse("HEAD");
        // The format yields the commit hash and the committer time in Unix seconds, which is the
        // same pair of values Commit exposes.
        assertEquals(run(repo, "log", "-1", "--format=%H/%ct"),
                head.getHash() + "/" + head.getCommitTime().getEpochSecond());
        // main is checked out, so it resolves to the same commit as HEAD, and the two Commit
        // values must be equal.
        assertEquals(head, git.revParse("main"));

        run(repo, "checkout", "-q", "-b", "side");
        commitFile("side.txt", "s\n", "side");
        run(repo, "checkout", "-q", "main");
        commitFile("main.txt", "m\n", "main");
        // After one commit on each branch, their newest common ancestor is the commit recorded
        // before branching.
        assertEquals(fork, git.mergeBase(ImmutableList.of("main", "side")).getHash());
    }

    @Test
    public void gitCallsRunThroughSuppliedProcessBuilders() {
        List<List<String>> commands = Lists.newArrayList();
        Git recorded = new GitSubprocess(repo.getPath(), () -> new RecordingProcessBuilder(commands)) {
        };

        assertEquals("main", recorded.localBranch());
        assertTrue(recorded.status().staged().isEmpty());
        // Records the exact argv of each git call, in call order.
        assertEquals(ImmutableList.of(
                ImmutableList.of("git", "rev-parse", "--abbrev-ref", "HEAD"),
                ImmutableList.of("git", "status", "--porcelain")), commands);
    }

    @Test
    public void gitFailuresCarryGitsMessage() {
        try {
            git.revParse("no-such-revision");
            fail();
        } catch (UncheckedIOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Needed a single revision"));
        }
        try {
            git.remoteBranch();
            fail();
        } catch (UncheckedIOException e) {
            // Both messages come from git's own error output, which must reach the exception
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains("no upstream"));
        }
    }

    /** Hands on to ProcessBuilder.New() and notes each command it is given. */
    private static class RecordingProcessBuilder implements ProcessBuilder {
        private final List<List<String>> commands;
        /**
         * Each builder call returns a ProcessBuilder, and the delegate is reassigned to that
         * result so that later calls and start() act on it.
         */
        private ProcessBuilder delegate = ProcessBuilder.New();

        RecordingProcessBuilder(List<List<String>> commands) {
            this.commands = commands;
        }

        @Override
        public ProcessBuilder directory(File file) {
            delegate = delegate.directory(file);
            return this;
        }

        @Override
        public ProcessBuilder command(String... cmd) {
            // Routes varargs calls through the list overload so that they are recorded too.
            return command(ImmutableList.copyOf(cmd));
        }

        @Override
        public ProcessBuilder command(List<String> cmd) {
            commands.add(cmd);
            delegate = delegate.command(cmd);
            return this;
        }

        @Override
        public ProcessBuilder redirectErrorStream(boolean b) {
            delegate = delegate.redirectErrorStream(b);
            return this;
        }

        @Override
        public Process start() throws IOException {
            return delegate.start();
        }
    }

    private File addWorktree() throws Exception {
        File worktree = new File(repo.getParentFile(), "wt");
        // A new branch is needed because git refuses to check out main, already checked out in
        // repo, in a second worktree.
        run(repo, "worktree", "add", "-q", "-b", "other", worktree.getPath());
        return worktree;
    }

    private File addRemote() throws Exception {
        File bare = new File(repo.getParentFile(), "remote.git");
        // The bare repository is a sibling of repo and is registered as origin.
        run(repo.getParentFile(), "init", "-q", "--bare", bare.getPath());
        run(repo, "remote", "add", "origin", bare.getPath());
        return bare;
    }

    private void write(String path, String content) throws IOException {
        Files.write(new File(repo, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private void commitFile(String path, String content, String msg) throws Exception {
        write(path, content);
        run(repo, "add", path);
        run(repo, "commit", "-q", "-m", msg);
    }

    private static String run(File dir, String... args) throws Exception {
        return git(dir, 0, args);
    }

    private static void runExpectingFailure(File dir, String... args) throws Exception {
        git(dir, 1, args);
    }

    private static String git(File dir, int expectedExit, String... args) throws Exception {
        // Uses the JDK ProcessBuilder directly, independent of the builder under test, and merges
        // stderr into stdout so git's errors appear in the failure message.
        java.lang.Process p = new java.lang.ProcessBuilder(ImmutableList.<String>builder().add("git").add(args).build())
                .directory(dir)
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor, so a full pipe cannot block the process.
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8).trim();
        // The exit code must match exactly; runExpectingFailure therefore accepts only 1.
        assertEquals(out, expectedExit, p.waitFor());
        return out;
    }
}
