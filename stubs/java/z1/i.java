/*
 * Stand-in for a minified Kotlin collections helper (asList / listOf of an array).
 */
package z1;

import java.util.Arrays;
import java.util.List;

public final class i {
    private i() {}

    public static List c(Object[] elements) {
        return Arrays.asList(elements);
    }
}
