/*
 * Treats a nullable Int as a flag: only 1 is true, and null or any other value is false.
 */
package com.dorririx.zmonitor2.util

fun Int?.isTrue(): Boolean {
    return this == 1
}
