/*
 * Git log format placeholders, where toString gives the raw token so that constants can be joined
 * directly into a format argument.
 */
package com.atlassian.git.tripper;

public enum GitLogFormatPlaceholder {
    COMMIT_HASH("%H"),
    COMMITTER_DATE_UNIX_TIMESTAMP("%ct"),
    NEWLINE("%n");

    private final String placeholder;

    GitLogFormatPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public String toString() {
        return placeholder;
    }
}
