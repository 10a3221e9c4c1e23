package com.atlassian.git.tripper;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Objects;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>
 * Immutable implementation of {@link Status}.
 * <p>
 * Use the builder to create immutable instances:
 * {@code ImmutableStatus.builder()}.
 * Use the static factory method to create immutable instances:
 * {@code ImmutableStatus.copyOf(Status)}.
 */
@ParametersAreNonnullByDefault
@CheckReturnValue
@Immutable
public final class ImmutableStatus extends Status {
    /**
     * All four sets are Guava immutable sets and never null, because every path in goes through
     * ImmutableSet.copyOf or a Guava builder. equals, hashCode and the accessors rely on that
     * without checks.
     */
    private final ImmutableSet<String> fullyStaged;
    private final ImmutableSet<String> notStaged;
    private final ImmutableSet<String> partiallyStaged;
    private final ImmutableSet<String> staged;

    /**
     * Only the builder and the with* methods call this, so callers can never pass in a mutable or
     * null set.
     */
    private ImmutableStatus(
            ImmutableSet<String> fullyStaged,
            ImmutableSet<String> notStaged,
            ImmutableSet<String> partiallyStaged,
            ImmutableSet<String> staged) {
        this.fullyStaged = fullyStaged;
        this.notStaged = notStaged;
        this.partiallyStaged = partiallyStaged;
        this.staged = staged;
    }

    @Override
    public ImmutableSet<String> fullyStaged() {
        return this.fullyStaged;
    }

    @Override
    public ImmutableSet<String> notStaged() {
        return this.notStaged;
    }

    @Override
    public ImmutableSet<String> partiallyStaged() {
        return this.partiallyStaged;
    }

    @Override
    public ImmutableSet<String> staged() {
        return this.staged;
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#fullyStaged() fullyStaged} attribute.
     * An equality check is used on inner elements to determine the duplicate.
     *
     * @param elements The elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withFullyStaged(String... elements) {
        // The varargs form has no identity shortcut and always returns a new instance. Duplicates
        // collapse to one, keeping first-seen order, and a null element throws
        // NullPointerException.
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(newValue, this.notStaged, this.partiallyStaged, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#fullyStaged() fullyStaged} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     *
     * @param elements An iterable of fullyStaged elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withFullyStaged(Iterable<String> elements) {
        // Only the same object counts as unchanged, e.g. passing back fullyStaged() from this
        // instance. An equal but distinct set is still copied into a new instance.
        if (this.fullyStaged == elements) return this;
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(newValue, this.notStaged, this.partiallyStaged, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#notStaged() notStaged} attribute.
     * An equality check is used on inner elements to determine the duplicate.
     *
     * @param elements The elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withNotStaged(String... elements) {
        // Same rules as withFullyStaged(String...): always a new instance, duplicates dropped,
        // nulls rejected.
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, newValue, this.partiallyStaged, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#notStaged() notStaged} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     *
     * @param elements An iterable of notStaged elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withNotStaged(Iterable<String> elements) {
        // Reference check only, as in withFullyStaged(Iterable). An equal copy of notStaged still
        // yields a new instance.
        if (this.notStaged == elements) return this;
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, newValue, this.partiallyStaged, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#partiallyStaged() partiallyStaged} attribute.
     * An equality check is used on inner elements to determine the duplicate.
     *
     * @param elements The elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withPartiallyStaged(String... elements) {
        // Same rules as withFullyStaged(String...): always a new instance, duplicates dropped,
        // nulls rejected.
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, this.notStaged, newValue, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#partiallyStaged() partiallyStaged} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     *
     * @param elements An iterable of partiallyStaged elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withPartiallyStaged(Iterable<String> elements) {
        // Reference check only, as in withFullyStaged(Iterable). An equal copy still yields a new
        // instance.
        if (this.partiallyStaged == elements) return this;
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, this.notStaged, newValue, this.staged);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#staged() staged} attribute.
     * An equality check is used on inner elements to determine the duplicate.
     *
     * @param elements The elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withStaged(String... elements) {
        // Nothing here recomputes staged from fullyStaged and partiallyStaged. Whatever is passed
        // replaces it as given.
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, this.notStaged, this.partiallyStaged, newValue);
    }

    /**
     * Copy the current immutable object by setting a value for the {@link Status#staged() staged} attribute.
     * A shallow reference equality check is used to prevent copying of the same value by returning {@code this}.
     *
     * @param elements An iterable of staged elements to set
     * @return A modified copy of {@code this} object
     */
    public final ImmutableStatus withStaged(Iterable<String> elements) {
        // Reference check only, as in withFullyStaged(Iterable). An equal copy still yields a new
        // instance.
        if (this.staged == elements) return this;
        ImmutableSet<String> newValue = ImmutableSet.copyOf(elements);
        return new ImmutableStatus(this.fullyStaged, this.notStaged, this.partiallyStaged, newValue);
    }

    /**
     * This instance is equal to all instances of {@code ImmutableStatus} that have equal attribute values.
     *
     * @return {@code true} if {@code this} is equal to {@code another} instance
     */
    @Override
    public boolean equals(@Nullable Object another) {
        // Only other ImmutableStatus instances can be equal. Another Status subclass holding the
        // same sets compares unequal.
        if (this == another) return true;
        return another instanceof ImmutableStatus
                && equalTo((ImmutableStatus) another);
    }

    /**
     * Set equality ignores element order, so the same paths added in a different order still
     * compare equal.
     */
    private boolean equalTo(ImmutableStatus another) {
        return fullyStaged.equals(another.fullyStaged)
                && notStaged.equals(another.notStaged)
                && partiallyStaged.equals(another.partiallyStaged)
                && staged.equals(another.staged);
    }

    /**
     * Computes a hash code from attributes: {@code fullyStaged}, {@code notStaged}, {@code partiallyStaged}, {@code staged}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        // Each step computes h = 33 * h + field hash, seeded with 5381, wrapping silently on int
        // overflow. With all four sets empty: 5381 → 177573 → 5859909 → 193376997 → 6381440901,
        // which wraps to 2086473605. The field order must stay fixed, and any field added to
        // equalTo must be added here too.
        int h = 5381;
        h += (h << 5) + fullyStaged.hashCode();
        h += (h << 5) + notStaged.hashCode();
        h += (h << 5) + partiallyStaged.hashCode();
        h += (h << 5) + staged.hashCode();
        return h;
    }

    /**
     * Prints the immutable value {@code Status} with attribute values.
     *
     * @return A string representation of the value
     */
    @Override
    public String toString() {
        // The label is "Status", not the class name. Sets print in their insertion order.
        return MoreObjects.toStringHelper("Status")
                .omitNullValues()
                .add("fullyStaged", fullyStaged)
                .add("notStaged", notStaged)
                .add("partiallyStaged", partiallyStaged)
                .add("staged", staged)
                .toString();
    }

    /**
     * Creates an immutable copy of a {@link Status} value.
     * Uses accessors to get values to initialize the new immutable instance.
     * If an instance is already immutable, it is returned as is.
     *
     * @param instance The instance to copy
     * @return A copied immutable Status instance
     */
    public static ImmutableStatus copyOf(Status instance) {
        // Sharing the instance is fine because none of its fields can change.
        if (instance instanceof ImmutableStatus) {
            return (ImmutableStatus) instance;
        }
        // Copies through the accessors, so a null set from another Status implementation fails in
        // the builder rather than here.
        return ImmutableStatus.builder()
                .from(instance)
                .build();
    }

    /**
     * Creates a builder for {@link ImmutableStatus ImmutableStatus}.
     * <pre>
     * ImmutableStatus.builder()
     *    .addFullyStaged|addAllFullyStaged(String) // {@link Status#fullyStaged() fullyStaged} elements
     *    .addNotStaged|addAllNotStaged(String) // {@link Status#notStaged() notStaged} elements
     *    .addPartiallyStaged|addAllPartiallyStaged(String) // {@link Status#partiallyStaged() partiallyStaged} elements
     *    .addStaged|addAllStaged(String) // {@link Status#staged() staged} elements
     *    .build();
     * </pre>
     *
     * @return A new ImmutableStatus builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds instances of type {@link ImmutableStatus ImmutableStatus}.
     * Initialize attributes and then invoke the {@link #build()} method to create an
     * immutable instance.
     * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
     * but instead used immediately to create instances.</em>
     */
    @NotThreadSafe
    public static final class Builder {
        /**
         * These are reassigned, not final, so the replacing setters can start over with an empty
         * builder.
         */
        private ImmutableSet.Builder<String> fullyStaged = ImmutableSet.builder();
        private ImmutableSet.Builder<String> notStaged = ImmutableSet.builder();
        private ImmutableSet.Builder<String> partiallyStaged = ImmutableSet.builder();
        private ImmutableSet.Builder<String> staged = ImmutableSet.builder();

        private Builder() {
        }

        /**
         * Fill a builder with attribute values from the provided {@code Status} instance.
         * Collection elements and entries will be added, not replaced.
         *
         * @param instance The instance from which to copy values
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder from(Status instance) {
            // Fails fast with the message "instance" before any set is touched.
            Objects.requireNonNull(instance, "instance");
            // Adds to whatever the builder already holds. Calling from() after addX() or from()
            // twice merges the sets.
            addAllFullyStaged(instance.fullyStaged());
            addAllNotStaged(instance.notStaged());
            addAllPartiallyStaged(instance.partiallyStaged());
            addAllStaged(instance.staged());
            return this;
        }

        /**
         * Adds one element to {@link Status#fullyStaged() fullyStaged} set.
         *
         * @param element A fullyStaged element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addFullyStaged(String element) {
            // A null element throws NullPointerException. Duplicates are kept once when build()
            // runs.
            this.fullyStaged.add(element);
            return this;
        }

        /**
         * Adds elements to {@link Status#fullyStaged() fullyStaged} set.
         *
         * @param elements An array of fullyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addFullyStaged(String... elements) {
            // Null elements throw NullPointerException, as in the single-element form.
            this.fullyStaged.add(elements);
            return this;
        }


        /**
         * Sets or replaces all elements for {@link Status#fullyStaged() fullyStaged} set.
         *
         * @param elements An iterable of fullyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder fullyStaged(Iterable<String> elements) {
            // Starting a fresh builder discards earlier adds, including ones from from().
            this.fullyStaged = ImmutableSet.builder();
            return addAllFullyStaged(elements);
        }

        /**
         * Adds elements to {@link Status#fullyStaged() fullyStaged} set.
         *
         * @param elements An iterable of fullyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllFullyStaged(Iterable<String> elements) {
            // Nulls inside the iterable are rejected, as in addFullyStaged.
            this.fullyStaged.addAll(elements);
            return this;
        }

        /**
         * Adds one element to {@link Status#notStaged() notStaged} set.
         *
         * @param element A notStaged element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addNotStaged(String element) {
            this.notStaged.add(element);
            return this;
        }

        /**
         * Adds elements to {@link Status#notStaged() notStaged} set.
         *
         * @param elements An array of notStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addNotStaged(String... elements) {
            this.notStaged.add(elements);
            return this;
        }


        /**
         * Sets or replaces all elements for {@link Status#notStaged() notStaged} set.
         *
         * @param elements An iterable of notStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder notStaged(Iterable<String> elements) {
            // Starting a fresh builder discards earlier adds, including ones from from().
            this.notStaged = ImmutableSet.builder();
            return addAllNotStaged(elements);
        }

        /**
         * Adds elements to {@link Status#notStaged() notStaged} set.
         *
         * @param elements An iterable of notStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllNotStaged(Iterable<String> elements) {
            this.notStaged.addAll(elements);
            return this;
        }

        /**
         * Adds one element to {@link Status#partiallyStaged() partiallyStaged} set.
         *
         * @param element A partiallyStaged element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addPartiallyStaged(String element) {
            this.partiallyStaged.add(element);
            return this;
        }

        /**
         * Adds elements to {@link Status#partiallyStaged() partiallyStaged} set.
         *
         * @param elements An array of partiallyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addPartiallyStaged(String... elements) {
            this.partiallyStaged.add(elements);
            return this;
        }


        /**
         * Sets or replaces all elements for {@link Status#partiallyStaged() partiallyStaged} set.
         *
         * @param elements An iterable of partiallyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder partiallyStaged(Iterable<String> elements) {
            // Starting a fresh builder discards earlier adds, including ones from from().
            this.partiallyStaged = ImmutableSet.builder();
            return addAllPartiallyStaged(elements);
        }

        /**
         * Adds elements to {@link Status#partiallyStaged() partiallyStaged} set.
         *
         * @param elements An iterable of partiallyStaged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllPartiallyStaged(Iterable<String> elements) {
            this.partiallyStaged.addAll(elements);
            return this;
        }

        /**
         * Adds one element to {@link Status#staged() staged} set.
         *
         * @param element A staged element
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addStaged(String element) {
            this.staged.add(element);
            return this;
        }

        /**
         * Adds elements to {@link Status#staged() staged} set.
         *
         * @param elements An array of staged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addStaged(String... elements) {
            this.staged.add(elements);
            return this;
        }


        /**
         * Sets or replaces all elements for {@link Status#staged() staged} set.
         *
         * @param elements An iterable of staged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder staged(Iterable<String> elements) {
            // Starting a fresh builder discards earlier adds. staged is not derived from the other
            // sets here.
            this.staged = ImmutableSet.builder();
            return addAllStaged(elements);
        }

        /**
         * Adds elements to {@link Status#staged() staged} set.
         *
         * @param elements An iterable of staged elements
         * @return {@code this} builder for use in a chained invocation
         */
        @CanIgnoreReturnValue
        public final Builder addAllStaged(Iterable<String> elements) {
            this.staged.addAll(elements);
            return this;
        }

        /**
         * Builds a new {@link ImmutableStatus ImmutableStatus}.
         *
         * @return An immutable instance of Status
         */
        public ImmutableStatus build() {
            // Each call snapshots the current contents. Adds made after build() do not reach
            // instances already built.
            return new ImmutableStatus(fullyStaged.build(), notStaged.build(), partiallyStaged.build(), staged.build());
        }
    }
}
