package com.atlassian.git.tripper;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.List;
import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Immutable implementation of {@link GitLogFormatString}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableGitLogFormatString.builder()}.
 */
@SuppressWarnings({"all"})
@ParametersAreNonnullByDefault
@Immutable
@CheckReturnValue
public final class ImmutableGitLogFormatString extends GitLogFormatString {
  // Held as an ImmutableList, so the placeholder order and content are fixed after construction.
  private final ImmutableList<GitLogFormatPlaceholder> placeholders;
  private final String delimiter;

  private ImmutableGitLogFormatString(
      ImmutableList<GitLogFormatPlaceholder> placeholders,
      String delimiter) {
    this.placeholders = placeholders;
    this.delimiter = delimiter;
  }

  /**
   * @return The value of the {@code placeholders} attribute
   */
  @Override
  public ImmutableList<GitLogFormatPlaceholder> getPlaceholders() {
    return placeholders;
  }

  /**
   * @return The value of the {@code delimiter} attribute
   */
  @Override
  public String getDelimiter() {
    return delimiter;
  }

  /**
   * Copy of the current immutable object with elements that replace the content of {@link GitLogFormatString#getPlaceholders() placeholders}.
   * @param elements The elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGitLogFormatString withPlaceholders(GitLogFormatPlaceholder... elements) {
    // The array form always builds a new instance, even when the elements are identical.
    ImmutableList<GitLogFormatPlaceholder> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGitLogFormatString(newValue, this.delimiter);
  }

  /**
   * Copy of the current immutable object with elements that replace the content of {@link GitLogFormatString#getPlaceholders() placeholders}.
   * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
   * @param elements An iterable of placeholders elements to set
   * @return A modified copy of {@code this} object
   */
  public final ImmutableGitLogFormatString withPlaceholders(Iterable<? extends GitLogFormatPlaceholder> elements) {
    // Only the very same list object short-circuits. An equal but different iterable is still
    // copied.
    if (this.placeholders == elements) return this;
    ImmutableList<GitLogFormatPlaceholder> newValue = ImmutableList.copyOf(elements);
    return new ImmutableGitLogFormatString(newValue, this.delimiter);
  }

  /**
   * Copy of the current immutable object by setting a <i>delimiter</i> value.
   * A value equality check is used to prevent copying if the value is equal.
   * @param value A new value for delimiter
   * @return A modified copy of the {@code this} object
   */
  public final ImmutableGitLogFormatString withDelimiter(String value) {
    // delimiter is non-null, so a null value fails the equals check and then throws in
    // requireNonNull.
    if (this.delimiter.equals(value)) return this;
    String newValue = Objects.requireNonNull(value, "delimiter");
    return new ImmutableGitLogFormatString(this.placeholders, newValue);
  }

  /**
   * This instance is equal to all instances of {@code ImmutableGitLogFormatString} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableGitLogFormatString
        && equalTo((ImmutableGitLogFormatString) another);
  }

  private boolean equalTo(ImmutableGitLogFormatString another) {
    // List equality is order-sensitive, so the same placeholders in another order are unequal and
    // would format differently.
    return placeholders.equals(another.placeholders)
        && delimiter.equals(another.delimiter);
  }

  /**
   * Computes a hash code from attributes: {@code placeholders}, {@code delimiter}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    // Uses the same 5381 / times-33 fold as ImmutableCommit, first over the list hash and then
    // over the delimiter.
    int h = 5381;
    h += (h << 5) + placeholders.hashCode();
    h += (h << 5) + delimiter.hashCode();
    return h;
  }

  /**
   * Creates an immutable copy of a {@link GitLogFormatString} value.
   * Uses accessors to get values to initialize the new immutable instance.
   * If an instance is already immutable, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable GitLogFormatString instance
   */
  public static ImmutableGitLogFormatString copyOf(GitLogFormatString instance) {
    // An instance that is already immutable is returned as is.
    if (instance instanceof ImmutableGitLogFormatString) {
      return (ImmutableGitLogFormatString) instance;
    }
    return ImmutableGitLogFormatString.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link ImmutableGitLogFormatString ImmutableGitLogFormatString}.
   * <pre>
   * ImmutableGitLogFormatString.builder()
   *    .addPlaceholders|addAllPlaceholders(com.atlassian.git.tripper.GitLogFormatPlaceholder) // {@link GitLogFormatString#getPlaceholders() placeholders} elements
   *    .delimiter(String) // required {@link GitLogFormatString#getDelimiter() delimiter}
   *    .build();
   * </pre>
   * @return A new ImmutableGitLogFormatString builder
   */
  public static ImmutableGitLogFormatString.Builder builder() {
    return new ImmutableGitLogFormatString.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableGitLogFormatString ImmutableGitLogFormatString}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @NotThreadSafe
  public static final class Builder {
    /**
     * Only delimiter is required. Placeholders may stay empty, which formats to the empty string.
     */
    private static final long INIT_BIT_DELIMITER = 0x1L;
    private long initBits = 0x1L;

    /**
     * Placeholders accumulate across add calls in call order, and duplicates are kept.
     */
    private ImmutableList.Builder<GitLogFormatPlaceholder> placeholders = ImmutableList.builder();
    private @Nullable String delimiter;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code GitLogFormatString} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Absent optional values will not replace present values.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder from(GitLogFormatString instance) {
      Objects.requireNonNull(instance, "instance");
      // Appends to any placeholders already in the builder instead of replacing them, while the
      // delimiter is overwritten. Calling from twice doubles the list.
      addAllPlaceholders(instance.getPlaceholders());
      delimiter(instance.getDelimiter());
      return this;
    }

    /**
     * Adds one element to {@link GitLogFormatString#getPlaceholders() placeholders} list.
     * @param element A placeholders element
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addPlaceholders(GitLogFormatPlaceholder element) {
      // ImmutableList.Builder rejects null elements, so a null placeholder fails here rather than
      // at build.
      placeholders.add(element);
      return this;
    }

    /**
     * Adds elements to {@link GitLogFormatString#getPlaceholders() placeholders} list.
     * @param elements An array of placeholders elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addPlaceholders(GitLogFormatPlaceholder... elements) {
      placeholders.add(elements);
      return this;
    }


    /**
     * Sets or replaces all elements for {@link GitLogFormatString#getPlaceholders() placeholders} list.
     * @param elements An iterable of placeholders elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder placeholders(Iterable<? extends GitLogFormatPlaceholder> elements) {
      // Discards previously added placeholders before adding the new ones; this is the only
      // replacing setter.
      placeholders = ImmutableList.builder();
      return addAllPlaceholders(elements);
    }

    /**
     * Adds elements to {@link GitLogFormatString#getPlaceholders() placeholders} list.
     * @param elements An iterable of placeholders elements
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder addAllPlaceholders(Iterable<? extends GitLogFormatPlaceholder> elements) {
      placeholders.addAll(elements);
      return this;
    }

    /**
     * Initializes the value for the {@link GitLogFormatString#getDelimiter() delimiter} attribute.
     * @param delimiter The value for delimiter 
     * @return {@code this} builder for use in a chained invocation
     */
    @CanIgnoreReturnValue 
    public final Builder delimiter(String delimiter) {
      this.delimiter = Objects.requireNonNull(delimiter, "delimiter");
      // The delimiter may be empty, which runs the placeholders together, as in "%H%ct".
      initBits &= ~INIT_BIT_DELIMITER;
      return this;
    }

    /**
     * Builds a new {@link ImmutableGitLogFormatString ImmutableGitLogFormatString}.
     * @return An immutable instance of GitLogFormatString
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public ImmutableGitLogFormatString build() {
      // Only a missing delimiter can leave a bit set.
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableGitLogFormatString(placeholders.build(), delimiter);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = Lists.newArrayList();
      if ((initBits & INIT_BIT_DELIMITER) != 0) attributes.add("delimiter");
      return "Cannot build GitLogFormatString, some of required attributes are not set " + attributes;
    }
  }
}
