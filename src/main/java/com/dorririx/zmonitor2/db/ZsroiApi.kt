package com.dorririx.zmonitor2.db

import android.content.SharedPreferences
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.ZsroiOrder
import com.dorririx.zmonitor2.util.ZsCrypto
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import org.koin.core.context.GlobalContext

/** Accao ZSROI que um ecra comunica; [localStatus] e o status que a encomenda passa a ter. */
enum class ZsroiAction(val localStatus: Int) {
    READY(ZsroiOrder.STATUS_READY),
    DELIVERED(ZsroiOrder.STATUS_DELIVERED);

    companion object {
        /** O valor guardado e o status da accao; qualquer outro (ex.: "0") e Nao comunicar. */
        fun fromPref(value: String): ZsroiAction? = entries.firstOrNull { it.localStatus.toString() == value }
    }
}

/** Resultado de uma chamada ZSROI; [message] e o texto a mostrar ao operador. */
data class ZsroiApiResult(val success: Boolean, val message: String)

/**
 * Cliente ZSROI: comunica o novo status da encomenda ao URL de [Prefs.zsroiUrl], com o corpo
 * assinado (HMAC-SHA256) com o auth hash do posto.
 */
object ZsroiApi {
    private const val TIMEOUT_MS = 10000

    fun execute(action: ZsroiAction, authHash: String, order: ZsroiOrder): ZsroiApiResult = try {
        val body = JSONObject()
            .put("app_order_id", order.app_order_id)
            .put("app_id", order.app_id)
            .put("app_store_id", order.app_store_id)
            .put("status", action.localStatus)
            .toString()
        val con = URL(GlobalContext.get().get<SharedPreferences>()[Prefs.zsroiUrl] + "orders/status").openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.doOutput = true
            con.connectTimeout = TIMEOUT_MS
            con.readTimeout = TIMEOUT_MS
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            con.setRequestProperty("X-Signature", ZsCrypto.hmacSha256Hex(body, authHash))
            con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = con.responseCode
            if (code in 200..299) ZsroiApiResult(true, "Encomenda comunicada à ZS ROI.")
            else ZsroiApiResult(false, "A ZS ROI recusou a encomenda (HTTP $code).")
        } finally {
            con.disconnect()
        }
    } catch (e: Exception) {
        ZsroiApiResult(false, "Erro ao comunicar à ZS ROI: ${e.message}")
    }
}
