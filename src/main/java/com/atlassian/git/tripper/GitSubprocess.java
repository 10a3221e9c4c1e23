/*
 * Implements Git by running the git command-line tool as a child process in a fixed working
 * directory and parsing its text output. Every operation goes through invokeGit, which prepends
 * "git", starts the process from the injected builder supplier with stderr merged into stdout,
 * reads all output and splits it into UTF-8 lines. status parses porcelain lines through
 * GitPathStatus. mergeBase and revParse first resolve a hash and then call getCommit, which runs
 * git show with a newline-delimited format to read the hash and the committer time. Instances hold
 * no mutable state, so calls need no set order.
 */
package com.atlassian.git.tripper;

import com.atlassian.git.tripper.internal.proc.Process;
import com.atlassian.git.tripper.internal.proc.ProcessBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

public class GitSubprocess implements Git {
    /**
     * Every git command runs in this directory, and currentlyMerging also resolves a relative
     * admin directory against it.
     */
    private final String workdir;
    /**
     * A fresh builder is obtained for each git invocation.
     */
    private final Supplier<ProcessBuilder> newProcessBuilder;
    private static final String ARROW_SEPERATOR = " -> ";

    public GitSubprocess(String workdir) {
        this.workdir = workdir;
        this.newProcessBuilder = ProcessBuilder::New;
    }

    /**
     * Lets callers substitute their own source of process builders.
     */
    protected GitSubprocess(String workdir, Supplier<ProcessBuilder> newProcessBuilder) {
        this.workdir = workdir;
        this.newProcessBuilder = newProcessBuilder;
    }

    /**
     * Fetches the current status about the git repository.
     */
    @Override
    public Status status() throws UncheckedIOException {
        // Porcelain output gives one "XY PATH" line per changed path, and a clean tree yields no
        // lines and so an empty Status.
        List<String> lines = invokeGit("status", "--porcelain");

        // A malformed line makes fromString throw, which aborts the whole status call.
        List<GitPathStatus> statuses = lines.stream().map(GitPathStatus::fromString).collect(Collectors.toList());

        // Every path lands in exactly one of fullyStaged, partiallyStaged and notStaged. Fully and
        // partially staged cannot both hold, since one needs an UNMODIFIED work tree and the other
        // excludes it, and the third filter takes the rest. staged holds the first two together.
        return ImmutableStatus.builder()
                // Fully Staged
                .addAllFullyStaged(statuses.stream()
                        .filter(GitPathStatus::isFullyStaged)
                        .map(GitPathStatus::getPath)
                        .collect(Collectors.toList()))
                // Partially Staged
                .addAllPartiallyStaged(statuses.stream()
                        .filter(GitPathStatus::isPartiallyStaged)
                        .map(GitPathStatus::getPath)
                        .collect(Collectors.toList()))
                // Not Staged
                .addAllNotStaged(statuses.stream()
                        .filter(p -> !p.isFullyStaged() && !p.isPartiallyStaged())
                        .map(GitPathStatus::getPath)
                        .collect(Collectors.toList()))
                // Staged
                .addAllStaged(statuses.stream()
                        .filter(p -> p.isFullyStaged() || p.isPartiallyStaged())
                        .map(GitPathStatus::getPath)
                        .collect(Collectors.toList()))
                .build();
    }

    @Override
    public void add(Set<String> targets) throws UncheckedIOException {
        // A mutable list is needed because the targets are appended after "add", in the set's
        // iteration order.
        List<String> args = Lists.newArrayList();
        args.add("add");
        targets.forEach(args::add);
        invokeGit(args);
    }

    @Override
    public File adminDir() throws UncheckedIOException {
        // --git-dir may print a path relative to the working directory; currentlyMerging handles
        // that case.
        List<String> args = ImmutableList.of("rev-parse", "--git-dir");
        return new File(procWithSingleLineOutput(args));
    }

    @Override
    public File globalAdminDir() throws UncheckedIOException {
        // --git-common-dir names the directory shared by all linked work trees, which differs from
        // --git-dir inside a linked work tree.
        List<String> args = ImmutableList.of("rev-parse", "--git-common-dir");
        return new File(procWithSingleLineOutput(args));
    }

    @Override
    public String localBranch() throws UncheckedIOException {
        // On a detached HEAD git prints "HEAD" here rather than a branch name.
        List<String> args = ImmutableList.of("rev-parse", "--abbrev-ref", "HEAD");
        return procWithSingleLineOutput(args);
    }

    @Override
    public Optional<String> remoteBranch() throws UncheckedIOException {
        // With no upstream configured git exits non-zero, so invokeGit throws; the Optional is
        // empty only when git succeeds without printing anything.
        List<String> args = ImmutableList.of("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}");
        return procWithOptionalLineOutput(args);
    }

    @Override
    public boolean currentlyMerging() throws UncheckedIOException {
        File dotGit = adminDir();
        // git prints a relative admin directory at a work tree's top, relative to workdir.
        if (!dotGit.isAbsolute()) {
            dotGit = new File(workdir, dotGit.getPath());
        }
        // git keeps MERGE_HEAD in the admin directory only while a merge is in progress.
        File mergeHead = new File(dotGit.getAbsolutePath() + "/MERGE_HEAD");
        return mergeHead.exists();
    }

    @Override
    public void addAll() throws UncheckedIOException {
        // -A stages new, modified and deleted files across the whole work tree.
        List<String> args = ImmutableList.of("add", "-A");
        invokeGit(args);
    }

    @Override
    public void commit(String msg) throws UncheckedIOException {
        // If git commit exits non-zero, for example because nothing is staged, this throws
        // UncheckedIOException.
        List<String> args = ImmutableList.of("commit", "-m", msg);
        invokeGit(args);
    }

    @Override
    public void push() throws UncheckedIOException {
        // Uses git's configured default remote and branch.
        List<String> args = ImmutableList.of("push");
        invokeGit(args);
    }

    @Override
    public void push(String remote, String branch) throws UncheckedIOException {
        List<String> args = ImmutableList.of("push", remote, branch);
        invokeGit(args);
    }

    @Override
    public Commit mergeBase(List<String> commits) {
        /*
         * Given commits, find the common ancestor between them.
         */
        List<String> lines = invokeGit(ImmutableList.<String>builder()
                .add("merge-base")
                .addAll(commits)
                .build());
        // When the commits share no ancestor, git exits non-zero and invokeGit throws before this
        // line is reached.
        String hash = lines.get(0);
        return getCommit(hash);
    }

    public Commit getCommit(String hash) throws UncheckedIOException {
        // The order fixes the output layout: the first line is the hash and the second is the
        // timestamp.
        List<GitLogFormatPlaceholder> placeholders = ImmutableList.of(
                GitLogFormatPlaceholder.COMMIT_HASH,
                GitLogFormatPlaceholder.COMMITTER_DATE_UNIX_TIMESTAMP);

        // This renders as %H%n%ct, so git prints the hash and the committer Unix time on separate
        // lines.
        GitLogFormatString logFormat = ImmutableGitLogFormatString.builder()
                .delimiter(GitLogFormatPlaceholder.NEWLINE.toString())
                .addAllPlaceholders(placeholders)
                .build();

        // --no-patch suppresses the diff, so the output holds only the formatted lines.
        List<String> lines = invokeGit("show",
                "--no-patch",
                "--format=" + logFormat,
                hash);

        // Any other line count is rejected, including extra text merged in from stderr.
        if (lines.size() != placeholders.size()) {
            throw new RuntimeException(
                    "`git show` did not return " + placeholders.size() + " lines:\n" +
                            String.join("\n", lines));
        }

        // %ct is whole epoch seconds, parsed as an int; for example "1500000000" becomes
        // Instant.ofEpochSecond(1500000000).
        return ImmutableCommit.builder()
                .hash(lines.get(0))
                .commitTime(Instant.ofEpochSecond(Integer.parseInt(lines.get(1))))
                .build();
    }

    @Override
    public Commit revParse(String revision) {
        // --verify makes git fail unless the revision resolves to a single object, so the first
        // line is a full hash, which is then looked up again through getCommit.
        List<String> lines = invokeGit("rev-parse", "--verify", revision);
        return getCommit(lines.get(0));
    }

    private Optional<String> procWithOptionalLineOutput(List<String> args) throws UncheckedIOException {
        // Only the first output line is kept, and no output gives an empty Optional.
        return invokeGit(args).stream().findFirst();
    }

    private String procWithSingleLineOutput(List<String> args) throws UncheckedIOException {
        // Optional.get throws NoSuchElementException when git succeeds but prints nothing.
        return procWithOptionalLineOutput(args).get();
    }

    @SuppressWarnings("UnstableApiUsage")
    protected List<String> invokeGit(List<String> arguments) throws UncheckedIOException {
        // Callers pass only the subcommand and its arguments, because the executable name is
        // prepended here.
        List<String> gitCommand = ImmutableList.<String>builder()
                .add("git")
                .addAll(arguments)
                .build();

        try {
            Process p = proc()
                    .command(gitCommand)
                    .start();
            // All output is read before waitFor, so the child cannot stall on a full pipe while
            // this thread waits.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(p.getInputStream(), baos);
            int returnCode = p.waitFor();
            // On a non-zero exit, the captured output, which includes stderr, becomes the
            // exception message.
            if (returnCode != 0) {
                throw new IOException(new String(baos.toByteArray(), StandardCharsets.UTF_8));
            }
            // Splits the buffered output into lines without their terminators.
            return IOUtils.readLines(new ByteArrayInputStream(baos.toByteArray()), StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            // An interruption while waiting reaches callers as an unchecked RuntimeException.
            throw new RuntimeException("Interrupted.");
        } catch (IOException e) {
            // Start-up failures, read failures and non-zero exits all reach callers as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    protected List<String> invokeGit(String... arguments) throws UncheckedIOException {
        // Convenience overload that wraps the varargs as a list.
        return invokeGit(Arrays.asList(arguments));
    }

    private ProcessBuilder proc() {
        // Each call gets a new builder pinned to workdir, with stderr merged into stdout so that
        // error text lands in the captured output.
        return newProcessBuilder.get()
                .directory(new File(workdir))
                .redirectErrorStream(true);
    }

	/**
	 * Nothing stays open between calls, so close has no work to do.
	 */
	@Override
	public void close() throws Exception {		
	}
}
