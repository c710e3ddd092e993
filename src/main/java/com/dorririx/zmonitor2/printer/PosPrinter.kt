/*
 * Drives a receipt printer over one of five transports (USB serial, Bluetooth RFCOMM, a TCP
 * socket, the Sunmi print service or a GenericUart serial port), chosen by DeviceType. A
 * constructor or openPort reads settings from shared preferences or from a PrinterConfig, opens
 * the matching connection, and keeps its port, socket or stream in fields. write then sends every
 * string or byte array to that same connection. The font, cut and drawer helpers are thin wrappers
 * that call write with fixed command bytes. The errors counter is shared state: open and write
 * failures raise it, and USB, Bluetooth and TCP writes do nothing while it is non-zero.
 * decodeBitmap turns a Bitmap into a raster command by building binary strings, then hex strings,
 * then bytes.
 */
package com.dorririx.zmonitor2.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.ProlificSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.dorririx.zmonitor2.config.Prefs
import com.dorririx.zmonitor2.config.get
import com.dorririx.zmonitor2.model.PrinterConfig

import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.AccessControlException
import java.text.Normalizer
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

/**
 * The primary constructor is private, so instances come only from the two secondary constructors.
 * The init block runs before either of their bodies, so the USB receiver exists and manager is
 * null until the boolean constructor assigns it. The PrinterConfig constructor leaves manager null
 * and only opens TCP.
 */
class PosPrinter private constructor(private val mContext: Context) {

    // ── Constants ─────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "PosPrinter"
        /** Number of Bluetooth connection attempts per connect method. */
        private const val BT_CONNECT_ATTEMPTS = 3
        /**
         * The same action string is used for the permission PendingIntent and for the receiver's
         * IntentFilter, and PosPrinterUsbReceiver keeps its own copy, which must stay equal to
         * this one.
         */
        private const val ACTION_USB_PERMISSION = "com.dorririx.posprinter"
        /**
         * These codes are compared with the printDeviceType preference after toInt(). A stored
         * value with no matching constant takes no branch in openPort, closePort or write, so
         * nothing is opened or sent.
         */
        private const val TYPE_USB: Int = 0
        private const val TYPE_BT: Int = 1
        private const val TYPE_TCP: Int = 2
        @JvmField
        val TYPE_SUNMI: Int = 4
        @JvmField
        val TYPE_SERIAL: Int = 6
        /**
         * These are the values of the printDriver preference. getUsbPortFromString maps each one
         * to a driver class of the usb-serial library, and any other value leaves driver null.
         */
        private const val USB_FTDI_DRIVER = 0
        private const val USB_CDC_ACM_DRIVER = 1
        private const val USB_SILAB_DRIVER = 2
        private const val USB_PROLIFIC_DRIVER = 3
        private const val ESC_BANG_EMPHASIS = 0x08

        private val SerialPortServiceClass_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        @JvmField
        val ESC: Byte = 0x1b
        private const val GS: Byte = 0x1D
        private val EscSetReceiptMode = byteArrayOf(30)
        private val EscInitPrinter = byteArrayOf(0x1B, 0x40)
        private val EscGraphicMode = byteArrayOf(0x1B, 0x2A)
        private val EscCutPaper = byteArrayOf(0x1B, 0x69)
        private val EscOpenDrawer = byteArrayOf(27, 112, 0, 64, -16)
        private val EscFontBig = byteArrayOf(27, 33, 16)
        private val EscFontBold = byteArrayOf(27, 33, ESC_BANG_EMPHASIS.toByte())
        private val EscFontSmall = byteArrayOf(27, 33, 1)
        private val EscFontNormal = byteArrayOf(27, 33, 0)
        private val EscEmphasisOn = byteArrayOf(0x1B, 0x45, 1)
        private val EscEmphasisOff = byteArrayOf(0x1B, 0x45, 0)
        private val GsSizeNormal = byteArrayOf(29, 33, 0)
        private val EscFontOrderLines = arrayOf(
            byteArrayOf(0x1B, 0x21, 0x00),
            byteArrayOf(0x1B, 0x21, 0x08),
            byteArrayOf(0x1B, 0x21, 0x10),
            byteArrayOf(0x1B, 0x21, 0x20),
            byteArrayOf(0x1B, 0x21, 0x30),
            byteArrayOf(0x1B, 0x21, 0x00, 0x1D, 0x21, 0x22)
        )
        private val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x1)

        /**
         * printLineSeparator appends this line ending, and it is passed to
         * EscPos.blankLinesBeforeCut. The Sunmi path and the text-serial path of write replace
         * this exact two-character sequence with a single newline before sending.
         */
        @JvmField
        val LF = "\n\r"

        /**
         * Reads two hex digits per byte, high nibble first: "1B40" gives 0x1B, 0x40. Inputs of two
         * characters or fewer return null, so a one-byte string such as "1B" is rejected.
         */
        fun hexStringToByteArray(s: String): ByteArray? {
            val len = s.length
            if (len <= 2) {
                return null
            } else {
                val data = ByteArray(len / 2)
                var i = 0
                while (true) {
                    if (i >= len) {
                        return data
                    }
                    data[i / 2] = ((Character.digit(
                        s[i],
                        16
                    ) shl 4) + Character.digit(s[i + 1], 16)).toByte()
                    i += 2
                }
            }
        }

        /**
         * Converts each string of '0'/'1' characters to hex in 8-character chunks, each chunk
         * giving two hex digits. decodeBitmap pads rows to a multiple of 8, so substring never
         * runs past the end. For example, "1000000111111111" gives "81FF".
         */
        fun binaryListToHexStringList(list: List<String>): List<String> {
            val hexStringList = ArrayList<String>()
            for (binaryStr in list) {
                val sb = StringBuilder()
                var i = 0
                while (i < binaryStr.length) {
                    val str = binaryStr.substring(i, i + 8)
                    val hexString = myBinaryStrToHexString(str)
                    sb.append(hexString)
                    i += 8
                }
                hexStringList.add(sb.toString())
            }
            return hexStringList
        }

        /**
         * Finds each 4-character half in binaryArray and takes the hex digit at the same index, so
         * "10100011" gives "A3". A half that is not four '0'/'1' characters matches nothing and
         * adds an empty string.
         */
        fun myBinaryStrToHexString(binaryStr: String): String {
            val hex = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F")
            val binaryArray = arrayOf("0000", "0001", "0010", "0011", "0100", "0101", "0110",
                "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111")
            val s1 = binaryStr.substring(0, 4)
            val s2 = binaryStr.substring(4, 8)
            var hex1 = ""
            var hex2 = ""
            for (i in 0..15) {
                if (binaryArray[i] == s1) {
                    hex1 = hex[i]
                }
            }
            for (i in 0..15) {
                if (binaryArray[i] == s2) {
                    hex2 = hex[i]
                }
            }
            return "$hex1$hex2"
        }

        /**
         * Decodes each hex string and joins the results in list order. Empty strings are dropped
         * because hexStringToBytes returns null for them.
         */
        fun hexList2Byte(list: List<String>): ByteArray {
            val commandList = ArrayList<ByteArray>()
            for (hexStr in list) {
                val command = hexStringToBytes(hexStr)
                if (command != null) {
                    commandList.add(command)
                }
            }
            return sysCopy(commandList)
        }

        /**
         * Uppercases first because charToByte only knows 'A' to 'F'. The byte count is the length
         * halved with integer division, so a trailing odd digit is ignored: "1d7" gives the single
         * byte 0x1D.
         */
        fun hexStringToBytes(hexString: String?): ByteArray? {
            if (hexString == null || hexString == "") {
                return null
            }
            val hexString1 = hexString.uppercase(Locale.getDefault())
            val length = hexString1.length / 2
            val hexChars = hexString1.toCharArray()
            val d = ByteArray(length)
            for (i in 0 until length) {
                val pos = i * 2
                d[i] = (charToByte(hexChars[pos]).toInt() shl 4 or charToByte(hexChars[pos + 1]).toInt()).toByte()
            }
            return d
        }

        /**
         * Works in two passes. The first sums the sizes so the result is allocated exactly, and
         * the second copies each array at the running offset len. An empty list gives an empty
         * array.
         */
        fun sysCopy(srcArrays: List<ByteArray>): ByteArray {
            var len: Int
            var destLen = 0
            for (srcArray in srcArrays) {
                destLen += srcArray.size
            }
            val destArray = ByteArray(destLen)
            len = 0
            for (srcArray in srcArrays) {
                System.arraycopy(srcArray, 0, destArray, len, srcArray.size)
                len += srcArray.size
            }
            return destArray
        }

        /**
         * Returns the digit's index in the uppercase alphabet; characters outside it give -1.
         */
        private fun charToByte(c: Char): Byte {
            return "0123456789ABCDEF".indexOf(c).toByte()
        }
    }

    /**
     * Every open and write path adds to this counter, and no method of this class resets it. While
     * it is non-zero, USB, Bluetooth and TCP writes are skipped.
     */
    var errors = 0
    /**
     * Only the autoconnect constructor assigns this. getUsbPortFromString dereferences it with !!,
     * so the USB path relies on that constructor.
     */
    private var manager: UsbManager?
    internal var driver: UsbSerialDriver? = null
    internal var port: UsbSerialPort? = null
    private var TcpSocket: Socket? = null
    private var tcp: OutputStream? = null
    private var BtAdapter: BluetoothAdapter? = null
    private var BtAddress: String? = null
    private var BtDevice: BluetoothDevice? = null
    private var BtSocket: BluetoothSocket? = null
    /**
     * This is the Bluetooth output stream, assigned only after a successful connect.
     */
    private var os: OutputStream? = null
    /**
     * This gates Sunmi writes. It becomes true only after the service package is found and
     * initPrinter returns. It is cleared by closeSunmiPort and by any failed Sunmi write.
     */
    private var serviceReady = false
    /**
     * Zero-based GenericUart port index, taken from a one-based preference. A value of -1 means no
     * port, and both openSerialPort and write count that as an error.
     */
    var serialPort = -1
    var serial: GenericUart? = null
    @JvmField
    var CutPaper = true
    @JvmField
    var LinesBeforeCut = 5
    @JvmField
    var LineMaxChar = 48
    /**
     * Milliseconds to sleep before every write; both openPort variants reset it to 1.
     */
    @JvmField
    var DelayPerLine = 1
    @JvmField
    var OrderLinesFontSize: Int = Prefs.printOrderLinesFontSize.default
    /**
     * These USB line settings are stored by setUsbParameters and applied in openUsbPort. BaudRate
     * is parsed there, so a non-numeric value throws NumberFormatException, which reaches
     * openPort's catch.
     */
    private var BaudRate = "115200"
    private var DataBits = 8
    private var StopBits = 1
    private var Parity = 0

    private val mUsbReceiver: PosPrinterUsbReceiver
    @JvmField
    var DeviceType = 0

    /** Pref-based constructor; opens the configured port when [autoconnect] is set. */
    constructor(mContext: Context, autoconnect: Boolean) : this(mContext) {
        manager = mContext.getSystemService(Context.USB_SERVICE) as? UsbManager
        if (autoconnect) openPort()
    }

    /** Explicit-config constructor; connects over TCP using [config]. */
    constructor(mContext: Context, config: PrinterConfig) : this(mContext) {
        openPort(config)
    }

    init {
        // One receiver exists per printer, and it is re-registered each time getUsbPortFromString
        // matches a device.
        mUsbReceiver = PosPrinterUsbReceiver(this)
        manager = null
    }

    /**
     * Copies the layout preferences into fields, then branches on DeviceType. The branches are
     * separate ifs, but DeviceType holds one value, so only one transport opens. Any exception,
     * including a non-numeric preference in toInt(), is logged and counted, and the rest of that
     * branch does not run.
     */
    fun openPort() {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
            val device = prefs[Prefs.printDevice]
            DelayPerLine = 1
            LinesBeforeCut = prefs[Prefs.printLinesBeforeCut]
            CutPaper = prefs[Prefs.printCut]
            LineMaxChar = prefs[Prefs.printMaxCharsLine]
            OrderLinesFontSize = prefs[Prefs.printOrderLinesFontSize]
            DeviceType = prefs[Prefs.printDeviceType].toInt()
            // Order matters here: the port must be found and the parameters stored before
            // openUsbPort, which reads both.
            if (DeviceType == TYPE_USB) {
                val driver = prefs[Prefs.printDriver].toInt()
                val baud = prefs[Prefs.printBaud]
                val dataBits = prefs[Prefs.printDataBitsUsb].toInt()
                val stopBits = prefs[Prefs.printStopBitsUsb].toInt()
                val parity = prefs[Prefs.printParity].toInt()
                setUsbPortFromString(device, driver)
                setUsbParameters(baud, dataBits, stopBits, parity)
                openUsbPort()
            }
            if (DeviceType == TYPE_BT) setBtFromString(device)
            if (DeviceType == TYPE_TCP) setTCPFromString(prefs[Prefs.tcpPrintDevice])
            if (DeviceType == TYPE_SERIAL) {
                // The preference is one-based. A stored 0 gives -1, which openSerialPort counts as
                // an error without creating a GenericUart.
                serialPort = prefs[Prefs.serialPort].toInt() - 1
                openSerialPort(
                    prefs[Prefs.printBaudSerial],
                    prefs[Prefs.printDatabitsSerial].toInt(),
                    prefs[Prefs.printStopbitsSerial].toInt()
                )
            }
            if (DeviceType == TYPE_SUNMI) openSunmiPort()
        } catch (e: Exception) {
            Log.e(TAG, "Error in openPort", e); errors++
        }
    }

    /**
     * Opens a TCP printer connection from the values of [PrinterConfig];
     * only the order-line font size is read from the shared preferences.
     *
     * Fields consumed: [PrinterConfig.IPAddress], [PrinterConfig.linesCut],
     * [PrinterConfig.isPaperCut], [PrinterConfig.charsLine].
     */
    fun openPort(config: PrinterConfig) {
        try {
            DelayPerLine = 1
            LinesBeforeCut = config.linesCut
            CutPaper = config.isPaperCut
            LineMaxChar = EscPos.lineWidth(config.charsLine)
            // OrderLinesFontSize has no PrinterConfig equivalent; read the current pref value.
            OrderLinesFontSize = PreferenceManager.getDefaultSharedPreferences(mContext)[Prefs.printOrderLinesFontSize]
            DeviceType = TYPE_TCP
            setTCPFromString(config.IPAddress ?: "")
        } catch (e: Exception) {
            Log.e(TAG, "Error in openPort with config", e); errors++
        }
    }

    /**
     * Open, setParameters and the receipt-mode write each have their own catch, so a failed open
     * still tries the other two steps. Only an access-control failure or a write failure adds to
     * errors. A null port, left by a failed lookup that was already counted, does nothing.
     */
    private fun openUsbPort() {
        if (port != null) {
            try {
                port!!.open(manager)
            } catch (e: AccessControlException) {
                errors++
                Log.e(TAG, "Error in openUsbPort: access denied", e)
            } catch (e: IOException) {
                Log.e(TAG, "Error in openUsbPort: open failed", e)
            }
            try {
                port!!.setParameters(BaudRate.toInt(), DataBits, StopBits, Parity)
            } catch (e: IOException) {
                Log.e(TAG, "Error in openUsbPort: setParameters failed", e)
            }
            try {
                port!!.write(EscSetReceiptMode)
            } catch (e: IOException) {
                Log.e(TAG, "Error in openUsbPort: write failed", e); errors++
            }
        }
    }

    private fun closeBtSocket() {
        try {
            BtSocket?.close()
            Log.d("log", "Closing BT Socket...")
        } catch (e: Exception) {
            Log.e(TAG, "Error in closeBtSocket", e)
        }
    }

    private fun setUsbParameters(baud: String, dataBits: Int, stopBits: Int, parity: Int) {
        BaudRate = baud
        DataBits = dataBits
        StopBits = stopBits
        Parity = parity
    }

    fun getUsbDeviceList(): List<UsbSerialDriver> {
        return UsbSerialProber.findAllDevices(manager)
    }

    /**
     * Skips ports that are null or not open.
     */
    @Suppress("SameReturnValue")
    private fun closeUsbPort() {
        if (port == null) return
        if (!port!!.isOpen) return
        try {
            port!!.close()
        } catch (e: IOException) {
            Log.e(TAG, "Error in closeUsbPort", e)
        }
    }

    /**
     * Closes only the transport selected by the current DeviceType. A connection opened under a
     * different DeviceType is left as it is.
     */
    fun closePort() {
        if (DeviceType == TYPE_USB) closeUsbPort()
        if (DeviceType == TYPE_BT) closeBtSocket()
        if (DeviceType == TYPE_TCP) closeTcpSocket()
        if (DeviceType == TYPE_SUNMI) closeSunmiPort()
        if (DeviceType == TYPE_SERIAL) closeSerialPort()
    }

    /**
     * The stream is flushed and closed before the socket. All steps share one try, so an exception
     * skips the rest.
     */
    private fun closeTcpSocket() {
        try {
            tcp?.flush()
            tcp?.close()
            TcpSocket?.close()
            Log.d("log", "Closing TCP Socket...")
        } catch (e: Exception) {
            Log.e(TAG, "Error in closeTcpSocket", e)
        }
    }

    private fun openSunmiPort() {
        // Cleared first so that a failed init leaves Sunmi writes disabled.
        serviceReady = false
        try {
            if (mContext.packageManager.getPackageInfo("woyou.aidlservice.jiuiv5", 0) != null) {
                SunmiPrintHelper.getInstance().initPrinter()
                serviceReady = true
            } else {
                toast("Sunmi Printer Service not found!")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in openSunmiPort", e)
            toast("Failed to init Sunmi Printer Service!\n" + e.message)
        }
    }

    /** Printers are opened on worker threads, and a Toast needs the main looper. */
    private fun toast(text: String) =
        Handler(Looper.getMainLooper()).post { Toast.makeText(mContext, text, Toast.LENGTH_LONG).show() }

    /**
     * Only clears serviceReady; the SunmiPrintHelper singleton is not touched.
     */
    private fun closeSunmiPort() {
        try {
            serviceReady = false
        } catch (e: Exception) {
            Log.e(TAG, "Error in closeSunmiPort", e)
        }
    }

    /**
     * Creates a new GenericUart and configures it, then writes the init and left-align sequences
     * before any caller text.
     */
    private fun openSerialPort(baud: String, db: Int, sb: Int) {
        if (serialPort > -1) {
            serial = GenericUart()
            serial?.config(serialPort, baud.toInt(), db, sb)
            serial?.write(EscInitPrinter)
            serial?.write(ESC_ALIGN_LEFT)
        } else {
            ++errors
        }
    }

    /**
     * serial is nulled even when it was already null. After this, write's null check counts an
     * error for the serial type.
     */
    private fun closeSerialPort() {
        if (serial != null) {
            serial?.close()
        }
        serial = null
    }

    private fun setUsbPort(port: UsbSerialPort?) {
        this.port = port
    }

    /**
     * Connects on the calling thread and can block. It first tries an insecure RFCOMM socket for
     * the service UUID. After the last attempt of that method fails, it falls back to a socket
     * created by reflection on channel 1, which has its own retry loop. On success os receives the
     * receipt-mode bytes; otherwise errors rises once.
     */
    private fun setBtFromString(dev: String) {
        BtAddress = dev
        var connected = false
        try {
            Log.d("log", "Setting BT device...")
            BtAdapter = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            // BtAdapter is null when there is no Bluetooth service or adapter. The !! then throws
            // into the outer catch, which counts the error, as it does for an address
            // getRemoteDevice rejects.
            BtDevice = BtAdapter!!.getRemoteDevice(BtAddress)
            // Android documents that discovery slows RFCOMM connects, so any running discovery is
            // cancelled first.
            if (BtAdapter!!.isDiscovering) {
                BtAdapter?.cancelDiscovery()
            }
            BtSocket = BtDevice!!.createInsecureRfcommSocketToServiceRecord(SerialPortServiceClass_UUID)
            for (i in 1..BT_CONNECT_ATTEMPTS) {
                Log.d("log", "BTConnect Method 1 - UUID " + SerialPortServiceClass_UUID + " - Attempt " + i)
                try {
                    BtSocket!!.connect()
                    connected = true
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Error in setBtFromString: BT connect method 1 failed", e)
                    runCatching { BtSocket?.close() }
                    BtSocket = null
                    // Reached only inside the catch of the final first-method attempt, so the
                    // fallback is set up once.
                    if (i >= BT_CONNECT_ATTEMPTS) {
                        // Fallback: use reflection to create an insecure RFCOMM socket on channel 1.
                        try {
                            // createInsecureRfcommSocket(int) is looked up by reflection. If
                            // lookup or invoke fails, BtSocket stays null and the second loop
                            // skips every attempt.
                            val m = BtDevice!!.javaClass.getMethod("createInsecureRfcommSocket", Int::class.java)
                            BtSocket = m.invoke(BtDevice, 1) as BluetoothSocket
                        } catch (e2: Exception) {
                            Log.e(TAG, "Error in setBtFromString: fallback socket creation failed", e2)
                        }
                        for (u in 1..BT_CONNECT_ATTEMPTS) {
                            if (BtSocket != null) {
                                Log.d("log", "BTConnect Method 2 - Attempt $u")
                                try {
                                    BtSocket!!.connect()
                                    connected = true
                                    break
                                } catch (e2: Exception) {
                                    Log.e(TAG, "Error in setBtFromString: BT connect method 2 failed", e2)
                                    try {
                                        BtSocket?.close()
                                        BtSocket = null
                                    } catch (e4: Exception) {
                                        Log.e(TAG, "Error in setBtFromString: closing BT socket failed", e4)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // When connected is true, BtSocket is the socket that succeeded, because both loops
            // break right after connect.
            if (connected) {
                Log.d("log", "Connected to BT!")
                os = BtSocket!!.outputStream
                os!!.write(EscSetReceiptMode)
            } else {
                Log.d("log", "Unable to connect to BT!")
                os?.close()
                errors++
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in setBtFromString: unable to connect", e)
            Log.d("log", "Unable to connect to BT!")
            errors++
            try {
                BtSocket?.close()
            } catch (e2: IOException) {
            }
        }
    }

    /**
     * Finds the first device whose decimal "vendorId:productId" appears inside dev; for example,
     * dev "USB 1659:8963" matches vendor 1659, product 8963. It registers the receiver and
     * requests permission if needed, but returns port 0 at once without waiting for the answer. An
     * unknown drv or a driver with no ports returns null and adds to errors.
     */
    private fun getUsbPortFromString(dev: String, drv: Int): UsbSerialPort? {
        val deviceList = manager!!.deviceList
        driver = null
        for (devStr in deviceList.keys) {
            val device: UsbDevice? = deviceList[devStr]
            if (dev.contains(device!!.vendorId.toString() + ":" + device.productId)) {
                if (drv == USB_FTDI_DRIVER) {
                    driver = FtdiSerialDriver(device)
                }
                if (drv == USB_CDC_ACM_DRIVER) {
                    driver = CdcAcmSerialDriver(device)
                }
                if (drv == USB_SILAB_DRIVER) {
                    driver = Cp21xxSerialDriver(device)
                }
                if (drv == USB_PROLIFIC_DRIVER) {
                    driver = ProlificSerialDriver(device)
                }

                // This is for all USB drivers
                val piUsb = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_IMMUTABLE
                )
                val filter = IntentFilter(ACTION_USB_PERMISSION)
                // Unregistering first keeps a single registration when this runs again.
                // runCatching absorbs the IllegalArgumentException Android throws for a receiver
                // that is not registered.
                runCatching { mContext.unregisterReceiver(mUsbReceiver) }
                mContext.registerReceiver(mUsbReceiver, filter)
                if (!manager!!.hasPermission(device)) {
                    manager!!.requestPermission(device, piUsb)
                }
                break
            }
        }
        // Copied to a local so the compiler can smart-cast the mutable property after the null
        // check.
        val driver = this.driver
        if (driver == null) {
            errors++
            return null
        } else if (driver.portCount == 0) {
            errors++
            return null
        } else {
            return driver.getPort(0)
        }
    }

    /**
     * Parses [device] with [EscPos.parseTcpTarget] and opens a TCP connection
     * to the resulting host and port.
     */
    fun setTCPFromString(device: String) {
        try {
            TcpSocket = null
            val target = EscPos.parseTcpTarget(device)
            val sa = InetSocketAddress(target.host, target.port)
            TcpSocket = Socket()
            // Blocks for up to 5000 ms. A refused or timed-out connect throws IOException, which
            // is counted. Other exceptions, such as an out-of-range port rejected by
            // InetSocketAddress or a failure in parseTcpTarget, reach openPort's catch.
            TcpSocket!!.connect(sa, 5000)
            if (TcpSocket != null) {
                tcp = TcpSocket!!.outputStream
                tcp?.write(EscSetReceiptMode)
            }
        } catch (e: IOException) {
            errors++
            Log.e(TAG, "Error in setTCPFromString", e)
        }
    }

    private fun setUsbPortFromString(dev: String, drv: Int) {
        setUsbPort(getUsbPortFromString(dev, drv))
    }

    /**
     * Strings are NFD-decomposed and stripped of non-ASCII code points, so "é" becomes "e" and
     * other symbols disappear. Byte arrays pass through unchanged, and any other type leaves data
     * null. The data then goes only to the transport for DeviceType, and each path sleeps
     * DelayPerLine ms first.
     */
    @Suppress("DEPRECATION")
    fun write(msg: Any) {
        var data: ByteArray? = null
        if (msg is String) {
            // Remove non ascii chars
            Log.d("printer", msg)
            Normalizer.normalize(msg, Normalizer.Form.NFD)
                .replace("[^\\p{ASCII}]".toRegex(), "")
                .replace(LF, "")
            data = Normalizer.normalize(msg, Normalizer.Form.NFD)
                .replace("[^\\p{ASCII}]".toRegex(), "")
                .toByteArray()
        }
        if (msg is ByteArray) {
            data = msg
        }
        // Send to USB Serial
        if (DeviceType == TYPE_USB) {
            if (port != null) {
                if (port!!.isOpen) {
                    try {
                        if (errors == 0) {
                            delay(DelayPerLine)
                            port!!.write(data)
                        }
                    } catch (e: IOException) {
                        // Deal with error.
                        errors++
                        Log.e(TAG, "Error in write: USB write failed", e)
                    }
                }
            }
        } // USB Serial

        // Send to BT
        if (DeviceType == TYPE_BT) {
            // Both the socket and the stream must be present; the stream is flushed before and
            // after the write.
            if (errors == 0) {
                try {
                    if (BtSocket != null && os != null) {
                        os!!.flush()
                        delay(DelayPerLine)
                        os!!.write(data)
                        os!!.flush()
                    } else {
                        Log.d("log", "BT Write failed...")
                        ++errors
                    }
                } catch (ex: Exception) {
                    ++errors
                    Log.e(TAG, "Error in write: BT write failed", ex)
                }
            }
        } // BT Write

        // Send to TCP
        if (DeviceType == TYPE_TCP) {
            if (TcpSocket != null && tcp != null) {
                if (TcpSocket!!.isConnected && tcp != null) {
                    try {
                        if (errors == 0) {
                            tcp!!.flush()
                            delay(DelayPerLine)
                            tcp!!.write(data)
                            tcp!!.flush()
                        }
                    } catch (e: IOException) {
                        errors++
                        Log.e(TAG, "Error in write: TCP write failed", e)
                    }
                } else {
                    errors++
                }
            } else {
                errors++
            }
        } // TCP Write

        // Sunmi
        if (DeviceType == TYPE_SUNMI) {
            try {
                // The bytes are decoded as UTF-8, the LF pair becomes '\n', and the result is
                // re-encoded for the Sunmi helper; command byte arrays take this path too. The
                // first failure clears serviceReady, so later Sunmi writes only count errors until
                // openSunmiPort runs again.
                if (serviceReady) {
                    delay(DelayPerLine)
                    val data_text = String(data!!, Charsets.UTF_8).replace(LF, "\n")
                    SunmiPrintHelper.getInstance().printData(data_text.toByteArray())
                } else {
                    ++errors
                    serviceReady = false
                }
            } catch (e: Exception) {
                serviceReady = false
                ++errors
                Log.e(TAG, "Error in write: SUNMI write failed", e)
            }
        } // Sunmi Write

        // Serial
        if (DeviceType == TYPE_SERIAL) {
            try {
                if (serial != null && serialPort > -1) {
                    delay(DelayPerLine)
                    // Only text gets the LF replacement. Byte arrays are sent as they are, so
                    // command bytes that happen to match the pair are not altered.
                    if (msg is String) {
                        val txt: String = String(data!!, Charsets.UTF_8).replace(LF, "\n")
                        serial!!.write(txt.toByteArray())
                    } else {
                        // Raw bytes, no replace
                        serial!!.write(data!!)
                    }
                } else {
                    ++errors
                }
            } catch (ex: Exception) {
                ++errors
                Log.e(TAG, "Error in write: serial write failed", ex)
            }
        } // Serial Write
    }

    fun printLineSeparator() {
        write(EscPos.separator(LineMaxChar) + LF)
    }

    /**
     * The blank lines are always fed, even when CutPaper is off; only the cut is gated. Sunmi uses
     * its helper's cut instead of EscCutPaper.
     */
    fun cutPaper() {
        write(EscPos.blankLinesBeforeCut(LinesBeforeCut, LF))
        if (CutPaper) {
            if (DeviceType == TYPE_SUNMI) {
                SunmiPrintHelper.getInstance().cutpaper()
            } else {
                write(EscCutPaper)
            }
        }
    }

    /**
     * Sleeps 15 ms before sending the drawer bytes, on top of write's own DelayPerLine.
     */
    fun openDrawer() {
        delay(15)
        write(EscOpenDrawer)
    }

    /**
     * Each font setter first writes the reset sequences without emphasis. Most then write
     * EscFontNormal before their own style bytes, so the new style starts from the reset state.
     */
    fun setFontBig() {
        resetTextState(emphasis = false)
        write(EscFontNormal)
        write(EscFontBig)
    }

    fun setFontBold() {
        resetTextState(emphasis = false)
        write(EscFontNormal)
        write(EscFontBold)
    }

    fun setFontNormal() {
        resetTextState(emphasis = false)
        write(EscFontNormal)
    }

    fun setFontSmall() {
        resetTextState(emphasis = false)
        write(EscFontSmall)
    }

    /** Writes each byte sequence returned by [EscPos.resetTextState]. */
    private fun resetTextState(emphasis: Boolean) {
        EscPos.resetTextState(emphasis = emphasis).forEach { write(it) }
    }

    /** Applies the configured order-line font size. */
    fun setFontOrderLines() {
        // Whether the reset keeps emphasis depends on the chosen font bytes, as judged by
        // EscPos.hasEmphasis.
        val font = EscPos.orderLineFont(OrderLinesFontSize)
        resetTextState(emphasis = EscPos.hasEmphasis(font))
        write(EscFontNormal)
        write(font)
    }

    /**
     * Both raw-write methods hand bytes straight to write, so they get the same routing and error
     * gating.
     */
    fun writeRawESC(code: ByteArray) {
        this.write(code)
    }

    fun writeRawByte(code: ByteArray) {
        this.write(code)
    }

    /**
     * Blocks the calling thread. A value of 0 skips the sleep, and an interrupt ends it early with
     * only a log entry.
     */
    fun delay(ms: Int) {
        if (ms != 0) {
            try {
                Thread.sleep(ms.toLong())
            } catch (e: InterruptedException) {
                Log.e(TAG, "Error in delay", e)
            }
        }
    }

    /**
     * A pixel whose red, green and blue are all above 180 becomes bit 0, and any other pixel
     * becomes 1. Alpha is ignored, so a transparent pixel with dark colour bytes prints as 1. The
     * result is the header followed by the hex rows, turned into bytes. It returns null above 255
     * bytes of width (2040 px) or 255 rows of height.
     */
    fun decodeBitmap(bmp: Bitmap): ByteArray? {
        val bmpWidth = bmp.width
        val bmpHeight = bmp.height
        val list: MutableList<String> = ArrayList()

        var logBs = ""
        // zeroCount is the width modulo 8. For a 100 px width it is 4, so each row gets four '0'
        // characters and grows to 104 bits, or 13 bytes.
        val zeroCount: Int = bmpWidth % 8
        if (zeroCount > 0) {
            for (z in 0 until 8 - zeroCount) {
                logBs = logBs + "0"
            }
        }
        for (i in 0 until bmpHeight) {
            var sb = StringBuilder()
            for (j in 0 until bmpWidth) {
                val pixel = bmp.getPixel(j, i)
                val red = (pixel shr 16) and 0xFF
                val green = (pixel shr 8) and 0xFF
                val blue = pixel and 0xFF
                if (red > 180 && green > 180 && blue > 180) {
                    sb.append("0")
                } else {
                    sb.append("1")
                }
            }
            if (zeroCount > 0) {
                sb.append(logBs)
            }
            list.add(sb.toString())
        }
        val bmpHexList = binaryListToHexStringList(list)

        // Width in bytes, rounded up: 100 px gives 13, which is hex "d", padded to "0d" and
        // followed by "00".
        var widthHexString = Integer.toHexString(if (zeroCount == 0) bmpWidth / 8 else bmpWidth / 8 + 1)
        if (widthHexString.length > 2) {
            Log.d("decodeBitmap error", "width is too large " + bmpWidth + "x" + bmpHeight)
            return null
        } else if (widthHexString.length == 1) {
            widthHexString = "0$widthHexString"
        }
        widthHexString = "${widthHexString}00"

        // Height is encoded the same way: 200 rows give "c8" and then "c800".
        var heightHexString = Integer.toHexString(bmpHeight)
        if (heightHexString.length > 2) {
            Log.d("decodeBitmap error", "height is too large " + bmpWidth + "x" + bmpHeight)
            return null
        } else if (heightHexString.length == 1) {
            heightHexString = "0$heightHexString"
        }
        heightHexString = "${heightHexString}00"

        val commandList: MutableList<String> = ArrayList()
        // The header is kept as hex text so that hexList2Byte decodes it together with the rows in
        // a single concatenation.
        commandList.add("1D763000$widthHexString$heightHexString")
        commandList.addAll(bmpHexList)

        return hexList2Byte(commandList)
    }

    /**
     * Applies the same per-channel threshold of 180 as decodeBitmap. Pixels above it get one fixed
     * colour and the rest get 0, which is black once stored in an RGB_565 bitmap of the same size.
     * The input bitmap is only read.
     */
    fun convertToBlackWhite(bmp: Bitmap): Bitmap {
        val width = bmp.width
        val height = bmp.height
        val pixels = IntArray(width * height)

        bmp.getPixels(pixels, 0, width, 0, 0, width, height)

        for (i in 0 until height) {
            for (j in 0 until width) {
                val grey = pixels[width * i + j]
                val red = (grey and 0x00FF0000) shr 16
                val green = (grey and 0x0000FF00) shr 8
                val blue = grey and 0x000000FF
                pixels[width * i + j] = if (red > 180 && green > 180 && blue > 180) {
                    -0x10102
                } else {
                    0
                }
            }
        }

        val newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        newBmp.setPixels(pixels, 0, width, 0, 0, width, height)

        Log.d("log", "width=" + width + "\r\n")
        Log.d("log", "height=" + height + "\r\n")

        return newBmp
    }

}
