/*
 * Immutable pair of pickup code and phone, exposed to Java as plain fields.
 */
package com.dorririx.zmonitor2.model

class KioskOrder(@JvmField val pickupCode: String, @JvmField val phone: String)
