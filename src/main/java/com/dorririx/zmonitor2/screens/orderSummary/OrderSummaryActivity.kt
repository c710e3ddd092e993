/*
 * Hosts the order summary screen: hides system navigation, shows the themed Compose screen with
 * the Koin-supplied view model, and backs out by finishing the activity.
 */
package com.dorririx.zmonitor2.screens.orderSummary

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import com.dorririx.zmonitor2.util.hideNavigation
import org.koin.androidx.viewmodel.ext.android.viewModel

class OrderSummaryActivity : AppCompatActivity() {
	private val viewModel by viewModel<OrderSummaryViewModel>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		hideNavigation()
		setContent {
			ZsMonitorTheme {
				val onBack = remember(this) { { finish() } }
				ScreenOrderSummary(viewModel, true, onBack)
			}
		}
	}

	override fun onResume() {
		super.onResume()
		// Repeated on each resume so navigation is hidden again on return.
		hideNavigation()
	}
}
