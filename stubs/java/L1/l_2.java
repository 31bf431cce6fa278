/*
 * Stand-in for a minified Kotlin function type of one argument (Function1).
 */
package L1;

public interface l_2 {
    Object h(Object argument);
}
