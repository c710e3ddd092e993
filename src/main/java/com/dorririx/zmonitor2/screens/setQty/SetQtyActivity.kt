/*
 * Opens a quantity-entry screen for one consumption record, identified by an id passed in the
 * launching intent. On confirm, the entered quantity is saved through RepositoryManager for that
 * id and the activity then closes; cancelling closes it without saving anything.
 */
package com.dorririx.zmonitor2.screens.setQty

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.theme.ZsMonitorTheme

class SetQtyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the "id_cons" extra is missing, the id is 0.
        val idConsumption = intent.getIntExtra("id_cons", 0)

        title = getString(R.string.title_activity_set_qty)

        setContent {
            ZsMonitorTheme {
                ScreenSetQty(
                    onConfirm = { qty: Double ->
                        RepositoryManager.setConsumptionQty(applicationContext, idConsumption, qty)
                        finish()
                    },
                    onCancel = { finish() }
                )
            }
        }
    }
}
