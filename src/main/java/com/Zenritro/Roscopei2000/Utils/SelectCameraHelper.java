/*
 * Starts SelectCameraActivity for a result with the given cameras, and remembers the caller so
 * hide can close that screen again. The result arrives in the caller's onActivityResult under
 * REQUEST_SELECT_CAMERA. hide does nothing unless show ran since the last hide.
 */
package com.Zenritro.Roscopei2000.Utils;

import android.app.Activity;
import android.content.Intent;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;
import com.Zenritro.Roscopei2000.SelectCameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the camera selection for a result (request code REQUEST_SELECT_CAMERA) and closes it
 * again when its caller stops.
 */
public class SelectCameraHelper {
    public static final int REQUEST_SELECT_CAMERA = 1;
    Activity activity = null;

    public void show(Activity activity, List<CameraDescriptor> cameras) {
        this.activity = activity;
        Intent intent = new Intent(activity, SelectCameraActivity.class);
        if (cameras != null)
            intent.putExtra(SelectCameraActivity.EXTRA_CAMERAS, new ArrayList<>(cameras));
        activity.startActivityForResult(intent, REQUEST_SELECT_CAMERA);
    }

    public void hide() {
        if (activity != null) {
            // Closes the selection if it is still open; clearing activity makes later hide calls
            // do nothing.
            activity.finishActivity(REQUEST_SELECT_CAMERA);
            activity = null;
        }
    }
}
