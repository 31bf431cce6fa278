/*
 * Stand-in for RecyclerView's minified AdapterHelper.UpdateOp: a type (1 add, 2 remove, 4 update,
 * 8 move), a start position and an item count (for a move, the destination).
 */
package d0;

public final class a_2 {
    public int a;
    public int b;
    public int c;

    @Override
    public String toString() {
        String name = a == 1 ? "add" : a == 2 ? "rm" : a == 4 ? "up" : a == 8 ? "mv" : "??";
        return name + ",s:" + b + "c:" + c;
    }
}
