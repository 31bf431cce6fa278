/*
 * Stand-in for a minified Kotlin comparator (compareBy with several selectors): compares by each
 * selector's Comparable result in turn, nulls first.
 */
package A1;

import L1.l_2;

import java.util.Comparator;

public final class a_2 implements Comparator {
    private final l_2[] selectors;

    public a_2(int kind, l_2[] selectors) {
        this.selectors = selectors;
    }

    @Override
    public int compare(Object left, Object right) {
        for (l_2 selector : selectors) {
            Comparable a = (Comparable) selector.h(left);
            Comparable b = (Comparable) selector.h(right);
            int order = a == b ? 0 : a == null ? -1 : b == null ? 1 : a.compareTo(b);
            if (order != 0) return order;
        }
        return 0;
    }
}
