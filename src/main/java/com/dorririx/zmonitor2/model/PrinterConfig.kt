/*
 * Holds printer settings in public fields for Java, plus accessor pairs that read and write those
 * same fields, so a direct field write and a setter call always change the same value.
 */
package com.dorririx.zmonitor2.model

/**
 * Fields are public to Java; the accessors below give the Java getters and setters.
 */
class PrinterConfig {
    @JvmField var enabled: Boolean = false
    @JvmField var IPAddress: String? = null
    @JvmField var paperCut: Boolean = false
    @JvmField var linesCut: Int = 0
    @JvmField var charsLine: Int = 0
    @JvmField var centrosProd: Set<String>? = null

    /**
     * Exposed to Java as isEnabled and setEnabled, backed by the enabled field, with no separate
     * state.
     */
    var isEnabled: Boolean
        get() = enabled
        set(value) { enabled = value }
    var isPaperCut: Boolean
        get() = paperCut
        set(value) { paperCut = value }

    fun getIPAddress(): String? = IPAddress
    fun setIPAddress(value: String?) { IPAddress = value }
    fun getLinesCut(): Int = linesCut
    fun setLinesCut(value: Int) { linesCut = value }
    fun getCharsLine(): Int = charsLine
    fun setCharsLine(value: Int) { charsLine = value }
    fun getCentrosProd(): Set<String>? = centrosProd

    fun setCentroProd(value: Set<String>?) { centrosProd = value }
}
