/*
 * Builds a plain ListView in code, with a "name (address)" row for each passed camera plus a final
 * row for entering an address by hand. addresses runs parallel to the adapter's rows, so a click
 * on row i returns addresses.get(i) and closes the screen. With no camera list, only the
 * hand-entry row is shown.
 */
package com.Zenritro.Roscopei2000;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Zenritro.Roscopei2000.Models.CameraDescriptor;

import java.util.ArrayList;

/**
 * Lists the known cameras and one entry to enter an address by hand, and returns the pick under
 * EXTRA_CAMERA_ADDRESS: a camera's address, or "ip" for the hand entry.
 */
public class SelectCameraActivity extends BaseActivity {
    public static final String EXTRA_CAMERA_ADDRESS = "camera_address";
    public static final String EXTRA_CAMERAS = "cameras";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_camera);

        final ArrayList<String> addresses = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // The extra is the ArrayList that SelectCameraHelper puts in, and it may be absent.
        ArrayList<CameraDescriptor> cameras = (ArrayList<CameraDescriptor>) getIntent().getSerializableExtra(EXTRA_CAMERAS);
        if (cameras != null) {
            for (CameraDescriptor camera : cameras) {
                adapter.add(camera.name + " (" + camera.address + ")");
                addresses.add(camera.address);
            }
        }
        adapter.add(getString(R.string.select_camera_enter_ip));
        // The sentinel "ip" is always the last row, after every camera.
        addresses.add("ip");

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CAMERA_ADDRESS, addresses.get(i)));
                finish();
            }
        });
        setContentView(list);
    }
}
