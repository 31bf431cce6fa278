/*
 * Stand-in for the Android part of OpenCV's SDK: initLocal loads the OpenCV native library that
 * the desktop build (org.openpnp:opencv) bundles for this machine.
 */
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {}

    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
