/*
 * Stand-in for Kotlin's minified EmptyList: b is the one empty, unmodifiable list.
 */
package z1;

import java.util.AbstractList;

public final class p_2 extends AbstractList {
    public static final p_2 b = new p_2();

    private p_2() {}

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
