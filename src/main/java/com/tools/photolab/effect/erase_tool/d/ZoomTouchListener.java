/*
 * Drags and scales the view it is attached to through translation and scale. A down records the
 * finger and the view's translation. Each move sets the translation to that value plus the raw
 * finger travel, so dragging is measured in screen pixels and never drifts. A second finger
 * switches to scaling: the new scale is the starting scale times the ratio of the current finger
 * distance to the starting one. Any lift sets the gesture to none.
 */
package com.tools.photolab.effect.erase_tool.d;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger and scales it with two. After a pinch the view stays
 * put until every finger is lifted.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int SCALE = 2;
    private int gesture = NONE;
    private float downRawX;
    private float downRawY;
    private float downTranslationX;
    private float downTranslationY;
    private float startDistance;
    private float startScale;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gesture = DRAG;
                // Raw coordinates are used because translating the view shifts its local
                // coordinates under the finger.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTranslationX = view.getTranslationX();
                downTranslationY = view.getTranslationY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(view, event);
                startScale = view.getScaleX();
                // A zero starting distance would divide by zero in the scale ratio, so such a
                // pinch is ignored.
                gesture = startDistance > 0f ? SCALE : NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture == DRAG) {
                    view.setTranslationX(downTranslationX + event.getRawX() - downRawX);
                    view.setTranslationY(downTranslationY + event.getRawY() - downRawY);
                } else if (gesture == SCALE && event.getPointerCount() > 1) {
                    // Example: fingers 100 apart growing to 150 at scale 1 give 1 × 150 / 100 =
                    // 1.5.
                    float scale = startScale * distance(view, event) / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Even after only one of two fingers lifts, the other finger does nothing until a
                // new down.
                gesture = NONE;
                break;
            default:
                break;
        }
        // Always consumes the event, so the later moves and pointer events of the same gesture
        // keep arriving.
        return true;
    }

    /**
     * On-screen distance of the first two fingers: their distance in the view's own coordinates
     * times its scale.
     */
    private static float distance(View view, MotionEvent event) {
        // Local coordinates shrink as the view grows, so multiplying by the scale gives the screen
        // distance. Without it, the ratio in onTouch would be skewed by the very scale it sets.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
                * view.getScaleX();
    }
}
