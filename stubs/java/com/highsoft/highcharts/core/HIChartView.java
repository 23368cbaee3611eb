/* Stand-in for the Highcharts Android API (not served): a View that holds the chart options and
 * draws them plainly on its Canvas - the title, the y categories as rows, a time/number x-axis
 * and each point with x, x2 and y as a bar on its row. A tap on a bar calls the point click
 * function of its series (or of plotOptions.series). */
package com.highsoft.highcharts.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPoint;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIXrange;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Draws on a Canvas instead of running Highcharts in a web view, so only points with numeric x, x2
 * and y appear, as bars; tooltips, legend, credits, exporting and data labels are never shown.
 */
public class HIChartView extends View {

    /** Modules to load; an xrange series is drawn only when "xrange" is listed. */
    public ArrayList<String> plugins = new ArrayList<>();

    private static final int DEFAULT_BAR_COLOR = Color.rgb(0x7c, 0xb5, 0xec);
    private static final int GRID_COLOR = Color.rgb(0xe6, 0xe6, 0xe6);
    private static final long[] TIME_STEPS = {60000L, 120000L, 300000L, 600000L, 900000L, 1800000L,
            3600000L, 7200000L, 10800000L, 21600000L, 43200000L, 86400000L, 604800000L};

    private HIOptions options;
    private HICredits credits;
    private final float density;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Bars of the last draw, for taps.
    private final List<RectF> barRects = new ArrayList<>();
    private final List<Map<?, ?>> barPoints = new ArrayList<>();
    private final List<HIFunction> barClicks = new ArrayList<>();

    public HIChartView(Context context) {
        this(context, null);
    }

    public HIChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void addCredits(HICredits credits) {
        // Credits are only stored and never drawn, unlike Highcharts, which shows its credits text
        // unless it is disabled.
        this.credits = credits;
    }

    public void setOptions(HIOptions options) {
        this.options = options;
        invalidate();
    }

    public HIOptions getOptions() {
        return options;
    }

    /** Redraws the chart from the current options. */
    public void reload() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        barRects.clear();
        barPoints.clear();
        barClicks.clear();
        if (options == null) {
            return;
        }
        float pad = 8 * density;
        float left = pad;
        float top = pad;
        float right = getWidth() - pad;
        float bottom = getHeight() - pad;

        // Title
        String titleText = options.getTitle() == null ? null : options.getTitle().getText();
        if (!TextUtils.isEmpty(titleText)) {
            textPaint.setTextSize(16 * density);
            textPaint.setFakeBoldText(true);
            textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
            textPaint.setTextAlign(Paint.Align.CENTER);
            CharSequence t = TextUtils.ellipsize(fromHtml(titleText), textPaint, right - left, TextUtils.TruncateAt.END);
            top += textPaint.getTextSize();
            canvas.drawText(t.toString(), getWidth() / 2f, top, textPaint);
            top += 8 * density;
            textPaint.setFakeBoldText(false);
        }

        HIXAxis xAxis = options.getXAxis() == null || options.getXAxis().isEmpty() ? null : options.getXAxis().get(0);
        HIYAxis yAxis = options.getYAxis() == null || options.getYAxis().isEmpty() ? null : options.getYAxis().get(0);
        boolean showAxes = !Boolean.FALSE.equals(options.getChart().getShowAxes());

        // Points and their ranges
        List<Map<?, ?>> points = new ArrayList<>();
        List<HIFunction> clicks = new ArrayList<>();
        List<Number> radii = new ArrayList<>();
        List<Number> widths = new ArrayList<>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        int rows = 1;
        if (options.getSeries() != null) {
            for (HISeries series : options.getSeries()) {
                if (series == null || series.getData() == null) continue;
                // Any series whose points carry x, x2 and y is drawn as bars whatever its type,
                // while Highcharts would draw a plain series by its own type, such as a line.
                if (series instanceof HIXrange && !plugins.contains("xrange")) continue;
                HIFunction click = clickOf(series);
                if (click == null && options.getPlotOptions() != null) {
                    click = clickOf(options.getPlotOptions().getSeries());
                }
                for (Object item : series.getData()) {
                    if (!(item instanceof Map)) continue;
                    Map<?, ?> p = (Map<?, ?>) item;
                    if (!(p.get("x") instanceof Number) || !(p.get("x2") instanceof Number)
                            || !(p.get("y") instanceof Number)) continue;
                    points.add(p);
                    clicks.add(click);
                    radii.add(series instanceof HIXrange ? ((HIXrange) series).getBorderRadius() : null);
                    widths.add(series.getPointWidth());
                    minX = Math.min(minX, ((Number) p.get("x")).doubleValue());
                    maxX = Math.max(maxX, ((Number) p.get("x2")).doubleValue());
                    rows = Math.max(rows, ((Number) p.get("y")).intValue() + 1);
                }
            }
        }
        boolean hasData = !points.isEmpty();
        if (!hasData) {
            minX = 0;
            maxX = 1;
        }
        double minRange = xAxis != null && xAxis.getMinRange() != null ? xAxis.getMinRange().doubleValue() : 0;
        if (maxX - minX < minRange) {
            double mid = (minX + maxX) / 2;
            minX = mid - minRange / 2;
            maxX = minX + minRange;
        } else if (maxX <= minX) {
            maxX = minX + 1;
        }

        // Row labels on the left
        List<String> categories = yAxis != null && yAxis.getCategories() != null ? yAxis.getCategories() : new ArrayList<String>();
        rows = Math.max(rows, Math.max(1, categories.size()));
        textPaint.setTextSize(11 * density);
        textPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
        float maxLabel = getWidth() * 0.35f;
        float labelWidth = 0;
        List<String[]> labels = new ArrayList<>();
        for (String c : categories) {
            // Markup in category labels, as in the title, is turned into plain text with line
            // breaks, whereas Highcharts would render it.
            String[] lines = fromHtml(c == null ? "" : c).split("\n");
            for (int i = 0; i < lines.length; i++) {
                lines[i] = TextUtils.ellipsize(lines[i], textPaint, maxLabel, TextUtils.TruncateAt.END).toString();
                labelWidth = Math.max(labelWidth, textPaint.measureText(lines[i]));
            }
            labels.add(lines);
        }
        if (showAxes) {
            left += labelWidth + 10 * density;
            bottom -= textPaint.getTextSize() + 8 * density;
            right -= 16 * density;
        }
        if (right <= left || bottom <= top) {
            return;
        }
        boolean reversed = yAxis != null && Boolean.TRUE.equals(yAxis.getReversed());
        float rowHeight = (bottom - top) / rows;

        // x-axis ticks and grid
        boolean datetime = xAxis != null && "datetime".equals(xAxis.getType());
        double span = maxX - minX;
        int maxTicks = Math.max(2, (int) ((right - left) / (70 * density)));
        double step = datetime ? timeStep(span, maxTicks) : numberStep(span, maxTicks);
        SimpleDateFormat fmt = new SimpleDateFormat(step >= 86400000L ? "dd MMM" : "HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        float gridWidth = xAxis != null && xAxis.getGridLineWidth() != null ? xAxis.getGridLineWidth().floatValue() : 0;
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (hasData) {
            // Ticks come from a fixed list of time steps or a 1-2-5 number series, so tick
            // positions and labels can differ from those Highcharts picks.
            for (double v = Math.ceil(minX / step) * step; v <= maxX; v += step) {
                float px = (float) (left + (v - minX) / span * (right - left));
                if (gridWidth > 0) {
                    paint.setColor(GRID_COLOR);
                    paint.setStrokeWidth(gridWidth * density);
                    canvas.drawLine(px, top, px, bottom, paint);
                }
                if (showAxes) {
                    paint.setColor(colorOf(xAxis == null ? null : xAxis.getTickColor(), GRID_COLOR));
                    paint.setStrokeWidth(density);
                    canvas.drawLine(px, bottom, px, bottom + 5 * density, paint);
                    String label = datetime ? fmt.format(new java.util.Date((long) v)) : numberText(v);
                    canvas.drawText(label, px, bottom + 6 * density + textPaint.getTextSize(), textPaint);
                }
            }
        }

        // Axes and row labels
        if (showAxes) {
            paint.setColor(colorOf(xAxis == null ? null : xAxis.getLineColor(), GRID_COLOR));
            paint.setStrokeWidth(density);
            canvas.drawLine(left, bottom, right, bottom, paint);
            float yLine = yAxis != null && yAxis.getLineWidth() != null ? yAxis.getLineWidth().floatValue() : 0;
            if (yLine > 0) {
                paint.setColor(colorOf(yAxis.getLineColor(), GRID_COLOR));
                paint.setStrokeWidth(yLine * density);
                canvas.drawLine(left, top, left, bottom, paint);
            }
            float tick = yAxis != null && yAxis.getTickWidth() != null ? yAxis.getTickWidth().floatValue() : 0;
            if (tick > 0) {
                paint.setColor(colorOf(yAxis.getTickColor(), GRID_COLOR));
                paint.setStrokeWidth(tick * density);
                for (int r = 0; r <= rows; r++) {
                    float py = top + r * rowHeight;
                    canvas.drawLine(left - 5 * density, py, left, py, paint);
                }
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int r = 0; r < labels.size(); r++) {
                String[] lines = labels.get(r);
                float center = rowCenter(r, rows, reversed, top, bottom, rowHeight);
                float y = center - (lines.length - 1) * textPaint.getTextSize() / 2 + textPaint.getTextSize() / 3;
                for (String line : lines) {
                    canvas.drawText(line, left - 8 * density, y, textPaint);
                    y += textPaint.getTextSize();
                }
            }
        }

        // Bars
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < points.size(); i++) {
            Map<?, ?> p = points.get(i);
            double x = ((Number) p.get("x")).doubleValue();
            double x2 = ((Number) p.get("x2")).doubleValue();
            int row = ((Number) p.get("y")).intValue();
            float thickness = widths.get(i) != null ? widths.get(i).floatValue() * density : rowHeight * 0.6f;
            thickness = Math.min(thickness, rowHeight);
            float center = rowCenter(row, rows, reversed, top, bottom, rowHeight);
            RectF rect = new RectF((float) (left + (x - minX) / span * (right - left)), center - thickness / 2,
                    (float) (left + (x2 - minX) / span * (right - left)), center + thickness / 2);
            Object color = p.get("color");
            // Only string colours that Android's Color.parseColor accepts are used; others, such
            // as rgba() strings or gradient objects, fall back to the default bar colour, where
            // Highcharts accepts any CSS colour.
            paint.setColor(color instanceof String ? parseColor((String) color, DEFAULT_BAR_COLOR) : DEFAULT_BAR_COLOR);
            float radius = radii.get(i) != null ? radii.get(i).floatValue() * density : 0;
            canvas.drawRoundRect(rect, radius, radius, paint);
            barRects.add(rect);
            barPoints.add(p);
            barClicks.add(clicks.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float slop = 4 * density;
            // The last drawn bar is on top.
            for (int i = barRects.size() - 1; i >= 0; i--) {
                RectF r = barRects.get(i);
                if (event.getX() >= r.left - slop && event.getX() <= r.right + slop
                        && event.getY() >= r.top - slop && event.getY() <= r.bottom + slop) {
                    performClick();
                    if (barClicks.get(i) != null) {
                        barClicks.get(i).call(barPoints.get(i));
                    }
                    return true;
                }
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private static HIFunction clickOf(HISeries series) {
        HIPoint point = series == null ? null : series.getPoint();
        return point == null || point.getEvents() == null ? null : point.getEvents().getClick();
    }

    private static float rowCenter(int row, int rows, boolean reversed, float top, float bottom, float rowHeight) {
        return reversed ? top + (row + 0.5f) * rowHeight : bottom - (row + 0.5f) * rowHeight;
    }

    private static double timeStep(double span, int maxTicks) {
        for (long s : TIME_STEPS) {
            if (span / s <= maxTicks) return s;
        }
        return Math.ceil(span / maxTicks / TIME_STEPS[TIME_STEPS.length - 1]) * TIME_STEPS[TIME_STEPS.length - 1];
    }

    private static double numberStep(double span, int maxTicks) {
        double raw = span / maxTicks;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double m : new double[]{1, 2, 5, 10}) {
            if (m * mag >= raw) return m * mag;
        }
        return 10 * mag;
    }

    private static String numberText(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf((float) v);
    }

    private static int colorOf(HIColor color, int fallback) {
        return color == null ? fallback : parseColor(color.getName(), fallback);
    }

    private static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @SuppressWarnings("deprecation")
    private static String fromHtml(String html) {
        return Html.fromHtml(html).toString();
    }
}
