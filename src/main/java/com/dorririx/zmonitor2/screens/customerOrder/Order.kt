/*
 * Immutable value holding an order's id, displayed number, readiness flags, integrator label and
 * optional timestamps.
 */
package com.dorririx.zmonitor2.screens.customerOrder

data class Order(
    val id: String,
    val displayedNumber: String,
    val partialPrepared: Boolean = false,
    val isReady: Boolean = false,
    val integratorLabel: String? = null,
    val deliveryExpiryTime: Long? = null,
    val readyAt: Long? = null
)
