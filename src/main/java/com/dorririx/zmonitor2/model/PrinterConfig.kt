package com.dorririx.zmonitor2.model

class PrinterConfig {
    /**
     * Java callers see the getter as isEnabled() instead of getEnabled().
     */
    @get:JvmName("isEnabled")
    var enabled: Boolean = false
    var IPAddress: String? = null
    @get:JvmName("isPaperCut")
    var paperCut: Boolean = false
    var linesCut: Int = 0
    var charsLine: Int = 0
    /**
     * The Java setter is setCentroProd, singular, not setCentrosProd.
     */
    @set:JvmName("setCentroProd")
    var centrosProd: Set<String>? = null
}
