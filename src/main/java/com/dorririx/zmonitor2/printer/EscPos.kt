package com.dorririx.zmonitor2.printer

/** ESC/POS byte templates (runtime ESC/POS only). */
object EscPos {
    const val TCP_DEFAULT_PORT = 9100
    const val DEFAULT_LINE_CHARS = 42

    // ESC ! mode — bit 3 = emphasized (bold)
    const val ESC_BANG_EMPHASIS = 0x08

    // ESC/POS font templates
    val FONT_NORMAL = byteArrayOf(0x1B, 0x21, 0x00)
    val FONT_BIG = byteArrayOf(0x1B, 0x21, 0x10)
    val FONT_BOLD = byteArrayOf(0x1B, 0x21, 0x08)
    val FONT_SMALL = byteArrayOf(0x1B, 0x21, 0x01)
    val EMPHASIS_ON = byteArrayOf(0x1B, 0x45, 0x01)
    val EMPHASIS_OFF = byteArrayOf(0x1B, 0x45, 0x00)
    /** GS ! — normal character size (runtime ESC/POS). */
    val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    val CUT_PAPER = byteArrayOf(0x1B, 0x69) // ESC i — partial cut
    val OPEN_DRAWER = byteArrayOf(0x1B, 0x70, 0x00, 0x40, 0xF0.toByte())

    /** Ticket line fonts (runtime ESC/POS). */
    val ORDER_LINE_FONTS: Array<ByteArray> = arrayOf(
        byteArrayOf(0x1B, 0x21, 0x00), // normal
        byteArrayOf(0x1B, 0x21, 0x08), // bold (Font A + emphasized)
        byteArrayOf(0x1B, 0x21, 0x10), // double height
        byteArrayOf(0x1B, 0x21, 0x20), // wide
        byteArrayOf(0x1B, 0x21, 0x30), // wide + double height
        // double width + double height (GS !)
        byteArrayOf(0x1B, 0x21, 0x00, 0x1D, 0x21, 0x11)
    )

    /**
     * An index outside ORDER_LINE_FONTS, negative or too large, falls back to FONT_NORMAL, so a
     * bad configured index still prints.
     */
    fun orderLineFont(index: Int): ByteArray = ORDER_LINE_FONTS.getOrNull(index) ?: FONT_NORMAL

    /** True when ESC ! mask sets bold (bit 3). Ignores Font B (bit 0). */
    fun hasEmphasis(esc: ByteArray): Boolean = esc.size > 2 && (esc[2].toInt() and ESC_BANG_EMPHASIS) != 0

    /** Emphasis on/off and normal character size — runtime ESC/POS. */
    fun resetTextState(emphasis: Boolean): List<ByteArray> =
        listOf(if (emphasis) EMPHASIS_ON else EMPHASIS_OFF, SIZE_NORMAL)

    /**
     * A zero or negative width gives an empty string instead of letting repeat throw.
     */
    fun separator(lineMaxChars: Int): String = "-".repeat(maxOf(0, lineMaxChars))

    /**
     * Each blank line is a space then lf, so 3 with "\n" gives " \n \n \n". A count below 1 gives
     * an empty string.
     */
    fun blankLinesBeforeCut(lines: Int, lf: String): String =
        (0 until maxOf(0, lines)).joinToString("") { " $lf" }

    /**
     * A width of 0 or less means unset and becomes 42.
     */
    fun lineWidth(configured: Int): Int = if (configured > 0) configured else DEFAULT_LINE_CHARS

    data class TcpTarget(val host: String, val port: Int)

    /**
     * Splits at the first colon only. "printer:9101" gives ("printer", 9101). A text or
     * non-positive port such as "printer:x" or "printer:0" falls back to 9100, and with no colon
     * the whole string is the host.
     */
    fun parseTcpTarget(device: String): TcpTarget {
        val colon = device.indexOf(':')
        if (colon < 0) return TcpTarget(device, TCP_DEFAULT_PORT)
        val host = device.substring(0, colon)
        val port = device.substring(colon + 1).toIntOrNull() ?: TCP_DEFAULT_PORT
        return TcpTarget(host, if (port > 0) port else TCP_DEFAULT_PORT)
    }

    /**
     * Needs exactly two decimal fields: "1208:514" gives (1208, 514). Hex text such as "04b8"
     * fails toIntOrNull and gives null.
     */
    fun parseUsbIds(device: String): Pair<Int, Int>? {
        val parts = device.split(":")
        if (parts.size != 2) return null
        val vid = parts[0].toIntOrNull() ?: return null
        val pid = parts[1].toIntOrNull() ?: return null
        return vid to pid
    }

    /**
     * "1B40" gives [0x1B, 0x40]. An odd length or any non-hex character returns null instead of a
     * partial array.
     */
    fun hexStringToByteArray(s: String): ByteArray? {
        val len = s.length
        if (len % 2 != 0) return null
        val out = ByteArray(len / 2)
        for (i in 0 until len step 2) {
            val high = Character.digit(s[i], 16)
            val low = Character.digit(s[i + 1], 16)
            if (high < 0 || low < 0) return null
            out[i / 2] = ((high shl 4) + low).toByte()
        }
        return out
    }
}
