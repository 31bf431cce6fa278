/*
 * Stand-in for RecyclerView's minified AdapterHelper callback, which the widget hands in: each
 * call is passed to the RecyclerView stand-in, which notes it.
 */
package d0;

import androidx.recyclerview.widget.RecyclerView;

public class x_2 {
    public final RecyclerView recyclerView;

    public x_2(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /** An op was applied (dispatched to the layout). */
    public void dispatchUpdate(a_2 op) {
        recyclerView.log.add("dispatch " + op);
    }

    /** Items changed. */
    public void markViewHoldersUpdated(int start, int count) {
        recyclerView.log.add("update " + start + " " + count);
    }

    /** Items were added. */
    public void offsetPositionsForAdd(int start, int count) {
        recyclerView.log.add("add " + start + " " + count);
    }

    /** An item moved. */
    public void offsetPositionsForMove(int from, int to) {
        recyclerView.log.add("move " + from + " " + to);
    }
}
