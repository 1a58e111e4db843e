/*
 * Start command. Robolectric hosts the app here, and this class plays the rest of the phone: it
 * attaches a stand-in CYD board on USB (vendor 0x1A86, one bulk IN and one bulk OUT endpoint),
 * binds MainActivity to CydLinkService and hands every service start to the service, as the
 * system would. The board's part is to write the lines of the file named by -Dboard, one JSON
 * frame per line, into the USB connection. Then it prints each tab, the event log, the dumpsys
 * lines and the lines the app wrote back to the board after the LINK page's buttons are tapped.
 *   mvn -q test -Dtest=Start -Dboard=board.jsonl
 */
package com.fenbetor.two;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<CydLinkService> service;
    MainActivity activity;
    int starts;

    /** A USB serial bridge as the board shows it: interface 0 with bulk endpoints 0x82 (IN) and 0x02 (OUT). */
    static UsbDevice board(int vendor) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", 255, 0, 0);
        serial.setEndpoints(new Parcelable[] { new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "CYD", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { serial });
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, 0x7523, 255, 0, 0, "CYD", "USB Serial", "1.0", new UsbConfiguration[] { configuration }, "CYD0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    /** Attaches the board (with or without USB permission), creates the service and starts MainActivity bound to it. */
    MainActivity launch(UsbDevice board, boolean permission) {
        if (board != null) shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(board, permission);
        service = Robolectric.buildService(CydLinkService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CydLinkService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric lists the bind made first in onCreate among the starts; a bind starts nothing.
        shadowOf(app).getNextStartedService();
        run(1_000);
        return activity;
    }

    /** Lets the given time pass on the phone: service starts reach the service, its worker catches up, the clock advances. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(start).startCommand(0, ++starts);
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    /** Waits until the service's worker thread has run everything posted to it so far. */
    void settle() {
        CountDownLatch done = new CountDownLatch(1);
        if (service.get().worker.post(done::countDown)) try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** The board sends the lines; waits (up to 10 s) until the service has taken every JSON object among them. */
    void feed(List<String> lines) throws InterruptedException {
        long expected = service.get().received;
        for (String line : lines) {
            try { new JSONObject(line); expected++; } catch (Exception notJson) {}
            shadowOf(service.get().connection).writeIncomingData((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < 1_000 && service.get().received < expected; i++) { Thread.sleep(10); settle(); }
        run(500);
    }

    /** What the board has received from the app so far. */
    String written() throws Exception {
        if (service.get().connection == null) return "";
        InputStream in = shadowOf(service.get().connection).getOutgoingDataStream();
        byte[] data = new byte[in.available()];
        return new String(data, 0, Math.max(0, in.read(data, 0, data.length)), StandardCharsets.UTF_8);
    }

    /** Taps the view that shows the given text, as a user would, looking in the page before the header and tabs. */
    void tap(String label) {
        View view = find(activity.body, label);
        if (view == null) view = find(activity.root, label);
        if (view == null) throw new IllegalStateException("nothing shows " + label);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        run(300);
    }
    static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }

    /** The screen's text in layout order; a drawn view shows as its name in brackets. */
    static String screen(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString().replace('\n', ' ') + "\n";
        if (!(view instanceof ViewGroup)) return view.getClass().getSimpleName().equals("View") ? "" : "[" + view.getClass().getSimpleName() + "]\n";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(screen(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The app's own lines of `dumpsys activity`, after the framework's. */
    String dump() {
        StringWriter out = new StringWriter();
        activity.dump("", null, new PrintWriter(out), new String[0]);
        return out.toString().replaceAll("(?s).*?(MILLIE_SCAN)", "$1");
    }

    @Test public void start() throws Exception {
        String file = System.getProperty("board", "");
        if (file.isEmpty()) throw new IllegalArgumentException("name the board's file: -Dboard=FILE");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN);
        launch(board(0x1A86), true);
        feed(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        for (String tab : new String[] { "LIVE", "CAMERAS", "TRACKERS", "PUBLIC SAFETY" }) { tap(tab.replace(' ', '\n')); System.out.println("==== " + tab + "\n" + screen(activity.root)); }
        tap("LIVE");
        for (int i = 0; i < activity.body.getChildCount(); i++) if (activity.body.getChildAt(i).isClickable()) { activity.body.getChildAt(i).performClick(); run(300); System.out.println("==== DETAIL (first LIVE card)\n" + screen(activity.root)); break; }
        tap("MORE");
        System.out.println("==== MORE\n" + screen(activity.root));
        tap("CYD LINK");
        for (String button : new String[] { "TOUCH STATUS", "CALIBRATE CYD TOUCH", "BLE MODE", "WIFI MODE", "AUTO MODE" }) tap(button);
        run(500);
        System.out.println("==== MORE > CYD LINK\n" + screen(activity.root));
        System.out.println("==== WRITTEN TO THE BOARD\n" + written());
        tap("MORE"); tap("EVENT LOG");
        System.out.println("==== MORE > EVENT LOG\n" + screen(activity.root));
        System.out.println("==== dumpsys\n" + dump());
    }
}
