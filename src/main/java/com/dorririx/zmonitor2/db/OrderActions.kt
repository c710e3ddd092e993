package com.dorririx.zmonitor2.db

import android.content.SharedPreferences
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.OrderStatus
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.model.Pedidoext
import com.dorririx.zmonitor2.model.TipoCentro
import com.dorririx.zmonitor2.model.ZsroiOrder
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.KioskSms
import com.dorririx.zmonitor2.util.Utils

/**
 * Accoes sobre os pedidos (estado de pronto, kiosk SMS, ZSROI). As leituras de
 * ambiente entram por [ActionEnv]; o acesso a base de dados por [IRepository]
 * e a chamada ZSROI por [zsroiApi].
 */
class OrderActions(
    private val repository: IRepository,
    private val env: ActionEnv = GlobalEnv,
    private val zsroiApi: (ZsroiAction, String, ZsroiOrder) -> ZsroiApiResult = ZsroiApi::execute
) {

    /**
     * Coloca o pedido em estado de pronto; em take-away marca-o como entregue
     * (por linhas se houver impressoras em take-away).
     */
    fun applyReadyStatus(pedidoNum: Int, pedidoImpressora: Int, pedidosext: List<Pedidoext>) {
        // Take-away stations mark orders as delivered instead of ready. Only kitchen stations use
        // setPedidoPronto.
        if (env.isTakeAway) {
            if (env.printersInTakeAway) {
                if (env.showUntilSetAllReady) {
                    repository.setLinhaEntregueTakeAway(pedidosext, OrderStatus.FINISHED)
                } else {
                    repository.setLinhaEntregueTakeAway(pedidosext, OrderStatus.DELIVERED)
                }
            } else {
                repository.setPedidoEntregueTakeAway(pedidoNum, pedidoImpressora)
            }
        } else {
            repository.setPedidoPronto(pedidoNum, pedidoImpressora)
        }
    }

    /** Coloca linhas individuais em estado de pronto (caminho de linha da cozinha). */
    fun linesReady(pedidosext: List<Pedidoext>) {
        // Unlike applyReadyStatus, take-away lines here always go to DELIVERED, whatever
        // printersInTakeAway or showUntilSetAllReady say.
        if (env.isTakeAway) repository.setLinhaEntregueTakeAway(pedidosext, OrderStatus.DELIVERED)
        else repository.setLinhaPronta(pedidosext)
    }

    /**
     * Regista um evento de kiosk SMS para cada numero de pedido envolvido,
     * com o seu codigo de recolha composto.
     */
    fun registerKioskSmsEvent(pedidoNum: Int, pedidosext: List<Pedidoext>, ped: Pedido?, evento: String) {
        if (!env.kioskSmsAvailable) return
        // Any exception is logged and swallowed, so an SMS failure does not propagate to the
        // caller's status change.
        try {
            // Numeros de pedido unicos a considerar (numero do pedido + numero de cada linha).
            val numeros = LinkedHashSet<Int>()
            if (pedidoNum > 0) numeros.add(pedidoNum)
            for (ext in pedidosext) if (ext.numero > 0) numeros.add(ext.numero)
            // Without a Pedido the pager part is 0.
            val pager = ped?.let { KioskSms.pagerOf(it.id_externo, it.integrador) } ?: 0
            for (num in numeros) {
                val keypad = KioskSms.pickupCodeFor(num)
                // O pager so vai no numero do pedido; as linhas vao so com teclado.
                val codigo = KioskSms.buildCode(keypad, if (num == pedidoNum) pager else 0)
                repository.enqueueKioskSmsEvent(num, evento, codigo)
            }
        } catch (e: Exception) {
            Global.log(TAG, "Error in registerKioskSmsEvent: ${e.message}")
        }
    }

    /**
     * Comunica a accao do ecra a ZSROI e, se correr bem, actualiza o status
     * local da encomenda.
     *
     * skipIfAlreadyReached: nao volta a comunicar uma encomenda que ja esta no
     * status da accao.
     *
     * Devolve o resultado da chamada; qualquer abort devolve insucesso com a
     * mensagem a mostrar ao operador (vazia quando nao ha nada a mostrar).
     */
    fun executeZsroiAction(ped: Pedido?, action: ZsroiAction?, skipIfAlreadyReached: Boolean = false): ZsroiApiResult {
        // Each abort logs its reason and returns success false. Only a missing order or an unpaid
        // order gives the operator a message.
        if (ped == null) return fail("pedido nulo", "")
        Global.log("zsroi", "accao: pedido ${ped.numero} mesa ${ped.mesa} id_externo '${ped.id_externo}' | accao ${action?.name ?: "nenhuma"} | ZsroiActive ${env.zsroiActive} | invoice_status ${env.zsroiInvoiceStatusAvailable}")
        if (action == null) {
            return fail("accao do ecra e Nao comunicar (prefZSROI*Action)", "")
        }
        if (!env.zsroiActive) {
            return fail("integracao ZSROI nao activa em nenhum posto ([Levoo] Activar Levoo)", "")
        }
        if (!env.zsroiInvoiceStatusAvailable) {
            return fail("base de dados sem a coluna zsroi_orders.invoice_status (ZSMPOS-8766)", "")
        }
        if (!Utils.isMesaZSROI(ped.mesa)) {
            return fail("mesa ${ped.mesa} nao esta na gama ZSROI (< -2000)", "")
        }
        // A null auth hash or a null order aborts without contacting ZSROI or requesting an
        // invoice.
        val authHash = repository.getZsroiAuthHash()
            ?: return fail("sem auth_hash: versao.serial vazio ou ilegivel", "")
        val order = repository.getZsroiOrder(ped.id_externo)
            ?: return fail("sem linha em zsroi_orders para pick_up_code '${ped.id_externo}'", "Encomenda ZS ROI não encontrada.")
        Global.log("zsroi", "zsroi_orders: app_order_id '${order.app_order_id}' app_id ${order.app_id} status ${order.status} orderIsAlreadyPaid ${order.orderIsAlreadyPaid}")
        // Nao volta a comunicar uma encomenda que ja chegou a este status.
        if (skipIfAlreadyReached && (order.status ?: 0) >= action.localStatus) {
            // A null status counts as 0. Example: status 2 with localStatus 2 aborts, while a null
            // status with localStatus 2 proceeds.
            return fail("encomenda ja em status ${order.status}, nao se volta a comunicar", "")
        }
        // So se comunica uma encomenda ja paga.
        if (order.isAlreadyPaid != true) {
            // A null isAlreadyPaid counts as unpaid.
            return fail("encomenda nao paga, orderIsAlreadyPaid ${order.orderIsAlreadyPaid}", operatorMessage = "Encomenda ainda não paga, não é possível comunicar à ZS ROI.")
        }
        // A fatura e pedida antes da accao, independentemente do resultado desta.
        repository.requestZsroiInvoice(order.app_order_id)
        // The local status is raised only on success, so after a failed call the order is still
        // eligible under skipIfAlreadyReached.
        val result = zsroiApi(action, authHash, order)
        if (result.success) {
            Global.log("zsroi", "a actualizar ${order.app_order_id} para status ${action.localStatus} (${action.name})")
            repository.setZsroiOrderStatus(order.app_order_id, action.localStatus)
        }
        return result
    }

    // Na cozinha por linha so se comunica com onFirstLine e se alguma linha marcada
    // for de um centro de producao (nao informativo).
    fun executeZsroiActionOnLines(ped: Pedido?, pedidosext: List<Pedidoext>, action: ZsroiAction?, onFirstLine: Boolean): ZsroiApiResult {
        // Without onFirstLine this returns failure with no log and no operator message.
        if (!onFirstLine) return ZsroiApiResult(false, "")
        // Only checked lines count. An empty list, or one with only informative lines, aborts.
        val anyChecked = pedidosext.any {
            if (it.isChecked != true) return@any false
            // Linhas de centros informativos nao contam.
            it.tipoCentro != TipoCentro.INFORMATIVO
        }
        // Line-based calls pass skipIfAlreadyReached, so marking more lines of the same order does
        // not resend an action already reached.
        return if (!anyChecked) fail("nenhuma linha de producao entre as marcadas", "")
               else executeZsroiAction(ped, action, skipIfAlreadyReached = true)
    }

    /**
     * Builds the failure result and logs the reason under the zsroi tag. The operator message may
     * be empty.
     */
    private fun fail(logReason: String, operatorMessage: String) = ZsroiApiResult(false, operatorMessage).also {
        Global.log("zsroi", "abortado: $logReason")
    }

    companion object {
        private const val TAG = "OrderActions"

        /** Accao ZSROI configurada para o posto (entrega em take-away, cozinha nos restantes). */
        fun zsroiActionFor(settings: SharedPreferences, isTakeAway: Boolean) =
            ZsroiAction.fromPref(settings.get(if (isTakeAway) Prefs.zsroiDeliverAction else Prefs.zsroiKitchenAction))

        /**
         * Take-away never uses the first-line trigger, whatever the preference holds.
         */
        fun zsroiOnFirstLine(settings: SharedPreferences, isTakeAway: Boolean): Boolean =
            !isTakeAway && settings.get(Prefs.zsroiKitchenFirstLine)
    }
}
