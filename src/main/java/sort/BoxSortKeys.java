/*
 * Keys that order text boxes for reading: first by the top-left corner's y, then by its x.
 */
package sort;

import android.graphics.PointF;

import kotlin.jvm.functions.Function1;

import model.TextBox;

public final class BoxSortKeys {
    public static final Function1 PRIMARY = box -> ((PointF) ((TextBox) box).points.get(0)).y;
    public static final Function1 SECONDARY = box -> ((PointF) ((TextBox) box).points.get(0)).x;

    private BoxSortKeys() {}
}
