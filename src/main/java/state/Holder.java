/*
 * Holds one value for the code that is handed the holder.
 */
package state;

public class Holder {
    public final Object value;

    public Holder(Object value) {
        this.value = value;
    }
}
