/*
 * Holds one snapshot of a customer order screen's display state: orders split into preparation and
 * ready lists plus an optional main ready order, with nullable colors and titles, footer text,
 * logo, sizes and flags. Changes are made with copy(), which yields a new instance.
 */
package com.dorririx.zmonitor2.screens.customerOrder

import android.net.Uri
import com.dorririx.zmonitor2.model.GroupByType

/**
 * Every property has a default, so an empty instance needs no arguments; data class equality
 * compares all properties, including both order lists.
 */
data class CustomerOrdersUiState(
    val preparationOrders: List<Order> = emptyList(),
    val readyOrders: List<Order> = emptyList(),
    val mainReadyOrder: Order? = null,
    val inProgressTextColor: Int? = null,
    val inProgressBackgroundColor: Int? = null,
    val inProgressHeaderBackgroundColor: Int? = null,
    val inProgressHeaderTextColor: Int? = null,
    val readyTextColor: Int? = null,
    val readyBackgroundColor: Int? = null,
    val readyHeaderBackgroundColor: Int? = null,
    val readyHeaderTextColor: Int? = null,
    val footerBackgroundColor: Int? = null,
    val footerTextColor: Int? = null,
    val footerLabel: String? = null,
    val footerMessage: String = "",
    val customLogoURI: Uri? = null,
    val clockSize: Int = -1,
    val orderNumberSize: Int = 30,
    val groupByType: GroupByType = GroupByType.ORDER_NUMBER,
    val inProgressTitle: String? = null,
    val readyTitle: String? = null,
    val showDeliveryTimer: Boolean = false,
    val numberFrame: Boolean = true,
    val kioskMode: Boolean = false
)
