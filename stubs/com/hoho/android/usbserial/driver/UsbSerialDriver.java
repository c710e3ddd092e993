// Stands in for usb-serial-for-android's UsbSerialDriver (JitPack only, not on Maven Central):
// a USB serial adapter with its single port.
package com.hoho.android.usbserial.driver;

public abstract class UsbSerialDriver {
    private final UsbSerialPort port;

    protected UsbSerialDriver(UsbSerialPort port) {
        this.port = port;
    }

    public int getPortCount() {
        return 1;
    }

    public UsbSerialPort getPort(int index) {
        return port;
    }
}
