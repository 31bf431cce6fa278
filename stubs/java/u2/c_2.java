/*
 * Stand-in for OpenCV's minified MatOfPoint, a contour found by findContours: q reads its points.
 */
package u2;

import java.nio.IntBuffer;

import org.opencv.core.Mat;

public final class c_2 extends Mat {
    public c_2(org.bytedeco.opencv.opencv_core.Mat contour) {
        super(contour);
    }

    public d_2[] q() {
        IntBuffer buffer = mat.createBuffer();
        d_2[] points = new d_2[mat.rows()];
        for (int index = 0; index < points.length; index++) points[index] = new d_2(buffer.get(), buffer.get());
        return points;
    }
}
