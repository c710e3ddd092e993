/*
 * Holds two fixed-state renderings of ScreenCustomerOrders. Each is built from a
 * CustomerOrdersUiState with five ready orders, five preparation orders, a main ready order and a
 * footer message, and each passes a no-op onAction, so no action has any effect.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.runtime.Composable

internal object ComposableSingletonsScreenCustomerOrders {
    /**
     * In this rendering the first four ready orders share the second value "ABCDE", so several
     * cells carry identical five-character text; only the fifth ready order differs.
     */
    @JvmField
    val customerOrdersPreview: @Composable () -> Unit = {
        ScreenCustomerOrders(
            uiState = CustomerOrdersUiState(
                readyOrders = listOf(

                    Order("1abc", "ABCDE"),
                    Order("2abc", "ABCDE"),
                    Order("3abc", "ABCDE"),
                    Order("4abc", "ABCDE"),
                    Order("5abc", "5def")
                ),

                preparationOrders = listOf(

                    Order("1abc", "ABCDE"),
                    Order("2abc", "ABCDE"),
                    Order("3abc", "3def"),
                    Order("4abc", "4def"),
                    Order("5abc", "5def")
                ),

                mainReadyOrder = Order("0abc", "ABCDE"),

                footerMessage = "Obrigado e volte sempre!"
            ),
            onAction = {}
        )
    }
    /**
     * Same as the first rendering except that the fourth ready order uses "4def", which leaves
     * three ready orders with "ABCDE".
     */
    @JvmField
    val customerOrdersPreview2: @Composable () -> Unit = {
        ScreenCustomerOrders(
            uiState = CustomerOrdersUiState(
                readyOrders = listOf(

                    Order("1abc", "ABCDE"),
                    Order("2abc", "ABCDE"),
                    Order("3abc", "ABCDE"),
                    Order("4abc", "4def"),
                    Order("5abc", "5def")
                ),

                preparationOrders = listOf(

                    Order("1abc", "ABCDE"),
                    Order("2abc", "ABCDE"),
                    Order("3abc", "3def"),
                    Order("4abc", "4def"),
                    Order("5abc", "5def")
                ),

                mainReadyOrder = Order("0abc", "ABCDE"),

                footerMessage = "Obrigado e volte sempre!"
            ),
            onAction = {}
        )
    }
}
