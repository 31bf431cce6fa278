/*
 * Stand-in for a minified Kotlin collections helper (listOf of one element).
 */
package y1;

import java.util.Collections;
import java.util.List;

public final class a_2 {
    private a_2() {}

    public static List b(Object element) {
        return Collections.singletonList(element);
    }
}
