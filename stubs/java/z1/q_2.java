/*
 * Stand-in for Kotlin's minified EmptyMap: b is the one empty, unmodifiable map.
 */
package z1;

import java.util.Collections;
import java.util.Map;

public final class q_2 {
    public static final Map b = Collections.emptyMap();

    private q_2() {}
}
