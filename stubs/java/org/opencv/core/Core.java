/*
 * Stand-in for OpenCV's Android Core under its minified member names, handed on to bytedeco's
 * OpenCV: e split, c multiply, f subtract and a divide by a scalar, d rotate 90 degrees
 * counter-clockwise.
 */
package org.opencv.core;

import static org.bytedeco.opencv.global.opencv_core.ROTATE_90_COUNTERCLOCKWISE;
import static org.bytedeco.opencv.global.opencv_core.rotate;
import static org.bytedeco.opencv.global.opencv_core.split;

import cvtypes.ScalarValue;

import java.util.List;

import org.bytedeco.opencv.opencv_core.MatVector;

public final class Core {
    private Core() {}

    public static void e(Mat src, List dst) {
        try (MatVector planes = new MatVector()) {
            split(src.mat, planes);
            for (long index = 0; index < planes.size(); index++) {
                dst.add(new Mat(new org.bytedeco.opencv.opencv_core.Mat(planes.get(index))));
            }
        }
    }

    public static void c(Mat src, ScalarValue factor, Mat dst) {
        src.mat.convertTo(dst.mat, -1, factor.value, 0);
    }

    public static void f(Mat src, ScalarValue amount, Mat dst) {
        src.mat.convertTo(dst.mat, -1, 1, -amount.value);
    }

    public static void a(Mat src, ScalarValue divisor, Mat dst) {
        src.mat.convertTo(dst.mat, -1, 1 / divisor.value, 0);
    }

    public static void d(Mat src, Mat dst) {
        rotate(src.mat, dst.mat, ROTATE_90_COUNTERCLOCKWISE);
    }
}
