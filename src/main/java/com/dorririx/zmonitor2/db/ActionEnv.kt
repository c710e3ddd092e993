package com.dorririx.zmonitor2.db

/**
 * Leituras do ambiente que decidem as accoes sobre os pedidos, injectadas em
 * [com.dorririx.zmonitor2.db.OrderActions].
 */
interface ActionEnv {
    /** Global.isTakeAway - posto de take-away vs cozinha. */
    val isTakeAway: Boolean

    /** Global.printersInTakeAway. */
    val printersInTakeAway: Boolean

    /** Global.ShowUntilSetAllReady. */
    val showUntilSetAllReady: Boolean

    /** Global.KioskSmsAvailable. */
    val kioskSmsAvailable: Boolean

    /** Global.ZsroiActive - integracao ZSROI activa. */
    val zsroiActive: Boolean

    /** Global.ZsroiInvoiceStatusAvailable - zsroi_orders.invoice_status existe. */
    val zsroiInvoiceStatusAvailable: Boolean
}
