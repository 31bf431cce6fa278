/*
 * Walks a LinkedMap's nodes from start to end, ascending by next links for direction 0 and
 * descending by prev links otherwise. Told of a removal, it steps past the removed node, so an
 * open iterator survives removals made while it walks.
 */
package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LinkedIterator implements Iterator, RemovalListener {
    private final int direction;
    private Node next;
    private Node end;

    public LinkedIterator(Node start, Node end, int direction) {
        this.next = start;
        this.end = end;
        this.direction = direction;
    }

    private Node forward(Node node) {
        return direction == 0 ? node.next : node.prev;
    }

    private Node backward(Node node) {
        return direction == 0 ? node.prev : node.next;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        Node node = next;
        if (node == null) throw new NoSuchElementException();
        next = node == end ? null : forward(node);
        return node;
    }

    @Override
    public void onRemoval(Node node) {
        if (node == next) next = node == end ? null : forward(node);
        if (node == end) end = backward(node);
    }
}
