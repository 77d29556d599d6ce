package com.tools.photolab.effect.activity;

import android.app.Activity;

/**
 * Common superclass of the editor's screens.
 */
public class BaseActivity extends Activity {
}
