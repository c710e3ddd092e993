/*
 * Implements ActionEnv by reading each flag from Global on every access, with no caching, so
 * OrderActions sees the current values; it is that class's default env.
 */
package com.dorririx.zmonitor2.db

import com.dorririx.zmonitor2.util.Global

/** Ambiente que delega em [Global]. */
object GlobalEnv : ActionEnv {
    override val isTakeAway: Boolean get() = Global.isTakeAway
    override val printersInTakeAway: Boolean get() = Global.printersInTakeAway
    override val showUntilSetAllReady: Boolean get() = Global.ShowUntilSetAllReady
    override val kioskSmsAvailable: Boolean get() = Global.KioskSmsAvailable
    override val zsroiActive: Boolean get() = Global.ZsroiActive
    override val zsroiInvoiceStatusAvailable: Boolean get() = Global.ZsroiInvoiceStatusAvailable
}
