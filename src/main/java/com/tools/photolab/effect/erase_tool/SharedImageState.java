/*
 * Static fields that hold one picture in whichever form the sender has. They outlive any single
 * screen, so a value stays until it is reset.
 */
package com.tools.photolab.effect.erase_tool;

import android.graphics.Bitmap;

/**
 * Picture shared between screens by path, name or bitmap. StickerEraseActivity clears it after a
 * successful import.
 */
public class SharedImageState {
    public static String sharedPath = "";
    public static String sharedName = "";
    public static Bitmap sharedBitmap;
}
