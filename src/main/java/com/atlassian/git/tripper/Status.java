/*
 * Builds a status value from three sets of file names, deriving a fourth set as the union of the
 * fully and partially staged sets, and hands all four to the generated immutable builder.
 */
package com.atlassian.git.tripper;

import java.util.HashSet;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public abstract class Status {

    public static Status New(Set<String> fullyStaged, Set<String> notStaged, Set<String> partiallyStaged) {
        // Staged is fullyStaged plus partiallyStaged; for example, {a} and {b, a} yield {a, b},
        // since the set keeps one copy of a name found in both.
        final Set<String> staged = new HashSet<String>();
        staged.addAll(fullyStaged);
        staged.addAll(partiallyStaged);

        return ImmutableStatus.builder()
            .fullyStaged(fullyStaged)
            .partiallyStaged(partiallyStaged)
            .notStaged(notStaged)
            .staged(staged)
            .build();
    }

    public abstract Set<String> fullyStaged();
    public abstract Set<String> notStaged();
    public abstract Set<String> partiallyStaged();
    public abstract Set<String> staged();
}
