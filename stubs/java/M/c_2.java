/*
 * Stand-in for androidx's minified Pools.SimplePool: keeps up to maxSize released objects for reuse.
 */
package M;

public final class c_2 {
    private final Object[] pool;
    private int size;

    public c_2(int maxSize) {
        pool = new Object[maxSize];
    }

    /** An object from the pool, or null when it is empty. */
    public Object a() {
        if (size == 0) return null;
        Object object = pool[--size];
        pool[size] = null;
        return object;
    }

    /** Returns an object to the pool; false when the pool is full. */
    public boolean c(Object object) {
        for (int index = 0; index < size; index++) {
            if (pool[index] == object) throw new IllegalStateException("Already in the pool!");
        }
        if (size == pool.length) return false;
        pool[size++] = object;
        return true;
    }
}
