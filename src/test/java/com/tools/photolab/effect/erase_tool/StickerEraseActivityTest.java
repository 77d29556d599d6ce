/*
 * Drives StickerEraseActivity under Robolectric. start puts the source into a static field and
 * launches with a target extra, and imported then waits for the import to create eraseView.
 * Helpers fake clicks, one-finger strokes and two-finger pinches. Pixels are read back through
 * getFinalBitmap in picture coordinates, and txt_undo and txt_redo show the stack sizes. Each test
 * checks one feature: import, erase, restore, auto removal and threshold, lasso, zoom, undo and
 * redo, backgrounds, the panel, save, back, and the crash handler.
 */
package com.tools.photolab.effect.erase_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tools.photolab.effect.activity.NeonActivity;
import com.tools.photolab.effect.g.CrashHandler;
import com.tools.photolab.effect.g.IntentKeys;
import com.tools.photolab.effect.motion_tool.MotionEffectActivity;
import com.vrlabs.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs each job of the erase screen the way the calling effect screen starts it. The default
 * 320×470 px mdpi screen leaves a 320×350 picture area, and 42dp is 42 px, so a 236×100 input
 * pads to 320×184 and is shown unscaled: input (x, y) is picture (x + 42, y + 42).
 */
@RunWith(RobolectricTestRunner.class)
public class StickerEraseActivityTest {
    /**
     * The import adds this padding on every side of the input, in picture px.
     */
    private static final int PAD = 42;
    /** The brush point starts 75 px above the finger (offset slider at 225). */
    private static final int OFFSET = 75;
    private static final int RED = Color.RED;
    /**
     * Its red channel is 40 below RED's, so a threshold of 30 keeps the two apart and 50 joins
     * them.
     */
    private static final int NEAR_RED = Color.rgb(215, 0, 0);
    private static final int BLUE = Color.BLUE;
    private StickerEraseActivity activity;

    /** 236×100: top half red on the left and near-red on the right, bottom half blue. */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(236, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 236; x++) {
                // Rows 50 and below are blue. Above them, columns 0 to 117 are RED and columns 118
                // onward are NEAR_RED.
                bitmap.setPixel(x, y, y >= 50 ? BLUE : x < 118 ? RED : NEAR_RED);
            }
        }
        return bitmap;
    }

    private StickerEraseActivity start(Bitmap source) {
        return start(source, IntentKeys.TARGET_NEON);
    }

    private StickerEraseActivity start(Bitmap source, String target) {
        // The input travels through this static field, not through the intent, so it is set before
        // the activity is built.
        StickerEraseActivity.sourceBitmap = source;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerEraseActivity.class)
                .putExtra(IntentKeys.KEY_TARGET, target);
        // setup runs the activity through creation to resume, with the target extra in its intent.
        activity = Robolectric.buildActivity(StickerEraseActivity.class, intent).setup().get();
        return activity;
    }

    private StickerEraseActivity imported() {
        return imported(IntentKeys.TARGET_NEON);
    }

    private StickerEraseActivity imported(String target) {
        start(picture(), target);
        // Advances the main looper's clock by a second so that delayed main-thread work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Polls because the import finishes on another thread.
        waitFor(() -> activity.eraseView != null);
        return activity;
    }

    private static void waitFor(BooleanSupplier done) {
        // Runs up to 400 rounds of looper time plus a 20 ms sleep, about 8 s in all, so results
        // posted from worker threads can arrive.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void click(int id) {
        // performClick returns true only when a click listener is set, so this also checks that
        // the button is wired.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // A single-pointer event at view-local coordinates, sent through dispatchTouchEvent so
        // that touch listeners see it as well.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger stroke on the picture through the given picture points, brush offset included. */
    private void stroke(float... points) {
        View view = activity.eraseView;
        // OFFSET is added to the finger's y because at scale 1 the brush lands OFFSET px above the
        // finger.
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1] + OFFSET);
        for (int i = 2; i < points.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1] + OFFSET);
        }
        int last = points.length - 2;
        touch(view, MotionEvent.ACTION_UP, points[last], points[last + 1] + OFFSET);
        // Runs posted work such as the slider and undo updates sent on lift.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pixel(int x, int y) {
        // getFinalBitmap returns a fresh copy, so each call shows the picture as it is now.
        return activity.eraseView.getFinalBitmap().getPixel(x, y);
    }

    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void importShowsBackgroundAndFittedPictureAndWarnsBeforeIt() {
        // 100×80 padded by 42 on each side becomes 184×164, which is then enlarged to fit.
        Bitmap small = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        small.eraseColor(BLUE);
        start(small);
        // Pressed before the import has finished, so the screen shows the import warning.
        click(R.id.btn_erase);
        assertEquals(activity.getString(R.string.import_img_warning), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Color.rgb(192, 192, 192), centre((ImageView) activity.findViewById(R.id.tbg_img)));
        waitFor(() -> activity.eraseView != null);
        // 184×164 padded, scaled up to fit 320×350: 320×285, the 42 px margin scaled with it.
        Bitmap shown = activity.eraseView.getFinalBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(285, shown.getHeight());
        // (160, 142) is the centre of the scaled picture and lies inside the blue input. (160, 30)
        // is in the top margin, which is 42 × 320/184 ≈ 73 px tall, so it is transparent.
        assertEquals(BLUE, shown.getPixel(160, 142));
        assertEquals(Color.TRANSPARENT, shown.getPixel(160, 30));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void importWithoutPictureClosesWithError() {
        // With a null source the import fails, so the screen shows import_error and finishes.
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eraseClearsUnderRoundOrSquareBrush() {
        imported();
        click(R.id.btn_erase);
        View sliders = activity.findViewById(R.id.rel_seek_container);
        // A down at picture (80, 70) and a move to (140, 70) stamp the line between them, so (110,
        // 70) is cleared while (110, 45), 25 px away, is outside radius 20.
        touch(activity.eraseView, MotionEvent.ACTION_DOWN, 80, 70 + OFFSET);
        // The sliders hide while the finger is down and come back on lift.
        assertEquals(View.GONE, sliders.getVisibility());
        touch(activity.eraseView, MotionEvent.ACTION_MOVE, 140, 70 + OFFSET);
        touch(activity.eraseView, MotionEvent.ACTION_UP, 140, 70 + OFFSET);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, sliders.getVisibility());
        assertEquals(Color.TRANSPARENT, pixel(110, 70));
        assertEquals(RED, pixel(110, 70 - 25));
        // Radius 20: a round brush misses (+17, +17), a square one reaches it.
        stroke(250, 70);
        assertEquals(NEAR_RED, pixel(267, 87));
        click(R.id.btn_brush);
        // A square brush at (200, 120) reaches ±20 on both axes, so (217, 137) is inside and (222,
        // 137), 22 px to the right, is outside.
        stroke(200, 120);
        assertEquals(Color.TRANSPARENT, pixel(217, 137));
        assertEquals(BLUE, pixel(222, 137));
    }

    @Test
    public void restorePaintsTheOriginalBack() {
        imported();
        click(R.id.btn_erase);
        // (80, 70) is in the red top half: it is input point (38, 28).
        stroke(80, 70);
        assertEquals(Color.TRANSPARENT, pixel(80, 70));
        click(R.id.btn_restore);
        assertEquals(View.VISIBLE, activity.overlayImage.getVisibility());
        stroke(80, 70);
        // The red comes back under the brush, while the padding at (10, 10) is still transparent.
        assertEquals(RED, pixel(80, 70));
        assertEquals(Color.TRANSPARENT, pixel(10, 10));
    }

    private void autoRemoveAt(int x, int y) {
        click(R.id.btn_auto);
        stroke(x, y);
        // The removal runs on a worker thread, so this polls until the lift point is cleared.
        waitFor(() -> pixel(x, y) == Color.TRANSPARENT);
    }

    /** Moves the threshold slider and ends the drag, as a finger would. */
    private void dragThresholdTo(int progress) {
        SeekBar threshold = activity.findViewById(R.id.threshold_seekbar);
        threshold.setProgress(progress);
        // setProgress only reports progress, so the end of the drag is sent by hand.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
    }

    @Test
    public void autoRemovesSimilarRegionAndThresholdReruns() {
        imported();
        // Input (20, 20) is red. The removal spreads over the whole red block up to input (117,
        // 49) and stops at near-red and blue.
        autoRemoveAt(PAD + 20, PAD + 20);
        assertEquals(Color.TRANSPARENT, pixel(PAD + 117, PAD + 49));
        assertEquals(NEAR_RED, pixel(PAD + 118, PAD + 20));
        assertEquals(BLUE, pixel(PAD + 20, PAD + 50));
        // Threshold 30 left the near-red (40 away); 50 takes it, still as the one step.
        dragThresholdTo(40);
        // The rerun starts from the undo entry taken before the removal, so blue at (200, 60)
        // survives and the count stays at one.
        waitFor(() -> pixel(PAD + 118, PAD + 20) == Color.TRANSPARENT);
        assertEquals(BLUE, pixel(PAD + 200, PAD + 60));
        assertEquals("1", text(R.id.txt_undo));
    }

    @Test
    public void thresholdLeavesAStepThatIsNoAutoRemovalAlone() {
        imported();
        autoRemoveAt(PAD + 20, PAD + 20);
        click(R.id.btn_erase);
        // An erase stroke after the auto removal clears lastAutoPoint, so the later threshold
        // change has nothing to rerun.
        stroke(PAD + 200, PAD + 80);
        click(R.id.btn_auto);
        dragThresholdTo(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEAR_RED, pixel(PAD + 118, PAD + 20));
        assertEquals(Color.TRANSPARENT, pixel(PAD + 200, PAD + 80));
        // Two steps: the auto removal and the stroke.
        assertEquals("2", text(R.id.txt_undo));
    }

    @Test
    public void lassoCutsInsideThenOutside() {
        imported();
        click(R.id.btn_lasso);
        // A closed square from (100, 60) to (140, 100). On lift, the offset slider row hides until
        // a cut is chosen.
        stroke(100, 60, 140, 60, 140, 100, 100, 100, 100, 60);
        assertEquals(View.GONE, activity.findViewById(R.id.offset_seekbar_lay).getVisibility());
        click(R.id.inside_cut_lay);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offset_seekbar_lay).getVisibility());
        // (120, 80) lies inside the first square and (90, 80) outside it.
        assertEquals(Color.TRANSPARENT, pixel(120, 80));
        assertEquals(RED, pixel(90, 80));
        // A second square from (60, 50) to (180, 130), cut outside, clears everything beyond it,
        // and the hole from the first cut stays.
        stroke(60, 50, 180, 50, 180, 130, 60, 130, 60, 50);
        click(R.id.outside_cut_lay);
        assertEquals(Color.TRANSPARENT, pixel(50, 80));
        assertEquals(Color.TRANSPARENT, pixel(190, 120));
        assertEquals(RED, pixel(90, 80));
        assertEquals(BLUE, pixel(170, 120));
        assertEquals(Color.TRANSPARENT, pixel(120, 80));
        // Each cut counts as one step.
        assertEquals("2", text(R.id.txt_undo));
    }

    private static MotionEvent twoFingers(int action, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 100;
        }
        // Two pointers at y 100, one at x0 and one at x1, with precision 1 and every other field
        // 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomScalesPictureAndErasingStillLandsUnderFinger() {
        imported();
        click(R.id.btn_zoom);
        View main = activity.mainLayout;
        // Touches go straight to mainLayout, whose listener drags and pinches it.
        touch(main, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, MotionEvent.ACTION_MOVE, 120, 100);
        assertEquals(20f, main.getTranslationX(), 0.01f);
        // Pointer index 1 goes down. The starting distance is 100 at scale 1.
        main.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The distance grows to 150, so the scale becomes 1.5.
        main.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 250));
        assertEquals(1.5f, main.getScaleX(), 0.01f);
        assertEquals(Color.rgb(215, 0, 0), pixel(250, 70));
        click(R.id.btn_erase);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Where picture point (250, 70) is on main_rel_parent, with the offset scaled down.
        float[] finger = {250, 70 + OFFSET / 1.5f};
        // The view's matrix maps local points through its translation and scale into parent
        // coordinates. Adding left and top then places them on main_rel_parent.
        main.getMatrix().mapPoints(finger);
        View parent = activity.findViewById(R.id.main_rel_parent);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Sent to the parent so the touch reaches the erase view through the scaled layout, as
            // a real finger would.
            touch(parent, action, finger[0] + main.getLeft(), finger[1] + main.getTop());
        }
        assertEquals(Color.TRANSPARENT, pixel(250, 70));
        // Radius 20 on screen is 13 picture px at 1.5×.
        assertEquals(NEAR_RED, pixel(250, 70 + 16));
    }

    @Test
    public void undoAndRedoStepThroughStrokes() {
        imported();
        click(R.id.btn_erase);
        stroke(80, 70);
        assertEquals("1", text(R.id.txt_undo));
        assertTrue(activity.findViewById(R.id.btn_undo).isEnabled());
        click(R.id.btn_undo);
        // Polls the counter until the undo shows in the text.
        waitFor(() -> text(R.id.txt_undo).equals("0"));
        assertEquals(RED, pixel(80, 70));
        assertEquals("1", text(R.id.txt_redo));
        assertFalse(activity.findViewById(R.id.btn_undo).isEnabled());
        click(R.id.btn_redo);
        waitFor(() -> text(R.id.txt_redo).equals("0"));
        assertEquals(Color.TRANSPARENT, pixel(80, 70));
        assertEquals("1", text(R.id.txt_undo));
        // A new stroke after an undo drops what could be redone.
        click(R.id.btn_undo);
        waitFor(() -> text(R.id.txt_redo).equals("1"));
        stroke(200, 70);
        // The new step clears redo, so the counter drops to 0 and redo is disabled.
        assertEquals("0", text(R.id.txt_redo));
        assertFalse(activity.findViewById(R.id.btn_redo).isEnabled());
        // (80, 70) stays undone, so only the new stroke at (200, 70) is cleared.
        assertEquals(RED, pixel(80, 70));
    }

    @Test
    public void backgroundButtonCyclesSixBackgrounds() {
        imported();
        int[] colours = {Color.WHITE, Color.rgb(30, 30, 30), Color.rgb(135, 206, 235),
                Color.rgb(255, 182, 193), Color.rgb(255, 230, 100), Color.rgb(192, 192, 192)};
        ImageView background = activity.findViewById(R.id.tbg_img);
        ImageView button = activity.findViewById(R.id.btn_bg);
        // Before any press, the button previews the first colour, white.
        assertEquals(colours[0], centre(button));
        for (int i = 0; i < 6; i++) {
            click(R.id.btn_bg);
            // The sixth press brings back grey, the colour shown after the import.
            assertEquals(colours[i], centre(background));
            // The button previews what the next press shows.
            assertEquals(colours[(i + 1) % 6], centre(button));
        }
    }

    @Test
    public void toolPanelSlidesUpAndDown() {
        imported();
        View panel = activity.findViewById(R.id.rv_up);
        View lowerRow = activity.findViewById(R.id.rel_down_btns);
        click(R.id.btn_up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The lower row becomes INVISIBLE, so it keeps its space while the panel is open.
        assertEquals(View.INVISIBLE, lowerRow.getVisibility());
        // A tool inside the panel keeps it open; rel_down closes it.
        click(R.id.erase_btn_lay1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.rel_down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, lowerRow.getVisibility());
    }

    @Test
    public void saveHandsTheCutOutBackAtInputSize() {
        imported();
        // rel_erase_btn picks the erase tool from the lower row.
        click(R.id.rel_erase_btn);
        // Input point (40, 25) is erased at picture (82, 67).
        stroke(PAD + 40, PAD + 25);
        click(R.id.save_image_btn);
        Bitmap result = NeonActivity.Y;
        assertNotNull(result);
        // The result has the input's 236×100 size, without the padding.
        assertEquals(236, result.getWidth());
        assertEquals(100, result.getHeight());
        // The erased point has alpha 0, and the other samples keep the input's colours.
        assertEquals(0, Color.alpha(result.getPixel(40, 25)));
        assertEquals(RED, result.getPixel(100, 10));
        assertEquals(NEAR_RED, result.getPixel(200, 30));
        assertEquals(BLUE, result.getPixel(40, 80));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveFillsTheTargetNamedInAnyCase() {
        // An upper-case target still fills MotionEffectActivity.d0.
        imported("MOTION");
        click(R.id.save_image_btn);
        assertEquals(236, MotionEffectActivity.d0.getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void backAsksBeforeLeaving() {
        imported();
        click(R.id.btn_back);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Choosing no dismisses the dialog and keeps the screen open. Pressing back then asks
        // again.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void crashHandlerLogsAndClosesTheScreen() {
        imported();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The screen installs a CrashHandler as the default handler for uncaught exceptions.
        assertTrue(handler instanceof CrashHandler);
        IllegalStateException crash = new IllegalStateException("boom");
        // Called directly, so nothing actually crashes. It must log the same throwable under its
        // tag and finish the screen.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(crash, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);
        assertTrue(activity.isFinishing());
    }
}
