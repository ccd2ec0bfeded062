/*
 * Tests LiveViewActivity against the camera stub: choosing a camera and an address, live frames,
 * the battery icon, photos and button captures, video recording, and failed and too-early
 * reconnects. setUp puts two JPEGs in the served folder; start() launches the stub only for a
 * positive battery level, can store the loopback address, then builds the activity. tearDown stops
 * the activity before closing the stub. Tests that already stopped the activity null the
 * controller so tearDown does not stop it twice.
 */
package com.Zenritro.Roscopei2000;

import static com.Zenritro.Roscopei2000.CameraStandIn.await;
import static com.Zenritro.Roscopei2000.CameraStandIn.enterAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    CameraStandIn camera;
    ActivityController<LiveViewActivity> controller;
    LiveViewActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        CameraStandIn.writeJpeg(folder.newFile("F1.JPG"), 64, 48, 1);
        CameraStandIn.writeJpeg(folder.newFile("F2.JPG"), 64, 48, 2);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (camera != null)
            camera.close();
    }

    void start(boolean storedAddress, int battery) throws Exception {
        // A battery level of 0 starts no stub, so any connection attempt fails.
        if (battery > 0)
            camera = new CameraStandIn(folder.getRoot(), battery);
        if (storedAddress)
            prefs.edit().putString("ipaddress", "127.0.0.1").commit();
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
    }

    void awaitLiveImage() throws Exception {
        final ImageView image = (ImageView) activity.findViewById(R.id.liveViewImage);
        await("live image", () -> image.getDrawable() != null);
    }

    int batteryImage() {
        ImageView battery = (ImageView) activity.findViewById(R.id.batteryStatus);
        // Returns 0 while the icon is hidden, otherwise the drawable resource the icon was created
        // from.
        return battery.getVisibility() == View.VISIBLE ? shadowOf(battery.getDrawable()).getCreatedFromResId() : 0;
    }

    Menu menu() {
        return ScreensTest.actionBar(activity).getMenu();
    }

    @Test
    public void selectionThenAddressDialogConnects() throws Exception {
        start(false, 4);
        // With no stored address, the activity first asks for a camera choice, with request code
        // 1.
        ShadowActivity.IntentForResult selection = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectCameraActivity.class.getName(), selection.intent.getComponent().getClassName());
        assertEquals(1, selection.requestCode);

        SelectCameraActivity select = Robolectric.buildActivity(SelectCameraActivity.class, selection.intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // Picks the last camera in the list. performItemClick accepts a null view.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result is delivered by hand, because Robolectric does not link the two activities.
        shadowOf(activity).receiveResult(selection.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        enterAddress(ShadowAlertDialog.getLatestAlertDialog(), "300.1.1.1");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enter_valid_ip), shadowOf(again).getMessage().toString());
        enterAddress(again, "127.0.0.1");
        awaitLiveImage();
        // The address is stored only after it has connected.
        assertEquals("127.0.0.1", prefs.getString("ipaddress", ""));
    }

    @Test
    public void storedAddressConnectsAndBatteryFollowsStatus() throws Exception {
        start(true, 3);
        // A stored address skips the camera selection.
        assertNull(shadowOf(activity).getNextStartedActivity());
        awaitLiveImage();
        // At start level 3 the icon is bat50, and the stub's "battery 5" command turns it to the
        // charging icon.
        await("battery 50", () -> batteryImage() == R.drawable.bat50);
        camera.send("battery 5");
        await("battery charging", () -> batteryImage() == R.drawable.bat_charge);
        controller.pause().stop();
        assertEquals(0, batteryImage());
        // The controller is already paused and stopped, so tearDown must not do it again.
        controller = null;
    }

    @Test
    public void photoAndCaptureButtonStoreEntriesWithCommentaryAndLocation() throws Exception {
        start(true, 4);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) settings.findViewById(R.id.settings_commentary)).setText("pipe 7");
        ((android.widget.CheckBox) settings.findViewById(R.id.settings_use_location)).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Location location = new Location("fused");
        location.setLatitude(48.5);
        location.setLongitude(11.25);
        // The location is fed in directly, so the stored coordinates must match it exactly, as the
        // zero deltas below require.
        activity.onLocationChanged(location);
        awaitLiveImage();

        shadowOf(activity).clickMenuItem(R.id.action_photo);
        await("photo", () -> Toni.getIIs(activity).size() == 1);
        // The stub's "capture" command stores a second entry without the menu.
        camera.send("capture");
        await("capture button photo", () -> Toni.getIIs(activity).size() == 2);
        for (ro2kimageinfo ii : Toni.getIIs(activity)) {
            assertTrue(ii.isJPEG());
            assertEquals("pipe 7", ii.userDescription);
            assertTrue(ii.hasLocation);
            assertEquals(48.5, ii.latitude, 0);
            assertEquals(11.25, ii.longitude, 0);
            assertNotNull(ii.thumbnailURL);
        }
    }

    @Test
    public void videoRecordsAviWithThumbnailAndHidesMenus() throws Exception {
        start(true, 4);
        awaitLiveImage();
        shadowOf(activity).clickMenuItem(R.id.action_video);
        // While recording, the settings and library items are hidden.
        await("recording", () -> !menu().findItem(R.id.action_settings).isVisible());
        assertFalse(menu().findItem(R.id.action_library).isVisible());
        // Recording for a second gives the stub time to send at least the five frames checked
        // below.
        Thread.sleep(1000);
        shadowOf(activity).clickMenuItem(R.id.action_video);
        await("video entry", () -> Toni.getIIs(activity).size() == 1);
        await("menus back", () -> menu().findItem(R.id.action_settings).isVisible());

        ro2kimageinfo ii = Toni.getIIs(activity).get(0);
        assertTrue(ii.isAVI());
        assertTrue(new File(activity.getFilesDir(), ii.thumbnailURL).exists());
        byte[] avi = new byte[(int) new File(activity.getFilesDir(), ii.fileURL).length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), ii.fileURL)))) {
            in.readFully(avi);
        }
        // Bytes 48 to 51 are assembled big-endian and then reversed, which reads them as a
        // little-endian int taken as the frame count.
        int frames = Integer.reverseBytes(((avi[48] & 0xff) << 24) | ((avi[49] & 0xff) << 16) | ((avi[50] & 0xff) << 8) | (avi[51] & 0xff));
        assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
        assertTrue("frames: " + frames, frames >= 5);
    }

    @Test
    public void endingAVideoThatGotNoFrameReturns() throws Exception {
        start(true, 0);
        shadowOf(activity).clickMenuItem(R.id.action_video);
        // No stub is running, so no frame ever arrives. endRecording runs on a daemon thread with
        // a 5 s join, so a hang fails the test instead of stalling it.
        Thread end = new Thread(activity.camera::endRecording);
        end.setDaemon(true);
        end.start();
        end.join(5000);
        ActivityController<LiveViewActivity> started = controller;
        // Clearing the controller before the assertion keeps tearDown from repeating the stop when
        // the assertion fails.
        controller = null;
        assertFalse("endRecording still waits", end.isAlive());
        started.pause().stop().destroy();
    }

    @Test
    public void failedConnectionWarnsAndLeadsBackToSelection() throws Exception {
        start(true, 0);
        final String failed = String.format(activity.getString(R.string.connection_failed), activity.getString(R.string.device_name));
        // The warning is formatted with the device name and shows up from a background failure, so
        // the test polls for it.
        await("connection failed warning", () -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's follow-up, which reopens the camera selection.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SelectCameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void reconnectWithin15SecondsShowsTheWait() throws Exception {
        // Marks a connection as made just now, so starting the activity must show the wait dialog.
        prefs.edit().putString("LastConnection2", ISODateTimeFormat.dateTime().print(DateTime.now())).commit();
        start(true, 0);
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(wait).getMessage().toString().startsWith("Please wait 1"));
        // The OK button stays disabled while the wait lasts.
        assertFalse(wait.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void infoItemOpensInfoActivity() throws Exception {
        start(false, 0);
        // Takes the selection request off the queue, so the next started activity is the one that
        // the info item opens.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
