/*
 * A detected text region: its four corners in image pixels (PointF), clockwise from the top-left.
 */
package model;

import java.util.List;

public final class TextBox {
    public final List points;

    public TextBox(List points) {
        this.points = points;
    }
}
