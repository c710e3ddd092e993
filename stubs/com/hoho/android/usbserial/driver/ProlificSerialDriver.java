// Stands in for usb-serial-for-android's ProlificSerialDriver (JitPack only, not on Maven Central):
// Prolific PL2303 adapters, set up with the CDC line-coding request they accept.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class ProlificSerialDriver extends UsbSerialDriver {
    public ProlificSerialDriver(UsbDevice device) {
        super(new UsbSerialPort(device) {
            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                setLineCoding(0, baudRate, dataBits, stopBits, parity);
            }
        });
    }
}
