/*
 * One stateless helper. The width it returns is in physical pixels, not dp.
 */
package com.tools.photolab.effect.g;

import android.content.Context;

/**
 * Screen measurements.
 */
public class ScreenUtils {
    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
