/*
 * Turns each MonitorEvent collected from a flow into a UI side effect. Depending on the event, it
 * flips a caller-owned Compose MutableState that raises a dialog, launches a screen, calls a
 * RepositoryManager service action, or shows a toast. Settings opens through its own launcher, and
 * most other screens open through activityLauncher. Order detail is started directly and returns
 * no result. Apart from DismissMessageDialog, no branch here lowers a flag back to false.
 */
package com.dorririx.zmonitor2.screens.monitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.dorririx.zmonitor2.R
import com.dorririx.zmonitor2.db.RepositoryManager
import com.dorririx.zmonitor2.model.User
import com.dorririx.zmonitor2.screens.orderDetail.OrderDetailActivity
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.setQty.SetQtyActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsActivity
import com.dorririx.zmonitor2.util.Global
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every field is injected. Each service branch casts context to Activity, so a non-Activity
 * context throws ClassCastException as soon as one of those events arrives.
 */
internal class MonitorEventCollector(
    private val context: Context,
    private val settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val activityLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val loginUsers: MutableState<List<User>>,
    private val showLoginDialog: MutableState<Boolean>,
    private val showRecoverDialog: MutableState<Boolean>,
    private val showClearDialog: MutableState<Boolean>,
    private val showRestartDialog: MutableState<Boolean>,
    private val showNewMessageDialog: MutableState<Boolean>,
    private val transferRequest: MutableState<MonitorEvent.RequestServiceTransfer?>
) : FlowCollector<MonitorEvent> {

    /**
     * Handles one event per call. Raising a dialog flag that is already true just writes true
     * again, so repeated events do not stack dialogs.
     */
    override suspend fun emit(value: MonitorEvent) {

        // ShowRecoverDialog and NavigateToRecuperar have the same effect: both open the recover
        // dialog instead of navigating anywhere.
        when (value) {

            is MonitorEvent.ShowLoginDialog -> {
                // The user list is written before the flag is raised, so anything reacting to the
                // flag already sees the new users.
                loginUsers.value = value.users
                showLoginDialog.value = true
            }

            is MonitorEvent.NavigateToSettings -> settingsLauncher.launch(Intent(context, SettingsActivity::class.java))

            is MonitorEvent.NavigateToSelectCentros ->
                activityLauncher.launch(Intent(context, SelectCentrosActivity::class.java))

            is MonitorEvent.NavigateToDesbloquear ->
                activityLauncher.launch(Intent(context, UnlockProductsActivity::class.java))

            is MonitorEvent.ShowRecoverDialog ->
                showRecoverDialog.value = true

            is MonitorEvent.NavigateToRecuperar ->
                showRecoverDialog.value = true

            is MonitorEvent.NavigateToClientMonitor ->
                activityLauncher.launch(
                    Intent(
                        context,
                        Class.forName("com.dorririx.zmonitor2.screens.customerOrder.CustomerOrdersActivity")
                    )
                )

            is MonitorEvent.NavigateToSummary ->
                activityLauncher.launch(Intent(context, OrderSummaryActivity::class.java))

            is MonitorEvent.NavigateToSetQty ->
                activityLauncher.launch(
                    Intent(context, SetQtyActivity::class.java).apply {
                        // idCons travels under the extra key id_cons, and the receiving screen has
                        // to read that exact key.
                        putExtra("id_cons", value.idCons)
                    }
                )

            is MonitorEvent.NavigateToOrderDetail -> {
                // This uses context.startActivity instead of activityLauncher, so nothing from the
                // detail screen comes back to the monitor as a result.
                val intent = Intent(context, OrderDetailActivity::class.java)
                // Several extra keys differ from the property names, for example empregado goes as
                // emp and observacoes as obs, so renaming any key breaks the reader.
                intent.putExtra("waitingForFinalization", value.waitingForFinalization)
                intent.putExtra("pedidonum", value.pedidoNum)
                intent.putExtra("pedidoimpressora", value.pedidoImpressora)
                intent.putExtra("mesa", value.mesa)
                intent.putExtra("lugar", value.lugar)
                intent.putExtra("emp", value.empregado)
                intent.putExtra("obs", value.observacoes)
                intent.putExtra("groupActions", value.groupActions)
                context.startActivity(intent)
            }

            is MonitorEvent.RequestServiceReady ->
                RepositoryManager.serviceReady(
                    context as Activity,
                    value.pedidoNum,
                    value.pedidoImpressora,
                    value.pedidosext,
                    null,
                    value.operatorAction
                )

            is MonitorEvent.RequestServiceReadyGroup ->
                RepositoryManager.serviceReadyGroup(
                    context as Activity,
                    value.orders,
                    null
                )

            is MonitorEvent.RequestServiceLinesReady ->
                RepositoryManager.serviceLinesReady(
                    context as Activity,
                    value.pedidoNum,
                    value.pedidoImpressora,
                    value.pedidosext,
                    null
                )

            // A transfer needs at least one other production centre.
            is MonitorEvent.RequestServiceTransferGroup ->

                if (Global.AllCentros.all { it.codigo == value.pedidoImpressora }) {

                    // A transfer only happens if some centre has a different code. For example,
                    // centre codes [3] with pedidoImpressora 3 give this toast, while [3, 5]
                    // proceed. An empty AllCentros also lands here, because all returns true on an
                    // empty list.
                    Toast.makeText(
                        context,
                        context.getString(R.string.NoSelectedCentros),
                        Toast.LENGTH_LONG
                    ).show()

                } else {

                    // The group event is rewritten as a plain RequestServiceTransfer with the same
                    // printer and pedidosext, so transferRequest only ever holds one type.
                    transferRequest.value =
                        MonitorEvent.RequestServiceTransfer(
                            value.pedidoImpressora,
                            value.pedidosext
                        )
                }

            is MonitorEvent.RequestServiceTransfer ->

                if (Global.AllCentros.all { it.codigo == value.pedidoImpressora }) {

                    // This is the same single-centre check as the group branch, with the same
                    // toast.
                    Toast.makeText(
                        context,
                        context.getString(R.string.NoSelectedCentros),
                        Toast.LENGTH_LONG
                    ).show()

                } else {

                    // A non-null transferRequest is this class's only transfer signal, and nothing
                    // here resets it to null.
                    transferRequest.value = value
                }

            is MonitorEvent.RequestServiceFinish ->
                RepositoryManager.serviceFinish(
                    context as Activity,
                    value.pedidoNum,
                    value.pedidoImpressora,
                    null,
                    value.delivered,
                    value.pedidosext
                )

            is MonitorEvent.ShowClearConfirmation ->
                showClearDialog.value = true

            is MonitorEvent.ShowRestartConfirmation ->
                showRestartDialog.value = true

            is MonitorEvent.ShowNewMessageDialog ->
                showNewMessageDialog.value = true

            is MonitorEvent.DismissMessageDialog ->
                showNewMessageDialog.value = false

            is MonitorEvent.ShowError ->
                Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()

            is MonitorEvent.ShowToast ->
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
        }
    }
}
