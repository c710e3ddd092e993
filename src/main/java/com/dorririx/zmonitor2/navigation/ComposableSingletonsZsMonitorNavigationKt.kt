/*
 * Holds the content of each navigation destination, typed as the lambda a navigation graph builder
 * takes (AnimatedContentScope receiver, NavBackStackEntry argument). The monitor route draws
 * MonitorScreen inside Compose. Every other route draws nothing and starts a separate Activity
 * from a LaunchedEffect, using the Context from LocalContext. Only the order detail route reads a
 * back-stack argument, passing it on as an Intent extra.
 */
package com.dorririx.zmonitor2.navigation

import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import com.dorririx.zmonitor2.screens.monitor.MonitorScreen
import com.dorririx.zmonitor2.screens.orderDetail.OrderDetailActivity
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryActivity
import com.dorririx.zmonitor2.screens.recoverOrders.RecoverOrdersActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectCentrosActivity
import com.dorririx.zmonitor2.screens.selectCentros.SelectZonasActivity
import com.dorririx.zmonitor2.screens.settings.PrinterManagerActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.screens.unlockProducts.UnlockProductsActivity

/**
 * As a Kotlin object, each route lambda is created once and the same instance is returned to every
 * caller.
 */
internal object `ComposableSingletons$ZsMonitorNavigationKt` {
   @get:JvmName("getLambda\$_1670561543\$ZMonitor")
   internal val monitorRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      MonitorScreen()
   }

   @get:JvmName("getLambda\$937423985\$ZMonitor")
   internal val orderDetailRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
      val context = LocalContext.current
      // Without arguments the route shows nothing
      backStackEntry.arguments?.let { arguments ->
         val orderId = arguments.getInt("orderId")
         // Keyed on orderId, so recomposing with the same id does not start a second activity,
         // while a different id reruns the effect.
         LaunchedEffect(orderId) {
            val intent = Intent(context, OrderDetailActivity::class.java)
            // The value goes under the key "pedidonum", not "orderId", so the receiving side has
            // to read that key as an Int.
            intent.putExtra("pedidonum", orderId)
            context.startActivity(intent)
         }
      }
   }

   // The remaining routes open their legacy activity once when composed
   @get:JvmName("getLambda\$529400370\$ZMonitor")
   internal val orderSummaryRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // With a Unit key this runs on entering composition, and again only if the destination
         // leaves and re-enters composition.
         context.startActivity(Intent(context, OrderSummaryActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$121376755\$ZMonitor")
   internal val recoverOrdersRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Same pattern as the order summary route, with no extras, so RecoverOrdersActivity gets
         // no order context.
         context.startActivity(Intent(context, RecoverOrdersActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$_286646860\$ZMonitor")
   internal val unlockProductsRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Starts UnlockProductsActivity with an empty Intent, so nothing from the back-stack
         // entry reaches it.
         context.startActivity(Intent(context, UnlockProductsActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$_694670475\$ZMonitor")
   internal val selectCentrosRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Starts SelectCentrosActivity; the back-stack entry argument is ignored.
         context.startActivity(Intent(context, SelectCentrosActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$_1102694090\$ZMonitor")
   internal val selectZonasRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Starts SelectZonasActivity, which sits in the same package as SelectCentrosActivity.
         context.startActivity(Intent(context, SelectZonasActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$_1510717705\$ZMonitor")
   internal val settingsRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Starts SettingsActivity with no extras.
         context.startActivity(Intent(context, SettingsActivity::class.java))
         onLaunched()
      }
   }

   @get:JvmName("getLambda\$_1918741320\$ZMonitor")
   internal val printerManagerRoute: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
      val onLaunched: () -> Unit = {}
      val context = LocalContext.current
      LaunchedEffect(Unit) {
         // Starts PrinterManagerActivity, which comes from the settings package.
         context.startActivity(Intent(context, PrinterManagerActivity::class.java))
         onLaunched()
      }
   }
}
