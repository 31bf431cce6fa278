/*
 * Text detection settings, with PaddleOCR's documented DB detection defaults: the input is scaled
 * so its longer side is at most 960 (and never above 4000), pixels above 0.3 are text, a box needs
 * a mean score of 0.6 and is grown by 1.5, from at most 1000 candidates, as quads.
 */
package detection;

public class DetectionConfig {
    /** "BGR" keeps the decoded order; "RGB" swaps it first. */
    public String colorFormat = "BGR";
    /** "max", "min" or "resize_long". */
    public String limitType = "max";
    public int limitSideLen = 960;
    public int maxSideLen = 4000;
    public float threshold = 0.3f;
    public float boxThreshold = 0.6f;
    public float unclipRatio = 1.5f;
    public int maxCandidates = 1000;
    public boolean useDilation = false;
    /** "fast" scores the box's rectangle, "slow" the contour itself. */
    public String scoreMode = "fast";
    public String boxType = "quad";
}
