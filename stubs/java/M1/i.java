/*
 * Stand-in for a minified Kotlin runtime class (Intrinsics): the null checks compiled Kotlin code calls.
 */
package M1;

public final class i {
    private i() {}

    /** checkNotNull: throws when the value is null. */
    public static void b(Object value) {
        if (value == null) throw new NullPointerException();
    }

    /** checkNotNullExpressionValue: throws, naming the expression, when its value is null. */
    public static void d(String expression, Object value) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
