/*
 * Told of a node just before LinkedMap unlinks it, while its links still point at its neighbours.
 */
package collections;

public interface RemovalListener {
    void onRemoval(Node node);
}
