/*
 * Lets the user draw shapes, text and eraser strokes over a fixed background image, and keeps a
 * file-based undo history. Touch points go through the inverse of the fit-centre matrix into image
 * pixels, so the layer and the background share one coordinate system and the view size only
 * affects display. A gesture runs from ACTION_DOWN to ACTION_UP: each move extends the path or end
 * point while onDraw shows a preview, and the release draws the shape into the layer and saves a
 * step. goHistory reloads a step file into the layer, and getCurrentBitmap merges both bitmaps for
 * export. Without a background the layer takes the view's size on the first touch.
 */
package com.Zenritro.Roscopei2000.Components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Zenritro.Roscopei2000.Utils.DrawingTool;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows a background image scaled to fit (aspect kept, centred) with a transparent drawing layer
 * on top. Drawing happens on the layer in image coordinates; the background is never changed.
 * Every finished shape is saved as an undo step history_&lt;n&gt;.png in the cache directory.
 */
public class DrawingView extends View {
    /**
     * Shared with Toni.clearHistory, which deletes every cache file that starts with this prefix.
     */
    public static final String HISTORY_PREFIX = "history_";

    /**
     * Set true by each finished gesture; only setModified clears it.
     */
    public boolean modified = false;

    /**
     * Only used to find the cache directory; when init was not called, the view's own context is
     * used.
     */
    private Activity activity;
    private Bitmap background;
    /**
     * Transparent ARGB_8888 bitmap that holds all strokes; it stays null until ensureLayer
     * succeeds.
     */
    private Bitmap layer;
    private Canvas layerCanvas;
    /**
     * Maps image pixels to view pixels, fitted and centred; inverse maps touches back, and
     * updateMatrix rebuilds both.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    /**
     * View pixels per image pixel, e.g. a 2000x1500 image in a 1000x750 view gives 0.5; it keeps
     * stroke and text size the same on screen.
     */
    private float scale = 1f;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private DrawingTool tool = DrawingTool.PEN;
    private String drawingText = "";
    /**
     * setToolSize clamps this to at least 1, so the stroke width stays positive.
     */
    private int toolSize = 5;
    private int color = Color.RED;

    /**
     * historyIndex is the step shown now, and historyCount is the number of valid step files
     * 0..historyCount-1; -1 and 0 mean step 0 is not saved yet.
     */
    private int historyIndex = -1;
    private int historyCount = 0;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw previews only while it is
     * set, and moves and releases are ignored otherwise.
     */
    private boolean drawing = false;
    private Path path;
    /**
     * Start point and latest point of the gesture, already in image coordinates.
     */
    private float downX, downY, lastX, lastY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
        // Dropping the layer and resetting the counters lets ensureLayer build a new image-sized
        // layer and save it as step 0, overwriting any earlier history_0.png.
        layer = null;
        historyIndex = -1;
        historyCount = 0;
        ensureLayer();
        invalidate();
    }

    public void setTool(DrawingTool tool) {
        this.tool = tool;
        // Clearing drawing ends a gesture in progress, so its preview vanishes and later moves are
        // ignored until the next ACTION_DOWN.
        drawing = false;
        invalidate();
    }

    public void setDrawingText(String text) {
        drawingText = text;
    }

    public void setToolSize(int size) {
        toolSize = Math.max(1, size);
    }

    public int getToolSize() {
        return toolSize;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Moves delta steps through the history (-1 undo, +1 redo); out of range does nothing. */
    public void goHistory(int delta) {
        // Example: at step 3 of 5, delta -1 loads history_2.png; going below step 0 or past
        // historyCount-1 returns without change.
        int target = historyIndex + delta;
        if (layer == null || target < 0 || target >= historyCount) return;
        Bitmap saved = BitmapFactory.decodeFile(historyFile(target).getAbsolutePath());
        // A missing or unreadable file leaves the layer and the index unchanged.
        if (saved == null) return;
        // Clearing first is needed because drawBitmap blends over existing pixels, so transparent
        // areas of the step would otherwise keep the newer strokes.
        layer.eraseColor(Color.TRANSPARENT);
        layerCanvas.drawBitmap(saved, 0, 0, null);
        saved.recycle();
        // historyCount stays as it was, so redo remains possible until the next saveHistory.
        historyIndex = target;
        drawing = false;
        invalidate();
    }

    /** Returns a new bitmap of the background with the layer drawn on it, at the image's size. */
    public Bitmap getCurrentBitmap() {
        // setBackgroundBitmap always makes the layer, at the background's size.
        if (background != null) return Toni.OverlayBmps(background, layer);
        // Without a background the layer alone comes back as an immutable copy; with neither, a
        // blank bitmap at the view's size, at least 1x1.
        if (layer != null) return layer.copy(Bitmap.Config.ARGB_8888, false);
        return Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
    }

    /** Creates the layer (at the background's size, or the view's size without one) and step 0. */
    private boolean ensureLayer() {
        if (layer == null) {
            int w = background != null ? background.getWidth() : getWidth();
            int h = background != null ? background.getHeight() : getHeight();
            // Without a background the view must be laid out first; returning false makes
            // onTouchEvent ignore the touch.
            if (w <= 0 || h <= 0) return false;
            layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
            // The matrix depends on the layer's size, so it is rebuilt as soon as the layer
            // exists.
            updateMatrix();
        }
        // Step 0 is the empty layer, so undo can go back to a blank drawing.
        if (historyCount == 0) saveHistory();
        return true;
    }

    private void updateMatrix() {
        matrix.reset();
        if (layer != null && getWidth() > 0 && getHeight() > 0) {
            RectF src = new RectF(0, 0, layer.getWidth(), layer.getHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // CENTER keeps the aspect ratio, e.g. a 2000x1000 layer in a 1000x1000 view is scaled
            // by 0.5 and shifted down 250 pixels.
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Without a layer or a size the matrix stays identity, so inverse is identity too and
        // touches map one to one.
        matrix.invert(inverse);
        // mapRadius gives the factor of this uniform scale; the fallback keeps makePaint from
        // dividing by zero.
        scale = matrix.mapRadius(1f);
        if (scale <= 0) scale = 1f;
    }

    private File historyFile(int n) {
        Context ctx = activity != null ? activity : getContext();
        return new File(ctx.getCacheDir(), HISTORY_PREFIX + n + ".png");
    }

    /** Saves the layer as the step after the current one; any redo steps are dropped. */
    private void saveHistory() {
        // Example: at step 2 with 5 steps, a new stroke writes history_3.png and sets the count to
        // 4, so old step 4 can no longer be reached and its file is overwritten later.
        int n = historyIndex + 1;
        try (FileOutputStream fos = new FileOutputStream(historyFile(n))) {
            // PNG keeps the layer's transparency, which goHistory relies on.
            layer.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // The counters move only after compress returns, so a failed write leaves them as they
            // were.
            historyIndex = n;
            historyCount = n + 1;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Touch mapping and display depend on the view size, so the matrix follows every resize.
        updateMatrix();
    }

    // Stroke width is toolSize * 2 screen pixels, divided by the display scale so that it is given
    // in image pixels and looks the same on screen whatever the image's resolution.
    private Paint makePaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // Example: toolSize 5 at scale 0.5 gives 20 image pixels, which is 10 on screen.
        p.setStrokeWidth(toolSize * 2f / scale);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        if (tool == DrawingTool.ERASER) {
            // CLEAR makes the covered layer pixels transparent, which uncovers the untouched
            // background.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else if (tool == DrawingTool.TEXT) {
            p.setStyle(Paint.Style.FILL);
            // Text is filled, and its size is eight screen pixels per size step.
            p.setTextSize(toolSize * 8f / scale);
        }
        return p;
    }

    /** Draws the current shape from (x0, y0) to (x1, y1) in image coordinates. */
    private void drawShape(Canvas c, float x0, float y0, float x1, float y1) {
        Paint p = makePaint();
        switch (tool) {
            case PEN:
            case ERASER:
                // PEN and ERASER draw the whole gesture path, not just the segment from (x0, y0)
                // to (x1, y1).
                if (path != null) c.drawPath(path, p);
                break;
            case ARROW:
                c.drawLine(x0, y0, x1, y1, p);
                double len = Math.hypot(x1 - x0, y1 - y0);
                if (len > 0) {
                    // The angle points from the tip (x1, y1) back toward the start, and the two
                    // barbs lie 30 degrees (PI/6) to either side of it.
                    double angle = Math.atan2(y0 - y1, x0 - x1);
                    // The head is at most half the shaft, e.g. a stroke width of 20 at scale 0.5
                    // gives min(len/2, 80 + 20).
                    double head = Math.min(len / 2, p.getStrokeWidth() * 4 + 10f / scale);
                    for (int side = -1; side <= 1; side += 2) {
                        double a = angle + side * Math.PI / 6;
                        c.drawLine(x1, y1, (float) (x1 + head * Math.cos(a)), (float) (y1 + head * Math.sin(a)), p);
                    }
                }
                break;
            case CIRCLE:
                // The corners are normalised, so dragging in any direction gives the same box.
                c.drawOval(new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)), p);
                break;
            case RECT:
                c.drawRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), p);
                break;
            case TEXT:
                // The text's baseline starts at the release point; an empty text draws nothing.
                if (drawingText != null && drawingText.length() > 0) c.drawText(drawingText, x1, y1, p);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // After concat, everything below is drawn in image coordinates, matching the layer and the
        // touch points.
        canvas.concat(matrix);
        if (background != null) canvas.drawBitmap(background, 0, 0, bitmapPaint);
        if (layer != null) canvas.drawBitmap(layer, 0, 0, bitmapPaint);
        // The eraser works on the layer directly; every other tool gets a preview here.
        if (drawing && tool != DrawingTool.ERASER) drawShape(canvas, downX, downY, lastX, lastY);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ensureLayer()) return false;
        float[] pt = new float[] { event.getX(), event.getY() };
        // The view touch becomes image pixels, so a stroke lands on the same spot of the image at
        // any view size.
        inverse.mapPoints(pt);
        float x = pt[0], y = pt[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                downX = lastX = x;
                downY = lastY = y;
                // Each gesture starts a new path, which PEN and ERASER use at release.
                path = new Path();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawing) return false;
                if (tool == DrawingTool.ERASER) {
                    // The eraser is applied to the layer segment by segment as the finger moves,
                    // so erasing shows at once instead of as a preview.
                    layerCanvas.drawLine(lastX, lastY, x, y, makePaint());
                }
                path.lineTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!drawing) return false;
                drawing = false;
                path.lineTo(x, y);
                lastX = x;
                lastY = y;
                // Commits the shape into the layer; for the eraser this redraws the whole path
                // with CLEAR over pixels that are already cleared.
                drawShape(layerCanvas, downX, downY, x, y);
                path = null;
                modified = true;
                // Each finished gesture becomes one undo step.
                saveHistory();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is not committed at release and saves no history step.
                drawing = false;
                path = null;
                break;
            default:
                // Other actions, such as extra pointers, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
