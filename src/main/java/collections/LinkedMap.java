/*
 * Keeps key-value nodes in a doubly linked list searched linearly by key. Each iterator handed out
 * is stored as a weak key in listeners. remove calls onRemoval with the node on every stored key
 * before unlinking it, so open iterators hear of removals while dropped ones can be collected.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A doubly-linked list with map semantics, allowing items to be both
 * iterated and accessed via key.
 */
public class LinkedMap implements Iterable {
    public final WeakHashMap listeners = new WeakHashMap();
    public int size = 0;
    public Node head;
    public Node tail;


    /**
     * Scans from head and returns the first node whose key equals the given one, or null; with
     * duplicate keys only the earliest is found.
     */
    public Node findNode(Object key) {
        Node node = head;
        while(node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }
    /**
     * Returns null both when the key is absent and when its value is null.
     */
    public Object remove(Object key) {
        Node node = this.findNode(key);
        if (node == null) return null;
        this.size--;
        if (!listeners.isEmpty()) {
            for(Object it : listeners.keySet()) {
                ((RemovalListener)it).onRemoval(node);
            }
        }
        // Relinks the neighbours and moves head or tail when the node sits at an end; removing the
        // only node leaves both null.
        Node prev = node.prev;
        if (prev != null) prev.next = node.next;
        else this.head = node.next;
        Node next = node.next;
        if (next != null) next.prev = prev;
        else this.tail = prev;
        node.next = node.prev = null;
        return node.value;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            sb.append(((Map.Entry)it.next()).toString());
            if (it.hasNext()) sb.append(", ");
        }
        return sb.append("]").toString();
    }

    @Override
    public final Iterator iterator() {
        // equals, hashCode and toString also come through here, so they register iterators too.
        LinkedIterator it = new LinkedIterator(this.head, this.tail, 0);
        listeners.put(it, false);
        return it;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof LinkedMap)) return false;
        LinkedMap lm = (LinkedMap)other;
        if (this.size != lm.size) return false;
        Iterator a = this.iterator();
        Iterator b = lm.iterator();
        while (a.hasNext() && b.hasNext()) {
            Map.Entry x = (Map.Entry)a.next();
            Object    y = b.next();
            if ((x == null && y != null) || (x != null && !x.equals(y))) {
                return false;
            }
        }
        return !(a.hasNext() || b.hasNext());
    }

    @Override
    public final int hashCode() {
        // Summing the entry hashes makes the result independent of order.
        int hash = 0;
        Iterator it = this.iterator();
        while (it.hasNext()) {
            hash += ((Map.Entry)it.next()).hashCode();
        }
        return hash;
    }
}
