/*
 * A task that produces one value when called.
 */
package functions;

public interface Producer {
    Object call();
}
