// Stands in for the Sunmi inner-printer service (package woyou.aidlservice.jiuiv5), a device system
// service this machine lacks: the calls the app makes, a client that sends them to its binder and
// the service side that receives them (a stand-in printer service extends Stub; Stub.asInterface
// hands out the client).
package woyou.aidlservice.jiuiv5

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

interface IWoyouService {
    fun printerInit()
    fun sendRAWData(data: ByteArray)
    fun cutPaper()

    /** Client side: each call is one transaction on the bound service's binder. */
    class Proxy(private val remote: IBinder) : IWoyouService {
        override fun printerInit() = call(TRANSACTION_printerInit) {}
        override fun sendRAWData(data: ByteArray) = call(TRANSACTION_sendRAWData) { it.writeByteArray(data) }
        override fun cutPaper() = call(TRANSACTION_cutPaper) {}

        private fun call(code: Int, args: (Parcel) -> Unit) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                args(data)
                remote.transact(code, data, reply, 0)
                reply.readException()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }

    /** Service side: decodes each transaction of [Proxy] into the call it stands for. */
    abstract class Stub : Binder(), IWoyouService {
        companion object {
            /** The client for a bound service's binder. */
            fun asInterface(obj: IBinder): IWoyouService = Proxy(obj)
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in TRANSACTION_printerInit..TRANSACTION_cutPaper) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                TRANSACTION_printerInit -> printerInit()
                TRANSACTION_sendRAWData -> sendRAWData(data.createByteArray()!!)
                else -> cutPaper()
            }
            reply?.writeNoException()
            return true
        }
    }

    companion object {
        const val DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"
        const val TRANSACTION_printerInit = IBinder.FIRST_CALL_TRANSACTION
        const val TRANSACTION_sendRAWData = IBinder.FIRST_CALL_TRANSACTION + 1
        const val TRANSACTION_cutPaper = IBinder.FIRST_CALL_TRANSACTION + 2
    }
}
