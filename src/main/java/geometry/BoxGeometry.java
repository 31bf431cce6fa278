/*
 * Geometry of detected boxes on the detection model's probability map.
 */
package geometry;

import android.graphics.PointF;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public final class BoxGeometry {
    private BoxGeometry() {}

    /**
     * The mean probability of the map's pixels inside the polygon, its border included, looked at
     * within the polygon's bounding box clipped to the map.
     */
    public static float boxScore(Mat probMap, List points) {
        int width = probMap.cols();
        int height = probMap.rows();
        Point[] polygon = (Point[]) points.toArray(new Point[0]);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point point : polygon) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }
        int left = clamp((int) Math.floor(minX), width - 1);
        int right = clamp((int) Math.ceil(maxX), width - 1);
        int top = clamp((int) Math.floor(minY), height - 1);
        int bottom = clamp((int) Math.ceil(maxY), height - 1);
        // Only the rows the box spans are read from the map.
        float[] rows = new float[(bottom - top + 1) * width];
        probMap.get(top, 0, rows);
        double sum = 0;
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (inside(polygon, x, y)) {
                    sum += rows[(y - top) * width + x];
                    count++;
                }
            }
        }
        return count == 0 ? 0f : (float) (sum / count);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /** Whether the point lies inside the polygon or within half a pixel of its border. */
    private static boolean inside(Point[] polygon, double x, double y) {
        boolean in = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            Point a = polygon[i];
            Point b = polygon[j];
            double dx = b.x - a.x, dy = b.y - a.y;
            double length = Math.hypot(dx, dy);
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / (length * length)));
            if (Math.hypot(a.x + t * dx - x, a.y + t * dy - y) <= 0.5) return true;
            if ((a.y > y) != (b.y > y) && x < a.x + (y - a.y) * dx / dy) in = !in;
        }
        return in;
    }

    /** A map point in image pixels: scaled, rounded and kept within the image. */
    public static PointF scalePoint(Point point, double scaleX, double scaleY, int imageWidth, int imageHeight) {
        float x = Math.max(0, Math.min(imageWidth, Math.round(point.x * scaleX)));
        float y = Math.max(0, Math.min(imageHeight, Math.round(point.y * scaleY)));
        return new PointF(x, y);
    }
}
