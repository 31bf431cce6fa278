/*
 * Stand-in for a minified Kotlin runtime class (Lambda): the base of a function object, knowing
 * how many arguments it takes; serializable, as Kotlin's lambdas are.
 */
package M1;

import java.io.Serializable;

public abstract class j implements Serializable {
    public final int arity;

    protected j(int arity) {
        this.arity = arity;
    }
}
