/*
 * Key and default text; a stored null also yields the default.
 */
package com.dorririx.zmonitor2.config

class StringPref(val key: String, val default: String)
