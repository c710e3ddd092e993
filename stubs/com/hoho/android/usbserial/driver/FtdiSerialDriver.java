// Stands in for usb-serial-for-android's FtdiSerialDriver (JitPack only, not on Maven Central):
// FTDI adapters, set up with the FTDI vendor requests (reset, baud divisor, data format).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class FtdiSerialDriver extends UsbSerialDriver {
    /** Sub-integer divisor codes for 0/8 .. 7/8 of the 3 MHz base clock divisor. */
    private static final int[] FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};

    public FtdiSerialDriver(UsbDevice device) {
        super(new UsbSerialPort(device) {
            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                int eighths = Math.round(24000000f / baudRate);
                int code = FRACTION_CODE[eighths & 7];
                control(0x40, 0, 0, 0, null);
                control(0x40, 3, (eighths >> 3) | ((code & 3) << 14), code >> 2, null);
                control(0x40, 4, dataBits | (parity << 8) | (stopCode(stopBits) << 11), 0, null);
            }
        });
    }
}
