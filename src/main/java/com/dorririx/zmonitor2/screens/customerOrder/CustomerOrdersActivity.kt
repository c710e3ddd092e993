/*
 * Shows ScreenCustomerOrders full screen: onCreate draws edge to edge, hides the system bars, then
 * sets the themed content. The screen's back action leaves lock task before finishing, and its
 * kiosk request calls enableLockTask.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.dismissLockTask
import com.dorririx.zmonitor2.util.enableLockTask
import com.dorririx.zmonitor2.util.hideSystemBars

class CustomerOrdersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SystemBarStyle.auto gets black for both the light and the dark scrim, so the status bar
        // scrim is black in either theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                Color.BLACK,
                Color.BLACK
            )
        )

        hideSystemBars()

        setContent {
            ZsMonitorTheme {
                // Closing the screen leaves lock task and finishes this activity, and the lock-task
                // request is handled by the activity.
                ScreenCustomerOrders(
                    navigateBack = { dismissLockTask(); finish() },
                    enableKioskMode = { enableLockTask() }
                )
            }
        }
    }
}
