/*
 * Draws only a magenta stroked outline of the brush. EraseView calls showBrush on every down or
 * move, with the position mapped into this view, and calls hideBrush on lift or cancel. This view
 * is not scaled with the picture and receives the on-screen radius, so the outline keeps the same
 * size at any zoom.
 */
package com.tools.photolab.effect.erase_tool.d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Unscaled layer over the picture area that outlines the brush while a finger is down.
 */
public class EraseOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showing;
    private boolean circle;
    private float centerX;
    private float centerY;
    private float radius;

    public EraseOverlayView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.MAGENTA);
    }

    /**
     * Outlines a round or square brush of the given radius at a point of this view.
     */
    public void showBrush(float x, float y, float radius, boolean circle) {
        centerX = x;
        centerY = y;
        this.radius = radius;
        this.circle = circle;
        // Both showBrush and hideBrush only store state and invalidate. The outline is drawn, or
        // left out, on the next frame in onDraw.
        showing = true;
        invalidate();
    }

    public void hideBrush() {
        showing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!showing) {
            return;
        }
        if (circle) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        } else {
            // A square brush uses radius as its half-side, which matches how EraseView stamps a
            // square.
            canvas.drawRect(centerX - radius, centerY - radius, centerX + radius, centerY + radius, paint);
        }
    }
}
