/*
 * Wraps a nullable Zona list in one mutable field exposed to Java.
 */
package com.dorririx.zmonitor2.model

data class TopCurZonas(
    @JvmField var zonas: List<Zona>? = null
)
