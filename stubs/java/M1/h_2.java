/*
 * Stand-in for a minified Kotlin helper used by data-class hashCode: folds a long into the hash.
 */
package M1;

public final class h_2 {
    private h_2() {}

    /** (acc + hash of v) * m. */
    public static int e(long v, int acc, int m) {
        return (acc + Long.hashCode(v)) * m;
    }
}
