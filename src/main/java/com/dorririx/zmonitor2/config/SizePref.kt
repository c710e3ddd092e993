/*
 * Int size preference stored as text, where -1 means hidden.
 */
package com.dorririx.zmonitor2.config

class SizePref(val key: String, val default: Int)
