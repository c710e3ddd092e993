/*
 * Shows the product-unlock Compose screen inside the app theme, with its view model supplied by
 * Koin and a title from string resources.
 */
package com.dorririx.zmonitor2.screens.unlockProducts

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.theme.ZsMonitorTheme
import org.koin.androidx.viewmodel.ext.android.viewModel

class UnlockProductsActivity : AppCompatActivity() {

    private val viewModel: UnlockProductsViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.title_activity_desbloquear_produtos)
        setContent {
            ZsMonitorTheme {
                // The second argument is a callback that finishes this activity whenever the
                // screen invokes it.
                ScreenUnlockProducts(
                    viewModel,
                    { finish() }
                )
            }
        }
    }
}
