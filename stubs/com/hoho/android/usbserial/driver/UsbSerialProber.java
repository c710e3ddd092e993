// Stands in for usb-serial-for-android's UsbSerialProber (JitPack only, not on Maven Central):
// picks a driver for each attached device by its chip vendor, or CDC-ACM by its interface class.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static List<UsbSerialDriver> findAllDevices(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            switch (device.getVendorId()) {
                case 0x0403: drivers.add(new FtdiSerialDriver(device)); break;
                case 0x10C4: drivers.add(new Cp21xxSerialDriver(device)); break;
                case 0x067B: drivers.add(new ProlificSerialDriver(device)); break;
                default:
                    for (int i = 0; i < device.getInterfaceCount(); i++)
                        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                            drivers.add(new CdcAcmSerialDriver(device));
                            break;
                        }
            }
        }
        return drivers;
    }
}
