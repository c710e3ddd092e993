/*
 * Builds the app's navigation host, which starts at the monitor route. The monitor and
 * customer-orders routes compose their screens directly. Every other route composes a body that
 * launches a separate activity when the destination enters composition, and that body draws
 * nothing itself. The order detail route reads its integer orderId from the back stack entry's
 * arguments and passes it on as the pedidonum extra. All paths come from Screen, so a route
 * changed there stays matched with this graph.
 */
package com.dorririx.zmonitor2.navigation

import android.app.Activity
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.dorririx.zmonitor2.screens.customerOrder.ScreenCustomerOrders
import com.dorririx.zmonitor2.screens.monitor.MonitorScreen
import com.dorririx.zmonitor2.screens.orderDetail.OrderDetailActivity
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryActivity
import com.dorririx.zmonitor2.screens.recoverOrders.RecoverOrdersActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectZonasActivity
import com.dorririx.zmonitor2.screens.settings.PrinterManagerActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsActivity

@Composable
fun ZsMonitorNavGraph(
    controller: NavHostController,
    modifier: Modifier = Modifier,
) {
    NavHost(
        navController = controller,
        startDestination = Screen.Monitor.route,
        modifier = modifier,
    ) {
        composable(Screen.Monitor.route) {
            ScreenMonitor()
        }
        composable(Screen.CustomerOrders.route) {
            // Going back pops this destination from controller's back stack, which returns to the
            // route beneath it.
            ScreenCustomerOrders(
                navigateBack = { controller.popBackStack() },
                enableKioskMode = { },
            )
        }
        // Declaring orderId as IntType makes navigation parse the path segment to an Int and store
        // it in the entry's arguments, where ScreenOrderDetails reads it with getInt.
        composable(
            route = Screen.OrderDetail.route,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
        ) {
            ScreenOrderDetails()
        }
        composable(Screen.OrderSummary.route) {
            ScreenOrderSummary()
        }
        composable(Screen.RecoverOrders.route) {
            ScreenRecoverOrders()
        }
        composable(Screen.UnlockProducts.route) {
            ScreenUnlockProducts()
        }
        composable(Screen.SelectCentros.route) {
            ScreenSelectCentro()
        }
        composable(Screen.SelectZonas.route) {
            ScreenSelectZona()
        }
        composable(Screen.Settings.route) {
            ScreenSettings()
        }
        composable(Screen.PrinterManagement.route) {
            ScreenPrinterManagement()
        }
    }
}

/** Starts activity [T] once when this route enters composition, then calls [onLaunched]. */
@Composable
private inline fun <reified T : Activity> LegacyActivityRoute(noinline onLaunched: () -> Unit = {}) {
    val context = LocalContext.current
    // Keying on Unit runs the launch once while this route stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        context.startActivity(Intent(context, T::class.java))
        // Runs as soon as startActivity returns, which is after the start is requested, not after
        // the activity appears.
        onLaunched()
    }
}

// Route bodies: the monitor is composed here; the other routes open their screen's activity.
@Composable
private fun ScreenMonitor() = MonitorScreen()

@Composable
private fun ScreenOrderDetails() {
    val context = LocalContext.current
    // Inside a destination the view model store owner is the route's back stack entry.
    val orderId = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.arguments?.getInt("orderId") ?: return
    // Keying on orderId starts another OrderDetailActivity if the id changes within the same
    // composition; order_detail/42, for example, sends pedidonum 42.
    LaunchedEffect(orderId) {
        context.startActivity(Intent(context, OrderDetailActivity::class.java).putExtra("pedidonum", orderId))
    }
}

/**
 * These routes open their activity with no extras and use the default onLaunched, which does
 * nothing.
 */
@Composable private fun ScreenOrderSummary() = LegacyActivityRoute<OrderSummaryActivity>()
@Composable private fun ScreenRecoverOrders() = LegacyActivityRoute<RecoverOrdersActivity>()
@Composable private fun ScreenUnlockProducts() = LegacyActivityRoute<UnlockProductsActivity>()
@Composable private fun ScreenSelectCentro() = LegacyActivityRoute<SelectCentrosActivity>()
@Composable private fun ScreenSelectZona() = LegacyActivityRoute<SelectZonasActivity>()
@Composable private fun ScreenSettings() = LegacyActivityRoute<SettingsActivity>()
@Composable private fun ScreenPrinterManagement() = LegacyActivityRoute<PrinterManagerActivity>()
