package com.tools.photolab.effect.motion_tool;

import android.graphics.Bitmap;

import com.tools.photolab.effect.activity.BaseActivity;

/**
 * Motion effect screen. Only the slot that StickerEraseActivity fills on save is here.
 */
public class MotionEffectActivity extends BaseActivity {
    /**
     * Cut-out handed back by the erase screen when the target is TARGET_MOTION.
     */
    public static Bitmap d0;
}
