/*
 * Stand-in for the USB serial library's reader: a thread that reads the port and hands each chunk
 * to the listener until stopped, reporting the first read error.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {
    public interface Listener { void onNewData(byte[] data); void onRunError(Exception e); }
    final UsbSerialPort port; final Listener listener; int readTimeout; volatile boolean running; Thread thread;
    public SerialInputOutputManager(UsbSerialPort port, Listener listener) { this.port = port; this.listener = listener; }
    public void setReadTimeout(int timeout) { readTimeout = timeout; }
    public void start() { running = true; thread = new Thread(this, "SerialInputOutputManager"); thread.setDaemon(true); thread.start(); }
    public void stop() { running = false; if (thread != null) thread.interrupt(); }
    @Override public void run() {
        byte[] buffer = new byte[4096];
        try { while (running) { int n = port.read(buffer, readTimeout); if (n > 0 && running) listener.onNewData(Arrays.copyOf(buffer, n)); } }
        catch (Exception e) { if (running) { running = false; listener.onRunError(e); } }
    }
}
