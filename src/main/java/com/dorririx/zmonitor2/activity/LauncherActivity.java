/*
 * Startup screen that gathers the runtime permissions this device needs, then hands off to the
 * order monitor. onCreate shows the layout and calls checkPermissions. That call either requests
 * the missing permissions or goes straight to doPostPermission, and onRequestPermissionsResult
 * also ends there. doPostPermission may create a printer, then starts MonitorRecyclerActivity and
 * finishes this activity.
 */
package com.dorririx.zmonitor2.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dorririx.zmonitor2.R;
import com.dorririx.zmonitor2.activity.monitor.MonitorRecyclerActivity;
import com.dorririx.zmonitor2.printer.PosPrinter;

import java.util.ArrayList;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Request code that onRequestPermissionsResult matches; results with any other code are
     * ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST = 6002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts every StrictMode check on the main thread, so later disk and network
        // calls on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.setContentView(R.layout.activity_launch);

        checkPermissions();
    }

    public void doPostPermission()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean prtEnabled = sharedPref.getBoolean("prefPrintEnable", false);
        // The printer is made only when printing is enabled and the stored device type parses to
        // 0; a non-numeric stored value makes parseInt throw NumberFormatException.
        if (prtEnabled && Integer.parseInt(sharedPref.getString("prefPrintDeviceType", "0")) == 0)
        {
            // Created only for the side effects of its constructor
            PosPrinter prt = new PosPrinter(this, true);
        }
        Intent it = new Intent(this, MonitorRecyclerActivity.class);
        startActivity(it);
        // Finishing here removes the launcher from the back stack, so Back from the monitor does
        // not return to it.
        this.finish();

    }

    public boolean hasFeature(String featureName)
    {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(featureName);
    }

    /**
     * Builds the list from the device's features: storage always, the Bluetooth pair with
     * Bluetooth hardware plus CONNECT and SCAN on API 31 and up, and network state with Wi-Fi.
     * Example: a device on API 33 with both features checks seven permissions.
     */
    public void checkPermissions()
    {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasFeature(PackageManager.FEATURE_BLUETOOTH))
        {
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
            if (Build.VERSION.SDK_INT >= 31) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }

        if (hasFeature(PackageManager.FEATURE_WIFI))
        {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        ArrayList<String> notgranted = new ArrayList<String>();
        for (String p :permissions)
        {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED)
                notgranted.add(p);
        }
        // Only permissions not yet granted are requested; if all are granted, no dialog appears
        // and the app moves on at once.
        if (notgranted.size()>0)
        {
            String[] requested = new String[notgranted.size()];
            notgranted.toArray(requested);
            ActivityCompat.requestPermissions(this, requested, MY_PERMISSIONS_REQUEST);
        }
        else
            doPostPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // doPostPermission runs whatever the grant results are, so the app continues even when
        // some permissions are denied.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                doPostPermission();
                return;
            }
        }
    }
}
