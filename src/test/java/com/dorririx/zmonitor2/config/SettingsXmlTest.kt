/*
 * Tests the settings file round trip. SettingsXml.export turns the prefs into XML text, and
 * SettingsXml.parse checks the root element, format and app id, returning a Result that holds
 * either the entries or an ImportError. SettingsXml.apply then writes those entries into the prefs
 * and returns counts of what it applied and what it ignored, by reason. The helpers build small
 * files by hand, so each rejection and each value rule is tried on its own.
 */
package com.dorririx.zmonitor2.config

import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.config.SettingsXml.ImportError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsXmlTest : AppTest() {
    private val appId get() = app.packageName

    /**
     * Builds a document with the given setting elements joined inside the root; the default format
     * and app are ones parse accepts. Nothing is escaped, so callers pass only XML-safe text.
     */
    private fun file(vararg settings: String, format: Int = 1, app: String = appId) =
        """<zsmonitor-settings format="$format" app="$app">${settings.joinToString("")}</zsmonitor-settings>"""

    private fun setting(key: String, type: String, value: String) = """<setting key="$key" type="$type">$value</setting>"""

    private fun parse(xml: String) = SettingsXml.parse(xml.toByteArray(), appId)

    @Test
    fun exportHoldsEveryExportablePrefAndImportsBackWhole() {
        // Holds &, <, quotes, a newline and a tab, so the round trip only matches if export
        // escapes them and keeps the whitespace.
        val text = "a&b <\"c\">\n\td"
        prefs.set(Prefs.hostname, text)
        prefs.set(Prefs.showOnlyToday, true)
        prefs.set(Prefs.cardTextColor, 0x80FF0000.toInt())
        prefs.set(Prefs.numCols, 4)
        prefs.set(Prefs.pwd, "secret")
        prefs.set(Prefs.zsroiUrl, "https://roi.example/")
        val parsed = parse(SettingsXml.export(prefs, appId, "3.0", 318, "2026-01-01T00:00:00")).getOrThrow()
        // Every bool, string, colour and size key is expected in the file, except those in
        // Prefs.nonExportableKeys.
        val exportable = (Prefs.allBool.map { it.key } + Prefs.allString.map { it.key } + Prefs.allColor.map { it.key } +
            Prefs.allSize.map { it.key }).toSet() - Prefs.nonExportableKeys
        assertEquals(exportable, parsed.entries.map { it.key }.toSet())

        // Clearing first means every value checked below was written by apply and not left over
        // from the export.
        prefs.edit().clear().commit()
        val summary = SettingsXml.apply(prefs, parsed)
        assertEquals(0, summary.ignored)
        assertEquals(exportable.size, summary.applied)
        assertEquals(text, prefs[Prefs.hostname])
        assertTrue(prefs[Prefs.showOnlyToday])
        assertEquals(0x80FF0000.toInt(), prefs[Prefs.cardTextColor])
        assertEquals(4, prefs[Prefs.numCols])
        assertEquals("https://roi.example/", prefs[Prefs.zsroiUrl])
        // The password set before the export comes back at its default, so it is not restored by
        // the import.
        assertEquals(Prefs.pwd.default, prefs[Prefs.pwd])
    }

    @Test
    fun parseRefusesWhatIsNotThisAppsSettingsFileOfAKnownFormat() {
        // Each line fails a different check: a DOCTYPE gives Malformed, another root element gives
        // NotSettingsFile, a newer format gives IncompatibleFormat and another app id gives
        // WrongApp.
        assertTrue(parse("<!DOCTYPE x><zsmonitor-settings format=\"1\" app=\"$appId\"/>").exceptionOrNull() is ImportError.Malformed)
        assertTrue(parse("<settings format=\"1\" app=\"$appId\"/>").exceptionOrNull() is ImportError.NotSettingsFile)
        assertTrue(parse(file(format = 2)).exceptionOrNull() is ImportError.IncompatibleFormat)
        assertTrue(parse(file(app = "com.other")).exceptionOrNull() is ImportError.WrongApp)
        // A byte-order mark and an older format are accepted.
        assertTrue(parse("\uFEFF" + file(format = 0)).isSuccess)
    }

    @Test
    fun applyWritesOnlyValidCataloguedValues() {
        // Set beforehand so the test can see apply clear it when the zone list is imported.
        prefs.set(Prefs.zonaMigratedZSROISplit, true)
        val clientColour = Prefs.clientScreenColors.first()
        // Eleven settings are sorted as follows. One has an unknown key. Five are invalid: a bool
        // sent as a string, "sim" as a bool, size -2, baud "fast" and "{broken". One, the
        // password, is not importable. Four apply: the colour, the empty zone list, " TRUE " and "
        // 9600 ".
        val summary = SettingsXml.apply(prefs, parse(file(
            setting("prefUnknown", "string", "x"),
            setting(Prefs.showOnlyToday.key, "string", "true"),
            setting(Prefs.showOnlyToday.key, "bool", "sim"),
            setting(Prefs.numCols.key, "size", "-2"),
            setting(Prefs.printBaud.key, "string", "fast"),
            setting(Prefs.secondaryPrinters.key, "string", "{broken"),
            setting(Prefs.pwd.key, "string", "x"),
            setting(clientColour.key, "color", "#FFFFFFFF"),
            setting(Prefs.selectedZonas.key, "string", ""),
            setting(Prefs.readOnly.key, "bool", " TRUE "),
            setting(Prefs.printBaud.key, "string", " 9600 "),
        )).getOrThrow())
        assertEquals(1, summary.ignoredUnknown)
        assertEquals(5, summary.ignoredInvalid)
        assertEquals(1, summary.ignoredNonImportable)
        assertEquals(4, summary.applied)
        assertFalse(prefs[Prefs.showOnlyToday])
        assertEquals(Prefs.numCols.default, prefs[Prefs.numCols])
        assertEquals(Prefs.pwd.default, prefs[Prefs.pwd])
        // Surrounding spaces are trimmed, and the later valid baud is applied after the earlier
        // rejected one.
        assertEquals("9600", prefs[Prefs.printBaud])
        assertTrue(prefs[Prefs.readOnly])
        // Pure white on the customer screen means "no override"; an imported zone list redoes the ZSROI split.
        assertEquals(0, prefs[clientColour])
        assertFalse(prefs[Prefs.zonaMigratedZSROISplit])
    }
}
