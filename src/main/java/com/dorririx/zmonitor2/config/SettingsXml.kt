package com.dorririx.zmonitor2.config

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorririx.zmonitor2.model.PrinterConfig
import com.dorririx.zmonitor2.model.TopCurCentros
import com.dorririx.zmonitor2.model.TopCurZonas
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Exportação/importação das configurações para um ficheiro XML portátil.
 *
 * Cobre o catálogo completo (`Prefs.allBool`, `Prefs.allString`, `Prefs.allColor`,
 * `Prefs.allSize`) — excepto as [Prefs.nonExportableKeys].
 *
 * Formato auto-descritivo, um elemento por chave, com tipo explícito:
 *
 * ```xml
 * <?xml version="1.0" encoding="UTF-8"?>
 * <zsmonitor-settings format="1" app="..." ...>
 *   <setting key="..." type="bool">true</setting>
 *   <setting key="..." type="string">[{...}]</setting>
 * </zsmonitor-settings>
 * ```
 *
 * A importação define as chaves presentes e aceites; o resto mantém-se.
 */
object SettingsXml {
    /** Versão do formato — a importação recusa versões superiores. */
    const val FORMAT_VERSION = 1

    const val TYPE_BOOL = "bool"
    const val TYPE_COLOR = "color"
    const val TYPE_SIZE = "size"
    /** String: só as chaves JSON e numéricas levam trim; as restantes ficam tal como vêm. */
    const val TYPE_STRING = "string"

    /** Chaves com listas/tabelas — o valor é JSON, validado na importação. */
    private val jsonKeys: Set<String> = setOf(
        Prefs.secondaryPrinters.key,
        Prefs.selectedCentros.key,
        Prefs.selectedZonas.key,
    )

    /**
     * Chaves string cujo valor tem de ser um inteiro; outro valor é rejeitado na
     * importação.
     */
    val numericStringKeys: Set<String> = setOf(
        Prefs.printDeviceType.key,
        Prefs.printDriver.key,
        Prefs.printParity.key,
        Prefs.printBaud.key,
        Prefs.printDatabits.key,
        Prefs.printStopbits.key,
        Prefs.printDataBitsUsb.key,
        Prefs.printStopBitsUsb.key,
        Prefs.serialPort.key,
        Prefs.printBaudSerial.key,
        Prefs.printDatabitsSerial.key,
        Prefs.printStopbitsSerial.key,
        Prefs.clientField.key,
        Prefs.zsroiKitchenAction.key,
        Prefs.zsroiDeliverAction.key,
        Prefs.appTheme.key,
    )

    /** Tipo canónico por chave, a partir do catálogo. */
    private val catalogTypes: Map<String, String> = buildMap {
        // If a key is in more than one list, the later put wins (size over colour over string over
        // bool).
        Prefs.allBool.forEach { put(it.key, TYPE_BOOL) }
        Prefs.allString.forEach { put(it.key, TYPE_STRING) }
        Prefs.allColor.forEach { put(it.key, TYPE_COLOR) }
        Prefs.allSize.forEach { put(it.key, TYPE_SIZE) }
    }

    // ---- Exportação ----

    /** Chave exportável? (tudo menos as [Prefs.nonExportableKeys]). */
    private fun isExportable(key: String): Boolean = key !in Prefs.nonExportableKeys

    /** Gera o XML da instalação actual (lê do catálogo completo). */
    fun export(prefs: SharedPreferences, appId: String, versionName: String, versionCode: Long, exportedAt: String): String {
        val sb = StringBuilder(16 * 1024)
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        sb.append("<").append(ROOT)
        attr(sb, ATTR_FORMAT, FORMAT_VERSION.toString())
        attr(sb, ATTR_APP, appId)
        attr(sb, ATTR_APP_VERSION, versionName)
        attr(sb, ATTR_APP_BUILD, versionCode.toString())
        attr(sb, ATTR_EXPORTED_AT, exportedAt)
        // Always "1", because non-exportable keys are filtered out below.
        attr(sb, ATTR_OMITTED_SENSITIVE, "1")
        sb.append(">\n")

        // Booleans are written as "true"/"false", which normalize accepts back.
        Prefs.allBool.filter { isExportable(it.key) }.forEach { setting(sb, it.key, TYPE_BOOL, prefs.get(it).toString()) }
        Prefs.allString.filter { isExportable(it.key) }.forEach { setting(sb, it.key, TYPE_STRING, prefs.get(it)) }
        Prefs.allColor.filter { isExportable(it.key) }.forEach { setting(sb, it.key, TYPE_COLOR, formatColor(prefs.get(it))) }
        Prefs.allSize.filter { isExportable(it.key) }.forEach { setting(sb, it.key, TYPE_SIZE, prefs.get(it).toString()) }

        sb.append("</").append(ROOT).append(">\n")
        return sb.toString()
    }

    private fun attr(sb: StringBuilder, name: String, value: String) {
        // Attribute values are escaped with forAttribute = true so that a '"' can't end the
        // attribute early.
        sb.append(' ').append(name).append("=\"").append(escape(value, forAttribute = true)).append('"')
    }

    private fun setting(sb: StringBuilder, key: String, type: String, text: String) {
        sb.append("  <").append(ELEMENT)
        attr(sb, ATTR_KEY, key)
        attr(sb, ATTR_TYPE, type)
        sb.append('>').append(escape(text, forAttribute = false)).append("</").append(ELEMENT).append(">\n")
    }

    /**
     * Escape XML estrito e PORTÁVEL: remove o que o XML 1.0 não aceita e passa
     * tabulações e quebras de linha a entidades numéricas, para sobreviverem a
     * reformatadores de whitespace.
     */
    private fun escape(value: String, forAttribute: Boolean): String {
        val sb = StringBuilder(value.length + 16)
        for (ch in value) {
            when (ch) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> if (forAttribute) sb.append("&quot;") else sb.append(ch)
                '\t' -> sb.append("&#9;")
                '\n' -> sb.append("&#10;")
                '\r' -> sb.append("&#13;")
                else -> {
                    // Controlos abaixo de 0x20, U+FFFE e U+FFFF são inválidos em XML 1.0.
                    if (ch.code < 0x20 || ch == '\uFFFE' || ch == '\uFFFF') {
                        // rejeita: fica de fora (nunca entra no ficheiro)
                    } else {
                        sb.append(ch)
                    }
                }
            }
        }
        return sb.toString()
    }

    /** `#AARRGGBB`. */
    private fun formatColor(argb: Int): String = String.format("#%08X", argb)

    private fun parseColor(text: String): Int? = if (text.startsWith("#")) {
        // The range check keeps the value within 32 bits, and toInt then wraps it: "#FFFFFFFF" →
        // 4294967295 → -1. Without '#', a decimal Int such as "-1" is read directly.
        text.substring(1).toLongOrNull(16)?.takeIf { it in 0..0xFFFFFFFFL }?.toInt()
    } else {
        text.toIntOrNull()
    }

    // ---- Parsing ----

    data class Entry(val key: String, val type: String, val value: String)

    /**
     * Resultado do parsing: o cabeçalho foi validado (formato, app), mas as entradas
     * ainda NÃO — cada valor é validado em [apply].
     */
    data class ParsedSettings(
        val format: Int,
        val appId: String,
        val appVersion: String,
        val entries: List<Entry>,
    )

    sealed class ImportError(message: String) : Exception(message) {
        /** O documento não é um ficheiro de configurações do ZSMonitor. */
        class NotSettingsFile : ImportError("não é um ficheiro de configurações do ZSMonitor")
        class IncompatibleFormat(val found: Int, val supported: Int) :
            ImportError("formato $found superior ao suportado ($supported)")
        class WrongApp(val found: String) : ImportError("ficheiro de outra aplicação: '$found'")
        class Malformed(val detail: String) : ImportError("XML inválido: $detail")
        /** Excede o tamanho máximo aceite. */
        class FileTooLarge(val limitBytes: Long) : ImportError("ficheiro acima do limite de $limitBytes bytes")
    }

    /** XML → cabeçalho validado + entradas brutas (sem gravar nada). */
    fun parse(bytes: ByteArray, expectedAppId: String): Result<ParsedSettings> {
        val clean = stripBom(bytes)
        // DOCTYPE is refused before parsing because the parser features below are set best-effort
        // and may not take effect.
        if (hasDoctype(clean)) return Result.failure(ImportError.Malformed("DOCTYPE não é aceite"))

        val root: Element
        try {
            val factory = newHardenedFactory()
            val doc: Document = factory.newDocumentBuilder().parse(ByteArrayInputStream(clean))
            root = doc.documentElement ?: return Result.failure(ImportError.NotSettingsFile())
            // Merges adjacent text nodes, so textContent sees each value as one piece.
            root.normalize()
        } catch (e: Exception) {
            // Any parser exception, including a refused DOCTYPE, becomes Malformed; the class name
            // is used when there is no message.
            return Result.failure(ImportError.Malformed(e.message ?: e.javaClass.simpleName))
        }

        // The parser isn't namespace-aware, so a prefixed root such as "x:zsmonitor-settings"
        // doesn't match.
        if (root.tagName != ROOT) return Result.failure(ImportError.NotSettingsFile())

        val format = root.getAttribute(ATTR_FORMAT).trim().toIntOrNull()
            ?: return Result.failure(ImportError.NotSettingsFile())
        // Only newer formats are refused; any lower number, including 0 or a negative one, is
        // accepted.
        if (format > FORMAT_VERSION) return Result.failure(ImportError.IncompatibleFormat(format, FORMAT_VERSION))

        val appId = root.getAttribute(ATTR_APP).trim()
        if (appId != expectedAppId) return Result.failure(ImportError.WrongApp(appId))

        val entries = ArrayList<Entry>()
        val nodes = root.getElementsByTagName(ELEMENT)
        for (i in 0 until nodes.length) {
            // getElementsByTagName finds "setting" elements at any depth, not only direct children
            // of the root.
            val el = nodes.item(i) as? Element ?: continue
            val key = el.getAttribute(ATTR_KEY).trim()
            // An entry with an empty key is dropped silently and appears in no summary count.
            if (key.isEmpty()) continue
            // textContent joins the text of all descendants; entities such as &#10; are already
            // decoded here.
            entries += Entry(key, el.getAttribute(ATTR_TYPE).trim(), el.textContent ?: "")
        }
        return Result.success(ParsedSettings(format, appId, root.getAttribute(ATTR_APP_VERSION).trim(), entries))
    }

    // ---- Aplicação ----

    data class ImportSummary(
        val applied: Int,
        val ignoredUnknown: Int,
        val ignoredInvalid: Int,
        val ignoredNonImportable: Int,
        val printDevice: String?,
        /** Rejeitadas detalhadamente (key: motivo) para o relatório. */
        val rejected: List<String>,
    ) {
        /**
         * This is the total of all rejected entries except those with an empty key, which are
         * never counted.
         */
        val ignored: Int get() = ignoredUnknown + ignoredInvalid + ignoredNonImportable
    }

    private class Accepted(val type: String, val value: String)

    /**
     * Valida as entradas brutas e grava as aceites via [commit] (síncrono); as
     * restantes ficam em [ImportSummary.rejected], nada inválido é gravado.
     */
    fun apply(prefs: SharedPreferences, parsed: ParsedSettings): ImportSummary {
        var unknown = 0
        var invalid = 0
        var nonImportable = 0
        val rejected = mutableListOf<String>()
        /**
         * If a key appears more than once, the last valid entry wins, but it keeps the position of
         * the first. Applied counts distinct keys, while each rejected duplicate is still counted.
         */
        val accepted = LinkedHashMap<String, Accepted>()

        for (entry in parsed.entries) {
            val expected = catalogTypes[entry.key]
            when {
                // This is checked before the catalog lookup, so a sensitive key is refused even
                // when it is catalogued and has the right type.
                entry.key in Prefs.nonExportableKeys -> {
                    nonImportable++
                    rejected += "${entry.key}: não importável"
                }
                expected == null -> {
                    unknown++ // chave desconhecida: ignorada sem erro
                    rejected += "${entry.key}: desconhecida"
                }
                entry.type != expected -> {
                    invalid++
                    rejected += "${entry.key}: tipo '${entry.type}' em vez de '$expected'"
                }
                else -> {
                    val normalized = normalize(entry.key, expected, entry.value)
                    if (normalized == null) {
                        invalid++
                        rejected += "${entry.key}: valor inválido"
                    } else {
                        accepted[entry.key] = Accepted(expected, normalized)
                    }
                }
            }
        }

        val editor = prefs.edit()
        for ((key, acc) in accepted) {
            when (acc.type) {
                TYPE_STRING -> editor.putString(key, acc.value)
                TYPE_BOOL -> editor.putBoolean(key, acc.value.toBoolean())
                // Sizes are stored as strings, the same as TYPE_STRING, not as ints.
                TYPE_SIZE -> editor.putString(key, acc.value)
                // Pure white in the client screen colours is turned into transparent here, after
                // validation.
                TYPE_COLOR -> editor.putInt(key, importedColor(key, acc.value.toInt()))
            }
        }
        /**
         * The flag is written in the same commit as the imported zone list.
         */
        if (accepted.containsKey(Prefs.selectedZonas.key)) {
            // Lista de zonas importada: repõe a marca de migração ZSROI.
            editor.putBoolean(Prefs.zonaMigratedZSROISplit.key, false)
        }
        /**
         * commit() writes synchronously, so the values are stored before the summary is returned.
         */
        editor.commit()

        return ImportSummary(
            applied = accepted.size,
            ignoredUnknown = unknown,
            ignoredInvalid = invalid,
            ignoredNonImportable = nonImportable,
            printDevice = accepted[Prefs.printDevice.key]?.value,
            rejected = rejected,
        )
    }

    /**
     * Branco puro (0xFFFFFFFF) importado numa das [Prefs.clientScreenColors] passa a
     * transparente (0); as outras cores são aceites tal como vêm.
     */
    private fun importedColor(key: String, argb: Int): Int =
        if (argb == 0xFFFFFFFF.toInt() && Prefs.clientScreenColors.any { it.key == key }) 0x00000000 else argb

    /** Normaliza o valor conforme o tipo: valor já limpo, ou null = inválido. */
    private fun normalize(key: String, type: String, raw: String): String? = when (type) {
        TYPE_STRING -> normalizeString(key, raw)
        // The check ignores case, so "TRUE" and " 0 " are accepted and stored as "true"/"false".
        TYPE_BOOL -> when (raw.trim().lowercase()) {
            "true", "1" -> "true"
            "false", "0" -> "false"
            else -> null // "on"/"sim" não são bool reconhecido
        }
        // Sizes must be integers of -1 or more: " 12 " → "12", while "-2" or "1.5" is invalid.
        TYPE_SIZE -> raw.trim().toIntOrNull()?.takeIf { it >= -1 }?.toString()
        // The colour is kept as a decimal Int string, so toInt() in apply always succeeds:
        // "#80FF0000" → "-2130771968".
        TYPE_COLOR -> parseColor(raw.trim())?.toString()
        else -> null
    }

    /** Strings: JSON e numéricas levam trim e são validadas; as restantes ficam tal como vêm. */
    private fun normalizeString(key: String, raw: String): String? {
        val v = raw.trim()
        return when {
            key in jsonKeys -> v.takeIf { isValidJson(key, it) }
            // The value is stored trimmed, and it must parse as an Int: " 9600 " → "9600".
            key in numericStringKeys -> v.takeIf { it.toIntOrNull() != null } // opção válida ou nada
            else -> raw // opaca: nem trim
        }
    }

    private fun isValidJson(key: String, value: String): Boolean {
        // An empty value is accepted without going through Gson.
        if (value.isEmpty()) return true // vazio é aceite
        return try {
            when (key) {
                Prefs.secondaryPrinters.key ->
                    Gson().fromJson<List<PrinterConfig>?>(value, object : TypeToken<List<PrinterConfig>?>() {}.type) != null
                Prefs.selectedCentros.key ->
                    Gson().fromJson(value, TopCurCentros::class.java) != null
                Prefs.selectedZonas.key ->
                    Gson().fromJson(value, TopCurZonas::class.java) != null
                else -> true
            }
        } catch (e: Exception) {
            false
        }
    }

    // ---- XML seguro e BOM ----

    /** Parser endurecido: recusa DTD e entidades externas (sem XXE/exfiltração). */
    private fun newHardenedFactory(): DocumentBuilderFactory {
        val f = DocumentBuilderFactory.newInstance()
        fun set(feature: String, value: Boolean) {
            // A parser that doesn't support a feature throws here; the failure is swallowed and
            // that setting is skipped, which is why hasDoctype runs first.
            runCatching { f.setFeature(feature, value) }
        }
        set("http://apache.org/xml/features/disallow-doctype-decl", true)
        set("http://xml.org/sax/features/external-general-entities", false)
        set("http://xml.org/sax/features/external-parameter-entities", false)
        set("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        runCatching { f.isXIncludeAware = false }
        // Tag and attribute names are compared literally, prefixes included.
        f.isNamespaceAware = false
        f.isValidating = false
        return f
    }

    private fun stripBom(bytes: ByteArray): ByteArray {
        // Removes a UTF-8 byte-order mark; the input is returned unchanged when there is none.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return bytes.copyOfRange(3, bytes.size)
        }
        return bytes
    }

    private fun hasDoctype(bytes: ByteArray): Boolean {
        // ISO-8859-1 maps every byte to one char, so this scan never fails on invalid UTF-8. It
        // searches the whole file, not just the head.
        val head = String(bytes, Charsets.ISO_8859_1)
        return head.contains("<!DOCTYPE", ignoreCase = true)
    }

    // ---- Literais XML ----
    private const val ROOT = "zsmonitor-settings"
    private const val ELEMENT = "setting"
    private const val ATTR_KEY = "key"
    private const val ATTR_TYPE = "type"
    private const val ATTR_FORMAT = "format"
    private const val ATTR_APP = "app"
    private const val ATTR_APP_VERSION = "appVersion"
    private const val ATTR_APP_BUILD = "appBuild"
    private const val ATTR_EXPORTED_AT = "exportedAt"
    private const val ATTR_OMITTED_SENSITIVE = "omitted-sensitive"
}
