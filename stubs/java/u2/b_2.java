/*
 * Stand-in for OpenCV's minified MatOfPoint2f: q fills it with points, as an n x 1 two-channel
 * float Mat.
 */
package u2;

import static org.bytedeco.opencv.global.opencv_core.CV_32FC2;

import java.nio.FloatBuffer;

import org.opencv.core.Mat;

public final class b_2 extends Mat {
    public void q(d_2[] points) {
        mat.create(points.length, 1, CV_32FC2);
        FloatBuffer buffer = mat.createBuffer();
        for (d_2 point : points) buffer.put((float) point.a).put((float) point.b);
    }
}
