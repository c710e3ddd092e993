/*
 * Models one order line as a mutable object whose capitalized @JvmField fields and lowercase
 * Kotlin properties or setters read and write the same backing fields, so Java and Kotlin callers
 * share one state. Timestamps are kept as raw strings and parsed only when read, through
 * OrderUtils.dateFormat. getData returns null on a missing or bad string, while the other Date and
 * Time readers fall back to the current time. getDataFim adds the preparation time-of-day to a
 * start Date. equals and hashCode use one fixed set of fields and leave out zona, mesagrupo,
 * pessoas, the transfer fields, LastUpdate, checked and groupChilds.
 */
package com.dorririx.zmonitor2.model

import android.util.Log
import com.dorririx.zmonitor2.util.OrderUtils
import java.sql.Time
import java.text.ParseException
import java.util.Calendar
import java.util.Date

class Pedidoext {
    var zona: Int = 0
    var mesagrupo: Int = 0
    var lastTransferMesa: Int = 0
    var lastTransferLugar: Int = 0
    @JvmField
    var ordemPedido: Int  = 0
    /**
     * Non-null with an empty default, so equals and hashCode can use it without a null check.
     */
    @JvmField
    var ordemPedidoDescricao: String = ""
    @JvmField
    var tipo_centro: TipoCentro  = TipoCentro.PRIMARIO
    var suspensos: Int  = 0
    var parentId: Int  = 0
    var codOrigem: Int  = 0
    var parentImpressora: Int  = 0
    var parentDesc:String?  = null
    var pessoas: Int  = 0
    @JvmField
    var LastTransferDate: String? = null
    @JvmField
    var LastCentroDate: String? = null
    var idCons: Int  = 0
    var qtdCons: Double = 0.0
    var centro_primario: Int = 0
    var balanca: Int  = 0
    /**
     * Nullable, so isChecked can hand back null even though the default is false.
     */
    @JvmField
    var checked: Boolean? = false
    @JvmField
    var ID: Int = 0

    @JvmField
    var Mesa: Int = 0

    @JvmField
    var Numero: Int = 0

    @JvmField
    var Lugar: Int = 0

    @JvmField
    var Data: String? = null

    @JvmField
    var StatusUpdated: String? = null

    @JvmField
    var Preparacao: String? = null

    @JvmField
    var Codigo: Int = 0

    @JvmField
    var hasPrepSheet: Boolean = false

    @JvmField
    var Descricao: String? = null

    @JvmField
    var Qtd: Double = 0.0

    var impressora: Int = 0

    @JvmField
    var Obs: Int = 0

    @JvmField
    var ID2: Int = 0

    @JvmField
    var Comentario:String? = null

    @JvmField
    var Status: Int = 0

    @JvmField
    var LastUpdate: String? = null

    /**
     * Stays null until a list is assigned, and is ignored by equals and hashCode.
     */
    @JvmField
    var groupChilds: ArrayList<Pedidoext>? = null

    /**
     * JvmName keeps the Java accessors as getID/setID instead of the default getId/setId.
     */
    @get:JvmName("getID")
    @set:JvmName("setID")
    var id: Int
        get() = ID
        set(value) {
            ID = value
        }

    var mesa: Int
        get() = Mesa
        set(value) {
            Mesa = value
        }

    var numero: Int
        get() = Numero
        set(value) {
            Numero = value
        }

    var lugar: Int
        get() = Lugar
        set(value) {
            Lugar = value
        }

    /**
     * A plain setter is used because getData returns a parsed Date, so one property could not
     * serve both types.
     */
    fun setData(data: String?) {
        Data = data
    }

    var codigo: Int
        get() = Codigo
        set(value) {
            Codigo = value
        }

    var descricao: String?
        get() = Descricao
        set(value) {
            Descricao = value
        }

    var comentario: String?
        get() = Comentario
        set(value) {
            Comentario = value
        }

    var qtd: Double
        get() = Qtd
        set(value) {
            Qtd = value
        }

    var obs: Int
        get() = Obs
        set(value) {
            Obs = value
        }

    @get:JvmName("getID2")
    @set:JvmName("setID2")
    var id2: Int
        get() = ID2
        set(value) {
            ID2 = value
        }

    fun getGroupChilds(): ArrayList<Pedidoext>? = groupChilds

    /**
     * Takes a non-null list, so clearing back to null means writing the groupChilds field
     * directly.
     */
    fun setGroupChilds(groupChilds: ArrayList<Pedidoext>) {
        this.groupChilds = groupChilds
    }

    var isChecked: Boolean?
        get() = checked
        set(value) {
            checked = value
        }

    fun setStatusUpdated(data: String?) {
        StatusUpdated = data
    }

    fun setLastUpdate(data: String?) {
        LastUpdate = data
    }

    /**
     * Gives the raw string, while getLastCenterTransferDate parses the same field.
     */
    fun getLastCenterTransferDateString(): String? = LastCentroDate

    fun setLastCenterTransferDate(data: String?) {
        LastCentroDate = data
    }

    fun setPreparacao(data: String?) {
        Preparacao = data
    }

    var tipoCentro: TipoCentro
        get() = tipo_centro
        set(value) {
            tipo_centro = value
        }

    fun setLastTransferDate(lastTransferDate: String?) {
        LastTransferDate = lastTransferDate
    }

    /**
     * Only balanca values 1 and 2 count as variable quantity; 0 and any other value do not.
     */
    val isQtdVariavel: Boolean get() {
        return this.balanca == 1 || this.balanca == 2
    }

    /**
     * The only date reader that returns null, for a null Data or one that fails to parse.
     */
    fun getData(): Date? {
        return Data?.let {
            try {
                OrderUtils.dateFormat.parse(it)
            } catch (e: ParseException) {
                Log.e(TAG, "Error in getData", e)
                null
            }
        }
    }

    /**
     * A null or unparsable LastCentroDate yields the current time, so a caller cannot tell a
     * fallback from a stored value.
     */
    fun getLastCenterTransferDate(): Date {
        return LastCentroDate?.let {
            try {
                OrderUtils.dateFormat.parse(it) ?: Date()
            } catch (e: ParseException) {
                Log.e(TAG, "Error in getLastCenterTransferDate", e)
                Date()
            }
        } ?: Date()
    }

    /**
     * Same parse-or-now fallback as getLastCenterTransferDate, applied to StatusUpdated.
     */
    val statusUpdated: Date get() {
        return StatusUpdated?.let {
            try {
                OrderUtils.dateFormat.parse(it) ?: Date()
            } catch (e: ParseException) {
                Log.e(TAG, "Error in getStatusUpdated", e)
                Date()
            }
        } ?: Date()
    }

    /**
     * Same parse-or-now fallback, applied to LastUpdate.
     */
    val lastUpdate: Date get() {
        return LastUpdate?.let {
            try {
                OrderUtils.dateFormat.parse(it) ?: Date()
            } catch (e: ParseException) {
                Log.e(TAG, "Error in getLastUpdate", e)
                Date()
            }
        } ?: Date()
    }

    /**
     * Parsed with the full date format and wrapped as java.sql.Time, which keeps the same
     * millisecond value; it falls back to the current time.
     */
    val preparacao: Time get() {
        return Preparacao?.let {
            try {
                val date = OrderUtils.dateFormat.parse(it) ?: Date()
                Time(date.time)
            } catch (e: ParseException) {
                Log.e(TAG, "Error in getPreparacao", e)
                Time(Date().time)
            }
        } ?: Time(Date().time)
    }

    /**
     * Adds the hours, minutes and seconds of preparacao, read in the default time zone, to
     * parentInicio. For example, preparacao 00:15:30 with start 10:00:00 gives 10:15:30, and an
     * hour above 23 never occurs because HOUR_OF_DAY is at most 23. Any exception yields the
     * current time.
     */
    fun getDataFim(parentInicio:Date) : Date {
        return try {
            val cal = Calendar.getInstance()
            cal.time = preparacao
            val hora = cal[Calendar.HOUR_OF_DAY]
            val minutos = cal[Calendar.MINUTE]
            val segundos = cal[Calendar.SECOND]
            // When all three parts are zero, the same parentInicio object is returned rather than
            // a new Date.
            if (hora != 0 || minutos != 0 || segundos != 0) {
                cal.time = parentInicio
                cal.add(Calendar.HOUR_OF_DAY, hora)
                cal.add(Calendar.MINUTE, minutos)
                cal.add(Calendar.SECOND, segundos)
                cal.time
            }
            else
                parentInicio
        }
        catch (ex:Exception){
            Log.e(TAG, "Error in getDataFim", ex)
            Date()
        }
    }

    /**
     * The Int Status is the stored form; the enum is built on each read by OrderStatus.getStatus,
     * and the setter stores value.status.
     */
    var status: OrderStatus
        get() = OrderStatus.getStatus(Status)
        set(value) {
            this.Status = value.status
        }

    /**
     * Requires the exact same runtime class, so a subclass instance is never equal to a Pedidoext.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as Pedidoext

        if (ID != that.ID) return false
        if (Mesa != that.Mesa) return false
        if (Numero != that.Numero) return false
        if (Lugar != that.Lugar) return false
        if (Codigo != that.Codigo) return false
        if (hasPrepSheet != that.hasPrepSheet) return false
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
        // with the doubleToLongBits hashing.
        if (java.lang.Double.compare(that.Qtd, Qtd) != 0) return false
        if (Status != that.Status) return false
        if (Obs != that.Obs) return false
        if (ID2 != that.ID2) return false
        if (tipo_centro != that.tipo_centro) return false
        if (centro_primario != that.centro_primario) return false
        if (suspensos != that.suspensos) return false
        if (impressora != that.impressora) return false
        if (parentId != that.parentId) return false
        if (codOrigem != that.codOrigem) return false
        if (parentImpressora != that.parentImpressora) return false
        if (Data != that.Data) return false
        if (Preparacao != that.Preparacao) return false
        if (StatusUpdated != that.StatusUpdated) return false
        if (Descricao != that.Descricao) return false
        if (Comentario != that.Comentario) return false
        if (parentDesc != that.parentDesc) return false
        if (idCons != that.idCons) return false
        if (java.lang.Double.compare(that.qtdCons, qtdCons) != 0) return false
        if (ordemPedido != that.ordemPedido) return false
        if (ordemPedidoDescricao != that.ordemPedidoDescricao) return false
        return balanca == that.balanca
    }

    /**
     * Folds the same fields that equals compares with the usual multiply-by-31 step, so equal
     * objects hash alike; null strings count as 0.
     */
    override fun hashCode(): Int {
        var result = ID
        result = 31 * result + Mesa
        result = 31 * result + Numero
        result = 31 * result + Lugar
        result = 31 * result + (Data?.hashCode() ?: 0)
        result = 31 * result + (StatusUpdated?.hashCode() ?: 0)
        result = 31 * result + (Preparacao?.hashCode() ?: 0)
        result = 31 * result + Codigo
        result = 31 * result + if (hasPrepSheet) 1 else 0
        result = 31 * result + (Descricao?.hashCode() ?: 0)
        result = 31 * result + (Comentario?.hashCode() ?: 0)
        var temp = java.lang.Double.doubleToLongBits(Qtd)
        // Xors the high and low 32 bits of the double's bit pattern to turn it into an Int.
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        result = 31 * result + Status
        result = 31 * result + Obs
        result = 31 * result + ID2
        result = 31 * result + codOrigem
        result = 31 * result + tipo_centro.tipo
        result = 31 * result + centro_primario
        result = 31 * result + suspensos
        result = 31 * result + impressora
        result = 31 * result + parentId
        result = 31 * result + parentImpressora
        result = 31 * result + (parentDesc?.hashCode() ?: 0)
        result = 31 * result + idCons
        temp = java.lang.Double.doubleToLongBits(qtdCons)
        result = 31 * result + (temp xor (temp ushr 32)).toInt()
        result = 31 * result + ordemPedido
        result = 31 * result + ordemPedidoDescricao.hashCode()
        result = 31 * result + balanca
        return result
    }

    companion object {
        /**
         * Log tag shared by every parse-failure message in this class.
         */
        private const val TAG = "Pedidoext"
    }
}
