/*
 * Keys that order text boxes for reading: first by the top-left corner's y, then by its x.
 */
package sort;

import L1.l_2;

import android.graphics.PointF;

import model.TextBox;

public final class BoxSortKeys {
    public static final l_2 PRIMARY = box -> ((PointF) ((TextBox) box).points.get(0)).y;
    public static final l_2 SECONDARY = box -> ((PointF) ((TextBox) box).points.get(0)).x;

    private BoxSortKeys() {}
}
