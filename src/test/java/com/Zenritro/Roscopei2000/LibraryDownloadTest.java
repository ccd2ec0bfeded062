/*
 * Runs a real download from the camera stub serving a temporary folder into LibraryActivity, then
 * checks the stored entries against the source files. download() waits for any earlier connection
 * to close, clears LastConnection2 so no wait dialog intervenes, enters the loopback address and
 * returns the message of the transfer dialog. A second download of the same folder must report
 * nothing new.
 */
package com.Zenritro.Roscopei2000;

import static com.Zenritro.Roscopei2000.CameraStandIn.await;
import static com.Zenritro.Roscopei2000.CameraStandIn.enterAddress;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    LibraryActivity activity;

    String download() throws Exception {
        // On a second call, the first connection may still be closing.
        await("no connection", () -> activity.camera == null || !activity.camera.isConnected());
        // Clearing the last connection time lets the address lead straight to a connection rather
        // than to a wait dialog.
        activity.getSharedPreferences("UserInfo", 0).edit().remove("LastConnection2").commit();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        enterAddress(ShadowAlertDialog.getLatestAlertDialog(), "127.0.0.1");
        // The answer arrives from a background thread, so the test polls until the transfer
        // dialog's title appears.
        await("camera's answer", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .equals(activity.getString(R.string.transfer_header)));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void downloadsNewFilesWithThumbnailsAndAudioOnce() throws Exception {
        CameraStandIn.writeJpeg(folder.newFile("A.JPG"), 64, 48, 1);
        CameraStandIn.writeJpeg(folder.newFile("B.JPG"), 64, 48, 2);
        // Random bytes are enough, since the contents are only compared byte for byte, never
        // parsed.
        byte[] wav = new byte[1500], avi = new byte[2500];
        new Random(3).nextBytes(wav);
        new Random(4).nextBytes(avi);
        Files.write(folder.newFile("A.WAV").toPath(), wav);
        Files.write(folder.newFile("C.AVI").toPath(), avi);

        try (CameraStandIn camera = new CameraStandIn(folder.getRoot(), 4)) {
            activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            // The count takes in the audio clip, which is downloaded with its picture: 4 files.
            assertEquals(String.format(activity.getString(R.string.transfer_foundxnew), 4), download());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Three entries are expected, because A.WAV attaches to A.JPG. Waiting for the
            // disconnect as well lets the transfer finish first.
            await("download", () -> Toni.getIIs(activity).size() == 3 && !activity.camera.isConnected());
            shadowOf(Looper.getMainLooper()).idle();
            // Three entries plus one day header, since all the files were written moments earlier.
            assertEquals(4, ((ListView) activity.findViewById(R.id.libList)).getAdapter().getCount());

            HashMap<String, ro2kimageinfo> byName = new HashMap<>();
            for (ro2kimageinfo ii : Toni.getIIs(activity))
                byName.put(ii.name, ii);
            for (String name : new String[] { "A.JPG", "B.JPG", "C.AVI" }) {
                ro2kimageinfo ii = byName.get(name);
                File original = new File(folder.getRoot(), name);
                assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(file(ii.fileURL).toPath()));
                // Dates are compared in whole minutes: each entry's creation date must fall in the
                // same minute as the camera file's modification time.
                assertEquals(original.lastModified() / 60000, ii.creationDate.getTime() / 60000);
                // An entry has a thumbnail file exactly when it is a JPEG, so the AVI gets none.
                assertEquals(ii.isJPEG(), ii.thumbnailURL != null && file(ii.thumbnailURL).exists());
            }
            assertTrue(byName.get("A.JPG").hasAudio);
            assertArrayEquals(wav, Files.readAllBytes(file(byName.get("A.JPG").audioURL).toPath()));
            assertNull(byName.get("B.JPG").audioURL);

            // Downloading again finds no new files, so nothing is stored twice.
            assertEquals(activity.getString(R.string.transfer_nonew), download());
        }
    }

    File file(String name) {
        return new File(activity.getFilesDir(), name);
    }
}
