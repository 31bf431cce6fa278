/*
 * Stand-in for a minified Kotlin runtime class (Lambda): the base of a function object, knowing
 * how many arguments it takes.
 */
package M1;

public abstract class j {
    public final int arity;

    protected j(int arity) {
        this.arity = arity;
    }
}
