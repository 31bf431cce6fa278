/*
 * Stand-in for the Android part of OpenCV's SDK, which the desktop OpenCV build lacks: bitmapToMat
 * copies an ARGB_8888 Bitmap into an RGBA 8-bit, 4-channel Mat of its size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public final class Utils {
    private Utils() {}

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int index = 0; index < pixels.length; index++) {
            int argb = pixels[index];
            rgba[index * 4] = (byte) (argb >> 16);
            rgba[index * 4 + 1] = (byte) (argb >> 8);
            rgba[index * 4 + 2] = (byte) argb;
            rgba[index * 4 + 3] = (byte) (argb >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
