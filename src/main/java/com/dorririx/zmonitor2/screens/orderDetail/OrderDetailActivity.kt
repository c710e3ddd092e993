/*
 * Hosts the order detail Compose screen and turns each of its action events into a
 * RepositoryManager call. Each call is handed a completion that posts finish() through
 * runOnUiThread, so the activity closes on the UI thread whichever thread runs the completion. A
 * group delete counts finished deletions and closes only after the last one. A transfer runs as a
 * block on RepositoryManager.serialExecutor; if it throws, the screen shows a toast instead of
 * closing.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.dorririx.zmonitor2.db.RepositoryManager

class OrderDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ScreenOrderDetail(
                onBack = { finish() },
                onServiceReady = { event ->
                    RepositoryManager.serviceReady(this, event.pedidoNum, event.pedidoImpressora, event.pedidosext, {
                        runOnUiThread { finish() }
                    }, true)
                },
                onServiceReadyGroup = { event ->
                    RepositoryManager.serviceReadyGroup(this, event.orders) {
                        runOnUiThread { finish() }
                    }
                },
                onServiceLinesReadyGroup = { event ->
                    RepositoryManager.serviceLinesReadyGroup(this, event.orders, event.pedidosext) {
                        runOnUiThread { finish() }
                    }
                },
                onServiceDeleteGroup = { event ->
                    // Finish only once every order of the group has been deleted
                    var completedDeletions = 0
                    val totalDeletions = event.orders.size
                    for (order in event.orders) {
                        // Each completion shares the captured counter. With three orders, the
                        // third completion brings the count to 3 and closes the screen. An empty
                        // order list starts no deletions, so finish() is never reached.
                        RepositoryManager.serviceDelete(this, order.numero, order.impressora) {
                            completedDeletions++
                            if (completedDeletions >= totalDeletions) {
                                runOnUiThread { finish() }
                            }
                        }
                    }
                },
                onServiceLinesReady = { event ->
                    RepositoryManager.serviceLinesReady(this, event.pedidoNum, event.pedidoImpressora, event.pedidosext) {
                        runOnUiThread { finish() }
                    }
                },
                onServiceDelete = { event ->
                    RepositoryManager.serviceDelete(this, event.pedidoNum, event.pedidoImpressora) {
                        runOnUiThread { finish() }
                    }
                },
                onServiceRead = { event ->
                    RepositoryManager.serviceFinish(this, event.pedidoNum, event.pedidoImpressora, {
                        runOnUiThread { finish() }
                    }, event.delivered, event.pedidosext)
                },
                onServiceTransfer = { event ->
                    RepositoryManager.getInstance(this).let { repository ->
                        RepositoryManager.serialExecutor.execute {
                            try {
                                repository.transferirPedido(event.pedidoImpressora, event.centroCode, event.pedidosext, true)
                                // The screen closes only when the transfer completes. finish() is posted to
                                // the UI thread because this block runs on the executor.
                                runOnUiThread { finish() }
                            } catch (e: Exception) {
                                Log.e(TAG, "Error transferring", e)
                                runOnUiThread {
                                    Toast.makeText(this, "Error transferring", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                },
                onServicePrint = { event ->
                    RepositoryManager.servicePrint(this, event.pedidoNum, event.pedidosext) {
                        runOnUiThread { finish() }
                    }
                }
            )
        }
    }

    companion object {
        /**
         * Used only by the transfer failure log.
         */
        private const val TAG = "OrderDetailActivity"
    }

}
