/*
 * Holds one order as mutable public fields that Java can read and write directly, plus get and set
 * methods that pass straight through to those same fields, with getIntegrador as the one
 * exception. Equality and hashing use the same thirteen fields and skip integrador, nome_cliente,
 * contacto_cliente, entrega_morada, entrega_localidade, referencia_encomenda, nome_mesa,
 * impressora and obs, so two orders differing only in those compare equal. Because every compared
 * field stays writable, changing one after an order is stored in a hash-based set or used as a map
 * key changes its hash.
 */
package com.dorririx.zmonitor2.model

@Suppress("EqualsOrHashCode")
class Order {
    @JvmField var numero: Int? = null
    @JvmField var id_externo: String = ""
    /**
     * Starts as an empty string but is nullable, so code reading the field directly can see null,
     * while getIntegrador turns null into an empty string.
     */
    @JvmField var integrador: String? = ""

    // Never hands out null, even if the field was cleared
    fun getIntegrador(): String? {
        return if (integrador == null) "" else integrador
    }

    /**
     * Takes a non-null String, so null can only reach integrador through direct writes to the
     * public field.
     */
    fun setIntegrador(value: String) {
        this.integrador = value

    }

    @JvmField var data: String? = null
    @JvmField var inicio: String? = null
    @JvmField var fim: String? = null
    @JvmField var mesa: Int? = null
    @JvmField var lugar: Int? = null
    @JvmField var emp: Int? = null
    @JvmField var urgente: Int? = null
    /**
     * Defaults to 0 rather than null, so a fresh order reports 0 here; impressora below does the
     * same.
     */
    @JvmField var faturado: Int? = 0
    @JvmField var entrega: String? = null
    @JvmField var nome_cliente: String = ""
    @JvmField var contacto_cliente: String = ""
    @JvmField var entrega_morada: String = ""
    @JvmField var entrega_localidade: String = ""
    @JvmField var referencia_encomenda: String = ""
    @JvmField var mesa_associada: Int? = null
    @JvmField var nome_mesa: String = ""
    @JvmField var impressora: Int? = 0
    @JvmField var obs: String = ""
    /**
     * Null means no lines were set; equals and hashCode treat the list as a whole, so element
     * order and each OrderLine's own equals decide the result.
     */
    @JvmField var exts: List<OrderLine>? = null

    fun getId_externo(): String {
        return id_externo
    }

    fun setId_externo(id_externo: String) {
        this.id_externo = id_externo
    }

    fun getNomeCliente(): String {
        return nome_cliente
    }

    fun setNomeCliente(nome_cliente: String) {
        this.nome_cliente = nome_cliente
    }

    fun getContactoCliente(): String {
        return contacto_cliente
    }

    fun setContactoCliente(contacto_cliente: String) {
        this.contacto_cliente = contacto_cliente
    }

    fun getReferencia_encomenda(): String {
        return referencia_encomenda
    }

    fun setReferenciaEncomenda(referencia_encomenda: String) {
        this.referencia_encomenda = referencia_encomenda
    }

    fun getImpressora(): Int? {
        return impressora
    }

    fun setImpressora(impressora: Int?) {
        this.impressora = impressora
    }

    fun getNumero(): Int? {
        return numero
    }

    fun setNumero(numero: Int?) {
        this.numero = numero
    }

    fun getData(): String? {
        return data
    }

    fun setData(data: String?) {
        this.data = data
    }

    fun getInicio(): String? {
        return inicio
    }

    fun setInicio(inicio: String?) {
        this.inicio = inicio
    }

    fun getFim(): String? {
        return fim
    }

    fun setFim(fim: String?) {
        this.fim = fim
    }

    fun getMesa(): Int? {
        return mesa
    }

    fun setMesa(mesa: Int?) {
        this.mesa = mesa
    }

    fun getLugar(): Int? {
        return lugar
    }

    fun setLugar(lugar: Int?) {
        this.lugar = lugar
    }

    fun getEmp(): Int? {
        return emp
    }

    fun setEmp(emp: Int?) {
        this.emp = emp
    }

    fun getUrgente(): Int? {
        return urgente
    }

    fun setUrgente(urgente: Int?) {
        this.urgente = urgente
    }

    fun getFaturado(): Int? {
        return faturado
    }

    fun setFaturado(faturado: Int?) {
        this.faturado = faturado
    }

    fun getEntrega(): String? {
        return entrega
    }

    fun setEntrega(entrega: String?) {
        this.entrega = entrega
    }

    fun getMesa_associada(): Int? {
        return mesa_associada
    }

    fun setMesa_associada(mesa_associada: Int?) {
        this.mesa_associada = mesa_associada
    }

    fun getObs(): String {
        return obs
    }

    fun setObs(obs: String) {
        this.obs = obs
    }

    fun getExts(): List<OrderLine>? {
        return exts
    }

    fun setExts(exts: List<OrderLine>?) {
        this.exts = exts
    }

    fun getNomeMesa(): String {
        return nome_mesa
    }

    fun setNomeMesa(nome: String) {
        nome_mesa = nome
    }

    fun getEntrega_morada(): String {
        return entrega_morada
    }

    fun setEntrega_morada(entrega_morada: String) {
        this.entrega_morada = entrega_morada
    }

    fun getEntrega_localidade(): String {
        return entrega_localidade
    }

    fun setEntrega_localidade(entrega_localidade: String) {
        this.entrega_localidade = entrega_localidade
    }

    /**
     * Nullable values are compared with ==, so null matches only null; an order with mesa null and
     * one with mesa 0 are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check matches only Order instances, since the class is final.
        if (other == null || javaClass != other.javaClass) return false
        other as Order
        if (id_externo != other.id_externo) return false
        if (numero != other.numero) return false
        if (data != other.data) return false
        if (inicio != other.inicio) return false
        if (fim != other.fim) return false
        if (mesa != other.mesa) return false
        if (lugar != other.lugar) return false
        if (emp != other.emp) return false
        if (urgente != other.urgente) return false
        if (faturado != other.faturado) return false
        if (entrega != other.entrega) return false
        if (mesa_associada != other.mesa_associada) return false
        if (exts != other.exts) return false
        return true
    }


    /**
     * Folds the same thirteen fields as equals, so equal orders hash alike. For example, numero 1
     * with every nullable field null gives 1, then 31 plus the id_externo hash, and each of the
     * eleven remaining steps multiplies by 31 and adds 0; Int arithmetic wraps silently on
     * overflow.
     */
    override fun hashCode(): Int {
        // A null numero contributes 0, the same as numero 0, although equals still tells the two
        // apart.
        var result: Int = numero?.hashCode() ?: 0
        result = 31 * result + id_externo.hashCode()
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (inicio?.hashCode() ?: 0)
        result = 31 * result + (fim?.hashCode() ?: 0)
        result = 31 * result + (mesa?.hashCode() ?: 0)
        result = 31 * result + (lugar?.hashCode() ?: 0)
        result = 31 * result + (emp?.hashCode() ?: 0)
        result = 31 * result + (urgente?.hashCode() ?: 0)
        result = 31 * result + (faturado?.hashCode() ?: 0)
        result = 31 * result + (entrega?.hashCode() ?: 0)
        result = 31 * result + (mesa_associada?.hashCode() ?: 0)
        result = 31 * result + (exts?.hashCode() ?: 0)
        return result
    }
}
