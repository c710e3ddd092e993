/*
 * Prints through each printer type and reads the bytes back: a local NetworkPrinter for TCP, a
 * shadowed USB connection, a Bluetooth socket with a replaced output stream, and a bound Sunmi
 * AIDL service. Each test sets the device preferences. Then markFirstOrderReady launches the
 * monitor and clicks Pronto on the first demo order, and assertReadyReceipt checks the text that
 * NetworkPrinter.text makes of the captured bytes. Failures are checked through the "Erro de
 * impressão" dialog, and the settings screen's test print is checked on the TCP printer.
 */
package com.dorririx.zmonitor2.printer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.dorririx.zmonitor2.AppTest
import com.dorririx.zmonitor2.ComposeScreen
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.set
import com.dorririx.zmonitor2.model.Pedido
import com.dorririx.zmonitor2.screens.orderSummary.OrderSummaryActivity
import com.dorririx.zmonitor2.screens.settings.SettingsActivity
import com.dorririx.zmonitor2.util.Global
import escpos.NetworkPrinter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
import java.net.ServerSocket
import java.text.Normalizer
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbDeviceConnection
import woyou.aidlservice.jiuiv5.IWoyouService

/** Each printer as a user prints from the monitor with the demo orders, the bytes read back from its stand-in. */
class PrintingTest : AppTest() {

    @Before
    fun printingOn() {
        // Printing is on for every test; the secondary-printer test turns it off so that only the
        // secondary printers print.
        prefs.set(Prefs.printEnable, true)
        prefs.set(Prefs.showPedidoOptions, true)
    }

    /**
     * Decomposes accents and then drops every non-ASCII character, so "Pão" becomes "Pao",
     * matching the printed bytes.
     */
    private fun ascii(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("[^\\p{ASCII}]"), "")

    /** Starts the monitor and marks its first order ready with the card's button; returns that order. */
    private fun markFirstOrderReady(beforeClick: (Pedido) -> Unit = {}): Pedido {
        val activity = ComposeScreen.launchMain(app)
        ComposeScreen.settleUntil { ComposeScreen.texts(activity).contains("Pronto") }
        // The order is taken from Global.pedidos once the button is shown; beforeClick runs
        // between that and the click.
        val ped = Global.pedidos.first()
        beforeClick(ped)
        ComposeScreen.click(activity, "Pronto")
        return ped
    }

    /** The ready receipt of [ped]: its number, the action, each line as PrintService formats it ("às" printed as "as"). */
    private fun assertReadyReceipt(text: String, ped: Pedido) {
        val lines = text.lines()
        assertTrue(text, lines.containsAll(listOf("## SERVIDO ##", "Pedido #${ped.numero}")))
        assertTrue(text, lines.any { it.startsWith("Pedido as: ") })
        // Each order line must end a printed line after two spaces, as the quantity prefix "1  "
        // shows in PrintService's output.
        ped.pedidosext.forEach { ext -> assertTrue(text, lines.any { it.endsWith("  " + ascii(ext.descricao!!)) }) }
    }

    private fun tcp(printer: NetworkPrinter) {
        prefs.set(Prefs.printDeviceType, "2")
        // Device type "2" selects the TCP printer, aimed at the local port where NetworkPrinter
        // listens.
        prefs.set(Prefs.tcpPrintDevice, "127.0.0.1:${printer.port()}")
    }

    private fun printerErrorShown() = ComposeScreen.settleUntil(10) {
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == "Erro de impressão" } == true
    }

    @Test
    fun networkPrinterPrintsTheReadyOrderAndTheSummary() = NetworkPrinter(0, null).use { printer ->
        tcp(printer)
        val ped = markFirstOrderReady()
        ComposeScreen.settleUntil { printer.jobs().isNotEmpty() }
        // The first job is the ready receipt and must end with the cut marker that
        // NetworkPrinter.text writes.
        val receipt = NetworkPrinter.text(printer.jobs()[0])
        assertReadyReceipt(receipt, ped)
        assertTrue(receipt, receipt.endsWith("[cut]\n"))

        val summary = Robolectric.buildActivity(OrderSummaryActivity::class.java).setup().get()
        ComposeScreen.settle(1)
        // Each summary row shown as quantity, three spaces and description becomes a pair that
        // must appear in print as the quantity padded to 8 columns followed by the description,
        // without accents.
        val shown = ComposeScreen.texts(summary).mapNotNull { Regex("^(\\S+)   (.+)$").find(it)?.destructured }
        ComposeScreen.click(summary, "Imprimir resumo")
        ComposeScreen.settleUntil { printer.jobs().size == 2 }
        val printed = NetworkPrinter.text(printer.jobs()[1]).lines()
        assertTrue(printed.toString(), printed.containsAll(listOf("RESUMO DE PEDIDOS", "QTD     DESCRICAO")))
        assertTrue(shown.isNotEmpty() && shown.all { (qtd, desc) -> ascii("%-8s%s".format(qtd, desc)) in printed })
    }

    @Test
    fun printerThatDoesNotAnswerShowsThePrinterError() {
        prefs.set(Prefs.printDeviceType, "2")
        // A ServerSocket on port 0 is opened only to learn a free port and is closed at once, so
        // nothing answers there.
        prefs.set(Prefs.tcpPrintDevice, "127.0.0.1:" + ServerSocket(0).use { it.localPort })
        markFirstOrderReady()
        assertTrue(printerErrorShown())
    }

    @Test
    fun secondaryPrinterOfTheOrdersCentrePrintsItToo() = NetworkPrinter(0, null).use { ours ->
        NetworkPrinter(0, null).use { other ->
            prefs.set(Prefs.printEnable, false)
            // Each secondary printer is JSON with its address and the centres it serves; other
            // gets the centre 100 above the first line's, so only ours matches.
            fun config(p: NetworkPrinter, centro: Int) = """{"enabled":true,"IPAddress":"127.0.0.1:${p.port()}","centrosProd":["$centro"]}"""
            val ped = markFirstOrderReady { ped ->
                val centre = ped.pedidosext[0].impressora
                // Set inside beforeClick because the centre comes from the order, which is known
                // only after launch.
                prefs.set(Prefs.secondaryPrinters, "[${config(other, centre + 100)},${config(ours, centre)}]")
            }
            ComposeScreen.settleUntil { ours.jobs().isNotEmpty() }
            assertReadyReceipt(NetworkPrinter.text(ours.jobs()[0]), ped)
            assertTrue(other.jobs().isEmpty())
        }
    }

    /** Robolectric's USB connection keeps what is sent in a 1 KB pipe that closing empties: record it instead. */
    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            sent.write(buffer, offset, length)
            return length
        }

        companion object { val sent = ByteArrayOutputStream() }
    }

    @Test
    @Config(shadows = [RecordingUsbConnection::class])
    fun usbPrinterFoundByItsIdsGetsTheReceiptOncePermitted() {
        RecordingUsbConnection.sent.reset()
        val usb = app.getSystemService(UsbManager::class.java)!!
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val port = UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(port)) }
        // A bulk OUT endpoint on a CDC data interface in one configuration makes a device with
        // vendor 1208 and product 514, the pair printDevice names as "1208:514".
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "", "", "1", arrayOf(config), "",
            false, false, false, false, false).build(IUsbSerialReader.Default())
        // Added first without permission; inside beforeClick the permission receiver must already
        // be registered, and only then is permission granted.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        prefs.set(Prefs.printDeviceType, "0")
        prefs.set(Prefs.printDevice, "1208:514")
        prefs.set(Prefs.printDriver, "1")
        val ped = markFirstOrderReady {
            // The printer made at start asked for the permission, its answer going to PosPrinterUsbReceiver.
            assertTrue(shadowOf(app).registeredReceivers.any {
                it.broadcastReceiver is PosPrinterUsbReceiver && it.intentFilter.hasAction("com.dorririx.posprinter")
            })
            shadowOf(usb).addOrUpdateUsbDevice(device, true)
        }
        ComposeScreen.settleUntil { NetworkPrinter.text(RecordingUsbConnection.sent.toByteArray()).endsWith("[cut]\n") }
        assertReadyReceipt(NetworkPrinter.text(RecordingUsbConnection.sent.toByteArray()), ped)
    }

    /** Robolectric fakes the secure RFCOMM socket only: the insecure one the printer asks for is the same fake. */
    @Implements(BluetoothDevice::class)
    class InsecureRfcomm : ShadowBluetoothDevice() {
        /**
         * The shadowed device, read for its address when the insecure socket is asked for.
         */
        @RealObject lateinit var device: BluetoothDevice

        @Implementation
        fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
            createRfcommSocketToServiceRecord(uuid).also { address = device.address }

        companion object { var address: String? = null }
    }

    @Test
    @Config(shadows = [InsecureRfcomm::class])
    fun bluetoothPrinterNamedByItsMacGetsTheReceipt() {
        val mac = "00:11:22:33:44:55"
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val sent = ByteArrayOutputStream()
        val socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())
        // Both write overloads go to sent, so everything the app writes to the socket is kept.
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = sent.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = sent.write(b, off, len)
        })
        prefs.set(Prefs.printDeviceType, "1")
        prefs.set(Prefs.printDevice, mac)
        val ped = markFirstOrderReady()
        ComposeScreen.settleUntil { NetworkPrinter.text(sent.toByteArray()).endsWith("[cut]\n") }
        assertReadyReceipt(NetworkPrinter.text(sent.toByteArray()), ped)
        assertEquals(mac, InsecureRfcomm.address)
    }

    @Test
    fun sunmiServiceBoundAtStartGetsTheReceiptAndTheCut() {
        val printed = ByteArrayOutputStream()
        var cuts = 0
        // The stub keeps the raw data and counts cuts; printerInit does nothing.
        val service = object : IWoyouService.Stub() {
            override fun printerInit() {}
            override fun sendRAWData(data: ByteArray) = printed.write(data)
            override fun cutPaper() { cuts++ }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
            ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), service)
        // The binding answers with the stub and the package is installed; stopping Koin and
        // running onCreate again lets start-up find and bind the service.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "woyou.aidlservice.jiuiv5" })
        // The app starts again, now on a device with the Sunmi service.
        stopKoin()
        app.onCreate()
        prefs.set(Prefs.printDeviceType, "4")
        val ped = markFirstOrderReady()
        ComposeScreen.settleUntil { cuts > 0 }
        assertReadyReceipt(NetworkPrinter.text(printed.toByteArray()), ped)
        // Exactly one cut for the receipt.
        assertEquals(1, cuts)
    }

    @Test
    fun sunmiPrinterWithoutItsServiceToastsAndShowsThePrinterError() {
        prefs.set(Prefs.printDeviceType, "4")
        markFirstOrderReady()
        assertTrue(printerErrorShown())
        // Without the service, the failure shows as both the toast and the printer error dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to init Sunmi Printer Service!"))
    }

    @Test
    fun settingsTestPrintReachesThePrimaryPrinter() = NetworkPrinter(0, null).use { printer ->
        tcp(printer)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        ComposeScreen.settle(1)
        ComposeScreen.click(settings, "Impressão")
        ComposeScreen.click(settings, "Impressora principal")
        ComposeScreen.click(settings, "Testar impressora")
        ComposeScreen.settleUntil { printer.jobs().isNotEmpty() }
        // Only lines starting with TESTE or ending with PEDIDO are compared, in order; the sample
        // order line uses the receipts' "1  " quantity prefix.
        assertEquals(listOf("TESTE BOLD", "TESTE BIG", "TESTE NORMAL", "TESTE PEQUENO", "1  TESTE LINHAS PEDIDO"),
            NetworkPrinter.text(printer.jobs()[0]).lines().filter { it.startsWith("TESTE") || it.endsWith("PEDIDO") })
        // ESC ! with bit 3: emphasized, not double width.
        assertTrue(String(printer.jobs()[0], Charsets.ISO_8859_1).contains("\u001B!\u0008TESTE BOLD"))
    }
}
