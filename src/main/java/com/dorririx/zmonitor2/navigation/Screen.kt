/*
 * Declares each navigation destination as a singleton carrying the route string the graph
 * registers; only order detail takes a path argument.
 */
package com.dorririx.zmonitor2.navigation

sealed class Screen(val route: String) {
    object Monitor : Screen("monitor")
    object OrderDetail : Screen("order_detail/{orderId}") {
        /**
         * Fills the placeholder, so 42 gives order_detail/42.
         */
        fun createRoute(orderId: Int) = "order_detail/$orderId"
    }

    object OrderSummary : Screen("order_summary")
    object RecoverOrders : Screen("recover_orders")
    object UnlockProducts : Screen("unlock_products")
    object SelectCentros : Screen("select_centros")
    object SelectZonas : Screen("select_zonas")
    object Settings : Screen("settings")
    object PrinterManagement : Screen("printer_management")
    object CustomerOrders : Screen("customer_orders")
}
