/*
 * Draws bar data in one pass of onDraw. The pass derives the x and y ranges, then shrinks a
 * content rectangle inwards from the view edges to make room for the description, legend, x labels
 * and value-axis labels, then paints grid, bars, values, axes, legend and description into it. The
 * content rectangle goes to the view port handler, whose width onTouchEvent reads between draws
 * and which is also passed to value formatters. The visible x window (viewStart, viewWidth) is
 * clamped again on every draw, so a drag only shifts viewStart and invalidates. The axis, legend
 * and data objects are read afresh on each draw, and the setters store a value and invalidate.
 */
package com.valtarex.graph.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valtarex.graph.components.AxisBase;
import com.valtarex.graph.components.Legend;
import com.valtarex.graph.components.XAxis;
import com.valtarex.graph.components.YAxis;
import com.valtarex.graph.data.BarData;
import com.valtarex.graph.data.BarEntry;
import com.valtarex.graph.formatter.IValueFormatter;
import com.valtarex.graph.interfaces.datasets.IBarDataSet;
import com.valtarex.graph.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart view: bars of each data set (grouped when BarData.groupBars placed them), the
 * x-axis labels, the value axis on the left (and right, if enabled) with the same scale, values
 * at the bars, a legend and an optional description. When the x-axis is longer than the visible
 * range maximum, the chart shows that much of it and scrolls sideways by dragging.
 */
public class BarChart extends View {

    private static final int AXIS_LINE_COLOR = Color.GRAY;
    private static final int GRID_COLOR = Color.rgb(200, 200, 200);
    private static final int SHADOW_COLOR = Color.rgb(215, 215, 215);
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);

    /**
     * Screen density, multiplying every dp size used in drawing: text sizes, paddings, gaps and
     * offsets.
     */
    private final float density;
    /**
     * One Paint is shared by all drawing steps, so a step that does not set a property inherits
     * whatever the previous step left.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    /**
     * Receives the content rectangle on each draw; onTouchEvent converts drag distances using its
     * width.
     */
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private BarData data;
    private String description;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private int maxVisibleValueCount = 100;
    private boolean drawGridBackground;
    private float extraBottomOffset;
    /**
     * Zero or less shows the whole axis.
     */
    private float visibleXRangeMaximum;

    // Visible x window (x units), kept between draws for dragging.
    private float viewStart = Float.NaN;
    /**
     * Width of the visible window in x units. It equals axisWidth unless the visible range maximum
     * is smaller. Both stay 0 until the first draw with data, and that keeps onTouchEvent from
     * starting a drag.
     */
    private float viewWidth;
    private float axisWidth;
    /**
     * Pointer x in pixels at the previous down or move event.
     */
    private float lastTouchX;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        // NaN makes the next draw start the window at the left end of the new x range.
        viewStart = Float.NaN;
        invalidate();
    }

    /** Text drawn at the bottom right; null for none. */
    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    /** Draws a grey column behind each bar over the whole height. */
    public void setDrawBarShadow(boolean draw) {
        this.drawBarShadow = draw;
        invalidate();
    }

    /** Values above the bar ends, or inside them. */
    public void setDrawValueAboveBar(boolean above) {
        this.drawValueAboveBar = above;
        invalidate();
    }

    /** No values are drawn while this many bars or more are visible. */
    public void setMaxVisibleValueCount(int count) {
        this.maxVisibleValueCount = count;
        invalidate();
    }

    /** This chart does not zoom, so pinch zoom stays off whatever is passed. */
    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
        this.drawGridBackground = draw;
        invalidate();
    }

    /** Extra room below the x-axis labels, in dp. */
    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
        invalidate();
    }

    /** Shows at most this much of the x-axis at once; the rest is reached by dragging. */
    public void setVisibleXRangeMaximum(float range) {
        this.visibleXRangeMaximum = range;
        invalidate();
    }

    /** Places the bars of all data sets in groups side by side (see BarData.groupBars). */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (data != null) {
            data.groupBars(fromX, groupSpace, barSpace);
        }
        notifyDataSetChanged();
    }

    /** Re-reads the data after its entries changed. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty chart draws nothing at all, legend and description included, and keeps the
        // previous window values.
        if (data == null || data.getEntryCount() == 0) {
            return;
        }
        float pad = 8 * density;
        float barWidth = data.getBarWidth();

        // x range and the visible window
        float xMin = xAxis.getAxisMinValue() != null ? xAxis.getAxisMinValue() : data.getXMin() - barWidth / 2f;
        float xMax = xAxis.getAxisMaxValue() != null ? xAxis.getAxisMaxValue() : data.getXMax() + barWidth / 2f;
        // Without fixed limits the range runs half a bar width beyond the data's x extremes; for
        // example, x from 0 to 9 with width 0.8 gives -0.4 to 9.4. An empty or inverted range is
        // widened to one unit.
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        axisWidth = xMax - xMin;
        // Example: an axis 30 wide with a visible maximum of 10 gives a window 10 wide, while a
        // maximum of 0 or 40 shows all 30.
        viewWidth = visibleXRangeMaximum > 0 && visibleXRangeMaximum < axisWidth ? visibleXRangeMaximum : axisWidth;
        if (Float.isNaN(viewStart)) {
            viewStart = xMin;
        }
        // Keeps the window inside the axis, which also absorbs drags past either end; for example,
        // with axis -0.4 to 9.4 and window 5, a start of 7 is pulled back to 4.4.
        viewStart = Math.max(xMin, Math.min(viewStart, xMax - viewWidth));
        float viewEnd = viewStart + viewWidth;

        // y range, from the left axis
        float yMin = axisLeft.getAxisMinValue() != null ? axisLeft.getAxisMinValue() : Math.min(0f, data.getYMin());
        float yMax = axisLeft.getAxisMaxValue() != null ? axisLeft.getAxisMaxValue() : Math.max(0f, data.getYMax());
        // An automatic range always includes zero, so bars grow from a zero baseline; values 3 to
        // 8 give 0 to 8.
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        if (axisLeft.getAxisMaxValue() == null) {
            // The space-top value is a percentage of the range added above an automatic maximum: 0
            // to 8 with 10 becomes 0 to 8.8.
            yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        }
        // About five steps over the left axis's range; the right axis labels reuse these ticks and
        // this range.
        List<Float> yTicks = positions(yMin, yMax, step(yMax - yMin, 5, axisLeft.getGranularity()), false);

        // x label positions over the whole axis
        List<Float> xTicks = positions(xMin, xMax, step(viewWidth, 6, xAxis.getGranularity()),
                xAxis.isCenterAxisLabelsEnabled());

        // Layout: from the view edges inwards
        float left = pad, top = pad, right = getWidth() - pad, bottom = getHeight() - pad;
        // The description's text height plus 4 dp is reserved at the bottom first.
        if (description != null && description.length() > 0) {
            paint.setTextSize(9 * density);
            bottom -= paint.getTextSize() + 4 * density;
        }
        // Lines are fitted to the view width less padding.
        List<List<Integer>> legendLines = legendLines(getWidth() - 2 * pad);
        float legendLineHeight = Math.max(legend.getFormSize() * density, legend.getTextSize() * density) + 4 * density;
        float legendHeight = legendLines.size() * legendLineHeight;
        // Only an outside legend takes space at the top or bottom; an outside legend with another
        // alignment is placed at mid-height without reserving room.
        boolean legendOutside = legend.isEnabled() && !legendLines.isEmpty() && !legend.isDrawInsideEnabled();
        float legendTop = 0;
        if (legendOutside && legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            legendTop = top;
            top += legendHeight + 4 * density;
        } else if (legendOutside && legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            bottom -= legendHeight;
            legendTop = bottom;
            bottom -= 4 * density;
        } else if (legendOutside) {
            legendTop = (getHeight() - legendHeight) / 2f;
        }
        // Extra bottom offset is in dp.
        bottom -= extraBottomOffset * density;
        float labelBand = 0;
        if (xAxis.isEnabled()) {
            paint.setTextSize(xAxis.getTextSize() * density);
            double angle = Math.toRadians(xAxis.getLabelRotationAngle());
            // The band is the height of the tallest rotated label, |w sin a| + |h cos a| for width
            // w, text size h and angle a; a 40 px label at 90 degrees needs 40 px, and at 0
            // degrees only h.
            for (float x : xTicks) {
                float w = paint.measureText(xLabel(x));
                labelBand = Math.max(labelBand, (float) (Math.abs(w * Math.sin(angle)) + Math.abs(paint.getTextSize() * Math.cos(angle))));
            }
            // The 6 dp gap is subtracted again when the labels are drawn, to find the band's
            // centre.
            labelBand += 6 * density;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= labelBand;
            } else {
                top += labelBand;
            }
        }
        if (axisLeft.isEnabled()) {
            // Widths come from the left axis's ticks but each axis's own text size and formatter.
            left += maxLabelWidth(axisLeft, yTicks) + 6 * density;
        }
        if (axisRight.isEnabled()) {
            right -= maxLabelWidth(axisRight, yTicks) + 6 * density;
        }
        // If the margins leave no room, nothing more is drawn and the handler's rectangle keeps
        // its earlier value.
        if (right <= left || bottom <= top) {
            return;
        }
        RectF c = viewPortHandler.getContentRect();
        c.set(left, top, right, bottom);

        // Background and grid
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(c, paint);
        }
        paint.setStrokeWidth(density);
        paint.setColor(GRID_COLOR);
        // Horizontal grid lines follow the left axis's setting only.
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            for (float y : yTicks) {
                float py = yToPx(y, yMin, yMax, c);
                canvas.drawLine(c.left, py, c.right, py, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float x : xTicks) {
                // The ticks cover the whole axis, so only those inside the window get a grid line.
                if (x >= viewStart && x <= viewEnd) {
                    float px = xToPx(x, c);
                    canvas.drawLine(px, c.top, px, c.bottom, paint);
                }
            }
        }

        // Bars
        float zero = yToPx(Math.max(yMin, Math.min(0f, yMax)), yMin, yMax, c);
        int visibleBars = 0;
        canvas.save();
        // The clip trims bars that lie partly outside the window at the content edges.
        canvas.clipRect(c);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = xToPx(e.getX() - barWidth / 2f, c);
                float r = xToPx(e.getX() + barWidth / 2f, c);
                // Bars wholly outside the window are skipped and not counted; visibleBars adds up
                // over all data sets.
                if (r < c.left || l > c.right) {
                    continue;
                }
                visibleBars++;
                if (drawBarShadow) {
                    paint.setColor(SHADOW_COLOR);
                    canvas.drawRect(l, c.top, r, c.bottom, paint);
                }
                float py = yToPx(e.getY(), yMin, yMax, c);
                paint.setColor(set.getColor());
                // Ordering the two ends lets negative values extend downwards from the baseline.
                canvas.drawRect(l, Math.min(py, zero), r, Math.max(py, zero), paint);
            }
        }
        canvas.restore();

        // Values
        if (visibleBars < maxVisibleValueCount) {
            canvas.save();
            // Clipped only at the sides, so values near the top or bottom may extend past the
            // content rectangle vertically.
            canvas.clipRect(c.left, 0, c.right, getHeight());
            paint.setTextAlign(Paint.Align.CENTER);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IBarDataSet set = data.getDataSetByIndex(s);
                IValueFormatter formatter = set.getValueFormatter();
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(set.getValueTextSize() * density);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    float px = xToPx(e.getX(), c);
                    if (px < c.left || px > c.right) {
                        continue;
                    }
                    String text = formatter != null
                            ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler) : numberText(e.getY());
                    float py = yToPx(e.getY(), yMin, yMax, c);
                    // Above-bar mode puts positive values over the bar end and negative values
                    // under it; inside mode swaps both. For y = -2 in above-bar mode, up is false
                    // and the text goes below the end.
                    boolean up = (e.getY() >= 0) == drawValueAboveBar;
                    // Below the end the baseline is moved down by a text size plus 3 dp, so the
                    // text's top sits under the end.
                    canvas.drawText(text, px, up ? py - 3 * density : py + paint.getTextSize() + 3 * density, paint);
                }
            }
            canvas.restore();
        }

        // Axis lines and labels
        paint.setColor(AXIS_LINE_COLOR);
        paint.setStrokeWidth(density);
        if (xAxis.isEnabled()) {
            boolean atBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float axisY = atBottom ? c.bottom : c.top;
            canvas.drawLine(c.left, axisY, c.right, axisY, paint);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels are rotated about a centre that lies 4 dp plus half the band height (without
            // its gap) away from the axis line.
            float half = (labelBand - 6 * density) / 2f;
            float centerY = atBottom ? axisY + 4 * density + half : axisY - 4 * density - half;
            // Baseline offset that centres the text vertically around centerY.
            float baseline = (paint.getTextSize() / 2f) - paint.descent() / 2f;
            for (float x : xTicks) {
                // The tolerance keeps ticks lying exactly on the window edges despite float
                // rounding.
                if (x < viewStart - 1e-4f || x > viewEnd + 1e-4f) {
                    continue;
                }
                float px = xToPx(x, c);
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), px, centerY);
                canvas.drawText(xLabel(x), px, centerY + baseline, paint);
                canvas.restore();
            }
            paint.setColor(AXIS_LINE_COLOR);
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
            drawYLabels(canvas, axisLeft, yTicks, yMin, yMax, c, true);
            // Restores the line colour changed by the label drawing before the right axis line.
            paint.setColor(AXIS_LINE_COLOR);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(c.right, c.top, c.right, c.bottom, paint);
            drawYLabels(canvas, axisRight, yTicks, yMin, yMax, c, false);
        }

        // Legend
        if (legend.isEnabled() && !legendLines.isEmpty()) {
            // An outside legend spans the view between the paddings; an inside legend spans the
            // content rectangle inset by 4 dp.
            float areaLeft = legendOutside ? pad : c.left + 4 * density;
            float areaRight = legendOutside ? getWidth() - pad : c.right - 4 * density;
            float y = legendTop;
            if (!legendOutside) {
                if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                    y = c.top + 4 * density;
                } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                    y = c.bottom - legendHeight - 4 * density;
                } else {
                    y = c.centerY() - legendHeight / 2f;
                }
            }
            drawLegend(canvas, legendLines, areaLeft, areaRight, y, legendLineHeight);
        }

        // Description
        if (description != null && description.length() > 0) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(9 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            // Raising the baseline by the descent keeps descenders inside the padding.
            canvas.drawText(description, getWidth() - pad, getHeight() - pad - paint.descent(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging is handled only while part of the axis is hidden; otherwise, including before
        // the first draw, default view handling applies.
        if (data == null || viewWidth <= 0 || viewWidth >= axisWidth) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while the chart is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float width = viewPortHandler.getContentRect().width();
                if (width > 0) {
                    // Pixels become x units through the content width: a 100 px drag to the right
                    // on a 500 px plot with a window of 10 moves viewStart back by 2, revealing
                    // earlier bars. onDraw clamps the result.
                    viewStart -= (event.getX() - lastTouchX) / width * viewWidth;
                    invalidate();
                }
                lastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting the finger after a drag also performs a click.
                performClick();
                return true;
            default:
                // Other actions are consumed so that the whole gesture stays with the chart.
                return true;
        }
    }

    private float xToPx(float x, RectF c) {
        // viewStart maps to the left edge and viewStart plus viewWidth to the right edge; x values
        // outside the window map beyond the rectangle.
        return c.left + (x - viewStart) / viewWidth * c.width();
    }

    private static float yToPx(float y, float yMin, float yMax, RectF c) {
        // Screen y grows downwards, so yMin maps to the bottom edge and yMax to the top.
        return c.bottom - (y - yMin) / (yMax - yMin) * c.height();
    }

    private String xLabel(float x) {
        return label(xAxis, x);
    }

    private static String label(AxisBase axis, float value) {
        // Without a formatter the number is printed by numberText.
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : numberText(value);
    }

    private float maxLabelWidth(YAxis axis, List<Float> ticks) {
        paint.setTextSize(axis.getTextSize() * density);
        float width = 0;
        for (float y : ticks) {
            width = Math.max(width, paint.measureText(label(axis, y)));
        }
        return width;
    }

    private void drawYLabels(Canvas canvas, YAxis axis, List<Float> ticks, float yMin, float yMax, RectF c, boolean leftSide) {
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * density);
        paint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Labels sit 4 dp outside the axis line, right-aligned on the left side and left-aligned
        // on the right.
        float x = leftSide ? c.left - 4 * density : c.right + 4 * density;
        for (float y : ticks) {
            // A third of the text size lowers the baseline so that the label is roughly centred on
            // its tick.
            canvas.drawText(label(axis, y), x, yToPx(y, yMin, yMax, c) + paint.getTextSize() / 3f, paint);
        }
    }

    /** Legend entries (data set indexes) split into lines that fit the width. */
    private List<List<Integer>> legendLines(float maxWidth) {
        List<List<Integer>> lines = new ArrayList<>();
        if (data == null || !legend.isEnabled()) {
            return lines;
        }
        paint.setTextSize(legend.getTextSize() * density);
        float used = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            String label = data.getDataSetByIndex(s).getLabel();
            // A data set without a label gets no legend entry, and drawLegend never sees its
            // index.
            if (label == null) {
                continue;
            }
            float w = legendEntryWidth(label);
            // A new line starts for the first entry, for each entry of a vertical legend, and when
            // the entry would overflow; an entry wider than the whole line still gets a line to
            // itself.
            if (lines.isEmpty() || legend.getOrientation() == Legend.LegendOrientation.VERTICAL || used + w > maxWidth) {
                lines.add(new ArrayList<Integer>());
                used = 0;
            }
            lines.get(lines.size() - 1).add(s);
            used += w;
        }
        return lines;
    }

    private float legendEntryWidth(String label) {
        // Form size, 6 dp gap, text width, then 12 dp of spacing before the next entry.
        return legend.getFormSize() * density + 6 * density + paint.measureText(label) + 12 * density;
    }

    private void drawLegend(Canvas canvas, List<List<Integer>> lines, float areaLeft, float areaRight, float top, float lineHeight) {
        float form = legend.getFormSize() * density;
        paint.setTextSize(legend.getTextSize() * density);
        paint.setTextAlign(Paint.Align.LEFT);
        for (List<Integer> line : lines) {
            float width = 0;
            for (int s : line) {
                width += legendEntryWidth(data.getDataSetByIndex(s).getLabel());
            }
            // Drops the last entry's trailing spacing so that centre and right alignment use the
            // visible width.
            width -= 12 * density;
            float x = areaLeft;
            if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
                x = (areaLeft + areaRight - width) / 2f;
            } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
                x = areaRight - width;
            }
            float centerY = top + lineHeight / 2f;
            for (int s : line) {
                IBarDataSet set = data.getDataSetByIndex(s);
                paint.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2f, centerY, form / 2f, paint);
                } else {
                    canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, paint);
                }
                paint.setColor(legend.getTextColor());
                // The text starts 6 dp after the form, matching legendEntryWidth.
                canvas.drawText(set.getLabel(), x + form + 6 * density, centerY + paint.getTextSize() / 3f, paint);
                x += legendEntryWidth(set.getLabel());
            }
            top += lineHeight;
        }
    }

    /** A 1-2-5 step giving about count steps over range, and no finer than granularity. */
    private static float step(float range, int count, float granularity) {
        double raw = range / count;
        // A range of 37 over 5 steps gives a raw step of 7.4 and magnitude 1; since 1, 2 and 5 are
        // all too small, the step becomes 10. A range of 8 gives 1.6 and a step of 2.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = 10 * magnitude;
        for (double m : new double[]{1, 2, 5}) {
            if (m * magnitude >= raw) {
                step = m * magnitude;
                break;
            }
        }
        // Granularity raises a step that is too fine, e.g. 0.2 becomes 1 with granularity 1.
        return (float) Math.max(step, granularity);
    }

    /** Multiples of step from min to max, or the midpoints between them when centered. */
    private static List<Float> positions(float min, float max, float step, boolean centered) {
        List<Float> list = new ArrayList<>();
        // Starts at the multiple of step at or below min. With min -0.4, step 2 and centring, the
        // first position -1 is dropped, then 1, 3, 5 follow up to max.
        double first = Math.floor(min / step) * step;
        for (int k = 0; ; k++) {
            // + 0f turns -0.0 into 0.0, so formatters comparing Float values see plain zero.
            float p = (float) (first + (k + (centered ? 0.5 : 0)) * step) + 0f;
            // The 1e-4 tolerance keeps end positions that are off only by float rounding.
            if (p > max + 1e-4f) {
                break;
            }
            if (p >= min - 1e-4f) {
                list.add(p);
            }
        }
        return list;
    }

    private static String numberText(float v) {
        // Whole numbers print without a fraction, so 5.0 gives 5; others use Float's text form,
        // such as 2.5.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }
}
