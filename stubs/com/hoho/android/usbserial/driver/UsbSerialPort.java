// Stands in for usb-serial-for-android's UsbSerialPort (JitPack only, not on Maven Central):
// one serial port of a USB adapter, written over its bulk OUT endpoint with android.hardware.usb.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.security.AccessControlException;

public abstract class UsbSerialPort {
    private static final int TIMEOUT = 5000;
    protected final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbEndpoint out;

    protected UsbSerialPort(UsbDevice device) {
        this.device = device;
    }

    /** Line settings; stopBits 1, 2 or 3 (= 1.5), parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * This stub's open takes the UsbManager, checks permission and opens the device itself, unlike
     * the library's, which takes a UsbDeviceConnection the caller has already opened.
     */
    public void open(UsbManager manager) throws IOException {
        if (!manager.hasPermission(device)) throw new AccessControlException("No USB permission for " + device.getDeviceName());
        connection = manager.openDevice(device);
        if (connection == null) throw new IOException("Cannot open " + device.getDeviceName());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            connection.claimInterface(device.getInterface(i), true);
            for (int e = 0; e < device.getInterface(i).getEndpointCount(); e++) {
                UsbEndpoint ep = device.getInterface(i).getEndpoint(e);
                if (out == null && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
            }
        }
        if (out == null) {
            close();
            throw new IOException("No bulk OUT endpoint on " + device.getDeviceName());
        }
    }

    public boolean isOpen() {
        return connection != null;
    }

    /**
     * The library's write takes a timeout argument; this stub's takes none and gives each bulk
     * transfer a fixed 5-second timeout.
     */
    public void write(byte[] src) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        for (int done = 0; done < src.length; ) {
            int n = connection.bulkTransfer(out, src, done, src.length - done, TIMEOUT);
            if (n < 0) throw new IOException("USB write failed after " + done + " of " + src.length + " bytes");
            done += n;
        }
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("Port not open");
        for (int i = 0; i < device.getInterfaceCount(); i++) connection.releaseInterface(device.getInterface(i));
        connection.close();
        connection = null;
        out = null;
    }

    /** Sends a control request; data, when not null, is its OUT data stage. */
    protected void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        if (connection == null) throw new IOException("Port not open");
        int len = data == null ? 0 : data.length;
        if (connection.controlTransfer(requestType, request, value, index, data, len, TIMEOUT) < 0)
            throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
    }

    /** Stop bits as the chips encode them: 0 = 1, 1 = 1.5, 2 = 2. */
    protected static int stopCode(int stopBits) {
        return stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
    }

    /** CDC SET_LINE_CODING, understood by CDC-ACM and Prolific adapters. */
    protected void setLineCoding(int index, int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopCode(stopBits), (byte) parity, (byte) dataBits};
        control(0x21, 0x20, 0, index, coding);
    }
}
