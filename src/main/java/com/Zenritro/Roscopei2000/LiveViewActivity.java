/*
 * Live camera screen: on start it reconnects to the last stored camera address or opens a camera
 * search, and on stop it closes dialogs, ends any recording and disconnects. The InspectionCamera
 * built in onCreate is given the preview image and info text views and receives every connection,
 * photo and video call, while menu items route to settings, the library and info screens. Location
 * handling and the settings dialog come from LiveViewBaseActivity, whose onStart runs first
 * through super.onStart.
 */
package com.Zenritro.Roscopei2000;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.Utils.InspectionCamera;
import com.Zenritro.Roscopei2000.Utils.SelectCameraHelper;

import java.util.List;

public class LiveViewActivity extends LiveViewBaseActivity {
    private static final String TAG = "LiveViewActivity";

    /**
     * Request code that onActivityResult expects for a camera selection result.
     */
    private static final int REQUEST_SELECT_CAMERA = 1;
    ImageView batteryView;
    InspectionCamera camera = null;
    Menu mainMenu = null;

    SelectCameraHelper selectCameraHelper = new SelectCameraHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);
        batteryView = (ImageView)findViewById(R.id.batteryStatus);


        camera = new InspectionCamera(this,
                (ImageView)findViewById(R.id.liveViewImage),
                (TextView)findViewById(R.id.liveViewInfoText));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live_view, menu);
        mainMenu = menu;
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (batteryView != null)
            batteryView.setVisibility(View.INVISIBLE);

        // An empty stored address means there is no camera to return to, so the search dialog
        // opens instead. showSearchDialog itself clears the address, so onStart takes the search
        // path again unless an address is stored later.
        String lastIP = camera.getLastIpAddress();
        if (lastIP.equals("")) {
            showSearchDialog(null);

        } else {
            connectWithAddress(lastIP);
        }
    }

    public void connectWithAddress(String address) {
        // The value ip marks a choice of manual entry, so the address is asked for in a dialog;
        // any other value is used directly as the address.
        if ("ip".equals(address)) {
            camera.connectWithDialog(String.format(getString(R.string.enter_ip), getString(R.string.device_name)), this);
        }
        else {
            camera.connect(address);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (REQUEST_SELECT_CAMERA) : {
                // Only a confirmed selection connects; any other result code leaves the screen
                // unconnected.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle b = data.getExtras();
                    String ip = b.getString(SelectCameraActivity.EXTRA_CAMERA_ADDRESS);

                    connectWithAddress(ip);
                }
                break;
            }
        }
    }
    /**
     * The view work is posted with runOnUiThread, so this may be called from any thread. -1 hides
     * the icon, 1 to 5 select bat0, bat25, bat50, bat100 and bat_charge, and any other value, such
     * as 0, shows the critical image. For example, 3 makes the icon visible with bat50.
     */
    public void updateBatteryStatus(final int newStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (batteryView != null) {
                    if (newStatus != -1)
                        batteryView.setVisibility(View.VISIBLE);
                    else
                        batteryView.setVisibility(View.INVISIBLE);

                    switch(newStatus) {
                        case 1: {
                            batteryView.setImageResource(R.drawable.bat0);
                            break;
                        }
                        case 2: {
                            batteryView.setImageResource(R.drawable.bat25);
                            break;
                        }
                        case 3: {
                            batteryView.setImageResource(R.drawable.bat50);
                            break;
                        }
                        case 4: {
                            batteryView.setImageResource(R.drawable.bat100);
                            break;
                        }
                        case 5: {
                            batteryView.setImageResource(R.drawable.bat_charge);
                            break;
                        }
                        default: {
                            batteryView.setImageResource(R.drawable.bat_critical_small);
                            break;
                        }
                    }
                    Log.i(TAG, "Switched battery image status to: " + newStatus);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Camera teardown runs on every stop; the next onStart connects again from the stored
        // address, so leaving and returning reopens the connection.
        selectCameraHelper.hide();

        camera.dismissAllDialogs();
        camera.endRecording();
        camera.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // With the camera dropped, triggerAction does nothing after destruction.
        camera = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_photo: {
                camera.takeImage();
                return true;
            }
            case R.id.action_video: {
                camera.takeVideo();
                return true;
            }
            case R.id.action_settings: {
                showSettings();
                return true;
            }
            case R.id.action_library: {
                Intent intent = new Intent(this, LibraryActivity.class);
                startActivity(intent);
                return true;
            }
            case R.id.action_info: {
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Passing true hides the library and settings items and false shows them again; nothing
     * happens before the menu has been created.
     */
    public void disableMenuWhileRecording(boolean enable) {
        if (mainMenu != null) {
            MenuItem mnuLibrary =mainMenu.findItem(R.id.action_library);
            MenuItem mnuSettings = mainMenu.findItem(R.id.action_settings);

            mnuSettings.setVisible(!enable);
            mnuLibrary.setVisible(!enable);
        }
    }

    @Override
    boolean useLocationService() {
        // Reads the use_location flag from the UserInfo preferences, off by default.
        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return prefs.getBoolean("use_location", false);
    }

    public void showSearchDialog(List<CameraDescriptor> existingCameras) {
        camera.setLastIpAddress("");
        selectCameraHelper.show(this, existingCameras);
    }

    /**
     * Takes a photo only while the camera still exists, which is no longer the case after
     * onDestroy.
     */
    public void triggerAction() {
        if (camera != null)
            camera.takeImage();
    }
}
