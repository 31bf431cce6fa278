/*
 * Stand-in for OpenCV's Android Imgproc under its minified member names, handed on to bytedeco's
 * OpenCV: a cvtColor, g resize, h binary threshold to 255, b dilate, d findContours (list, simple),
 * f minAreaRect, e getPerspectiveTransform, i warpPerspective (cubic, replicated border).
 */
package org.opencv.imgproc;

import static org.bytedeco.opencv.global.opencv_core.BORDER_REPLICATE;
import static org.bytedeco.opencv.global.opencv_imgproc.CHAIN_APPROX_SIMPLE;
import static org.bytedeco.opencv.global.opencv_imgproc.INTER_CUBIC;
import static org.bytedeco.opencv.global.opencv_imgproc.RETR_LIST;
import static org.bytedeco.opencv.global.opencv_imgproc.THRESH_BINARY;
import static org.bytedeco.opencv.global.opencv_imgproc.cvtColor;
import static org.bytedeco.opencv.global.opencv_imgproc.dilate;
import static org.bytedeco.opencv.global.opencv_imgproc.findContours;
import static org.bytedeco.opencv.global.opencv_imgproc.getPerspectiveTransform;
import static org.bytedeco.opencv.global.opencv_imgproc.minAreaRect;
import static org.bytedeco.opencv.global.opencv_imgproc.resize;
import static org.bytedeco.opencv.global.opencv_imgproc.threshold;
import static org.bytedeco.opencv.global.opencv_imgproc.warpPerspective;

import java.util.List;

import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.opencv.core.Mat;

import u2.b_2;
import u2.c_2;
import u2.e_2;
import u2.g_2;

public final class Imgproc {
    private Imgproc() {}

    public static void a(Mat src, Mat dst, int code) {
        cvtColor(src.mat, dst.mat, code);
    }

    public static void g(Mat src, Mat dst, g_2 size) {
        resize(src.mat, dst.mat, new Size((int) size.a, (int) size.b));
    }

    public static void h(Mat src, Mat dst, double thresh) {
        threshold(src.mat, dst.mat, thresh, 255, THRESH_BINARY);
    }

    public static void b(Mat src, Mat dst, Mat kernel) {
        dilate(src.mat, dst.mat, kernel.mat);
    }

    public static void d(Mat image, List contours, Mat hierarchy) {
        try (MatVector found = new MatVector()) {
            findContours(image.mat, found, hierarchy.mat, RETR_LIST, CHAIN_APPROX_SIMPLE);
            for (long index = 0; index < found.size(); index++) {
                contours.add(new c_2(new org.bytedeco.opencv.opencv_core.Mat(found.get(index))));
            }
        }
    }

    public static e_2 f(b_2 points) {
        return new e_2(minAreaRect(points.mat));
    }

    public static Mat e(b_2 src, b_2 dst) {
        return new Mat(getPerspectiveTransform(src.mat, dst.mat));
    }

    public static void i(Mat src, Mat dst, Mat transform, g_2 size) {
        warpPerspective(src.mat, dst.mat, transform.mat, new Size((int) size.a, (int) size.b), INTER_CUBIC, BORDER_REPLICATE, new Scalar());
    }
}
