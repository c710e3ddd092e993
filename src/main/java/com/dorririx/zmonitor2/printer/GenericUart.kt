package com.dorririx.zmonitor2.printer

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.TextView
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/*
 * GenericUart class
 *
 * A single class to open/close, config, write,
 * and read from a UART port/device.
 */


class GenericUart {


    companion object {
        private const val TAG = "GenericUart"

        @JvmField
        var UART_DEVICE_PREFIX: String = "/dev/ttyS"
    }

    var uart_device_node: File? = null
    var out: BufferedOutputStream? = null
    private var mDisplayView: TextView? = null
    private var uart_reader: UartReader? = null
    private var displayHandler: Handler? = null
    private var uart_input: InputStream? = null


    /*
   * Method:       listPorts
   * Description:  Returns a list of files in :/dev/'UART_DEVICE_PREFIX'*
   * Passed:       nothing
   * Returns:      array of ports
   */
    fun listPorts(): ArrayList<String> {
        val ports = ArrayList<String>()
        // The "?" is only a slot that is filled in before exec.
        val command = arrayOf("/system/bin/sh", "-c", "?")

        try {
            command[2] = "ls $UART_DEVICE_PREFIX*"
            log(command[2])
            val process = Runtime.getRuntime().exec(command)
            // The shell must exit before the output is read, so the list holds every match ls
            // printed.
            process.waitFor()

            val stdInput = BufferedReader(InputStreamReader(process.inputStream))
            val stdError = BufferedReader(InputStreamReader(process.errorStream))

            var s: String?
            while (stdInput.readLine()
                    .also { s = it } != null
            ) {
                // ls prints one full path per line, one line per matched node.
                ports.add(s!!)        //  /dev/ttyS0 ...
            }

        } catch (e: InterruptedException) {
            log("InterruptedException:" + e.message)
        } catch (ie: IOException) {
            log("IOException:" + ie.message)
        }

        // sort list of ports
        ports.sortWith { lhs: String, rhs: String -> lhs.compareTo(rhs) }
        // This is a plain string sort, so "/dev/ttyS10" comes before "/dev/ttyS2". After an
        // exception the list holds only what was read so far, and it may be empty.
        return ports
    }


    /*
     * Method:       config GPIO port
     * Description:  Execute 'stty' command with parms and open device node.
     * Passed:       baud rate, number of bits, stop bits
     * Returns:      false if error
     */
    fun config(uart_number: Int, baud: Int, dataBits: Int, stopBits: Int): Boolean {
        log("set baud=" + baud + ", data bits=" + dataBits + ", stop bits=" + stopBits)
        val command = arrayOf("/system/bin/sh", "-c", "?")

        try {
            var cmdx = "busybox stty -F $UART_DEVICE_PREFIX$uart_number $baud cs$dataBits"
            // A stopBits of 0 or less adds no flag, so the port keeps its current stop-bit
            // setting.
            if (stopBits >= 2) cmdx += " cstopb"
            else if (stopBits == 1) cmdx += " -cstopb"
            log(cmdx)
            command[2] = cmdx
            // The stty exit status is not checked. false comes only from an exception, for example
            // when the device node cannot be opened.
            Runtime.getRuntime().exec(command).waitFor()

            // open device
            uart_device_node = File("$UART_DEVICE_PREFIX$uart_number")
            out = BufferedOutputStream(FileOutputStream(uart_device_node))

        } catch (e: InterruptedException) {
            log("InterruptedException:" + e.message)
            out = null
            return false
        } catch (ie: IOException) {
            log("IOException:" + ie.message)
            out = null
            return false
        }
        return true
    }

    /*
     * Method:       config USB port
     * Description:  Execute 'stty' command with parms and open device node.
     * Passed:       port eg:"/dev/ttyUSB0/", baud rate, number of bits, stop bits
     * Returns:      false if error
     */
    fun config(ttyport: String, baud: Int, dataBits: Int, stopBits: Int): Boolean {
        log("set baud=" + baud + ", data bits=" + dataBits + ", stop bits=" + stopBits)
        val command = arrayOf("/system/bin/sh", "-c", "?")

        try {
            // quote the port so the shell sees it as a single word
            val quotedPort = "'" + ttyport.replace("'", "'\\''") + "'"
            var cmdx = "busybox stty -F $quotedPort $baud cs$dataBits"
            if (stopBits >= 2) cmdx += " cstopb"
            else if (stopBits == 1) cmdx += " -cstopb"
            log(cmdx)
            command[2] = cmdx
            Runtime.getRuntime().exec(command).waitFor()

            // open device
            uart_device_node = File(ttyport)
            // This opens the node given by the caller directly, without UART_DEVICE_PREFIX.
            out = BufferedOutputStream(FileOutputStream(uart_device_node))

        } catch (e: InterruptedException) {
            log("InterruptedException:" + e.message)
            out = null
            return false
        } catch (ie: IOException) {
            log("IOException:" + ie.message)
            out = null
            return false
        }
        return true
    }

    /*
 * Method:       write
 * Description:  write a ByteArray to UART device.
 * Passed:       a String (converted internally to a ByteArray)
 * returns:      true if success
 */
    fun write(text: String): Boolean {
        try {
            // When no port is open this writes nothing and still returns true.
            out?.apply {
                val bytes = text.toByteArray(Charsets.UTF_8)
                write(bytes, 0, bytes.size)
                // Flushing on every call sends the bytes to the device now, instead of leaving
                // them in the buffer until close.
                flush()
            }
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
            return false
        }
        return true
    }

/*
 * Method:       write
 * Description:  write a ByteArray to UART device
 * Passed:       the ByteArray
 * returns:      true if success
 */
    fun write(theByteArray: ByteArray): Boolean {
        try {
            out?.apply {
                write(theByteArray, 0, theByteArray.size)
                flush()
            }
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
            return false
        }
        return true
    }


/*
 * Method:       close
 * Description:  close the GPIO device and set 'out' to null.
 * Passed:       nothing
 * Returns:      false if error
 */
    fun close(): Boolean {
        stopReader()
        try {
            out?.close()
            // If close throws, out stays set and false is returned.
            out = null
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
            return false
        }
        return true
    }


    private fun stopReader() {
        try {
            uart_input?.close()
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
        }
        uart_input = null
        uart_reader = null
    }


// -------- thread to read input port -----------
    inner class UartReader(private val inputStream: InputStream) :
        Thread() {

        /**
         * Runs on its own thread until the stream ends or fails. Each line is sent to the
         * main-looper handler, because the TextView may only be touched on the main thread.
         */
        override fun run() {
            try {
                val reader = BufferedReader(InputStreamReader(inputStream))

                var dataFromSerialInput: String?
                while (reader.readLine().also { dataFromSerialInput = it } != null) {
                    log("UART input> $dataFromSerialInput")

                    val msg = Message()
                    msg.what = 1
                    msg.obj = "Receive:>$dataFromSerialInput"
                    // If no handler has been set yet, the line only reaches logcat through log.
                    displayHandler?.sendMessage(msg)

                }
            } catch (e: IOException) {
                log("IOException:" + e.message)
                Log.e(TAG, "Error reading from UART input stream", e)

            } finally {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    Log.e(TAG, "Error closing UART input stream", e)
                }
            }
        }
    }


    /*
   * Method:       showInputOnView
   * Description:  Show (display) input from UART.
   * Passed;       name, or link to TextView.
   * Returns:      nothing
   */
    fun showInputOnView(v: TextView) {
        log("GenericUart::showInputOnView, view=$v")
        // The handler is created before the reader starts, so the first received lines are not
        // dropped by displayHandler?.sendMessage.
        mDisplayView = v

        //  handler.obj has String, append the string to  mDisplayView and display.
        //	this will be run in main thread.
        val mainLooper = Looper.getMainLooper()  //returns the UI Looper for this application

        // anonymous class extends Handler
        displayHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                if (mDisplayView != null) {
                    val msgtext = msg.obj as String
                    // Every message, including log text, is appended as a new line. The text grows
                    // for as long as input keeps arriving.
                    mDisplayView!!.text = mDisplayView!!.text.toString() + "\n" + msgtext
                }
            }
        }

        try {
            // Reads from the node set by an earlier config call.
            stopReader()
            val node = uart_device_node
            if (node == null) {
                log("No device node; call config first")
                return
            }
            val uart_istream: InputStream = FileInputStream(node)
            uart_input = uart_istream
            uart_reader = UartReader(uart_istream)
            uart_reader?.start()
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
        }
    }


    /*
    * Method:       showInputOnView
    * Description:  Show (display) input from UART.
    * Passed;       port, and name, or link to TextView.
    * Returns:      nothing
    */
    fun showInputOnView(ttyport: String, v: TextView) {
        log("GenericUart::showInputOnView, view=$v")
        mDisplayView = v

        //  handler.obj has String, append the string to  mDisplayView and display.
        //	this will be run in main thread.
        val mainLooper = Looper.getMainLooper()  //returns the UI Looper for this application

        // anonymous class extends Handler
        displayHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                if (mDisplayView != null) {
                    val msgtext = msg.obj as String
                    mDisplayView!!.text = mDisplayView!!.text.toString() + "\n" + msgtext
                }
            }
        }

        // This reads from ttyport directly and does not use uart_device_node, so config is not
        // needed first.
        val deviceNode = File(ttyport)

        try {
            stopReader()
            val uart_istream: InputStream = FileInputStream(deviceNode)
            uart_input = uart_istream
            uart_reader = UartReader(uart_istream)
            uart_reader?.start()
        } catch (ie: IOException) {
            log("IOException: " + ie.message)
        }
    }



    /*
     * Method:       log
     * Description:  Writes to logcat and msg to handler which places on display
     * Passed:       message
     * Returns:      nothing
     */
    fun log(msg: String) {
        Log.w("log", msg)

        // handler.obj has String, append the string to  mDisplayView.
        //	this will be run in main thread.
        val msgobj = Message() // create Message object
        msgobj.what = 1        //msg.what is needed
        msgobj.obj = msg
        // Safe to call from the reader thread, since the handler posts to the main looper. Before
        // showInputOnView the message goes only to logcat.
        displayHandler?.sendMessage(msgobj)
    }

}
