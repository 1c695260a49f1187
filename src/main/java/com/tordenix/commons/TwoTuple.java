package com.tordenix.commons;

/**
 * An immutable pair of two values.
 */
public class TwoTuple<A, B> {
    private final A first;
    private final B second;

    /**
     * Either value may be null; both are kept exactly as given.
     */
    public TwoTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
