/*
 * Plain stand-in for androidx RecyclerView, the widget that owns the adapter-op helper: it notes
 * what it is told, and keeps the two pieces of state the helper sets.
 */
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView {
    public final List<String> log = new ArrayList<>();
    /** Items were added or removed since the last layout. */
    public boolean mItemsAddedOrRemoved;
    public final State mState = new State();

    public static final class State {
        /** Removed items not yet laid out. */
        public int mDeletedInvisibleItemCountSincePreviousLayout;
    }

    /** Shifts the view holders past a removed range. */
    public void offsetPositionRecordsForRemove(int start, int count, boolean preLayout) {
        log.add("remove " + start + " " + count + (preLayout ? " pre-layout" : ""));
    }
}
