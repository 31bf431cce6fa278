/*
 * Stand-in for minified OkHttp utilities: the shared empty byte array.
 */
package d2;

public final class b_2 {
    public static final byte[] a = new byte[0];

    private b_2() {}
}
