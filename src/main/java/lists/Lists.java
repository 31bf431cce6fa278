/*
 * List helpers.
 */
package lists;

import java.util.Collections;
import java.util.List;

public final class Lists {
    private Lists() {}

    /** An unmodifiable list holding just the element. */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
