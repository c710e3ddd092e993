/*
 * Hosts the order-recovery screen: onCreate hides navigation and sets Compose content inside the
 * app theme, passing the Koin-provided view model and a callback that finishes the activity.
 */
package com.dorririx.zmonitor2.screens.recoverOrders

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.hideNavigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class RecoverOrdersActivity : AppCompatActivity() {

    private val viewModel: RecoverOrdersViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavigation()

        setContent {
            ZsMonitorTheme {
                ScreenRecoverOrders(
                    viewModel = viewModel,
                    onFinish = { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Repeated on each resume so navigation is hidden again whenever the activity returns to
        // the foreground.
        hideNavigation()
    }
}
