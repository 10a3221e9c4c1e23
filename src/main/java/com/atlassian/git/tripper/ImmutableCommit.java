package com.atlassian.git.tripper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link Commit}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableCommit.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@Immutable
@CheckReturnValue
public final class ImmutableCommit implements Commit {
  private final String hash;
  private final Instant commitTime;

  private ImmutableCommit(String hash, Instant commitTime) {
    this.hash = hash;
    this.commitTime = commitTime;
  }

  /**
   * @return The value of the {@code hash} attribute
   */
  @Override
  public String getHash() {
    return hash;
  }

  /**
   * @return The value of the {@code commitTime} attribute
   */
  @Override
  public Instant getCommitTime() {
    return commitTime;
  }

  /**
   * Copy of the current immutable object by setting a <i>hash</i> value.
   * A value equality check is used to prevent copying if the value is equal.
   * @param value A new value for hash
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCommit withHash(String value) {
    // hash.equals(null) is false, so a null value still reaches requireNonNull and throws.
    if (this.hash.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "hash");
    return new ImmutableCommit(newValue, this.commitTime);
  }

  /**
   * Copy of the current immutable object by setting a <i>commitTime</i> value.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param value A new value for commitTime
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableCommit withCommitTime(Instant value) {
    // This is a reference check only. An equal but distinct Instant still produces a copy.
    if (this.commitTime == value) return this;
    Instant newValue = Objects.requireNonNull(value, "commitTime");
    return new ImmutableCommit(this.hash, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableCommit} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCommit
        && equalTo((ImmutableCommit) another);
  }

  // Both fields are non-null by construction, so equals can be called on them directly.
  private boolean equalTo(ImmutableCommit another) {
    return hash.equals(another.hash)
        && commitTime.equals(another.commitTime);
  }

  /**
   * Computes a hash code from attributes: {@code hash}, {@code commitTime}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Starts at 5381 and folds each field as h = h * 33 + fieldHash (h += (h << 5) + x). Int
    // overflow wraps silently.
    int h = 5381;
    h += (h << 5) + hash.hashCode();
    h += (h << 5) + commitTime.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code Commit} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper("Commit")
        .omitNullValues()
        .add("hash", hash)
        .add("commitTime", commitTime)
        .toString();
  }

  /**
   * Creates an immutable copy of a {@link Commit} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable Commit instance
   */
  public static ImmutableCommit copyOf(Commit instance) {
    // An instance that is already immutable is shared rather than copied.
    if (instance instanceof ImmutableCommit) {
      return (ImmutableCommit) instance;
    }
    return ImmutableCommit.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableCommit ImmutableCommit}.
   * @return A new ImmutableCommit builder
   */
  public static ImmutableCommit.Builder builder() {
    return new ImmutableCommit.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableCommit ImmutableCommit}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Each required attribute owns one bit. initBits starts at 0x3, each setter clears its bit,
     * and build succeeds only when it reaches 0.
     */
    private static final long INIT_BIT_HASH = 0x1L;
    private static final long INIT_BIT_COMMIT_TIME = 0x2L;
    private long initBits = 0x3L;

    private @Nullable String hash;
    private @Nullable Instant commitTime;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code Commit} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(Commit instance) {
      Objects.requireNonNull(instance, "instance");
      hash(instance.getHash());
      // Both values are overwritten, and the setters reject nulls coming from the source instance.
      commitTime(instance.getCommitTime());
      return this;
    }

    /**
     * Initializes the value for the {@link Commit#getHash() hash} attribute.
     * @param hash The value for hash 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder hash(String hash) {
      this.hash = Objects.requireNonNull(hash, "hash");
      // Clearing the bit again on a repeated call is harmless; the last value wins.
      initBits &= ~INIT_BIT_HASH;
      return this;
    }

    /**
     * Initializes the value for the {@link Commit#getCommitTime() commitTime} attribute.
     * @param commitTime The value for commitTime 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder commitTime(Instant commitTime) {
      this.commitTime = Objects.requireNonNull(commitTime, "commitTime");
      initBits &= ~INIT_BIT_COMMIT_TIME;
      return this;
    }

    /**
     * Builds a new {@link ImmutableCommit ImmutableCommit}.
     * @return An immutable instance of Commit
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableCommit build() {
      // A bit still set names an attribute that was never assigned.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableCommit(hash, commitTime);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      // With only hash set, initBits is 0x2, so the message lists [commitTime].
      if ((initBits & INIT_BIT_HASH) != 0) attributes.add("hash");
      if ((initBits & INIT_BIT_COMMIT_TIME) != 0) attributes.add("commitTime");
      return "Cannot build Commit, some of required attributes are not set " + attributes;
    }
  }
}
