package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Stand-in of the host: the licence manager's own maybe-value (not the fugue one), either some(value)
 * or none().
 */
public abstract class Option<T> {

    Option() {
    }

    public static <T> Option<T> some(T value) {
        final T held = Objects.requireNonNull(value, "Option.some(null)");
        return new Option<T>() {
            @Override
            public boolean isDefined() {
                return true;
            }

            @Override
            public T get() {
                return held;
            }
        };
    }

    public static <T> Option<T> none() {
        return new Option<T>() {
            @Override
            public boolean isDefined() {
                return false;
            }

            @Override
            public T get() {
                throw new NoSuchElementException("Option.none().get()");
            }
        };
    }

    public abstract boolean isDefined();

    /** The value; throws NoSuchElementException on none(). */
    public abstract T get();

    @Override
    public String toString() {
        return isDefined() ? "some(" + get() + ")" : "none()";
    }
}
