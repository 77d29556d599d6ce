/*
 * Keeps a mutable copy of the picture, draws into it through bitmapCanvas, and shows it with a
 * matrix scale type so bitmap pixels line up with view pixels. onTouchEvent turns finger motion
 * into brush stamps, an auto flood removal or a lasso path, depending on mode. Each finished
 * change pushes the bitmap as it was before onto undoSteps and clears redoSteps. Undo and redo
 * swap the shown bitmap with the newest entry of the other list, so every history entry is a whole
 * bitmap. Listeners hear stack sizes and stroke start and end, and the overlay, if set, outlines
 * the brush on screen.
 */
package com.tools.photolab.effect.erase_tool.d;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tools.photolab.effect.erase_tool.StickerEraseActivity;

import java.util.ArrayList;

/**
 * Shows the picture 1:1 and edits it under the finger. Modes: 0 none (zoom), 1 erase, 2 auto,
 * 3 lasso and 4 restore. Every finished stroke, auto removal or lasso cut is one undo step.
 */
public class EraseView extends ImageView {
    /**
     * Hears the undo and redo stack sizes after every change.
     */
    public interface UndoRedoListener {
        void onUndoChanged(boolean canUndo, int count);

        void onRedoChanged(boolean canRedo, int count);
    }

    /**
     * onSeekContainerChanged: 0 when a stroke starts, 1 when it ends. onOffsetSeekChanged: 5 when
     * a lasso path is closed and waits for an inside or outside cut.
     */
    public interface EraseActionListener {
        void onSeekContainerChanged(int state);

        void onOffsetSeekChanged(int state);
    }

    /**
     * Shown while an auto removal runs on its worker thread.
     */
    public ProgressDialog progressDialog;
    /**
     * Replaced wholesale by undo and redo, so bitmapCanvas must be rebuilt every time this
     * changes.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * Each entry is a full-size copy of the picture as it was before one step, with the newest
     * last.
     */
    private final ArrayList<Bitmap> undoSteps = new ArrayList<>();
    private final ArrayList<Bitmap> redoSteps = new ArrayList<>();
    /**
     * Copy taken on the down of an erase or restore stroke. It becomes the undo entry when the
     * finger lifts.
     */
    private Bitmap strokeStart;
    private UndoRedoListener undoRedoListener;
    private EraseActionListener actionListener;
    private EraseOverlayView overlayView;
    private int mode;
    private boolean drawEnabled;
    private int offset;
    private int radius = 20;
    private int threshold = 30;
    private boolean circleBrush = true;
    /**
     * 1 means unscaled. This must not be 0, because touch offsets and brush sizes are divided by
     * it.
     */
    private float zoomScale = 1.0f;
    private float lastX;
    private float lastY;
    /**
     * Brush point of the last auto removal, while that removal is the last step; else null.
     */
    private int[] lastAutoPoint;
    private final Path lassoPath = new Path();
    /**
     * True between the closing of a lasso path and the inside or outside cut. setInsideCut does
     * nothing while this is false.
     */
    private boolean lassoWaiting;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EraseView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.RED);
        // CLEAR makes every covered pixel fully transparent, whatever the paint's colour.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // SRC replaces the covered pixels with the paint's output, the shader set in stamp,
        // instead of blending over what is left.
        restorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Keeps a mutable copy, since the caller may recycle its bitmap, and starts a new history.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // The old history belongs to the previous picture, so it is dropped.
        undoSteps.clear();
        redoSteps.clear();
        lastAutoPoint = null;
        // A mutable copy is needed because bitmapCanvas draws into it, and a decoded or scaled
        // bitmap may be immutable.
        showBitmap(bm.copy(Bitmap.Config.ARGB_8888, true));
    }

    private void showBitmap(Bitmap bm) {
        bitmap = bm;
        // A Canvas is bound to one bitmap, so it is rebuilt whenever undo or redo swaps in a
        // different bitmap.
        bitmapCanvas = new Canvas(bitmap);
        super.setImageBitmap(bitmap);
    }

    public void setMODE(int mode) {
        this.mode = mode;
    }

    public void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * On-screen distance of the brush point above the finger; negative puts it below.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isCircleBrush() {
        return circleBrush;
    }

    public void setCircleBrush(boolean circle) {
        circleBrush = circle;
    }

    /**
     * Scale of the zoomed parent. Radius and offset are on-screen sizes, divided by it in bitmap
     * pixels.
     */
    public void setZoomScale(float scale) {
        zoomScale = scale;
    }

    public void setOverlayView(EraseOverlayView overlay) {
        overlayView = overlay;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        undoRedoListener = listener;
    }

    public void setActionListener(EraseActionListener listener) {
        actionListener = listener;
    }

    /**
     * A copy of the picture as it now is, or null when there is none.
     */
    public Bitmap getFinalBitmap() {
        // Callers get a copy, so they can change neither the shown picture nor a bitmap that later
        // becomes an undo entry.
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the parent when drawing is off, when the mode is 0
        // (zoom) or when no picture is set yet.
        if (!drawEnabled || mode == 0 || bitmap == null) {
            return false;
        }
        float x = event.getX();
        // The offset is an on-screen distance, and dividing by zoomScale turns it into picture
        // pixels. Example: an offset of 75 at scale 1.5 puts the brush point 50 picture px above
        // the finger.
        float y = event.getY() - offset / zoomScale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (actionListener != null) {
                    actionListener.onSeekContainerChanged(0);
                }
                if (mode == 1 || mode == 4) {
                    // The snapshot is taken before the first stamp, so undo brings back the
                    // picture from before the whole stroke.
                    strokeStart = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    stamp(x, y);
                } else if (mode == 3) {
                    lassoPath.reset();
                    lassoPath.moveTo(x, y);
                    lassoWaiting = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1 || mode == 4) {
                    float distance = (float) Math.hypot(x - lastX, y - lastY);
                    // Stamps are spaced at most half the brush radius apart, in picture px and
                    // never less than 1, so fast moves leave no gaps. Example: radius 20 at scale
                    // 1 over a 60 px move gives ceil(60/10) = 6 stamps.
                    int steps = (int) Math.ceil(distance / Math.max(1f, radius / zoomScale / 2f));
                    for (int i = 1; i <= steps; i++) {
                        // i starts at 1 because the previous point was already stamped on the down
                        // or on the last move.
                        stamp(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
                    }
                } else if (mode == 3) {
                    lassoPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The null check means a lift without a matching erase or restore down adds no
                // step.
                if ((mode == 1 || mode == 4) && strokeStart != null) {
                    addStep(strokeStart);
                    strokeStart = null;
                } else if (mode == 2) {
                    // Auto acts once, at the lift point, on the current picture.
                    removeRegion(bitmap, (int) x, (int) y, true);
                } else if (mode == 3) {
                    lassoPath.close();
                    lassoWaiting = true;
                    if (actionListener != null) {
                        // Tells the host that the path is closed and is waiting for a cut choice.
                        actionListener.onOffsetSeekChanged(5);
                    }
                }
                if (actionListener != null) {
                    actionListener.onSeekContainerChanged(1);
                }
                break;
            default:
                // Other actions, such as a second finger, are consumed without moving lastX and
                // lastY, updating the overlay or redrawing.
                return true;
        }
        // Stored after the switch, so the next move interpolates from this point. On a down, this
        // starts the stroke.
        lastX = x;
        lastY = y;
        if (overlayView != null) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                overlayView.hideBrush();
            } else {
                int[] at = new int[2];
                overlayView.getLocationOnScreen(at);
                // Raw screen coordinates minus the overlay's screen position give overlay-local
                // coordinates. The offset is subtracted unscaled because the overlay is not
                // zoomed, so the outline sits where the brush point is on screen.
                overlayView.showBrush(event.getRawX() - at[0], event.getRawY() - offset - at[1],
                        radius, circleBrush);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Erases (mode 1) or paints the original back (mode 4) under the brush at a bitmap point.
     */
    private void stamp(float x, float y) {
        Paint paint = erasePaint;
        if (mode == 4) {
            paint = restorePaint;
            // With SRC, the brush area takes whatever StickerEraseActivity.patternShader yields at
            // those points.
            paint.setShader(StickerEraseActivity.patternShader);
        }
        // The radius is an on-screen size. At scale 1.5, radius 20 becomes about 13.3 picture px.
        float r = radius / zoomScale;
        if (circleBrush) {
            bitmapCanvas.drawCircle(x, y, r, paint);
        } else {
            bitmapCanvas.drawRect(x - r, y - r, x + r, y + r, paint);
        }
    }

    /**
     * Removes the 4-connected region around (x, y) whose colours lie within the threshold of the
     * pixel there, working on base's pixels on a worker thread. A new step is pushed, or the last
     * auto step is replaced.
     */
    private void removeRegion(Bitmap base, final int x, final int y, final boolean newStep) {
        final int width = base.getWidth();
        final int height = base.getHeight();
        // A lift outside the picture shows no dialog and adds no step.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        // base is the current picture for a new step, or the newest undo entry for a rerun, so a
        // rerun starts from before the previous removal.
        final int[] pixels = new int[width * height];
        base.getPixels(pixels, 0, width, 0, 0, width, height);
        // The snapshot is taken now, on the UI thread, before the worker's result is written into
        // bitmap.
        final Bitmap before = newStep ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
        // threshold is copied so that slider moves during the run do not change it.
        final int tolerance = threshold;
        // An indeterminate, non-cancelable dialog stays up until the result is posted back.
        progressDialog = ProgressDialog.show(getContext(), "", "", true);
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker touches only the local pixel array. The bitmap itself is written only
                // in the Runnable posted to the UI thread.
                clearSimilar(pixels, width, height, x, y, tolerance);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // For a rerun, this overwrites the earlier removal with a result computed
                        // from the undo entry, so the step is replaced rather than stacked.
                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                        if (newStep) {
                            addStep(before);
                        }
                        // Set after addStep, which clears it, so applyThreshold can find this
                        // removal.
                        lastAutoPoint = new int[]{x, y};
                        invalidate();
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    private static void clearSimilar(int[] pixels, int width, int height, int x, int y, int tolerance) {
        // Every pixel is compared with the start colour, not with its neighbour, so a gradient is
        // never followed past the tolerance.
        int target = pixels[y * width + x];
        // A pixel is marked when it is pushed, so each index enters the stack at most once and the
        // stack of pixels.length entries cannot overflow.
        boolean[] seen = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int size = 0;
        stack[size++] = y * width + x;
        seen[y * width + x] = true;
        int[] neighbours = new int[4];
        while (size > 0) {
            int index = stack[--size];
            int px = index % width;
            int py = index / width;
            // Clearing in place does not disturb later checks, because a cleared pixel is already
            // marked seen and is never compared again.
            pixels[index] = Color.TRANSPARENT;
            // -1 marks a neighbour beyond the edge. The px checks keep left and right steps from
            // wrapping onto the adjacent row.
            neighbours[0] = px > 0 ? index - 1 : -1;
            neighbours[1] = px < width - 1 ? index + 1 : -1;
            neighbours[2] = py > 0 ? index - width : -1;
            neighbours[3] = py < height - 1 ? index + width : -1;
            for (int next : neighbours) {
                if (next >= 0 && !seen[next] && similar(pixels[next], target, tolerance)) {
                    seen[next] = true;
                    stack[size++] = next;
                }
            }
        }
    }

    private static boolean similar(int color, int target, int tolerance) {
        // All four channels, alpha included, must each differ by at most the tolerance. Example:
        // (255,0,0) against (215,0,0) differs by 40, so 30 keeps it apart and 50 takes it.
        return Math.abs(Color.alpha(color) - Color.alpha(target)) <= tolerance
                && Math.abs(Color.red(color) - Color.red(target)) <= tolerance
                && Math.abs(Color.green(color) - Color.green(target)) <= tolerance
                && Math.abs(Color.blue(color) - Color.blue(target)) <= tolerance;
    }

    /**
     * Re-runs the last auto removal with the current threshold, from the picture as it was before
     * it, replacing that step. Does nothing when the last step was not an auto removal.
     */
    public void applyThreshold() {
        // addStep and move both clear lastAutoPoint, so after any other step, or after an undo,
        // this does nothing. When it does run, the newest undo entry is the picture from before
        // the auto removal.
        if (lastAutoPoint != null && !undoSteps.isEmpty()) {
            removeRegion(undoSteps.get(undoSteps.size() - 1), lastAutoPoint[0], lastAutoPoint[1], false);
        }
    }

    /**
     * Removes the inside (true) or the outside (false) of the closed lasso path as one step.
     */
    public void setInsideCut(boolean inside) {
        if (!lassoWaiting || bitmap == null) {
            return;
        }
        Bitmap before = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // WINDING fills the path's inside. INVERSE_WINDING fills everything outside the path,
        // across the whole canvas.
        lassoPath.setFillType(inside ? Path.FillType.WINDING : Path.FillType.INVERSE_WINDING);
        bitmapCanvas.drawPath(lassoPath, erasePaint);
        lassoPath.reset();
        lassoWaiting = false;
        addStep(before);
        invalidate();
    }

    private void addStep(Bitmap before) {
        undoSteps.add(before);
        // A new step makes the redo branch unreachable, so it is dropped.
        redoSteps.clear();
        lastAutoPoint = null;
        notifyUndoRedo();
    }

    public void undo() {
        move(undoSteps, redoSteps);
    }

    public void redo() {
        move(redoSteps, undoSteps);
    }

    /**
     * Shows the newest picture of from and keeps the current one on to.
     */
    private void move(ArrayList<Bitmap> from, ArrayList<Bitmap> to) {
        if (from.isEmpty()) {
            return;
        }
        // The shown bitmap itself moves to the other list without being copied, which is why
        // showBitmap makes a new canvas.
        to.add(bitmap);
        showBitmap(from.remove(from.size() - 1));
        // After undo or redo, the newest step is no longer known to be the auto removal, so
        // applyThreshold stops working on it.
        lastAutoPoint = null;
        notifyUndoRedo();
        invalidate();
    }

    private void notifyUndoRedo() {
        if (undoRedoListener != null) {
            undoRedoListener.onUndoChanged(!undoSteps.isEmpty(), undoSteps.size());
            undoRedoListener.onRedoChanged(!redoSteps.isEmpty(), redoSteps.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == 3 && !lassoPath.isEmpty()) {
            // The canvas is enlarged with the zoomed parent, so 2/zoomScale keeps the outline
            // about 2 screen px wide.
            outlinePaint.setStrokeWidth(2f / zoomScale);
            canvas.drawPath(lassoPath, outlinePaint);
        }
    }
}
