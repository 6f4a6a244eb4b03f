package com.atlassian.fugue;

import java.util.Objects;

/** Stand-in of the host: the fugue immutable pair of a left and a right value. */
public final class Pair<A, B> {

    private final A left;
    private final B right;

    private Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    /**
     * Nulls are accepted here, unlike fugue, whose pair throws NullPointerException for a null
     * left or right.
     */
    public static <A, B> Pair<A, B> pair(A left, B right) {
        return new Pair<A, B>(left, right);
    }

    public A left() {
        return left;
    }

    public B right() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(left, other.left) && Objects.equals(right, other.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "Pair(" + left + ", " + right + ")";
    }
}
