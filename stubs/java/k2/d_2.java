/*
 * Stand-in for a minified helper class holding OkHttp's header checks (handed on to
 * okhttp3) and the corner ordering of a detected text rectangle.
 */
package k2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import okhttp3.Headers;

import org.opencv.core.Point;

public final class d_2 {
    private d_2() {}

    /** Checks a header name: not empty, printable ASCII only. */
    public static void c(String name) {
        Headers.of(name, "");
    }

    /** Checks a header value for the named header: tab or printable ASCII only. */
    public static void e(String value, String name) {
        Headers.of(name, value);
    }

    /**
     * A rectangle's four corners ordered top-left, top-right, bottom-right, bottom-left: the two
     * leftmost are the left side, and of each side the upper one comes first.
     */
    public static List K(Point[] corners) {
        Point[] byX = corners.clone();
        Arrays.sort(byX, Comparator.comparingDouble(p -> p.x));
        Point topLeft = byX[0].y <= byX[1].y ? byX[0] : byX[1];
        Point bottomLeft = topLeft == byX[0] ? byX[1] : byX[0];
        Point topRight = byX[2].y <= byX[3].y ? byX[2] : byX[3];
        Point bottomRight = topRight == byX[2] ? byX[3] : byX[2];
        return Arrays.asList(topLeft, topRight, bottomRight, bottomLeft);
    }
}
