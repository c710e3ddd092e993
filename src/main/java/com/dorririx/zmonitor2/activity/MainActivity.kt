/*
 * Starts the monitor screen. onCreate lifts StrictMode thread checks, draws edge to edge with
 * black status bars and hides the system bars. It then requests any storage, Bluetooth and network
 * permissions not yet granted. Whether the request is shown or skipped, control ends in
 * onPermissionsHandled, which reads the saved print settings before it sets the Compose content.
 */
package com.dorririx.zmonitor2.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.preference.PreferenceManager
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.printer.PosPrinter
import com.dorririx.zmonitor2.util.hideSystemBars

class MainActivity : AppCompatActivity() {

    /**
     * Registered as a field so it exists before the activity starts. The result is ignored, so the
     * UI loads even when permissions are denied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { onPermissionsHandled() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // permitAll disables every main-thread StrictMode check, so disk or network work done
        // there is not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.BLACK, android.graphics.Color.BLACK),
        )

        hideSystemBars()

        checkAndRequestPermissions()
    }

    private fun checkAndRequestPermissions() {
        val perms = buildList {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
                add(Manifest.permission.BLUETOOTH)
                add(Manifest.permission.BLUETOOTH_ADMIN)
                // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are asked for only from API 31 on.
                if (Build.VERSION.SDK_INT >= 31) {
                    add(Manifest.permission.BLUETOOTH_CONNECT)
                    add(Manifest.permission.BLUETOOTH_SCAN)
                }
            }
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                add(Manifest.permission.ACCESS_NETWORK_STATE)
            }
        }
        // If nothing is missing, the launcher is skipped and onPermissionsHandled runs at once.
        val needed = perms.filter { p ->
            ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        } else {
            onPermissionsHandled()
        }
    }

    private fun onPermissionsHandled() {
        // The POS printer is created before setContent when printing is on and device type is 0.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (prefs.get(Prefs.printEnable) == true) {
            val deviceTypeStr = prefs.get(Prefs.printDeviceType)
            // A non-numeric setting gives null and never matches 0. For example, "0" creates the
            // printer, while "2" or "abc" do not.
            val deviceType = deviceTypeStr.toIntOrNull()
            if (deviceType == 0) {
                PosPrinter(this, true)
            }
        }
        setContent { MonitorTheme { ZmonitorRoot() } }
    }
}
