package com.valtarex.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a rectangular crop window over it. The window is
 * moved by dragging inside it and resized by dragging its edges or corners, or by pinching
 * when multi-touch is enabled. getCroppedImage returns the part of the bitmap under it.
 */
public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn inside the crop window. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final float density = getResources().getDisplayMetrics().density;
    private final float touchRadius = 24 * density;
    private final float minCropSize = 40 * density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /** Where the bitmap is drawn, in view coordinates. */
    private final RectF imageRect = new RectF();
    /** The crop window, in view coordinates; empty until the first layout with a bitmap. */
    private final RectF cropRect = new RectF();
    private float scale = 1f;

    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean multiTouchEnabled;
    private float initialPaddingRatio = 0.1f;

    private int dragEdges;
    private float lastX, lastY;
    private boolean touching;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        guidelinePaint.setColor(Color.argb(170, 255, 255, 255));
        guidelinePaint.setStrokeWidth(density);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4 * density);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scaleCropWindow(detector.getScaleFactor());
                        return true;
                    }
                });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cropRect.setEmpty();
        layoutImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    /**
     * Inset of the first crop window from each image edge, as a fraction of the shown image's
     * width and height; 0 starts with the whole image.
     */
    public void setInitialCropWindowPaddingRatio(float ratio) {
        this.initialPaddingRatio = Math.max(0f, Math.min(ratio, 0.45f));
        cropRect.setEmpty();
        layoutImage();
        invalidate();
    }

    /** The crop window in bitmap pixels. */
    private RectF getCropRect() {
        RectF r = new RectF((cropRect.left - imageRect.left) / scale,
                (cropRect.top - imageRect.top) / scale,
                (cropRect.right - imageRect.left) / scale,
                (cropRect.bottom - imageRect.top) / scale);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return r;
    }

    /**
     * The part of the bitmap under the crop window, or null when there is no bitmap or the
     * view has not been laid out yet.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect.isEmpty()) {
            return null;
        }
        RectF r = getCropRect();
        int x = Math.round(r.left);
        int y = Math.round(r.top);
        int w = Math.max(1, Math.min(Math.round(r.width()), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(r.height()), bitmap.getHeight() - y));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cropRect.setEmpty();
        layoutImage();
    }

    /** Fits the bitmap into the padded view and places the initial crop window. */
    private void layoutImage() {
        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bitmap == null || availW <= 0 || availH <= 0) {
            return;
        }
        scale = Math.min((float) availW / bitmap.getWidth(), (float) availH / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = getPaddingLeft() + (availW - w) / 2;
        float top = getPaddingTop() + (availH - h) / 2;
        imageRect.set(left, top, left + w, top + h);
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        if (cropRect.isEmpty()) {
            float padX = w * initialPaddingRatio;
            float padY = h * initialPaddingRatio;
            cropRect.set(imageRect.left + padX, imageRect.top + padY,
                    imageRect.right - padX, imageRect.bottom - padY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        RectF c = cropRect;
        RectF i = imageRect;
        canvas.drawRect(i.left, i.top, i.right, c.top, dimPaint);
        canvas.drawRect(i.left, c.bottom, i.right, i.bottom, dimPaint);
        canvas.drawRect(i.left, c.top, c.left, c.bottom, dimPaint);
        canvas.drawRect(c.right, c.top, i.right, c.bottom, dimPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            float dx = c.width() / 3;
            float dy = c.height() / 3;
            for (int k = 1; k <= 2; k++) {
                canvas.drawLine(c.left + dx * k, c.top, c.left + dx * k, c.bottom, guidelinePaint);
                canvas.drawLine(c.left, c.top + dy * k, c.right, c.top + dy * k, guidelinePaint);
            }
        }
        canvas.drawRect(c, borderPaint);
        float len = 16 * density;
        drawCorner(canvas, c.left, c.top, len, len);
        drawCorner(canvas, c.right, c.top, -len, len);
        drawCorner(canvas, c.left, c.bottom, len, -len);
        drawCorner(canvas, c.right, c.bottom, -len, -len);
    }

    private void drawCorner(Canvas canvas, float x, float y, float dx, float dy) {
        canvas.drawLine(x, y, x + dx, y, cornerPaint);
        canvas.drawLine(x, y, x, y + dy, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || cropRect.isEmpty()) {
            return false;
        }
        if (multiTouchEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragEdges = edgesAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                touching = true;
                disallowParentIntercept(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger pinches; single-finger dragging stops until all fingers lift.
                dragEdges = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragEdges != 0 && event.getPointerCount() == 1) {
                    drag(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragEdges = 0;
                touching = false;
                disallowParentIntercept(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /** Which edges (or the whole window) a touch at x, y grabs; 0 when outside. */
    private int edgesAt(float x, float y) {
        RectF c = cropRect;
        if (x < c.left - touchRadius || x > c.right + touchRadius
                || y < c.top - touchRadius || y > c.bottom + touchRadius) {
            return 0;
        }
        int edges = 0;
        if (Math.abs(x - c.left) <= touchRadius) {
            edges |= LEFT;
        } else if (Math.abs(x - c.right) <= touchRadius) {
            edges |= RIGHT;
        }
        if (Math.abs(y - c.top) <= touchRadius) {
            edges |= TOP;
        } else if (Math.abs(y - c.bottom) <= touchRadius) {
            edges |= BOTTOM;
        }
        if (edges == 0 && c.contains(x, y)) {
            edges = MOVE;
        }
        return edges;
    }

    private void drag(float dx, float dy) {
        RectF c = cropRect;
        RectF i = imageRect;
        if (dragEdges == MOVE) {
            dx = Math.max(i.left - c.left, Math.min(dx, i.right - c.right));
            dy = Math.max(i.top - c.top, Math.min(dy, i.bottom - c.bottom));
            c.offset(dx, dy);
            return;
        }
        float minW = Math.min(minCropSize, i.width());
        float minH = Math.min(minCropSize, i.height());
        if ((dragEdges & LEFT) != 0) {
            c.left = Math.max(i.left, Math.min(c.left + dx, c.right - minW));
        }
        if ((dragEdges & RIGHT) != 0) {
            c.right = Math.min(i.right, Math.max(c.right + dx, c.left + minW));
        }
        if ((dragEdges & TOP) != 0) {
            c.top = Math.max(i.top, Math.min(c.top + dy, c.bottom - minH));
        }
        if ((dragEdges & BOTTOM) != 0) {
            c.bottom = Math.min(i.bottom, Math.max(c.bottom + dy, c.top + minH));
        }
    }

    /** Resizes the crop window about its centre, keeping it inside the image. */
    private void scaleCropWindow(float factor) {
        RectF c = cropRect;
        RectF i = imageRect;
        float w = Math.max(Math.min(minCropSize, i.width()),
                Math.min(c.width() * factor, i.width()));
        float h = Math.max(Math.min(minCropSize, i.height()),
                Math.min(c.height() * factor, i.height()));
        float left = Math.max(i.left, Math.min(c.centerX() - w / 2, i.right - w));
        float top = Math.max(i.top, Math.min(c.centerY() - h / 2, i.bottom - h));
        c.set(left, top, left + w, top + h);
        invalidate();
    }
}
