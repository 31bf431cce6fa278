/*
 * Stand-in for OpenCV's minified Point: a is x, b is y.
 */
package u2;

public final class d_2 {
    public double a;
    public double b;

    public d_2() {}

    public d_2(double x, double y) {
        this.a = x;
        this.b = y;
    }

    @Override
    public String toString() {
        return "{" + a + ", " + b + "}";
    }
}
