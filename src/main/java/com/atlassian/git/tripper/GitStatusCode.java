package com.atlassian.git.tripper;

/**
 * A code letter from one of the two status columns of `git status --porcelain`.
 */
public enum GitStatusCode {
    UNMODIFIED(' '),
    MODIFIED('M'),
    TYPE_CHANGED('T'),
    ADDED('A'),
    DELETED('D'),
    RENAMED('R'),
    COPIED('C'),
    UPDATED_BUT_UNMERGED('U'),
    UNTRACKED('?'),
    IGNORED('!');

    private final char code;

    GitStatusCode(char code) {
        this.code = code;
    }

    /**
     * Maps a status letter to its constant, throwing IllegalArgumentException for any other.
     */
    public static GitStatusCode fromChar(char c) {
        for (GitStatusCode value : values()) {
            if (value.code == c) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown git status code '" + c + "'");
    }
}
