/*
 * A recognized line: its region, its text and the recognizer's confidence.
 */
package model;

public final class TextLine {
    public final TextBox box;
    public final String text;
    public final float score;

    public TextLine(TextBox box, String text, float score) {
        this.box = box;
        this.text = text;
        this.score = score;
    }
}
