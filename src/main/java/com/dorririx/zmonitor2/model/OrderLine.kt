/*
 * A mutable record for one order line, filled field by field through its setters. The setter for
 * zona maps zone 0 to a negative code picked from the table number in mesa, so mesa has to be
 * assigned before zona. The equals and hashCode methods compare and hash the same subset of
 * fields. The transfer, ordering, scale, consumption and last-update fields are left out of both.
 */
package com.dorririx.zmonitor2.model

import com.dorririx.zmonitor2.util.Utils

class OrderLine {

    var id: Int? = null
    var numero: Int? = null
    var mesa: Int? = null
    var lugar: Int? = null
    var data: String? = null
    var codigo: Int? = null
    var descricao: String? = null
    var qtd: Double = 0.toDouble()
    var comentario: String? = null
    var status: Int? = null
    var id_cons: Int? = null
    var obs: Int? = null
    var id2: Int? = null
    var impressora: Int? = null
    var parentId: Int? = null
    var parentDesc: String? = null
    var parentImpressora: Int? = null
    var status_updated: String? = null
    var codOrigem: Int? = null
    var tipo_centro: Int? = null
    /**
     * A non-zero zone is kept as given. When zona is set to 0 and mesa is set, the result comes
     * from the Utils table checks. For example, if Utils.isMesaTakeaway(mesa) is the last check
     * that matches, the stored zona becomes -2.
     */
    var zona: Int? = null
        set(value) {
            field = value
            // Zone 0 is derived from the table's type (ZSROI, dine-in, takeaway, delivery)
            if (zona != null && (this.zona ?: 0).equals(0)) {
                // With mesa still null, zona stays 0. Setting mesa later does not re-run this
                // mapping.
                mesa?.let {
                    // The checks are independent ifs, not else-ifs. If a table matches several of
                    // them, the last match wins, in the order -4, -3, -2, -1.
                    if (Utils.isMesaZSROI(it)) {
                        field = -4
                    }
                    if (Utils.isMesaDineIn(it)) {
                        field = -3
                    }
                    if (Utils.isMesaTakeaway(it)) {
                        field = -2
                    }
                    if (Utils.isMesaDelivery(it)) {
                        field = -1
                    }
                }
            }
        }
    var pessoas: Int? = null
        set(value) {
            field = value
        }
    var mesagrupo: Int? = null
        set(value) {
            field = value
        }
    var primario: Int? = null
        set(value) {
            field = value
        }
    var lastupdate: String? = null
        set(value) {
            field = value
        }
    var fampos: Int? = 0
        set(value) {
            field = value
        }
    var subfampos: Int? = 0
        set(value) {
            field = value
        }
    var preparacao: String? = null
        set(value) {
            field = value
        }

    var last_centro_date: String? = null

    /**
     * An alias with no storage of its own. Reading or writing it goes through last_centro_date, so
     * both names always hold the same value.
     */
    var lastCentroDate: String?
        get() = this.last_centro_date
        set(value) {
            this.last_centro_date = value
        }

    var last_transfer_mesa: Int? = 0
    var last_transfer_date: String? = null
    var last_transfer_lugar: Int? = 0
    var ordempedido: Int? = 0
    var balanca: Int? = 0
    var ordempedido_descricao: String? = null
    var qtd_cons: Double = 0.0

    /**
     * Two lines are equal only when qtd and every field from id to preparacao match, excluding
     * id_cons. The fields declared after preparacao, plus lastupdate and id_cons, never affect the
     * result.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        // The qtd check uses Double.compare, not ==. As a result, NaN equals NaN, while 0.0 and
        // -0.0 count as different.
        val orderLine = other as OrderLine?

        return if (java.lang.Double.compare(orderLine!!.qtd, qtd) != 0) false else id == orderLine.id && numero == orderLine.numero && mesa == orderLine.mesa && lugar == orderLine.lugar && data == orderLine.data && codigo == orderLine.codigo && descricao == orderLine.descricao && comentario == orderLine.comentario && status == orderLine.status && obs == orderLine.obs && id2 == orderLine.id2 && impressora == orderLine.impressora && parentId == orderLine.parentId && parentDesc == orderLine.parentDesc && parentImpressora == orderLine.parentImpressora && status_updated == orderLine.status_updated && codOrigem == orderLine.codOrigem && tipo_centro == orderLine.tipo_centro && zona == orderLine.zona && pessoas == orderLine.pessoas && mesagrupo == orderLine.mesagrupo && primario == orderLine.primario && fampos == orderLine.fampos && subfampos == orderLine.subfampos && preparacao == orderLine.preparacao
    }

    /**
     * Hashes exactly the fields that equals compares, so equal lines always get equal hashes. The
     * result changes whenever any of those mutable fields is reassigned.
     */
    override fun hashCode(): Int {
        var result: Int
        var temp: Long
        result = if (id != null) id!!.hashCode() else 0
        result = 31 * result + if (numero != null) numero!!.hashCode() else 0
        result = 31 * result + if (mesa != null) mesa!!.hashCode() else 0
        result = 31 * result + if (lugar != null) lugar!!.hashCode() else 0
        result = 31 * result + if (data != null) data!!.hashCode() else 0
        result = 31 * result + if (codigo != null) codigo!!.hashCode() else 0
        result = 31 * result + if (descricao != null) descricao!!.hashCode() else 0
        // qtd is hashed through its raw bits, matching the Double.compare semantics used in
        // equals. The 64-bit pattern is folded to 32 bits by XOR-ing its high half into its low
        // half.
        temp = java.lang.Double.doubleToLongBits(qtd)
        result = 31 * result + (temp xor (temp.ushr(32))).toInt()
        result = 31 * result + if (comentario != null) comentario!!.hashCode() else 0
        result = 31 * result + if (status != null) status!!.hashCode() else 0
        result = 31 * result + if (obs != null) obs!!.hashCode() else 0
        result = 31 * result + if (id2 != null) id2!!.hashCode() else 0
        result = 31 * result + if (impressora != null) impressora!!.hashCode() else 0
        result = 31 * result + if (parentId != null) parentId!!.hashCode() else 0
        result = 31 * result + if (parentDesc != null) parentDesc!!.hashCode() else 0
        result = 31 * result + if (parentImpressora != null) parentImpressora!!.hashCode() else 0
        result = 31 * result + if (status_updated != null) status_updated!!.hashCode() else 0
        result = 31 * result + if (codOrigem != null) codOrigem!!.hashCode() else 0
        result = 31 * result + if (tipo_centro != null) tipo_centro!!.hashCode() else 0
        result = 31 * result + if (zona != null) zona!!.hashCode() else 0
        result = 31 * result + if (pessoas != null) pessoas!!.hashCode() else 0
        result = 31 * result + if (mesagrupo != null) mesagrupo!!.hashCode() else 0
        result = 31 * result + if (primario != null) primario!!.hashCode() else 0
        result = 31 * result + if (fampos != null) fampos!!.hashCode() else 0
        result = 31 * result + if (subfampos != null) subfampos!!.hashCode() else 0
        result = 31 * result + if (preparacao != null) preparacao!!.hashCode() else 0
        return result
    }

}
