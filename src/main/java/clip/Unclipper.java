/*
 * Grows a detected text polygon, as DB post-processing does: every side moves outward by
 * area * ratio / perimeter, corners meeting where the moved sides cross.
 */
package clip;

import java.util.ArrayList;
import java.util.List;

import u2.d_2;

public final class Unclipper {
    private Unclipper() {}

    public static List unclip(List points, float ratio) {
        d_2[] polygon = (d_2[]) points.toArray(new d_2[0]);
        int n = polygon.length;
        double twiceArea = 0;
        double perimeter = 0;
        for (int i = 0; i < n; i++) {
            d_2 a = polygon[i];
            d_2 b = polygon[(i + 1) % n];
            twiceArea += a.a * b.b - b.a * a.b;
            perimeter += Math.hypot(b.a - a.a, b.b - a.b);
        }
        List<d_2> out = new ArrayList<>();
        if (perimeter == 0) {
            for (d_2 point : polygon) out.add(new d_2(point.a, point.b));
            return out;
        }
        double distance = Math.abs(twiceArea) / 2 * ratio / perimeter;
        double side = Math.signum(twiceArea);
        for (int i = 0; i < n; i++) {
            double[] before = normal(polygon[(i + n - 1) % n], polygon[i], side);
            double[] after = normal(polygon[i], polygon[(i + 1) % n], side);
            double scale = distance / (1 + before[0] * after[0] + before[1] * after[1]);
            out.add(new d_2(polygon[i].a + (before[0] + after[0]) * scale, polygon[i].b + (before[1] + after[1]) * scale));
        }
        return out;
    }

    /** The outward unit normal of side a to b. */
    private static double[] normal(d_2 a, d_2 b, double side) {
        double dx = b.a - a.a, dy = b.b - a.b;
        double length = Math.hypot(dx, dy);
        return length == 0 ? new double[] {0, 0} : new double[] {side * dy / length, -side * dx / length};
    }
}
