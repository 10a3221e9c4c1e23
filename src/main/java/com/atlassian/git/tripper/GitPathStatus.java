package com.atlassian.git.tripper;

import com.google.common.base.Splitter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

public class GitPathStatus {
    private final GitStatusCode indexStatus;
    private final GitStatusCode workTreeStatus;
    private final String path;
    private final Optional<String> renamedPath;

    public GitPathStatus(GitStatusCode indexStatus, GitStatusCode workTreeStatus, String path, Optional<String> renamedPath) {
        this.indexStatus = indexStatus;
        this.workTreeStatus = workTreeStatus;
        this.path = path;
        this.renamedPath = renamedPath;
    }

    /**
     * True when the change is recorded in the index and the work tree adds nothing beyond it.
     */
    public boolean isFullyStaged() {
        return (indexStatus != GitStatusCode.UNMODIFIED) && (workTreeStatus == GitStatusCode.UNMODIFIED);
    }

    public boolean isPartiallyStaged() {
        // An UNTRACKED work-tree code never counts as partial staging, even with a non-UNMODIFIED
        // index code.
        return (indexStatus != GitStatusCode.UNMODIFIED) && (workTreeStatus != GitStatusCode.UNMODIFIED && workTreeStatus != GitStatusCode.UNTRACKED);
    }

    /**
     * For a rename the path after the arrow is reported, not the original.
     */
    public String getPath() {
        return renamedPath.orElse(path);
    }

    public static GitPathStatus fromString(String line) {
        // The shortest accepted line is two status codes, a space and a one-character path.
        if (line.length() < 4) {
            throw new IllegalArgumentException("Line '" + line + "' is expected to have format 'XY PATH1 [-> PATH2]'");
        }
        // Columns 0 and 1 hold the index and work-tree codes, and the path starts at column 3.
        String codes = line.substring(0, 2);
        GitStatusCode indexStatus = GitStatusCode.fromChar(codes.charAt(0));
        GitStatusCode workTreeStatus = GitStatusCode.fromChar(codes.charAt(1));

        // Splitting on the arrow gives one part for a plain path and two parts for "OLD -> NEW".
        // Any other count is rejected below.
        List<String> paths = Splitter.on(" -> ").splitToList(line.substring(3));
        if (paths.size() == 1) {
            String path = unquote(paths.get(0));
            return new GitPathStatus(indexStatus, workTreeStatus, path, Optional.empty());
        } else if (paths.size() == 2) {
            String path = unquote(paths.get(0));
            String renamedPath = unquote(paths.get(1));
            return new GitPathStatus(indexStatus, workTreeStatus, path, Optional.of(renamedPath));
        }
        throw new RuntimeException("git status --porcelain produced '" + line + "' which has an invalid number of parts to it.");
    }

    /**
     * Undoes the C-style quoting git puts around a path with spaces or special characters.
     */
    private static String unquote(String path) {
        if (path.length() < 2 || !path.startsWith("\"") || !path.endsWith("\"")) {
            return path;
        }
        byte[] in = path.substring(1, path.length() - 1).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] != '\\') {
                out.write(in[i]);
            } else if (in[i + 1] >= '0' && in[i + 1] <= '7') {
                // An octal escape is one byte of the path's UTF-8 encoding.
                out.write(Integer.parseInt(new String(in, i + 1, 3, StandardCharsets.US_ASCII), 8));
                i += 3;
            } else {
                int escape = "abtnvfr".indexOf(in[++i]);
                out.write(escape >= 0 ? "\u0007\b\t\n\u000B\f\r".charAt(escape) : in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
