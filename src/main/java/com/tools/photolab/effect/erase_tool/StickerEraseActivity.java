/*
 * Hosts a sticker cut-out screen. The image left in the static sourceBitmap is copied, padded with
 * a transparent margin and fitted to the screen, then handed to an EraseView, where the user edits
 * it with erase, restore, auto, lasso and zoom tools before saving. onCreate binds the views and,
 * one second later, starts loadSourceImage. Its worker thread prepares the bitmaps, and dismissing
 * its progress dialog either calls initEraseView or finishes the activity. onClick routes every
 * button, and each tool choice calls selectTool and then sets a mode number on the erase view.
 * Saving undoes the padding and fitting and passes the result on through a static field of the
 * activity named by the intent's target key.
 */
package com.tools.photolab.effect.erase_tool;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.photolab.effect.activity.BaseActivity;
import com.tools.photolab.effect.activity.DripEffectActivity;
import com.tools.photolab.effect.activity.NeonActivity;
import com.tools.photolab.effect.erase_tool.d.EraseOverlayView;
import com.tools.photolab.effect.erase_tool.d.EraseView;
import com.tools.photolab.effect.erase_tool.d.ZoomTouchListener;
import com.tools.photolab.effect.g.CrashHandler;
import com.tools.photolab.effect.g.IntentKeys;
import com.tools.photolab.effect.g.ScreenUtils;
import com.tools.photolab.effect.motion_tool.MotionEffectActivity;
import com.vrlabs.photoeditor.R;

public class StickerEraseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Unscaled copy of the background image now shown; cycleBackground and onCreate's delayed task
     * both set it.
     */
    public static Bitmap thumbBitmap;
    /**
     * Size of the input image before padding, set in loadSourceImage; buildPatternBitmap and the
     * save branch rely on it to undo the padding.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Repeating shader whose tile is the padded, untinted copy drawn in buildPatternBitmap.
     */
    public static BitmapShader patternShader;
    /**
     * Input image, expected to be set before this screen runs. loadSourceImage replaces it with
     * the padded, fitted version, and initEraseView recycles it once the erase view and the
     * overlay have been built from it.
     */
    public static Bitmap sourceBitmap;
    /**
     * Stays null until a successful import reaches initEraseView; onClick refuses every button
     * except back while it is null.
     */
    public EraseView eraseView;
    public RelativeLayout arrowLayout;
    public RelativeLayout autoLayout;
    public RelativeLayout colorLayout;
    public RelativeLayout bwLayout;
    public RelativeLayout lassoLayout;
    public RelativeLayout descLayout;
    public RelativeLayout offsetSeekLayout;
    public RelativeLayout seekContainer;
    public RelativeLayout autoBtnLayout;
    public RelativeLayout eraseBtnLayout;
    public RelativeLayout restoreBtnLayout;
    public RelativeLayout lassoBtnLayout;
    public RelativeLayout insideCutLayout;
    public RelativeLayout outsideCutLayout;
    public RelativeLayout downBtnsLayout;
    public RelativeLayout downLayout;
    ImageView eraseIcon;
    ImageView restoreIcon;
    public ImageView autoIcon;
    ImageView lassoIcon;
    ImageView zoomIcon;
    ImageView undoBtn;
    ImageView redoBtn;
    ImageView bgBtn;
    ImageView brushBtn;
    ImageView upBtn;
    public ImageView backBtn;
    public ImageView saveBtn;
    public ImageView bgImageView;
    public ImageView overlayImage;
    /**
     * Gates the guided hint steps in toggleUpPanel and in the tool cases of onClick; onCreate
     * clears it before any of them can run.
     */
    public boolean firstRun = true;
    public RelativeLayout mainLayout;
    public int screenWidth;
    /**
     * Screen height minus 120 dp, the vertical bound for every background and image fit.
     */
    public int maxHeight;
    public Animation slideUpAnim;
    public Animation slideDownAnim;
    public Animation scaleAnim;
    public RelativeLayout upPanel;
    public TextView eraseTxt;
    public TextView restoreTxt;
    public TextView autoTxt;
    public TextView lassoTxt;
    /**
     * Written by the import worker thread and read by the dismiss listener to choose between
     * finishing and building the editor.
     */
    public boolean importFailed = false;
    /**
     * Mutable, unpadded copy of the input. It is kept because sourceBitmap is later replaced and
     * recycled; buildPatternBitmap draws from it and the save branch masks with it.
     */
    public Bitmap sourceCopy;
    public TextView eraseLabel1;
    public TextView zoomLabel1;
    public TextView autoLabel1;
    public TextView zoomTxt;
    public TextView lassoLabel1;
    public TextView restoreLabel1;
    /**
     * Result of the last save, rebuilt at the original image size before it is handed on.
     */
    public static Bitmap resultBitmap;
    /**
     * Position from 1 to 6 in the background cycle; it is static, so onCreate resets it for each
     * new instance.
     */
    public static int bgIndex = 1;
    private LinearLayout thresholdSeekLay;
    private LinearLayout offsetSeekLay;
    private LinearLayout lassoCutLayout;
    /**
     * Target key read from the launching intent; the save branch compares it case-insensitively to
     * pick where the result goes.
     */
    private String targetMode;
    private SeekBar offsetSeekBar, radiusSeekBar, thresholdSeekBar;
    private SeekBar autoSeekBar, lassoSeekBar;
    /**
     * Outer and inner tool button views in the order auto, erase, restore, lasso, zoom; bindViews
     * fills them.
     */
    private View[] toolButtons = new View[5];
    private View[] toolInnerButtons = new View[5];
    public TextView headerText;
    public TextView descText;
    private EraseOverlayView eraseOverlay;
    public TextView undoText, redoText;

    /**
     * Moves bgIndex one step around 1 to 6 and back to 1. Each step shows a background fitted to
     * screenWidth by maxHeight, stores its unscaled copy in thumbBitmap and sets the button to the
     * image of the following step. For example, at bgIndex 1 the screen shows tbg1, the button
     * shows tbg2 and bgIndex becomes 2; at 6 it wraps to tbg and bgIndex becomes 1.
     */
    private void cycleBackground() {
        if (bgIndex == 1) {
            bgIndex = 2;
            bgImageView.setImageBitmap(null);
            // The image is cleared before the argument is evaluated, so the old bitmap is no
            // longer referenced by the view while the new one loads.
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg1, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg2);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg1);
        } else if (bgIndex == 2) {
            bgIndex = 3;
            bgImageView.setImageBitmap(null);
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg2, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg3);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg2);
        } else if (bgIndex == 3) {
            bgIndex = 4;
            bgImageView.setImageBitmap(null);
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg3, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg4);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg3);
        } else if (bgIndex == 4) {
            bgIndex = 5;
            bgImageView.setImageBitmap(null);
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg4, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg5);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg4);
        } else if (bgIndex == 5) {
            bgIndex = 6;
            bgImageView.setImageBitmap(null);
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg5, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg5);
        } else if (bgIndex == 6) {
            bgIndex = 1;
            bgImageView.setImageBitmap(null);
            bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(this, R.drawable.tbg, screenWidth, maxHeight));
            bgBtn.setImageResource(R.drawable.tbg1);
            StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(this, R.drawable.tbg);
        }
    }

    /**
     * Looks up the views, sends clicks from the icons, the arrow panel, the bottom layout and the
     * cut choices to onClick, and attaches the seek bar listeners. Undo and redo start disabled
     * until the erase view reports history. Every listener does nothing while eraseView is null,
     * which holds until initEraseView runs.
     */
    private void bindViews() {
        arrowLayout = findViewById(R.id.up_rel_arrow);
        autoLayout = findViewById(R.id.rel_auto);
        colorLayout = findViewById(R.id.rel_color);
        bwLayout = findViewById(R.id.rel_bw);
        lassoLayout = findViewById(R.id.rel_lasso);
        RelativeLayout zoomLayout = findViewById(R.id.rel_zoom);
        descLayout = findViewById(R.id.rel_desc);
        offsetSeekLayout = findViewById(R.id.offset_seekbar_lay);
        seekContainer = findViewById(R.id.rel_seek_container);
        autoBtnLayout = findViewById(R.id.rel_auto_btn);
        eraseBtnLayout = findViewById(R.id.rel_erase_btn);
        restoreBtnLayout = findViewById(R.id.rel_restore_btn);
        lassoBtnLayout = findViewById(R.id.rel_lasso_btn);
        RelativeLayout zoomBtnLayout = findViewById(R.id.rel_zoom_btn);
        headerText = findViewById(R.id.headertext);
        descText = findViewById(R.id.txt_desc);
        mainLayout = findViewById(R.id.main_rel);
        thresholdSeekLay = findViewById(R.id.lay_threshold_seek);
        offsetSeekLay = findViewById(R.id.lay_offset_seek);
        lassoCutLayout = findViewById(R.id.lay_lasso_cut);
        insideCutLayout = findViewById(R.id.inside_cut_lay);
        outsideCutLayout = findViewById(R.id.outside_cut_lay);
        undoBtn = findViewById(R.id.btn_undo);
        redoBtn = findViewById(R.id.btn_redo);
        upBtn = findViewById(R.id.btn_up);
        upPanel = findViewById(R.id.rv_up);
        downBtnsLayout = findViewById(R.id.rel_down_btns);
        downLayout = findViewById(R.id.rel_down);
        autoIcon = findViewById(R.id.btn_auto);
        eraseIcon = findViewById(R.id.btn_erase);
        restoreIcon = findViewById(R.id.btn_restore);
        lassoIcon = findViewById(R.id.btn_lasso);
        zoomIcon = findViewById(R.id.btn_zoom);
        backBtn = findViewById(R.id.btn_back);
        saveBtn = findViewById(R.id.save_image_btn);
        bgBtn = findViewById(R.id.btn_bg);
        brushBtn = findViewById(R.id.btn_brush);
        bgImageView = findViewById(R.id.tbg_img);
        undoText = findViewById(R.id.txt_undo);
        redoText = findViewById(R.id.txt_redo);
        upBtn.setOnClickListener(this);
        downLayout.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        undoBtn.setOnClickListener(this);
        redoBtn.setOnClickListener(this);
        undoBtn.setEnabled(false);
        redoBtn.setEnabled(false);
        saveBtn.setOnClickListener(this);
        bgBtn.setOnClickListener(this);
        brushBtn.setOnClickListener(this);
        eraseIcon.setOnClickListener(this);
        autoIcon.setOnClickListener(this);
        lassoIcon.setOnClickListener(this);
        restoreIcon.setOnClickListener(this);
        zoomIcon.setOnClickListener(this);
        insideCutLayout.setOnClickListener(this);
        outsideCutLayout.setOnClickListener(this);
        toolButtons[0] = findViewById(R.id.lay_auto_btn);
        toolButtons[1] = findViewById(R.id.lay_erase_btn);
        toolButtons[2] = findViewById(R.id.lay_restore_btn);
        toolButtons[3] = findViewById(R.id.lay_lasso_btn);
        toolButtons[4] = findViewById(R.id.lay_zoom_btn);
        toolInnerButtons[0] = findViewById(R.id.auto_btn_lay1);
        toolInnerButtons[1] = findViewById(R.id.erase_btn_lay1);
        toolInnerButtons[2] = findViewById(R.id.restore_btn_lay1);
        toolInnerButtons[3] = findViewById(R.id.lasso_btn_lay1);
        toolInnerButtons[4] = findViewById(R.id.zoom_btn_lay1);
        offsetSeekBar = findViewById(R.id.offset_seekbar);
        autoSeekBar = findViewById(R.id.offset_seekbar1);
        lassoSeekBar = findViewById(R.id.offset_seekbar2);
        // Progress maps to a signed offset by subtracting 150, so progress 225 gives 75 and
        // progress 0 gives -150. selectTool turns the offset back into progress by adding 150.
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (eraseView != null) {
                    eraseView.setOffset(i - 150);
                    eraseView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The auto and lasso bars feed the same offset with the same mapping, so all three bars
        // share one value on the erase view.
        autoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (eraseView != null) {
                    eraseView.setOffset(i - 150);
                    eraseView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        lassoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (eraseView != null) {
                    eraseView.setOffset(i - 150);
                    eraseView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Radius is progress plus 2, so it is never below 2; the starting progress of 18 gives 20.
        radiusSeekBar = findViewById(R.id.radius_seekbar);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (eraseView != null) {
                    eraseView.setRadius(i + 2);
                    eraseView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        thresholdSeekBar = findViewById(R.id.threshold_seekbar);
        // The threshold is applied only when a drag ends, so applyThreshold runs once per gesture
        // rather than at every step. Progress 20 gives a threshold of 30. Calls to setProgress
        // alone never reach it.
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (eraseView != null) {
                    eraseView.setThreshold(seekBar.getProgress() + 10);
                    eraseView.applyThreshold();
                }
            }
        });
    }

    /**
     * Slides the tool panel in or out. Showing does nothing if the panel is already visible.
     * Hiding does nothing while firstRun is set or when the panel is not visible. The bottom
     * button row is hidden only when the slide-up ends, and it is shown again as soon as the
     * slide-down starts.
     */
    @SuppressLint("WrongConstant")
    private void toggleUpPanel(boolean show) {
        if (show) {
            if (upPanel.getVisibility() == View.VISIBLE) return;
            upPanel.setVisibility(View.VISIBLE);
            upPanel.startAnimation(slideUpAnim);
            // The listener belongs to the shared slideUpAnim object, so each call replaces the one
            // set by the previous call.
            slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    downBtnsLayout.setVisibility(View.INVISIBLE);
                    // On a first run, the end of the slide also swaps the arrow hint for the auto
                    // hint and enables the auto icon.
                    if (firstRun) {
                        arrowLayout.setVisibility(View.GONE);
                        arrowLayout.clearAnimation();
                        autoLayout.setVisibility(View.VISIBLE);
                        autoLayout.startAnimation(scaleAnim);
                        autoIcon.setEnabled(true);
                        autoBtnLayout.startAnimation(scaleAnim);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            if (firstRun) return;
            // When the panel is already hidden nothing is animated and no listener is attached.
            if (upPanel.getVisibility() == View.VISIBLE) {
                upPanel.startAnimation(slideDownAnim);
                slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        downBtnsLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel becomes GONE only after the animation finishes, so it stays
                        // drawn while it slides out.
                        upPanel.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
    }

    /**
     * Draws sourceCopy, not the argument, into two canvases padded by 42 dp on every side; the
     * argument only supplies the bitmap config. The first canvas gets a green rectangle at alpha
     * 80 of 255 over the image area and is returned after fitting to screenWidth by maxHeight. The
     * second stays untinted and becomes the tile of patternShader. imageWidth, imageHeight and
     * sourceCopy must already be set by loadSourceImage. For a 600 by 800 image and padding p,
     * both canvases are 600+2p by 800+2p.
     */
    public Bitmap buildPatternBitmap(Bitmap source) {
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.GREEN);
        borderPaint.setAlpha(80);
        // This margin must match the one used in loadSourceImage and in saving, so the tinted area
        // lines up with the image inside the padded frame.
        int padding = BitmapUtils.dpToPx(this, 42f);
        Bitmap bordered = Bitmap.createBitmap(
                imageWidth + padding + padding,
                imageHeight + padding + padding,
                source.getConfig());
        Canvas canvas = new Canvas(bordered);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(sourceCopy, padding, padding, null);
        canvas.drawRect(padding, padding,
                imageWidth + padding, imageHeight + padding,
                borderPaint);
        Bitmap borderOnly = Bitmap.createBitmap(
                imageWidth + padding + padding,
                imageHeight + padding + padding,
                source.getConfig());
        Canvas canvas2 = new Canvas(borderOnly);
        canvas2.drawColor(Color.TRANSPARENT);
        canvas2.drawBitmap(sourceCopy, padding, padding, null);
        // The tile is fitted to the same bounds as the returned bitmap.
        patternShader = new BitmapShader(
                BitmapUtils.scaleBitmap(borderOnly, screenWidth, maxHeight),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return BitmapUtils.scaleBitmap(bordered, screenWidth, maxHeight);
    }

    /**
     * Shows a non-cancelable progress dialog and prepares the image on a worker thread, which
     * dismisses the dialog after its try block. The dismiss listener then acts on importFailed on
     * the main thread. A null sourceBitmap, an OutOfMemoryError or any Exception marks the import
     * as failed, which leads to an error toast and finish.
     */
    public void loadSourceImage() {
        importFailed = false;
        final ProgressDialog progressDlg = ProgressDialog.show(this, "",
                getResources().getString(R.string.importing_image), true);
        progressDlg.setCancelable(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (sourceBitmap == null) {
                        importFailed = true;
                    } else {
                        // Keeps a mutable copy of the unpadded input before sourceBitmap is
                        // replaced a few steps below.
                        sourceCopy = sourceBitmap.copy(sourceBitmap.getConfig(), true);
                        int padding = BitmapUtils.dpToPx(StickerEraseActivity.this, 42f);
                        // Records the size before padding; saving crops and rescales back to these
                        // values.
                        imageWidth = sourceBitmap.getWidth();
                        imageHeight = sourceBitmap.getHeight();
                        // Pads by the same 42 dp on each side and leaves the border transparent,
                        // so a 600 by 800 image becomes 600+2p by 800+2p.
                        Bitmap bordered = Bitmap.createBitmap(
                                sourceBitmap.getWidth() + padding + padding,
                                sourceBitmap.getHeight() + padding + padding,
                                sourceBitmap.getConfig());
                        Canvas canvas = new Canvas(bordered);
                        canvas.drawColor(Color.TRANSPARENT);
                        canvas.drawBitmap(sourceBitmap, padding, padding, null);
                        sourceBitmap = bordered;
                        // Scaling is skipped only when the padded image fits inside screenWidth by
                        // maxHeight and already reaches one of those bounds. With bounds of 1080
                        // by 1600, an image of 1080 by 900 is kept. 900 by 900 touches neither
                        // bound and 1200 by 900 is too wide, so both go through scaleBitmap.
                        if (sourceBitmap.getWidth() <= screenWidth &&
                                sourceBitmap.getHeight() <= maxHeight &&
                                (sourceBitmap.getWidth() >= screenWidth ||
                                        sourceBitmap.getHeight() >= maxHeight)) {
                            // image is already the right size
                        } else {
                            sourceBitmap = BitmapUtils.scaleBitmap(sourceBitmap, screenWidth, maxHeight);
                        }
                    }
                    // Keeps the dialog up one more second before it is dismissed, on both the
                    // success path and the null-input path.
                    Thread.sleep(1000);
                } catch (OutOfMemoryError out) {
                    out.printStackTrace();
                    importFailed = true;
                    progressDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    importFailed = true;
                    progressDlg.dismiss();
                }
                progressDlg.dismiss();
            }
        }).start();
        // The listener is registered on the main thread after the worker starts; whichever
        // dismissal reaches it, it decides only from importFailed.
        progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @SuppressLint("WrongConstant")
            public void onDismiss(DialogInterface dialogInterface) {
                if (importFailed) {
                    Toast.makeText(StickerEraseActivity.this,
                            getResources().getString(R.string.import_error),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // On success, the shared path, name and bitmap in SharedImageState are cleared
                    // before the editor is built.
                    SharedImageState.sharedPath = "";
                    SharedImageState.sharedName = "";
                    SharedImageState.sharedBitmap = null;
                    initEraseView();
                }
            }
        });
    }

    /**
     * Posts the change to the main thread so the erase view's history callbacks can come from any
     * thread. The icon, enabled state and count text change together in one step.
     */
    public void updateUndoRedo(final TextView textView, final int count, final ImageView imageView, final int drawableRes, final boolean enabled) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(drawableRes);
                imageView.setEnabled(enabled);
                textView.setText(String.valueOf(count));
            }
        });
    }

    /**
     * Sets all five tool icons back to their default drawables and every tool label, in both label
     * rows, back to black. Each tool case calls this after selectTool.
     */
    public void resetToolIcons() {
        autoIcon.setImageResource(R.drawable.ic_auto);
        lassoIcon.setImageResource(R.drawable.ic_extract);
        eraseIcon.setImageResource(R.drawable.ic_manual);
        restoreIcon.setImageResource(R.drawable.ic_restore);
        zoomIcon.setImageResource(R.drawable.ic_zoom_edit);
        autoLabel1.setTextColor(getResources().getColor(R.color.colorBlack));
        lassoLabel1.setTextColor(getResources().getColor(R.color.colorBlack));
        eraseLabel1.setTextColor(getResources().getColor(R.color.colorBlack));
        restoreLabel1.setTextColor(getResources().getColor(R.color.colorBlack));
        zoomLabel1.setTextColor(getResources().getColor(R.color.colorBlack));
        autoTxt.setTextColor(getResources().getColor(R.color.colorBlack));
        lassoTxt.setTextColor(getResources().getColor(R.color.colorBlack));
        eraseTxt.setTextColor(getResources().getColor(R.color.colorBlack));
        restoreTxt.setTextColor(getResources().getColor(R.color.colorBlack));
        zoomTxt.setTextColor(getResources().getColor(R.color.colorBlack));
    }

    /**
     * Builds the editor once the import has succeeded. The erase view gets the padded, fitted
     * sourceBitmap, and the tinted pattern becomes a hidden overlay beneath it. Mode 0 with
     * drawing disabled leaves the view idle until a tool is chosen. This must run on the main
     * thread because it adds views, and it ends with sourceBitmap recycled.
     */
    @SuppressLint("WrongConstant")
    public void initEraseView() {
        eraseView = new EraseView(this);
        overlayImage = new ImageView(this);
        eraseView.setImageBitmap(sourceBitmap);
        overlayImage.setImageBitmap(buildPatternBitmap(sourceBitmap));
        eraseView.setDrawEnabled(false);
        eraseView.setMODE(0);
        eraseView.invalidate();
        // Progress 225 maps to offset 75 and 18 maps to radius 20 when setProgress changes the
        // value and reaches the listeners; the threshold bar only moves, since its listener acts
        // on drag end.
        offsetSeekBar.setProgress(225);
        radiusSeekBar.setProgress(18);
        thresholdSeekBar.setProgress(20);
        final RelativeLayout mainParent = findViewById(R.id.main_rel_parent);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainParent.getLayoutParams();
        eraseOverlay = new EraseOverlayView(this);
        eraseOverlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay view fills mainParent and is then given to the erase view.
        mainParent.addView(eraseOverlay);
        eraseView.setOverlayView(eraseOverlay);
        // Children are cleared and the layout scale is reset to 1, so the new content starts
        // unzoomed. overlayImage is added first, so eraseView draws above it.
        mainLayout.removeAllViews();
        mainLayout.setScaleX(1.0f);
        mainLayout.setScaleY(1.0f);
        mainLayout.addView(overlayImage);
        mainLayout.addView(eraseView);
        mainParent.setLayoutParams(layoutParams);
        eraseView.invalidate();
        // The tinted overlay stays hidden until selectTool picks restore.
        overlayImage.setVisibility(View.GONE);
        // Each button switches between its normal and alternate drawable depending on whether
        // history is available, and the count is shown beside it.
        eraseView.setUndoRedoListener(new EraseView.UndoRedoListener() {
            @Override
            public void onUndoChanged(boolean canUndo, int count) {
                if (canUndo) {
                    updateUndoRedo(undoText, count, undoBtn, R.drawable.ic_undo_new, canUndo);
                } else {
                    updateUndoRedo(undoText, count, undoBtn, R.drawable.ic_undo_new1, canUndo);
                }
            }

            @Override
            public void onRedoChanged(boolean canRedo, int count) {
                if (canRedo) {
                    updateUndoRedo(redoText, count, redoBtn, R.drawable.ic_redo_new, canRedo);
                } else {
                    updateUndoRedo(redoText, count, redoBtn, R.drawable.ic_redo_new1, canRedo);
                }
            }
        });
        // Recycled only after setImageBitmap and buildPatternBitmap have read it; the static
        // sourceBitmap must not be drawn from after this point.
        sourceBitmap.recycle();
        eraseView.setActionListener(new EraseView.EraseActionListener() {
            @Override
            public void onSeekContainerChanged(final int state) {
                StickerEraseActivity.this.runOnUiThread(new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {
                        if (state == 0) {
                            seekContainer.setVisibility(View.GONE);
                        }
                        if (state == 1) {
                            seekContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onOffsetSeekChanged(final int state) {
                StickerEraseActivity.this.runOnUiThread(new Runnable() {
                    @SuppressLint("WrongConstant")
                    @Override
                    public void run() {
                        if (state == 5) {
                            offsetSeekLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches the settings row to match a tool, keyed by the outer lay_ ids that onClick passes.
     * Erase and restore show the offset bar, auto shows the threshold row, lasso shows the cut
     * choices, and zoom shows none. Only restore makes the green overlay visible.
     */
    @SuppressLint("WrongConstant")
    public void selectTool(int id) {
        if (id == R.id.lay_erase_btn) {
            // Syncs the bar from the erase view by adding 150, so an offset of 75 sets progress
            // 225; the listener then writes the same offset back.
            offsetSeekBar.setProgress(eraseView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.VISIBLE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.erase));
        }
        if (id == R.id.lay_auto_btn) {
            autoSeekBar.setProgress(eraseView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.VISIBLE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.auto));
        }
        if (id == R.id.lay_lasso_btn) {
            lassoSeekBar.setProgress(eraseView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.VISIBLE);
            headerText.setText(getResources().getString(R.string.lasso));
        }
        if (id == R.id.lay_restore_btn) {
            offsetSeekBar.setProgress(eraseView.getOffset() + 150);
            offsetSeekLay.setVisibility(View.VISIBLE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.restore));
        }
        if (id == R.id.lay_zoom_btn) {
            offsetSeekLay.setVisibility(View.GONE);
            thresholdSeekLay.setVisibility(View.GONE);
            lassoCutLayout.setVisibility(View.GONE);
            headerText.setText(getResources().getString(R.string.zoom));
        }
        if (id == R.id.lay_restore_btn) {
            overlayImage.setVisibility(View.VISIBLE);
        } else {
            overlayImage.setVisibility(View.GONE);
        }
        // For every tool except zoom, the scale left on mainLayout is passed to the erase view.
        if (id != R.id.lay_zoom_btn) {
            eraseView.setZoomScale(mainLayout.getScaleX());
        }
    }

    /**
     * Asks for confirmation in a non-cancelable dialog; only the yes button finishes the activity.
     */
    @Override
    public void onBackPressed() {
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.setContentView(R.layout.dialog_unsaved_work);
        confirmDialog.setCancelable(false);
        // Width is 90 percent of screen width, with the integer division done first. A 1080 px
        // screen gives 1080/100 = 10, then 10 times 90 = 900 px.
        confirmDialog.getWindow().setLayout(
                (ScreenUtils.getScreenWidth(this) / 100) * 90,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        confirmDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        confirmDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                StickerEraseActivity.this.finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Handles every click. While eraseView is null, only the back button passes the guard and
     * anything else shows the import warning. Tool cases accept the icon id, the inner layout id
     * and the outer layout id. The inner id leaves the panel as it is, while the other two ask it
     * to close. Modes set are erase 1, auto 2, lasso 3, restore 4 and zoom 0.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onClick(final View view) {
        if (eraseView != null || view.getId() == R.id.btn_back) {
            switch (view.getId()) {
                // Drawing tools remove mainLayout's touch listener and enable drawing; the zoom
                // case does the reverse.
                case R.id.btn_auto:
                case R.id.auto_btn_lay1:
                case R.id.rel_auto_btn:
                    selectTool(R.id.lay_auto_btn);
                    resetToolIcons();
                    eraseView.setDrawEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraseView.setMODE(2);
                    eraseView.invalidate();
                    if (view.getId() != R.id.auto_btn_lay1) {
                        toggleUpPanel(false);
                    }
                    break;
                case R.id.btn_bg:
                    cycleBackground();
                    break;
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.btn_brush:
                    // Toggles the brush shape, and the button then shows the shape now in use.
                    if (eraseView != null) {
                        if (eraseView.isCircleBrush()) {
                            eraseView.setCircleBrush(false);
                            eraseView.invalidate();
                            brushBtn.setImageResource(R.drawable.ic_square);
                        } else {
                            eraseView.setCircleBrush(true);
                            brushBtn.setImageResource(R.drawable.ic_circles);
                            eraseView.invalidate();
                        }
                    }
                    break;
                case R.id.btn_erase:
                case R.id.erase_btn_lay1:
                case R.id.rel_erase_btn:
                    selectTool(R.id.lay_erase_btn);
                    resetToolIcons();
                    eraseView.setDrawEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraseView.setMODE(1);
                    eraseView.invalidate();
                    if (view.getId() != R.id.erase_btn_lay1) {
                        toggleUpPanel(false);
                    }
                    // On a first run, choosing erase swaps the colour hint for a drag instruction
                    // and stops the button's hint animation.
                    if (firstRun) {
                        colorLayout.setVisibility(View.GONE);
                        colorLayout.clearAnimation();
                        descText.setText(getResources().getString(R.string.drag_color));
                        descLayout.setVisibility(View.VISIBLE);
                        descLayout.startAnimation(scaleAnim);
                        eraseBtnLayout.clearAnimation();
                    }
                    break;
                case R.id.btn_lasso:
                case R.id.lasso_btn_lay1:
                case R.id.rel_lasso_btn:
                    offsetSeekLayout.setVisibility(View.VISIBLE);
                    selectTool(R.id.lay_lasso_btn);
                    resetToolIcons();
                    eraseView.setDrawEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraseView.setMODE(3);
                    eraseView.invalidate();
                    if (view.getId() != R.id.lasso_btn_lay1) {
                        toggleUpPanel(false);
                    }
                    if (firstRun) {
                        lassoLayout.setVisibility(View.GONE);
                        lassoLayout.clearAnimation();
                        descText.setText(getResources().getString(R.string.msg_draw_lasso));
                        descLayout.setVisibility(View.VISIBLE);
                        descLayout.startAnimation(scaleAnim);
                        lassoBtnLayout.clearAnimation();
                    }
                    break;
                case R.id.btn_redo:
                    // The worker posts the redo to the main thread because it changes the view. It
                    // then keeps the dialog up for half a second and dismisses it. If the sleep is
                    // interrupted, the exception is printed and the dialog still closes.
                    final ProgressDialog redoDlg = ProgressDialog.show(this, "",
                            getString(R.string.redoing) + "...", true);
                    redoDlg.setCancelable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The posted redo and the sleep run at the same time, so the
                                // dialog can close before or after the redo has drawn.
                                StickerEraseActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eraseView.redo();
                                    }
                                });
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            redoDlg.dismiss();
                        }
                    }).start();
                    break;
                case R.id.btn_restore:
                case R.id.restore_btn_lay1:
                case R.id.rel_restore_btn:
                    selectTool(R.id.lay_restore_btn);
                    resetToolIcons();
                    eraseView.setDrawEnabled(true);
                    mainLayout.setOnTouchListener(null);
                    eraseView.setMODE(4);
                    eraseView.invalidate();
                    if (view.getId() != R.id.restore_btn_lay1) {
                        toggleUpPanel(false);
                    }
                    if (firstRun) {
                        bwLayout.setVisibility(View.GONE);
                        bwLayout.clearAnimation();
                        descText.setText(getResources().getString(R.string.drag_bw));
                        descLayout.setVisibility(View.VISIBLE);
                        descLayout.startAnimation(scaleAnim);
                        restoreBtnLayout.clearAnimation();
                    }
                    break;
                case R.id.btn_undo:
                    // Undo follows the same pattern as redo, with its own dialog.
                    final ProgressDialog undoDlg = ProgressDialog.show(this, "",
                            getString(R.string.undoing) + "...", true);
                    undoDlg.setCancelable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StickerEraseActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        eraseView.undo();
                                    }
                                });
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            undoDlg.dismiss();
                        }
                    }).start();
                    break;
                case R.id.btn_up:
                    toggleUpPanel(true);
                    break;
                case R.id.btn_zoom:
                case R.id.zoom_btn_lay1:
                case R.id.rel_zoom_btn:
                    eraseView.setDrawEnabled(false);
                    // A new ZoomTouchListener is installed each time zoom is chosen.
                    mainLayout.setOnTouchListener(new ZoomTouchListener());
                    selectTool(R.id.lay_zoom_btn);
                    resetToolIcons();
                    eraseView.setMODE(0);
                    eraseView.invalidate();
                    if (view.getId() != R.id.zoom_btn_lay1) {
                        toggleUpPanel(false);
                    }
                    break;
                case R.id.rel_down:
                    toggleUpPanel(false);
                    break;
                // Inside and outside cut set the lasso cut side on the erase view, show the offset
                // bar again and stop the hint animation on both choices.
                case R.id.inside_cut_lay:
                    offsetSeekLayout.setVisibility(View.VISIBLE);
                    eraseView.setInsideCut(true);
                    insideCutLayout.clearAnimation();
                    outsideCutLayout.clearAnimation();
                    break;
                case R.id.outside_cut_lay:
                    offsetSeekLayout.setVisibility(View.VISIBLE);
                    eraseView.setInsideCut(false);
                    insideCutLayout.clearAnimation();
                    outsideCutLayout.clearAnimation();
                    break;
                case R.id.save_image_btn:
                    // Saving undoes the import. The final bitmap is fitted by scaleBitmap to the
                    // padded size, cropped by the padding on all sides, scaled to exactly
                    // imageWidth by imageHeight and combined with sourceCopy through maskBitmap.
                    // If the final bitmap is null, the screen finishes without setting a result.
                    // An OutOfMemoryError shows a toast and keeps the screen open.
                    resultBitmap = eraseView.getFinalBitmap();
                    if (resultBitmap != null) {
                        try {
                            // The 42 dp margin must match loadSourceImage's. For a 600 by 800
                            // image, the bitmap goes to 600+2p by 800+2p, and the crop takes p off
                            // each side to leave 600 by 800.
                            int padding = BitmapUtils.dpToPx(this, 42f);
                            resultBitmap = BitmapUtils.scaleBitmap(resultBitmap,
                                    imageWidth + padding + padding,
                                    imageHeight + padding + padding);
                            // The crop width and height come from the actual scaled size, so they
                            // still line up if scaleBitmap produced a slightly different size.
                            resultBitmap = Bitmap.createBitmap(resultBitmap, padding, padding,
                                    resultBitmap.getWidth() - (padding + padding),
                                    resultBitmap.getHeight() - (padding + padding));
                            resultBitmap = Bitmap.createScaledBitmap(resultBitmap,
                                    imageWidth, imageHeight, true);
                            resultBitmap = BitmapUtils.maskBitmap(sourceCopy, resultBitmap);
                            // The result goes to a static field on the activity class matching
                            // targetMode. If nothing matches, it is kept only in resultBitmap, and
                            // RESULT_OK is still set.
                            if (targetMode.equalsIgnoreCase(IntentKeys.TARGET_NEON)) {
                                NeonActivity.Y = resultBitmap;
                            } else if (targetMode.equalsIgnoreCase(IntentKeys.TARGET_DRIP)) {
                                DripEffectActivity.T = resultBitmap;
                            } else if (targetMode.equalsIgnoreCase(IntentKeys.TARGET_MOTION)) {
                                MotionEffectActivity.d0 = resultBitmap;
                            }
                            setResult(RESULT_OK);
                            finish();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            Toast.makeText(this, getResources().getString(R.string.save_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        finish();
                    }
                    break;
            }
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.import_img_warning),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up a full-screen window, the layout, a crash handler, the three animations and the
     * views, then measures the display. The background and the import start one second later on
     * the main thread through postDelayed.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eraser_option);
        // Replaces the default uncaught exception handler for every thread in the process, not
        // just this screen's.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(StickerEraseActivity.this));
        targetMode = getIntent().getStringExtra(IntentKeys.KEY_TARGET);
        slideUpAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.anim_slide_up);
        slideDownAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.anim_slide_down);
        scaleAnim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.anim_scale_anim);
        bindViews();
        autoLabel1 = findViewById(R.id.txt_auto1);
        lassoLabel1 = findViewById(R.id.txt_lasso1);
        eraseLabel1 = findViewById(R.id.txt_erase1);
        restoreLabel1 = findViewById(R.id.txt_restore1);
        zoomLabel1 = findViewById(R.id.txt_zoom1);
        autoTxt = findViewById(R.id.auto_txt);
        lassoTxt = findViewById(R.id.txt_lasso);
        eraseTxt = findViewById(R.id.erase_txt);
        restoreTxt = findViewById(R.id.restore_txt);
        zoomTxt = findViewById(R.id.zoom_txt);
        // firstRun is already false when the delayed task runs, so that task takes the
        // default-background branch. This matches bgIndex 1, whose next cycleBackground step shows
        // tbg1.
        firstRun = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        // A 2000 px tall display whose 120 dp converts to 300 px leaves a maxHeight of 1700 px.
        maxHeight = screenHeight - BitmapUtils.dpToPx(this, 120f);
        // bgIndex is static and may still hold a value from an earlier instance, so it is reset to
        // match the default background.
        bgIndex = 1;
        // The delayed task sets the background and thumbBitmap first, then starts the import.
        mainLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (firstRun) {
                    bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(
                            StickerEraseActivity.this, R.drawable.tbg3,
                            screenWidth, maxHeight));
                    StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(
                            StickerEraseActivity.this, R.drawable.tbg3);
                } else {
                    bgImageView.setImageBitmap(BitmapUtils.loadScaledBitmap(
                            StickerEraseActivity.this, R.drawable.tbg,
                            screenWidth, maxHeight));
                    StickerEraseActivity.thumbBitmap = BitmapUtils.loadBitmap(
                            StickerEraseActivity.this, R.drawable.tbg);
                }
                loadSourceImage();
            }
        }, 1000);
    }

    /**
     * Recycles the static sourceBitmap if it is still set and clears it, so a later instance does
     * not find a recycled bitmap there. It then closes the erase view's progress dialog if that
     * dialog is showing.
     */
    @Override
    public void onDestroy() {
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        try {
            // If the import never finished, eraseView is null and this access ends in the
            // NullPointerException catch.
            if (eraseView.progressDialog != null &&
                    eraseView.progressDialog.isShowing()) {
                eraseView.progressDialog.dismiss();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        super.onDestroy();
    }
}
