/*
 * Stand-in for OpenCV's minified CvType: the Mat types the OCR code makes.
 */
package u2;

import org.bytedeco.opencv.global.opencv_core;

public class a_2 {
    /** 8-bit, one channel. */
    public static final int a = opencv_core.CV_8UC1;
    /** 8-bit, three channels. */
    public static final int b = opencv_core.CV_8UC3;
    /** 8-bit, four channels. */
    public static final int c = opencv_core.CV_8UC4;
    /** 32-bit float, three channels. */
    public static final int d = opencv_core.CV_32FC3;
    /** 32-bit float, one channel. */
    public static final int e = opencv_core.CV_32FC1;
}
