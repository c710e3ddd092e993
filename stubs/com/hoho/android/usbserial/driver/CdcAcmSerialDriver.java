// Stands in for usb-serial-for-android's CdcAcmSerialDriver (JitPack only, not on Maven Central):
// USB CDC-ACM adapters, set up with SET_LINE_CODING on their communication interface.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class CdcAcmSerialDriver extends UsbSerialDriver {
    public CdcAcmSerialDriver(UsbDevice device) {
        super(new UsbSerialPort(device) {
            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                int control = 0;
                for (int i = 0; i < device.getInterfaceCount(); i++)
                    if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                        control = device.getInterface(i).getId();
                        break;
                    }
                setLineCoding(control, baudRate, dataBits, stopBits, parity);
            }
        });
    }
}
