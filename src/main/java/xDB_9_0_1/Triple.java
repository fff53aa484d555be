package xDB_9_0_1;

/**
 * Three values kept together, such as an extension function's name, arity and implementation.
 */
public final class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
