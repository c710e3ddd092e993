/*
 * Holds one immutable display row for an order detail list, pairing a Pedidoext with its text,
 * state and grouping fields.
 */
package com.dorririx.zmonitor2.screens.orderDetail

import com.dorririx.zmonitor2.model.Pedidoext

/**
 * Callers that omit them get orderNumber 0 and isFirstOfOrder false, and statusIconRes may be
 * null.
 */
data class OrderLineUiModel(
    val ext: Pedidoext,
    val isChecked: Boolean,
    val isCheckable: Boolean,
    val statusIconRes: Int?,
    val quantity: String,
    val description: String,
    val comment: String,
    val isChild: Boolean,
    val isInfo: Boolean,
    val parentDesc: String?,
    val orderNumber: Int = 0,
    val isFirstOfOrder: Boolean = false
)
