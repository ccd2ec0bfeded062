/*
 * Exercises DrawingActivity on one stored JPEG entry under Robolectric's native graphics, so the
 * pixels that DrawingView draws can be read back. Setup writes an 80x60 blue image to app storage,
 * records it through Toni, finds its index among the dated entries and starts the activity with
 * that pos. Each test drives the view with synthetic touches and menu clicks, then compares pixels
 * of the current bitmap with the opening background, and checks stored entries, dialogs and
 * started intents.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.Zenritro.Roscopei2000.Components.DrawingView;
import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingActivityTest {
    ro2kimageinfo src = new ro2kimageinfo();
    DrawingActivity activity;
    DrawingView dv;
    /**
     * The centre pixel as read just after opening. After a JPEG round trip it need not equal
     * Color.BLUE exactly, so tests compare against this value instead.
     */
    int bg;

    // An 80x60 blue JPEG entry opened as the library opens it; the view is 800x600, so 10x.
    @Before
    public void open() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        src.name = "IMG_0001.jpg";
        src.fileURL = Toni.getUniqueFileName("jpg");
        src.creationDate = new Date();
        try (OutputStream out = ctx.openFileOutput(src.fileURL, 0)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Toni.genThumbnail(ctx, src, bm);
        Toni.saveII(ctx, src);
        int pos = 0;
        while (!(Toni.getIIsWithDate(ctx).get(pos) instanceof ro2kimageinfo)) pos++;
        activity = Robolectric.buildActivity(DrawingActivity.class,
                new Intent(ctx, DrawingActivity.class).putExtra("pos", pos)).setup().get();
        dv = (DrawingView) activity.findViewById(R.id.drawingView);
        bg = px(40, 30);
    }

    int px(int x, int y) {
        return dv.getCurrentBitmap().getPixel(x, y);
    }

    // Down, move, up from (x0, y0) to (x1, y1) in image pixels.
    void drag(float x0, float y0, float x1, float y1) {
        int exactly = MeasureSpec.EXACTLY;
        // The view is measured and laid out at 800x600 before every drag, so the 80x60 image is
        // scaled 10x and view coordinates divide back to image pixels.
        dv.measure(MeasureSpec.makeMeasureSpec(800, exactly), MeasureSpec.makeMeasureSpec(600, exactly));
        dv.layout(0, 0, 800, 600);
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++)
            dv.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], (x0 + (x1 - x0) * i / 2) * 10, (y0 + (y1 - y0) * i / 2) * 10, 0));
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling runs any work the menu handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, so it must be called right after the menu click
        // that opened the dialog wanted.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void penStrokeUndoRedo() {
        // A horizontal stroke across row 30, which passes through the sampled pixel (40, 30).
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        int drawn = px(40, 30);
        assertNotEquals(bg, drawn);
        // The bitmap stays at image resolution, not at the 800x600 view size.
        assertEquals(80, dv.getCurrentBitmap().getWidth());
        menu(R.id.action_draw_undo);
        assertEquals(bg, px(40, 30));
        menu(R.id.action_draw_redo);
        assertEquals(drawn, px(40, 30));
    }

    @Test
    public void circleRectArrowDrawWhatTheDragSpans() {
        menu(R.id.action_draw_circle);
        drag(20.5f, 10.5f, 60.5f, 50.5f);
        // For a drag spanning the box 20..60 by 10..50, the circle's left edge passes (20, 30),
        // and the corner (20, 10) lies outside the circle.
        assertNotEquals(bg, px(20, 30));
        assertEquals(bg, px(20, 10));
        menu(R.id.action_draw_rect);
        drag(20.5f, 10.5f, 60.5f, 50.5f);
        assertNotEquals(bg, px(20, 10));
        // The rectangle's corner (20, 10) is now drawn, while the centre stays background because
        // both shapes are outlines.
        assertEquals(bg, px(40, 30));
        menu(R.id.action_draw_arrow);
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        assertNotEquals(bg, px(40, 30));
    }

    @Test
    public void paletteSetsPenAndEraserErasesDownToBackground() {
        menu(R.id.action_draw_palette);
        ((SeekBar) dialog().findViewById(R.id.paletteSeekbar)).setProgress(9);
        ((ColorPicker) dialog().findViewById(R.id.paletteColorPicker)).setColor(Color.GREEN);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        assertEquals(Color.GREEN, px(40, 30));
        menu(R.id.action_draw_eraser);
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        // Erasing brings back the opening image's own colour, bg, rather than painting some fixed
        // colour.
        assertEquals(bg, px(40, 30));
    }

    @Test
    public void saveAddsOneEntryOnceAndShareSendsJpeg() throws Exception {
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        menu(R.id.action_draw_save);
        // Saving twice must still leave exactly two entries: the original and one edited copy.
        menu(R.id.action_draw_save);
        List<ro2kimageinfo> iis = Toni.getIIs(activity);
        assertEquals(2, iis.size());
        // The edited copy is the entry that records originalFileURL. The original has none.
        ro2kimageinfo nii = iis.get(iis.get(0).originalFileURL == null ? 1 : 0);
        assertEquals(src.fileURL, nii.originalFileURL);
        assertNotEquals(bg, BitmapFactory.decodeStream(activity.openFileInput(nii.fileURL)).getPixel(40, 30));
        // The original file keeps its background at the stroke, so saving wrote to a new file.
        assertEquals(bg, BitmapFactory.decodeStream(activity.openFileInput(src.fileURL)).getPixel(40, 30));
        menu(R.id.action_share);
        // Sharing starts a chooser, and the actual send intent is carried inside EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void enteredTextIsDrawnAndOfferedAgain() {
        menu(R.id.action_draw_text);
        ((EditText) dialog().findViewById(R.id.enterTextEdit)).setText("Crack 2");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Bitmap before = dv.getCurrentBitmap();
        // A zero-length drag is a tap at view point (100, 400), where the entered text is placed.
        drag(10, 40, 10, 40);
        assertFalse(before.sameAs(dv.getCurrentBitmap()));
        menu(R.id.action_draw_text);
        Spinner spinner = (Spinner) dialog().findViewById(R.id.enterTextSpinner);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) offered.add(spinner.getItemAtPosition(i));
        // The spinner offers both the entry's name and the text entered earlier.
        assertTrue(offered.contains(src.name));
        assertTrue(offered.contains("Crack 2"));
    }

    @Test
    public void backAsksOnlyWithUnsavedChanges() {
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        activity.onBackPressed();
        AlertDialog asked = dialog();
        assertTrue(asked.isShowing());
        // The neutral button closes the prompt and keeps the activity open.
        click(asked, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        menu(R.id.action_draw_save);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // After saving, back finishes at once. The latest dialog is still the earlier prompt, so
        // no new one was shown.
        assertSame(asked, dialog());
    }

    @Test
    public void failedSaveKeepsTheLeavingPrompt() throws Exception {
        drag(10.5f, 30.5f, 70.5f, 30.5f);
        // A plain file in place of the files folder makes writing the edited image fail.
        File files = activity.getFilesDir();
        // Empties the files folder first, because a folder can only be deleted when it is empty.
        for (File f : files.listFiles()) f.delete();
        assertTrue(files.delete() && files.createNewFile());
        menu(R.id.action_draw_save);
        activity.onBackPressed();
        // The save failed, so the changes still count as unsaved and back prompts again.
        assertFalse(activity.isFinishing());
        assertTrue(dialog().isShowing());
    }
}
