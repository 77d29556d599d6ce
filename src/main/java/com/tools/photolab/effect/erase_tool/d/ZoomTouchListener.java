package com.tools.photolab.effect.erase_tool.d;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the touched view with one finger and scales it with two.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private float downRawX;
    private float downRawY;
    private float downTranslationX;
    private float downTranslationY;
    private float startDistance;
    private float startScale;
    private boolean scaling;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaling = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTranslationX = view.getTranslationX();
                downTranslationY = view.getTranslationY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = distance(event);
                startScale = view.getScaleX();
                scaling = startDistance > 0f;
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaling && event.getPointerCount() > 1) {
                    float scale = startScale * distance(event) / startDistance;
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (!scaling) {
                    view.setTranslationX(downTranslationX + event.getRawX() - downRawX);
                    view.setTranslationY(downTranslationY + event.getRawY() - downRawY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                scaling = false;
                // The finger that stays drags on from where it is, without a jump.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                downRawX = event.getRawX(stays);
                downRawY = event.getRawY(stays);
                downTranslationX = view.getTranslationX();
                downTranslationY = view.getTranslationY();
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getRawX(0) - event.getRawX(1), event.getRawY(0) - event.getRawY(1));
    }
}
