/*
 * Geometry of detected boxes on the detection model's probability map.
 */
package geometry;

import android.graphics.PointF;

import java.util.List;

import org.opencv.core.Mat;

import u2.d_2;

public final class BoxGeometry {
    private BoxGeometry() {}

    /**
     * The mean probability of the map's pixels inside the polygon, its border included, looked at
     * within the polygon's bounding box clipped to the map.
     */
    public static float boxScore(Mat probMap, List points) {
        int width = probMap.b();
        int height = probMap.m();
        float[] map = new float[width * height];
        probMap.g(map);
        d_2[] polygon = (d_2[]) points.toArray(new d_2[0]);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (d_2 point : polygon) {
            minX = Math.min(minX, point.a);
            maxX = Math.max(maxX, point.a);
            minY = Math.min(minY, point.b);
            maxY = Math.max(maxY, point.b);
        }
        int left = clamp((int) Math.floor(minX), width - 1);
        int right = clamp((int) Math.ceil(maxX), width - 1);
        int top = clamp((int) Math.floor(minY), height - 1);
        int bottom = clamp((int) Math.ceil(maxY), height - 1);
        double sum = 0;
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (inside(polygon, x, y)) {
                    sum += map[y * width + x];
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
    private static boolean inside(d_2[] polygon, double x, double y) {
        boolean in = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            d_2 a = polygon[i];
            d_2 b = polygon[j];
            double dx = b.a - a.a, dy = b.b - a.b;
            double length = Math.hypot(dx, dy);
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.a) * dx + (y - a.b) * dy) / (length * length)));
            if (Math.hypot(a.a + t * dx - x, a.b + t * dy - y) <= 0.5) return true;
            if ((a.b > y) != (b.b > y) && x < a.a + (y - a.b) * dx / dy) in = !in;
        }
        return in;
    }

    /** A map point in image pixels: scaled, rounded and kept within the image. */
    public static PointF scalePoint(d_2 point, double scaleX, double scaleY, int imageWidth, int imageHeight) {
        float x = Math.max(0, Math.min(imageWidth, Math.round(point.a * scaleX)));
        float y = Math.max(0, Math.min(imageHeight, Math.round(point.b * scaleY)));
        return new PointF(x, y);
    }
}
