/*
 * Stand-in for minified Kotlin collections helpers: plus of two collections and a mutable copy.
 */
package z1;

import java.util.ArrayList;
import java.util.Collection;

public final class h_2 {
    private h_2() {}

    /** A new list of the first collection's elements followed by the second's. */
    public static ArrayList j(Collection first, Iterable second) {
        ArrayList out = new ArrayList(first);
        for (Object element : second) out.add(element);
        return out;
    }

    /** toMutableList. */
    public static ArrayList m(Collection elements) {
        return new ArrayList(elements);
    }
}
