/*
 * Key and Int default for a color stored with putInt; 0 means no override.
 */
package com.dorririx.zmonitor2.config

class ColorPref(val key: String, val default: Int)
