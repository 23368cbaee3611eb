package com.valtarex.graph.components;

/**
 * The horizontal axis: where its labels go, whether they sit between grid positions and how
 * far they are turned.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean centerAxisLabels;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Puts each label halfway to the next label position, e.g. in the middle of a bar group. */
    public void setCenterAxisLabels(boolean center) {
        this.centerAxisLabels = center;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    /** Label rotation in degrees (negative turns the text up to the right). */
    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
