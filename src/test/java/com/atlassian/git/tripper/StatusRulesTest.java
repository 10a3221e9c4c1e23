/*
 * Checks the porcelain-line parsing, the status-code mapping, the log format string and Status.New
 * directly, without running git.
 */
package com.atlassian.git.tripper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

/**
 * The parsing and formatting rules that status() and getCommit() rest on.
 */
public class StatusRulesTest {
    @Test
    public void stagedRulesOfPorcelainLines() {
        // Index column A with a blank worktree column means every change is staged.
        GitPathStatus added = GitPathStatus.fromString("A  a.txt");
        assertTrue(added.isFullyStaged());
        assertFalse(added.isPartiallyStaged());

        // Index column A with worktree column M means only part of the change is staged.
        GitPathStatus addedThenModified = GitPathStatus.fromString("AM a.txt");
        assertFalse(addedThenModified.isFullyStaged());
        assertTrue(addedThenModified.isPartiallyStaged());

        // " M" has an unmodified index column and "??" marks an untracked path, so neither counts
        // as staged.
        for (String line : ImmutableList.of(" M a.txt", "?? a.txt")) {
            GitPathStatus status = GitPathStatus.fromString(line);
            assertFalse(line, status.isFullyStaged() || status.isPartiallyStaged());
        }
        assertEquals("new.txt", GitPathStatus.fromString("R  old.txt -> new.txt").getPath());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lineShorterThanFourCharactersIsRejected() {
        // "M a" has only three characters, fewer than two status columns, a space and one path
        // character.
        GitPathStatus.fromString("M a");
    }

    @Test
    public void pathWithTwoArrowsIsRejected() {
        try {
            // Splitting on the arrow gives three parts where a rename allows two.
            GitPathStatus.fromString("R  a -> b -> c");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("invalid number of parts"));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownStatusLetterIsRejected() {
        GitStatusCode.fromChar('X');
    }

    @Test
    public void logFormatJoinsPlaceholders() {
        assertEquals("%H%n%ct", ImmutableGitLogFormatString.builder()
                .delimiter(GitLogFormatPlaceholder.NEWLINE.toString())
                .addPlaceholders(GitLogFormatPlaceholder.COMMIT_HASH, GitLogFormatPlaceholder.COMMITTER_DATE_UNIX_TIMESTAMP)
                .build()
                .toString());
        // With no placeholders the result is empty and the delimiter never appears.
        assertEquals("", ImmutableGitLogFormatString.builder().delimiter("%n").build().toString());
    }

    @Test
    public void newStatusStagesUnionOnce() {
        // The middle set is left out of staged(), and "b", present in both of the other two sets,
        // appears once.
        Status status = Status.New(ImmutableSet.of("a", "b"), ImmutableSet.of("n"), ImmutableSet.of("b", "c"));
        assertEquals(ImmutableSet.of("a", "b", "c"), status.staged());
    }
}
