package com.tools.photolab.effect.activity;

import android.graphics.Bitmap;

/**
 * Neon effect screen. Only the slot that StickerEraseActivity fills on save is here.
 */
public class NeonActivity extends BaseActivity {
    /**
     * Cut-out handed back by the erase screen when the target is TARGET_NEON.
     */
    public static Bitmap Y;
}
