/*
 * Stand-in for the USB serial library's driver: one device with a single serial port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {
    final UsbDevice device; final List<UsbSerialPort> ports;
    UsbSerialDriver(UsbDevice device) { this.device = device; ports = Collections.singletonList(new UsbSerialPort(device)); }
    public UsbDevice getDevice() { return device; }
    public List<UsbSerialPort> getPorts() { return ports; }
}
