/*
 * Immutable value holding one commit's hash and committer time.
 */
package com.atlassian.git.tripper;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface Commit {
    String getHash();
    Instant getCommitTime();
}
