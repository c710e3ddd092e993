/*
 * Handles the USB permission broadcast fired by the PendingIntent that PosPrinter creates in
 * getUsbPortFromString, where this receiver is also registered. If permission is denied, it clears
 * the printer's port and driver, so later USB writes find no port. If permission is granted, it
 * only logs the device.
 */
package com.dorririx.zmonitor2.printer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

class PosPrinterUsbReceiver(private val mPrinter: PosPrinter) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (ACTION_USB_PERMISSION == action) {
            synchronized(this) {
                @Suppress("DEPRECATION")
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                if (intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false
                    )
                ) {
                    // device is not null
                    if (device != null) {
                        Log.d("log", "Permission granted for device $device")
                    }
                } else {
                    Log.d("log", "Permission denied for device $device")
                    // With port null, write's USB branch is skipped without counting an error.
                    mPrinter.port = null
                    mPrinter.driver = null
                }
            }
        }
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.dorririx.posprinter"
    }
}
