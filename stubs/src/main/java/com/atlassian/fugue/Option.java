package com.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Stand-in of the host: the fugue maybe-value, either some(value) (never null) or none().
 * Iterable over its zero or one element.
 */
public abstract class Option<A> implements Iterable<A> {

    private static final Option<Object> NONE = new None<Object>();

    /**
     * Unlike fugue's Option, which also offers map, flatMap, fold, filter and more, this stub only
     * gives access to the value.
     */
    Option() {
    }

    /** The defined option of a value; the value may not be null. */
    public static <A> Option<A> some(A value) {
        return new Some<A>(Objects.requireNonNull(value, "Option.some(null)"));
    }

    /** The empty option. */
    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    /** none() for null, some(value) otherwise. */
    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : some(value);
    }

    /** The value; throws NoSuchElementException on none(). */
    public abstract A get();

    public abstract boolean isDefined();

    public boolean isEmpty() {
        return !isDefined();
    }

    public A getOrNull() {
        return isDefined() ? get() : null;
    }

    public A getOrElse(A other) {
        return isDefined() ? get() : other;
    }

    @Override
    public abstract Iterator<A> iterator();

    private static final class Some<A> extends Option<A> {
        private final A value;

        Some(A value) {
            this.value = value;
        }

        @Override
        public A get() {
            return value;
        }

        @Override
        public boolean isDefined() {
            return true;
        }

        @Override
        public Iterator<A> iterator() {
            return Collections.singletonList(value).iterator();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Some && value.equals(((Some<?>) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return "some(" + value + ")";
        }
    }

    private static final class None<A> extends Option<A> {
        @Override
        public A get() {
            throw new NoSuchElementException("Option.none().get()");
        }

        @Override
        public boolean isDefined() {
            return false;
        }

        @Override
        public Iterator<A> iterator() {
            return Collections.<A>emptyList().iterator();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof None;
        }

        @Override
        public int hashCode() {
            return 31;
        }

        @Override
        public String toString() {
            return "none()";
        }
    }
}
