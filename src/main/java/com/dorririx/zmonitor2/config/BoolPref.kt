/*
 * Pairs a preference key with the Boolean returned when it is unset.
 */
package com.dorririx.zmonitor2.config

class BoolPref(val key: String, val default: Boolean)
