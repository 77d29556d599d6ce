package com.tools.photolab.effect.activity;

import android.graphics.Bitmap;

/**
 * Drip effect screen. Only the slot that StickerEraseActivity fills on save is here.
 */
public class DripEffectActivity extends BaseActivity {
    /**
     * Cut-out handed back by the erase screen when the target is TARGET_DRIP.
     */
    public static Bitmap T;
}
