/*
 * Stand-in for OpenCV's minified Size: a is the width, b the height.
 */
package u2;

public class g_2 {
    public final double a;
    public final double b;

    public g_2(double width, double height) {
        this.a = width;
        this.b = height;
    }
}
