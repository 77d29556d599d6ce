/*
 * Logs the throwable at error level under the tag CrashHandler, with the thread's name. It then
 * finishes the screen when the context is an Activity, and any other context is only logged. The
 * throwable is not passed on to another handler.
 */
package com.tools.photolab.effect.g;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Uncaught-exception handler installed by a screen. It logs the throwable with its stack trace
 * and closes the screen it was made with.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private final Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), throwable);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
