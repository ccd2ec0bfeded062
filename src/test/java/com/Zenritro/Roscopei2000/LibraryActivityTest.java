/*
 * Tests LibraryActivity's list of stored entries: grouping under day headers, preview and edit,
 * deleting, sharing, copying to the public Pictures folder, and the download address dialog. store
 * writes a tiny JPEG and its thumbnail and records the entry through Toni, so tests store entries
 * before start() builds the activity. Rows are rendered straight from the adapter, and menu items
 * are selected through the action bar that ScreensTest.actionBar returns.
 */
package com.Zenritro.Roscopei2000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * The public pictures folder that the save-to-public test inspects.
     */
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    LibraryActivity activity;
    ListView list;

    ro2kimageinfo store(String name, int day, int hour) throws Exception {
        ro2kimageinfo ii = new ro2kimageinfo();
        ii.name = name;
        ii.fileURL = Toni.getUniqueFileName("jpg");
        // GregorianCalendar months count from zero, so 4 is May. The entries differ only by day
        // and hour.
        ii.creationDate = new GregorianCalendar(2024, 4, day, hour, 0).getTime();
        try (OutputStream out = app.openFileOutput(ii.fileURL, 0)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Toni.genThumbnail(app, ii, null);
        Toni.saveII(app, ii);
        return ii;
    }

    String day(int day) {
        // The header text expected for a day: the full date style in the default locale.
        return DateFormat.getDateInstance(DateFormat.FULL).format(new GregorianCalendar(2024, 4, day).getTime());
    }

    void start() {
        activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.libList);
    }

    /**
     * A fresh row view is built on every call, so it always reflects the adapter's current state.
     */
    View row(int pos) { return list.getAdapter().getView(pos, null, list); }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(i);
            // Header rows are plain TextViews, while entry rows hold the name in ll_name.
            texts.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.ll_name))).getText().toString());
        }
        return texts;
    }

    Bitmap shown(View v) { return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap(); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void menu(int id) { menu(activity, id); }
    void menu(BaseActivity a, int id) {
        MenuItem item = ScreensTest.actionBar(a).getMenu().findItem(id);
        // A hidden item cannot be chosen by a user, so the test fails instead of selecting it.
        assertTrue(item.isVisible());
        a.onOptionsItemSelected(item);
    }

    /**
     * The position is passed as both the position and the id.
     */
    void click(int pos) { list.performItemClick(row(pos), pos, pos); }

    void tick(int pos) {
        View box = row(pos).findViewById(R.id.ll_checked);
        // The checkbox is only visible in a selection mode.
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
    }

    /**
     * The content Uri expected for an entry's file under the FileProvider authority.
     */
    Uri uri(ro2kimageinfo ii) { return Uri.parse("content://" + Toni.FILE_PROVIDER_AUTHORITY + "/files/" + ii.fileURL); }

    @Test
    public void browseGroupsByDayNewestFirst() throws Exception {
        store("A.jpg", 1, 9); store("B.jpg", 1, 11); store("C.jpg", 2, 8);
        start();
        // Newest day first, and newest first within a day: B at 11 h comes before A at 9 h.
        assertEquals(Arrays.asList(day(2), "C.jpg", day(1), "B.jpg", "A.jpg"), texts());
        View r = row(1);
        assertEquals(Toni.ThumbWidth, shown(r.findViewById(R.id.ll_thumbnail)).getWidth());
        assertEquals(View.GONE, r.findViewById(R.id.ll_delete).getVisibility());
        assertEquals(View.GONE, r.findViewById(R.id.ll_checked).getVisibility());
    }

    @Test
    public void jpegRowPreviewsAndEditsAtItsPos() throws Exception {
        store("C.jpg", 2, 8); ro2kimageinfo a = store("A.jpg", 1, 9);
        start();
        // The rows are day(2), C, day(1), A, so position 3 is A.
        click(3);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(a.fileURL, preview.getStringExtra("url"));
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        // The preview shows the full 8-pixel-wide image, not the thumbnail.
        assertEquals(8, shown(p.findViewById(R.id.previewImage)).getWidth());
        menu(p, R.id.action_edit);
        Intent edit = shadowOf(p).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), edit.getComponent().getClassName());
        // pos is the list position counting headers, the same index DrawingActivityTest finds with
        // getIIsWithDate.
        assertEquals(3, edit.getIntExtra("pos", -1));
    }

    @Test
    public void deleteDropsEmptyHeaderAndDeleteAllEmpties() throws Exception {
        ro2kimageinfo c = store("C.jpg", 2, 8); store("B.jpg", 1, 11); store("A.jpg", 1, 9);
        start();
        menu(R.id.action_delete);
        View delete = row(1).findViewById(R.id.ll_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // With C gone, day 2 has no entries, so its header is dropped too.
        assertEquals(Arrays.asList(day(1), "B.jpg", "A.jpg"), texts());
        assertFalse(new File(app.getFilesDir(), c.fileURL).exists());
        menu(R.id.action_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void shareSendsRowsTickedByBoxOrRow() throws Exception {
        ro2kimageinfo a = store("A.jpg", 1, 9), b = store("B.jpg", 1, 10); store("C.jpg", 1, 11);
        start();
        menu(R.id.action_share);
        // The rows are day(1), C, B, A. The box ticks A at 3 and a row click ticks B at 2, and the
        // streams come out as B then A.
        tick(3);
        click(2);
        menu(R.id.action_done);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(uri(b), uri(a)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveToPublicCopiesTickedFile() throws Exception {
        ro2kimageinfo a = store("A.jpg", 1, 9); store("B.jpg", 1, 10);
        start();
        menu(R.id.action_to_public);
        tick(2);
        menu(R.id.action_done);
        // The public copy keeps the entry's name, and its length matches the stored file.
        assertArrayEquals(new String[] {"A.jpg"}, pictures.list());
        assertEquals(new File(app.getFilesDir(), a.fileURL).length(), new File(pictures, "A.jpg").length());
    }

    @Test
    public void doneWithNothingTickedDoesNothing() throws Exception {
        store("A.jpg", 1, 9);
        start();
        for (int mode : new int[] {R.id.action_share, R.id.action_to_public}) {
            menu(mode);
            menu(R.id.action_done);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The folder may not exist at all, in which case list() returns null.
        assertTrue(pictures.list() == null || pictures.list().length == 0);
    }

    @Test
    public void downloadAsksAgainUntilIPIsValid() {
        start();
        // Just disconnected: a valid IP gets a wait dialog instead of a socket.
        app.getSharedPreferences("UserInfo", 0).edit()
                .putString("LastConnection2", ISODateTimeFormat.dateTime().print(DateTime.now())).commit();
        menu(R.id.action_download);
        for (String ip : new String[] {"300.1.1.1", "1.2.3", "text", "192.168.0.1"}) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(ip);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(ip, !ip.equals("192.168.0.1"), activity.getString(R.string.enter_valid_ip)
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        }
    }
}
