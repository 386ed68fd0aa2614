package com.oplus.scanengine.detect;

/**
 * One box found by the native code detector: corners (x1, y1) and (x2, y2) in pixels, both
 * inclusive, the code type as label and the detector's confidence as score.
 */
public class BBox {
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    public int label;
    public float score;

    public BBox(int x1, int y1, int x2, int y2, int label, float score) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.label = label;
        this.score = score;
    }
}
