/*
 * Holds one order as a mutable record of table, client, delivery and kiosk data, with its
 * per-centre lines in pedidosext and status derived from those lines. Several values come in
 * pairs: a public @JvmField backing field and a camelCase property that reads and writes it, so
 * both names reach the same storage. Date fields are stored as strings and parsed on demand
 * through OrderUtils.dateFormat into transient caches, which the matching setX methods clear. The
 * finalization and conclusion checks read only the lines and, for two of them, flags held in
 * Global.
 */
package com.dorririx.zmonitor2.model

import android.text.Spanned
import android.util.Log
import com.dorririx.zmonitor2.util.Global
import com.dorririx.zmonitor2.util.OrderUtils
import com.dorririx.zmonitor2.util.Utils

class Pedido {

    var id_externo: String = ""
    var integrador: String = ""
        get() = field ?: ""

    @JvmField
    var nome_cliente: String = ""
    var nomeCliente: String
        get() = nome_cliente
        set(value) {
            nome_cliente = value
        }

    @JvmField
    var contacto_cliente: String = ""
    var contactoCliente: String
        get() = contacto_cliente
        set(value) {
            contacto_cliente = value
        }

    @JvmField
    var entrega_morada: String? = ""
    var entregaMorada: String
        get() = entrega_morada ?: ""
        set(value) {
            entrega_morada = value
        }

    @JvmField
    var entrega_localidade: String? = ""
    var entregaLocalidade: String
        get() = entrega_localidade ?: ""
        set(value) {
            entrega_localidade = value
        }

    @JvmField
    var referencia_encomenda: String = ""
    var referenciaEncomenda: String
        get() = referencia_encomenda
        set(value) {
            referencia_encomenda = value
        }

    var kioskPickupCode: String = ""
    var kioskPhone: String = ""

    /**
     * A non-empty pickup code is the only test, and kioskPhone plays no part in it.
     */
    fun isKiosk(): Boolean = kioskPickupCode.isNotEmpty()

    @JvmField
    var Numero: Int = 0
    var numero: Int
        get() = Numero
        set(value) {
            Numero = value
        }
    var pessoas: Int = 0
    @JvmField
    var Mesa: Int = 0
    var mesa: Int
        get() = Mesa
        set(value) {
            Mesa = value
        }
    var lugar: Int = 0
    var urgente: Int = 0
    var observacoes: String = ""

    @Transient
    private var dataCache: java.util.Date? = null
    @Transient
    private var inicioCache: java.util.Date? = null
    @Transient
    private var fimCache: java.util.Date? = null
    @Transient
    private var entregaCache: java.util.Date? = null
    @Transient
    private var lastCentroCache: java.util.Date? = null

    @JvmField
    var Data: String? = null

    /**
     * Change the date string through this setter rather than through the Data field, so that the
     * cached Date is dropped and the next read of data parses the new value.
     */
    fun setData(dtStart: String?) {
        Data = dtStart
        dataCache = null
    }

    /**
     * Returns the cached Date when one is present, and otherwise parses Data and caches the
     * result. When Data is null or cannot be parsed, it returns the current time and caches
     * nothing, so every later read retries the parse and yields a fresh timestamp.
     */
    val data: java.util.Date get() {
        dataCache?.let { return it }

        Data?.let { dataStr ->
            try {
                val format = OrderUtils.dateFormat
                val result = format.parse(dataStr)
                if (result != null) {
                    dataCache = result
                    return result
                }
            } catch (e: Exception) {
                Log.e("Pedido", "Error in getData", e)
            }
        }

        return java.util.Date()
    }

    @JvmField
    var Inicio: String? = null

    fun setInicio(dtStart: String?) {
        Inicio = dtStart
        inicioCache = null
    }

    /**
     * Inicio, Fim and Entrega follow the same parse-and-cache rule as data, each with its own
     * cache and setter. lastCentroDate falls back to this value.
     */
    val inicio: java.util.Date get() {
        inicioCache?.let { return it }

        Inicio?.let { inicioStr ->
            try {
                val format = OrderUtils.dateFormat
                val result = format.parse(inicioStr)
                if (result != null) {
                    inicioCache = result
                    return result
                }
            } catch (e: Exception) {
                Log.e("Pedido", "Error in getInicio", e)
            }
        }

        return java.util.Date()
    }

    @JvmField
    var Fim: String? = null

    fun setFim(dtStart: String?) {
        Fim = dtStart
        fimCache = null
    }

    val fim: java.util.Date get() {
        fimCache?.let { return it }

        Fim?.let { fimStr ->
            try {
                val format = OrderUtils.dateFormat
                val result = format.parse(fimStr)
                if (result != null) {
                    fimCache = result
                    return result
                }
            } catch (e: Exception) {
                Log.e("Pedido", "Error in getFim", e)
            }
        }

        return java.util.Date()
    }

    @JvmField
    var Entrega: String? = null

    fun setEntrega(dtStart: String?) {
        Entrega = dtStart
        entregaCache = null
    }

    val entrega: java.util.Date get() {
        entregaCache?.let { return it }

        Entrega?.let { entregaStr ->
            try {
                val format = OrderUtils.dateFormat
                val result = format.parse(entregaStr)
                if (result != null) {
                    entregaCache = result
                    return result
                }
            } catch (e: Exception) {
                Log.e("Pedido", "Error in getEntrega", e)
            }
        }

        return java.util.Date()
    }

    var nomeMesa: String = ""

    @JvmField
    var zonaNome: String = ""

    @JvmField
    var zonaColor: String? = null

    var impressora: Int = 0

    @JvmField
    var zona: Int = 0

    fun getZona(): Int = zona

    fun setZona(zona: Int) {
        this.zona = zona
    }

    @JvmField
    var centrosPrincipais: Int = 0

    @JvmField
    var centrosPrincipaisProntos: Int = 0

    @JvmField
    var centroColor: String? = null

    @JvmField
    var LastCentroDate: String? = null

    fun setLastCentroDate(lastCentroDate: String?) {
        LastCentroDate = lastCentroDate
        lastCentroCache = null
    }

    // Falls back to the start date when no center date is available
    val lastCentroDate: java.util.Date get() {
        // Unlike the other date getters, a missing or unparseable LastCentroDate yields inicio.
        // That value is itself the current time when Inicio is also unusable.
        lastCentroCache?.let { return it }

        LastCentroDate?.let { dataStr ->
            try {
                val format = OrderUtils.dateFormat
                val result = format.parse(dataStr)
                if (result != null) {
                    lastCentroCache = result
                    return result
                }
            } catch (e: Exception) {
                Log.e("Pedido", "Error in getLastCentroDate", e)
            }
        }

        return inicio
    }

    var empregado: Int = 0
    var nomeEmpregado: String = ""
    /**
     * Every derived status below reads pedidosext. groupedpedidosext is transient and skipped by
     * serialization, but it still takes part in equals and hashCode.
     */
    var pedidosext: ArrayList<Pedidoext> = ArrayList()
    @Transient
    var groupedpedidosext: ArrayList<Pedidoext> = ArrayList()
    var mesaAssociada: Int = 0
    var mesaGrupo: Int = 0
    @Transient
    @JvmField
    var contentText: Spanned? = null

    @JvmField
    var TransferTables: String? = null


    /**
     * Gathers the distinct positive lastTransferMesa values of the lines and joins their
     * Utils.getMesaDescription texts with ", ". For example, lines with 4, 4 and 0 give a single
     * entry for table 4. A HashSet keeps no insertion order, so the order of several entries is
     * not fixed. Only the lines are read here; the TransferTables field is not used.
     */
    val transferTables: String
        get() {
            val uniqueTransferMesas = HashSet<Int>()
            if (pedidosext.isNotEmpty()) {
                for (mpedidoext in pedidosext) {
                    if (mpedidoext.lastTransferMesa > 0) {
                        uniqueTransferMesas.add(mpedidoext.lastTransferMesa)
                    }
                }
            }
            var transferStr = ""
            for (transferMesa in uniqueTransferMesas) {
                if (transferStr.isNotEmpty()) {
                    transferStr += ", "
                }
                transferStr += Utils.getMesaDescription(transferMesa, ":", "")
            }
            return transferStr
        }


    /**
     * Compares the lines' last centre transfer date strings as text and keeps the greatest one, so
     * the result is the latest date only if the string format sorts chronologically. Lines without
     * a date are skipped. If there are lines but none has a date, the result is null; if there are
     * no lines, it is Inicio.
     */
    val oldestCentroDate: String?
        get() {
            var result: String? = null
            if (pedidosext.isNotEmpty()) {
                for (mpedidoext in pedidosext) {
                    val pedDate = mpedidoext.getLastCenterTransferDateString()
                    if (pedDate != null && (result == null || pedDate.compareTo(result) > 0)) {
                        result = pedDate
                    }
                }
            } else {
                result = Inicio
            }
            return result
        }


    /**
     * Delegates to the overload with the global ShowCancelledUntilDismissed flag.
     */
    fun isCancelledAndWaitingForFinalization(): Boolean {
        return isCancelledAndWaitingForFinalization(Global.ShowCancelledUntilDismissed)
    }


    /**
     * When the flag is false, the answer is always false. When it is true, every line must be
     * CANCELLED_MON or CANCELLED_POS. An order with no lines returns true, because the loop finds
     * nothing to reject.
     */
    fun isCancelledAndWaitingForFinalization(showCancelledUntilDismissed: Boolean): Boolean {
        if (showCancelledUntilDismissed) {
            for (pr in pedidosext) {

                if (pr.status != OrderStatus.CANCELLED_MON && pr.status != OrderStatus.CANCELLED_POS) {
                    return false
                }
            }
            return true
        }
        return false
    }


    val isDeliveredAndWaitingForFinalization: Boolean
        get() {
            // Applies only when Global.ShowUntilSetAllReady is set, and counts only lines of
            // PRIMARIO centres. Each of those lines must be DELIVERED, FINISHED or one of the two
            // cancelled states, and at least one must be DELIVERED. For example, DELIVERED plus
            // CANCELLED_POS gives true, while FINISHED plus CANCELLED_MON gives false because no
            // line is delivered.
            if (Global.ShowUntilSetAllReady) {
                val listaPRs = pedidosext.filter { it.tipoCentro == TipoCentro.PRIMARIO }
                if (listaPRs.isEmpty()) return false

                for (pr in listaPRs) {
                    if (pr.status != OrderStatus.DELIVERED && pr.status != OrderStatus.FINISHED &&
                        pr.status != OrderStatus.CANCELLED_MON && pr.status != OrderStatus.CANCELLED_POS) {
                        return false
                    }
                }

                if (listaPRs.isNotEmpty()) {
                    for (pr in listaPRs) {
                        if (pr.status == OrderStatus.DELIVERED) {
                            return true
                        }
                    }
                }
            }

            return false
        }


    /**
     * Looks only at PRIMARIO lines and skips cancelled ones; any remaining line that is not
     * concluded returns false at once. At least one concluded line is required, so an order whose
     * primary lines are all cancelled, or which has none, returns false.
     */
    fun allRelevantLinesConcluded(): Boolean {
        var validStatusNr = 0
        for (mpedidoext in pedidosext) {
            if (mpedidoext.tipoCentro != TipoCentro.PRIMARIO) {
                continue
            }
            val pedext = mpedidoext.status

            if (pedext.isCancelled()) continue
            if (!pedext.isConcluded()) return false
            validStatusNr++
        }
        return validStatusNr > 0
    }

    // Last date of status update in centers
    val lastStatusUpdate: java.util.Date?
        get() {
            // Returns null for an order with no lines. On equal times the earlier line in the list
            // is kept, because after is a strict comparison.
            var timeUpdate: java.util.Date? = null

            for (rpedidoext in pedidosext) {
                if (timeUpdate == null || rpedidoext.statusUpdated.after(timeUpdate)) {
                    timeUpdate = rpedidoext.statusUpdated
                }
            }

            return timeUpdate
        }

    // Last date of update in centers
    val lastUpdate: java.util.Date?
        get() {
            // Runs the same scan as lastStatusUpdate over each line's lastUpdate, and also returns
            // null when there are no lines.
            var timeUpdate: java.util.Date? = null

            for (rpedidoext in pedidosext) {
                if (timeUpdate == null || rpedidoext.lastUpdate.after(timeUpdate)) {
                    timeUpdate = rpedidoext.lastUpdate
                }
            }

            return timeUpdate
        }

    /**
     * Equality covers mutable fields and both line lists. Changing any of them while the object
     * sits in a hashed collection makes it unfindable. Client name, address, notes, mesaAssociada,
     * mesaGrupo and the date caches do not take part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val pedido = other as Pedido
        return Numero == pedido.Numero && pessoas == pedido.pessoas && Mesa == pedido.Mesa && lugar == pedido.lugar && urgente == pedido.urgente && impressora == pedido.impressora && zona == pedido.zona && empregado == pedido.empregado && id_externo == pedido.id_externo && kioskPickupCode == pedido.kioskPickupCode && kioskPhone == pedido.kioskPhone && centrosPrincipais == pedido.centrosPrincipais && centrosPrincipaisProntos == pedido.centrosPrincipaisProntos && Data == pedido.Data && Inicio == pedido.Inicio && Fim == pedido.Fim && Entrega == pedido.Entrega && nomeEmpregado == pedido.nomeEmpregado && pedidosext == pedido.pedidosext && groupedpedidosext == pedido.groupedpedidosext
    }

    /**
     * Mixes exactly the fields that equals compares, using the multiply-by-31 scheme, so equal
     * orders get equal hashes; Int overflow simply wraps. Because both line lists are included,
     * the hash depends on every Pedidoext's own hash, and adding or changing a line changes it.
     */
    override fun hashCode(): Int {
        var result = Numero
        result = 31 * result + pessoas
        result = 31 * result + Mesa
        result = 31 * result + lugar
        result = 31 * result + urgente
        result = 31 * result + (id_externo?.hashCode() ?: 0)
        result = 31 * result + kioskPickupCode.hashCode()
        result = 31 * result + kioskPhone.hashCode()
        result = 31 * result + centrosPrincipais
        result = 31 * result + centrosPrincipaisProntos
        result = 31 * result + (Data?.hashCode() ?: 0)
        result = 31 * result + (Inicio?.hashCode() ?: 0)
        result = 31 * result + (Fim?.hashCode() ?: 0)
        result = 31 * result + (Entrega?.hashCode() ?: 0)
        result = 31 * result + impressora
        result = 31 * result + zona
        result = 31 * result + empregado
        result = 31 * result + (nomeEmpregado?.hashCode() ?: 0)
        result = 31 * result + (pedidosext?.hashCode() ?: 0)
        result = 31 * result + groupedpedidosext.hashCode()
        return result
    }

    companion object {
        /**
         * Copies only the fields listed. pedidosext, the client and delivery fields, the centro
         * counters and the notes keep their defaults, so the copy equals a source with lines only
         * if that source's pedidosext is empty.
         */
        @JvmStatic
        fun duplicatePedido(ped: Pedido): Pedido {
            // The copy is a fresh object, so all its date caches start empty and the first read of
            // each date parses the copied string.
            val retPedido = Pedido()
            retPedido.id_externo = ped.id_externo
            retPedido.kioskPickupCode = ped.kioskPickupCode
            retPedido.kioskPhone = ped.kioskPhone
            retPedido.Numero = ped.Numero
            retPedido.Data = ped.Data
            retPedido.Inicio = ped.Inicio
            retPedido.Fim = ped.Fim
            retPedido.Mesa = ped.Mesa
            retPedido.lugar = ped.lugar
            retPedido.empregado = ped.empregado
            retPedido.urgente = ped.urgente
            retPedido.Entrega = ped.Entrega
            retPedido.impressora = ped.impressora
            retPedido.nomeEmpregado = ped.nomeEmpregado
            retPedido.mesaAssociada = ped.mesaAssociada
            retPedido.mesaGrupo = ped.mesaGrupo
            retPedido.pessoas = ped.pessoas
            retPedido.zona = ped.zona


            return retPedido
        }
    }
}
