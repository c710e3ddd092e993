/*
 * Hosts the printer management screen, handing it a Koin-provided view model and a callback that
 * closes the activity. Navigation is hidden at creation and again on each resume, so it stays
 * hidden after the activity comes back to the foreground.
 */
package com.dorririx.zmonitor2.screens.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.hideNavigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class PrinterManagerActivity : AppCompatActivity() {

    /**
     * Koin resolves this lazily on first access and keeps it in this activity's ViewModelStore, so
     * the same instance survives configuration changes.
     */
    private val viewModel: PrinterManagerViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavigation()
        setContent {
            ZsMonitorTheme {
                ScreenPrinterManager(viewModel, onFinish = { finish() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hideNavigation()
    }
}
