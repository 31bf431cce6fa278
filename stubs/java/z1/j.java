/*
 * Stand-in for a minified Kotlin collections helper (collectionSizeOrDefault with 10).
 */
package z1;

import java.util.Collection;

public final class j {
    private j() {}

    public static int d(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
