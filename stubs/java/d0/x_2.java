/*
 * Stand-in for RecyclerView's minified AdapterHelper callback, which the widget hands in: each
 * call is passed to the RecyclerView stand-in, which notes it.
 */
package d0;

import androidx.recyclerview.widget.RecyclerView;

public class x_2 {
    public final RecyclerView a;

    public x_2(RecyclerView recyclerView) {
        this.a = recyclerView;
    }

    /** An op was applied (dispatched to the layout). */
    public void a(a_2 op) {
        a.log.add("dispatch " + op);
    }

    /** Items changed. */
    public void c(int start, int count) {
        a.log.add("update " + start + " " + count);
    }

    /** Items were added. */
    public void d(int start, int count) {
        a.log.add("add " + start + " " + count);
    }

    /** An item moved. */
    public void e(int from, int to) {
        a.log.add("move " + from + " " + to);
    }
}
