/*
 * Static bitmap helpers for the erase screen, and none of them keeps state. dpToPx turns layout
 * sizes into pixels. loadBitmap decodes a resource at its raw size, and loadScaledBitmap passes
 * that result to scaleBitmap. maskBitmap keeps a picture only where a mask is opaque. Every method
 * returns a value or bitmap and does not change its inputs.
 */
package com.tools.photolab.effect.erase_tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Bitmap helpers of the erase screen: unit conversion, resource decoding, fitting and masking.
 */
public class BitmapUtils {
    /**
     * Converts density-independent pixels to whole screen pixels. At 3 px per dp, 42dp is 126 px.
     */
    public static int dpToPx(Context context, float dp) {
        // The result is rounded, not truncated. At 2.75 px per dp, 42dp is 115.5, which becomes
        // 116.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes a drawable resource at its own pixel size, without density scaling.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, decodeResource scales the image by the ratio of the resource folder's
        // density to the screen's density, so sizes would differ between devices.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Decodes a drawable resource and fits it inside maxWidth × maxHeight.
     */
    public static Bitmap loadScaledBitmap(Context context, int resId, int maxWidth, int maxHeight) {
        return scaleBitmap(loadBitmap(context, resId), maxWidth, maxHeight);
    }

    /**
     * Scales up or down, keeping the aspect ratio, so that the result fits inside maxWidth ×
     * maxHeight and reaches at least one of those edges.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth;
        int newHeight;
        // Compares maxWidth/width with maxHeight/height by cross-multiplying in long, so large
        // sizes cannot overflow int. The smaller ratio wins so that both edges fit. Example:
        // 184×164 into 320×350 gives 320·164 = 52480 ≤ 350·184 = 64400, so the width becomes 320
        // and the height round(164·320/184) = round(285.2) = 285.
        if ((long) maxWidth * height <= (long) maxHeight * width) {
            newWidth = maxWidth;
            // Math.max stops a very wide or very tall picture from rounding to a zero-pixel edge,
            // which createScaledBitmap rejects.
            newHeight = Math.max(1, Math.round((float) height * maxWidth / width));
        } else {
            newHeight = maxHeight;
            newWidth = Math.max(1, Math.round((float) width * maxHeight / height));
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Returns the original's colours, at the original's size, kept only where the mask is opaque:
     * each pixel's alpha is multiplied by the mask's alpha at the same place.
     */
    public static Bitmap maskBitmap(Bitmap original, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Drawing the original first makes it the destination. DST_IN then keeps each destination
        // pixel weighted by the mask's alpha, so the colours always come from the original.
        canvas.drawBitmap(original, 0f, 0f, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The mask is stretched over the result's whole rectangle, so it may be any size. The
        // filter flag smooths that stretch.
        canvas.drawBitmap(mask, null, new Rect(0, 0, result.getWidth(), result.getHeight()), paint);
        return result;
    }
}
