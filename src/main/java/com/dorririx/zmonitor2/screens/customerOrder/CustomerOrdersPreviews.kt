/*
 * Exposes two internal preview composables, each delegating with no arguments to a composable held
 * in ComposableSingletonsScreenCustomerOrders.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import androidx.compose.runtime.Composable

/** Sample boards shown by Preview1 / Preview2. */
@Composable
internal fun ScreenCustomerOrdersPreview1() = ComposableSingletonsScreenCustomerOrders.customerOrdersPreview()

@Composable
internal fun ScreenCustomerOrdersPreview2() = ComposableSingletonsScreenCustomerOrders.customerOrdersPreview2()
