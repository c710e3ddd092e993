package com.dorririx.zmonitor2.model

class ZsroiOrder {

    companion object {
        /** Constante para indicar o Status da encomenda como paga   */
        const val PAID: Int = 1
        /**
         * PAID is a value of orderIsAlreadyPaid, not of status.
         */
        const val STATUS_READY: Int = 2
        const val STATUS_DELIVERED: Int = 3
    }

    /** Código da Encomenda da Aplicação   */
    @JvmField
    var app_order_id: String = ""

    /** Código da Aplicação   */
    @JvmField
    var app_id: Int? = 0

    /** Código do Ponto de Venda dentro da Aplicação   */
    @JvmField
    var app_store_id: String = ""

    /** Status da Encomenda   */
    @JvmField
    var status: Int? = 0

    /** Indica se a encomenda já foi paga na aplicação */
    @JvmField
    var orderIsAlreadyPaid: Int? = PAID

    /**
     * True only when orderIsAlreadyPaid equals PAID, which is also its default; null or any other
     * value counts as unpaid.
     */
    val isAlreadyPaid: Boolean
        get() {
            if (orderIsAlreadyPaid == null) return false
            return orderIsAlreadyPaid == PAID
        }

}
