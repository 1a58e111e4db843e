/*
 * Stand-in for the USB serial library's prober: every attached device whose vendor is one of the
 * USB serial bridges in res/xml/device_filter.xml (0x1A86, 0x10C4) gets a driver.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    public static UsbSerialProber getDefaultProber() { return new UsbSerialProber(); }
    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) if (device.getVendorId() == 0x1A86 || device.getVendorId() == 0x10C4) drivers.add(new UsbSerialDriver(device));
        return drivers;
    }
}
