/*
 * Stand-in for OpenCV's Android Mat under its minified member names, handed on to bytedeco's
 * OpenCV Mat: m rows, b cols, l release, c convertTo, g and j read and write all floats, i a 2x2
 * kernel of ones.
 */
package org.opencv.core;

import java.nio.FloatBuffer;

public class Mat {
    public final org.bytedeco.opencv.opencv_core.Mat mat;

    public Mat() {
        this(new org.bytedeco.opencv.opencv_core.Mat());
    }

    public Mat(int rows, int cols, int type) {
        this(new org.bytedeco.opencv.opencv_core.Mat(rows, cols, type));
    }

    public Mat(org.bytedeco.opencv.opencv_core.Mat mat) {
        this.mat = mat;
    }

    public int m() {
        return mat.rows();
    }

    public int b() {
        return mat.cols();
    }

    public void l() {
        mat.release();
    }

    public void c(Mat dst, int type) {
        mat.convertTo(dst.mat, type);
    }

    /** Copies all elements of a continuous float Mat into out. */
    public void g(float[] out) {
        ((FloatBuffer) mat.createBuffer()).get(out);
    }

    /** Copies values into a continuous float Mat. */
    public void j(float[] values) {
        ((FloatBuffer) mat.createBuffer()).put(values);
    }

    public static Mat i(int type) {
        return new Mat(org.bytedeco.opencv.opencv_core.Mat.ones(2, 2, type).asMat());
    }
}
