/*
 * Stand-in for OpenCV's minified RotatedRect: b is its size, a fills in its four corners.
 */
package u2;

import org.bytedeco.opencv.opencv_core.Point2f;
import org.bytedeco.opencv.opencv_core.RotatedRect;

public final class e_2 {
    private final RotatedRect rect;
    public final g_2 b;

    public e_2(RotatedRect rect) {
        this.rect = rect;
        this.b = new g_2(rect.size().width(), rect.size().height());
    }

    public void a(d_2[] corners) {
        try (Point2f points = new Point2f(4)) {
            rect.points(points);
            for (int index = 0; index < 4; index++) {
                points.position(index);
                corners[index].a = points.x();
                corners[index].b = points.y();
            }
            points.position(0);
        }
    }
}
