/*
 * Base for the live view screens that adds an optional location feed and the settings dialog. A
 * use_location flag in the UserInfo preferences decides whether a Google API client is built and
 * connected. Once connected, the client asks for high-accuracy fused location updates about once a
 * second, and each update is kept as lastLocation. The client is created in onStart and dropped in
 * onStop, and saving the settings dialog applies the flag at once.
 */
package com.Zenritro.Roscopei2000;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;

public class LiveViewBaseActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "LiveViewBaseActivity";

    CheckBox checkBoxLocation;
    EditText settingsCommentary;

    private GoogleApiClient mGoogleApiClient;
    public LocationRequest mLocationRequest;

    View settingsView;

    Location lastLocation = null;

    /**
     * Returns the newest stored fix only while the preference is on; with it off the caller gets
     * null even if an older fix is still held.
     */
    public Location getLastLocation() {
        if (useLocationService())
            return lastLocation;

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_view);

        // Sets the framework's private permanent menu key flag to false so the action bar shows
        // its overflow menu on devices with a hardware menu key. A missing field or denied access
        // throws into the catch, which only logs.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null){
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    @Override
    protected void onStart() {
        // Subclasses call super.onStart first, so location setup runs before a subclass's own
        // start work such as the camera connection.
        setupLocationService();

        super.onStart();
    }

    boolean useLocationService() {
        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        return prefs.getBoolean("use_location", false);
    }

    void setupLocationService() {
        // An existing client is kept, so repeated calls while the flag is on do not open a second
        // connection; with the flag off, any client is disconnected and dropped.
        if (useLocationService()) {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                mGoogleApiClient.connect();
            }
        }
        else {
            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
        }
    }

    @Override
    protected void onStop() {
        // The client is discarded, not just disconnected, so the next onStart builds and connects
        // a fresh one.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        super.onStop();
    }

    void showSettings() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // A new view is inflated each time the dialog opens and the two fields are pointed at it,
        // so the OK handler reads the controls of the dialog on screen.
        settingsView = inflater.inflate(R.layout.layout_settings, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingsView);
        builder.setTitle(getString(R.string.settings_heading));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();

                ed.putBoolean("use_location", checkBoxLocation.isChecked());
                ed.putString("commentary", settingsCommentary.getText().toString());

                // commit writes synchronously, so the setupLocationService call right after it
                // reads the new flag.
                ed.commit();

                setupLocationService();
            }
        });

        AlertDialog dialog = builder.create();

            // Setup Values!
            SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            settingsCommentary = (EditText) settingsView.findViewById(R.id.settings_commentary);
            checkBoxLocation = (CheckBox) settingsView.findViewById(R.id.settings_use_location);

            // The controls are filled from stored values before the dialog shows, with an empty
            // commentary and location off as defaults.
            settingsCommentary.setText(prefs.getString("commentary", ""));
            checkBoxLocation.setChecked(prefs.getBoolean("use_location", false));

        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds, so updates are requested about once per second.
        mLocationRequest.setInterval(1000);
        // Without fine or coarse location permission, a notice is shown and the method returns
        // without requesting updates; onConnected runs again only after a new connection, such as
        // on the next onStart.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Need Location update permissions");
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called on each fused update; only the latest fix is kept.
        lastLocation = location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

}
