// Stands in for usb-serial-for-android's Cp21xxSerialDriver (JitPack only, not on Maven Central):
// Silicon Labs CP210x adapters, set up with the CP210x vendor requests.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class Cp21xxSerialDriver extends UsbSerialDriver {
    public Cp21xxSerialDriver(UsbDevice device) {
        super(new UsbSerialPort(device) {
            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
                control(0x41, 0x00, 1, 0, null);
                control(0x41, 0x1E, 0, 0, baud);
                control(0x41, 0x03, stopCode(stopBits) | (parity << 4) | (dataBits << 8), 0, null);
            }
        });
    }
}
