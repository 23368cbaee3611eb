package com.valtarex.graph.data;

/**
 * One chart value: a position x and a value y.
 */
public class Entry {

    private float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    /** Moves the entry along the x-axis (used when bars are grouped). */
    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }
}
