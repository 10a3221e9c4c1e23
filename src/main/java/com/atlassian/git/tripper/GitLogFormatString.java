/*
 * Joins an ordered list of placeholders with a delimiter into one git format string.
 */
package com.atlassian.git.tripper;

import java.util.List;
import java.util.stream.Collectors;

import org.immutables.value.Value;

@Value.Immutable
public abstract class GitLogFormatString {
    public abstract List<GitLogFormatPlaceholder> getPlaceholders();

    public abstract String getDelimiter();

    @Override
    public String toString() {
        // For COMMIT_HASH and COMMITTER_DATE_UNIX_TIMESTAMP with a NEWLINE delimiter, the result
        // is %H%n%ct.
        return String.join(getDelimiter(), getPlaceholders()
                .stream()
                .map(GitLogFormatPlaceholder::toString)
                .collect(Collectors.toList()));
    }
}
