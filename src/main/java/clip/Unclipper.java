/*
 * Grows a detected text polygon, as DB post-processing does: every side moves outward by
 * area * ratio / perimeter, corners meeting where the moved sides cross.
 */
package clip;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public final class Unclipper {
    private Unclipper() {}

    /**
     * The shoelace sum and the perimeter come from one pass over the sides. Example: a 10 by 10
     * square with ratio 1.5 has area 100 and perimeter 40, so each side moves 100 * 1.5 / 40 =
     * 3.75 outward.
     */
    public static List unclip(List points, float ratio) {
        Point[] polygon = (Point[]) points.toArray(new Point[0]);
        int n = polygon.length;
        double twiceArea = 0;
        double perimeter = 0;
        for (int i = 0; i < n; i++) {
            Point a = polygon[i];
            Point b = polygon[(i + 1) % n];
            twiceArea += a.x * b.y - b.x * a.y;
            perimeter += Math.hypot(b.x - a.x, b.y - a.y);
        }
        List<Point> out = new ArrayList<>();
        // With no points, or with all points in one place, this returns copies and never divides
        // by the zero perimeter.
        if (perimeter == 0) {
            for (Point point : polygon) out.add(new Point(point.x, point.y));
            return out;
        }
        double distance = Math.abs(twiceArea) / 2 * ratio / perimeter;
        // The sign of the area gives the winding, and side flips the normals so they point outward
        // either way.
        double side = Math.signum(twiceArea);
        for (int i = 0; i < n; i++) {
            double[] before = normal(polygon[(i + n - 1) % n], polygon[i], side);
            double[] after = normal(polygon[i], polygon[(i + 1) % n], side);
            // Dividing by 1 plus the dot product of the two unit normals puts the corner on both
            // moved sides. At a square's corner the dot is 0, so the corner moves 3.75 along each
            // normal.
            double scale = distance / (1 + before[0] * after[0] + before[1] * after[1]);
            out.add(new Point(polygon[i].x + (before[0] + after[0]) * scale, polygon[i].y + (before[1] + after[1]) * scale));
        }
        return out;
    }

    /** The outward unit normal of side a to b. */
    private static double[] normal(Point a, Point b, double side) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double length = Math.hypot(dx, dy);
        // A zero-length side from a repeated point gets a zero normal instead of dividing by zero.
        return length == 0 ? new double[] {0, 0} : new double[] {side * dy / length, -side * dx / length};
    }
}
