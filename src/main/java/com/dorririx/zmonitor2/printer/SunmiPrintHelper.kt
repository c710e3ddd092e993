package com.dorririx.zmonitor2.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Binds the Sunmi inner-printer service and forwards print calls to it. Until the service is
 * connected initPrinter and printData throw, which PosPrinter counts as a printer error.
 */
class SunmiPrintHelper private constructor() {

    @Volatile
    private var service: IWoyouService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = binder?.let { IWoyouService.Stub.asInterface(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /** Returns without binding when the service is not installed. */
    fun initSunmiPrinterService(context: Context) {
        context.bindService(Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), connection, Context.BIND_AUTO_CREATE)
    }

    fun initPrinter() = printer().printerInit()

    fun printData(data: ByteArray) = printer().sendRAWData(data)

    /** PosPrinter cuts without a guard, so with no service connected this does nothing. */
    fun cutpaper() {
        service?.cutPaper()
    }

    private fun printer(): IWoyouService =
        service ?: throw IllegalStateException("Sunmi printer service not connected")

    companion object {
        private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
        private val instance = SunmiPrintHelper()

        @JvmStatic
        fun getInstance(): SunmiPrintHelper = instance
    }
}
