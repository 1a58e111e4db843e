/*
 * Stand-in for the USB serial library's port: a plain bulk-endpoint serial port on interface 0.
 * Line parameters are accepted as given, since the stand-in board needs no control transfers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    public static final int STOPBITS_1 = 1, PARITY_NONE = 0;
    final UsbDevice device; UsbDeviceConnection connection; UsbEndpoint in, out; UsbRequest request;
    UsbSerialPort(UsbDevice device) { this.device = device; }
    public void open(UsbDeviceConnection connection) throws IOException {
        if (connection == null) throw new IOException("no connection");
        this.connection = connection;
        for (int i = 0; i < device.getInterfaceCount(); i++) { UsbInterface face = device.getInterface(i); connection.claimInterface(face, true);
            for (int e = 0; e < face.getEndpointCount(); e++) { UsbEndpoint point = face.getEndpoint(e); if (point.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue; if (point.getDirection() == UsbConstants.USB_DIR_IN) in = point; else out = point; } }
        request = new UsbRequest(); request.initialize(connection, in);
    }
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException { if (connection == null) throw new IOException("not open"); }
    public void write(byte[] data, int timeout) throws IOException {
        if (connection == null) throw new IOException("not open");
        if (connection.bulkTransfer(out, data, data.length, timeout) < 0) throw new IOException("write failed");
    }
    /**
     * Waits up to timeout ms for one transfer; returns the bytes read, 0 on timeout. Each transfer
     * asks for one byte, since a request completes only once its buffer is full.
     */
    public int read(byte[] buffer, int timeout) throws IOException {
        if (connection == null) throw new IOException("not open");
        ByteBuffer data = ByteBuffer.wrap(buffer, 0, 1); if (!request.queue(data)) throw new IOException("queue failed");
        try { connection.requestWait(timeout); } catch (java.util.concurrent.TimeoutException e) { request.cancel(); return 0; }
        return data.position();
    }
    public void close() throws IOException { if (connection == null) throw new IOException("not open"); request.close(); connection.close(); connection = null; }
}
