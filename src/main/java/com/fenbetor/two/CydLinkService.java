/*
 * Keeps a USB serial link to a CYD board and runs it as a foreground service. It finds the first
 * adapter with vendor ID 0x1A86 or 0x10C4, requests permission, and opens the adapter at 115200
 * 8N1. Incoming bytes are split into newline-terminated lines. Each line that parses as a JSON
 * object is stamped and passed to listeners on the main thread in batches. A tick that repeats
 * every 2 seconds on the worker thread opens the port, detects detaches and enforces a 20-second
 * silence timeout. Port, connection, buffer and generation change on the worker handler. The
 * generation counter makes callbacks from a closed serial manager do nothing.
 */
package com.fenbetor.two;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class CydLinkService extends Service {
    /**
     * Callbacks arrive on the main thread: onLines with a batch of normalized JSON strings, and
     * onLinkState with the live flag and the status label.
     */
    interface Listener { void onLines(List<String> lines); void onLinkState(boolean live, String state); }

    static final String TAG = "MillieCydLink";
    static final String CHANNEL = "cyd_link";
    static final String STOP = "com.fenbetor.civops2.STOP_LINK";
    static final String PERMISSION = "com.fenbetor.civops2.USB_PERMISSION";
    final Handler main = new Handler(Looper.getMainLooper());
    final HashSet<Listener> listeners = new HashSet<>();
    /**
     * Holds the newest normalized wifi or ble frame for each "type|MAC" key, in update order, so
     * the oldest entry is evicted past 300; new listeners get it replayed.
     */
    final LinkedHashMap<String, String> latest = new LinkedHashMap<>();
    /**
     * Frames waiting for the next flush; the worker adds and the main thread drains, so every
     * access synchronizes on this list.
     */
    final ArrayList<String> pending = new ArrayList<>();
    /**
     * Bytes of the current partial line, kept across read calls until a newline arrives.
     */
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    HandlerThread thread;
    Handler worker;
    UsbManager usb;
    PowerManager.WakeLock cpu;
    UsbDeviceConnection connection;
    UsbSerialPort port;
    SerialInputOutputManager serial;
    String deviceName = "", state = "CYD disconnected";
    /**
     * Random for each service instance, so the _sampleId value "session:n" stays distinct even
     * though received starts again at zero.
     */
    final String sampleSession = UUID.randomUUID().toString();
    /**
     * overflow marks a line that grew past the cap and must be dropped whole; flushQueued ensures
     * that only one flush is posted at a time.
     */
    boolean live, enabled, permissionPending, permissionDenied, overflow, flushQueued;
    /**
     * lastData and openedAt are elapsedRealtime milliseconds; received counts accepted frames;
     * reconnects counts successful opens.
     */
    long lastData, openedAt, received, reconnects;
    /**
     * Incremented on every open and close; serial callbacks capture the value at open and are
     * ignored once it differs.
     */
    int generation;

    public void onCreate() {
        super.onCreate();
        usb = (UsbManager) getSystemService(USB_SERVICE);
        cpu = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MILLIE:CYD");
        // Not reference-counted, so the single release in closePort frees the lock whatever the
        // number of acquires.
        cpu.setReferenceCounted(false);
        thread = new HandlerThread("MILLIE USB");
        thread.start();
        worker = new Handler(thread.getLooper());
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "CYD connection", NotificationManager.IMPORTANCE_LOW));
        IntentFilter permission = new IntentFilter(PERMISSION);
        IntentFilter device = new IntentFilter();
        device.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        device.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On API 33 and above both receivers are registered as not exported; older releases use
        // the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, permission, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(deviceReceiver, device, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(permissionReceiver, permission);
            registerReceiver(deviceReceiver, device);
        }
    }

    public int onStartCommand(Intent intent, int flags, int id) {
        // The Disconnect action lands here; cleanup is posted so it runs after any tick already
        // queued, and START_NOT_STICKY keeps the system from restarting the service.
        if (intent != null && STOP.equals(intent.getAction())) {
            worker.post(() -> {
                enabled = false;
                worker.removeCallbacks(tick);
                closePort();
                setState(false, "CYD disconnected");
            });
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other start, including a null intent after a sticky restart, enters the foreground,
        // clears an earlier permission denial so the user is prompted again, and runs the tick at
        // once.
        Notification notification = notification(live ? state : "Connecting CYD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(20, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(20, notification);
        worker.post(() -> {
            enabled = true;
            permissionDenied = false;
            // Removing callbacks before posting keeps a single tick chain alive when start
            // commands repeat.
            worker.removeCallbacks(tick);
            worker.post(tick);
        });
        return START_STICKY;
    }

    /**
     * Builds the ongoing notification with ID 20 that setState reuses; tapping it opens
     * MainActivity, and Disconnect sends STOP back to this service.
     */
    Notification notification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, CydLinkService.class).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_millie_status)
            .setContentTitle("MILLIE · CYD")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(null, "Disconnect", disconnect).build())
            .build();
    }

    /**
     * The binder only hands back this instance, so clients call register, unregister and send
     * directly in the same process.
     */
    public IBinder onBind(Intent intent) { return new LocalBinder(); }
    final class LocalBinder extends Binder { CydLinkService service() { return CydLinkService.this; } }

    /**
     * The listener is added at once; the snapshot of latest, live and state is taken on the
     * worker, where they are written, and delivery is skipped if the listener was removed in the
     * meantime.
     */
    void register(Listener listener) {
        listeners.add(listener);
        worker.post(() -> { ArrayList<String> recent = new ArrayList<>(latest.values()); boolean current = live; String label = state; main.post(() -> { if (listeners.contains(listener)) { listener.onLines(recent); listener.onLinkState(current, label); } }); });
    }
    void unregister(Listener listener) { listeners.remove(listener); }
    /**
     * Appends a newline and writes UTF-8 with a 1000 ms timeout; the line is dropped while no port
     * is open, and a write error triggers a reconnect.
     */
    void send(String line) { worker.post(() -> { if (port == null) return; try { port.write((line + "\n").getBytes(StandardCharsets.UTF_8), 1000); } catch (Exception e) { failed("write: " + e.getMessage()); } }); }

    final Runnable tick = new Runnable() {
        public void run() {
            // When a port is open, the tick checks that the device is still listed and that a
            // valid frame arrived within 20 s of the later of the last frame and the open.
            // Example: with an open at 100000 and no frames, the first tick after 120000 fails.
            // Any exception is routed to failed.
            if (!enabled) return;
            try {
                if (port == null) tryOpen();
                else if (!usb.getDeviceList().containsKey(deviceName)) failed("USB detached");
                else if (SystemClock.elapsedRealtime() - Math.max(lastData, openedAt) > 20_000) failed("CYD stream timed out");
            } catch (Exception e) { failed(e.getClass().getSimpleName() + ": " + e.getMessage()); }
            // failed leaves enabled unchanged, so the chain keeps retrying every 2 s.
            if (enabled) worker.postDelayed(this, 2_000);
        }
    };

    /**
     * Takes the first matching driver and always uses its port 0.
     */
    void tryOpen() {
        UsbSerialDriver driver = null;
        for (UsbSerialDriver candidate : UsbSerialProber.getDefaultProber().findAllDrivers(usb)) {
            int vendor = candidate.getDevice().getVendorId();
            if (vendor == 0x1A86 || vendor == 0x10C4) { driver = candidate; break; }
        }
        if (driver == null) { setState(false, "Waiting for CYD USB"); return; }
        UsbDevice device = driver.getDevice();
        if (!usb.hasPermission(device)) {
            // The request is made once; permissionPending or permissionDenied is cleared only by
            // the reply, an attach or detach, or a start command, so the dialog is not raised on
            // every tick.
            if (!permissionPending && !permissionDenied) {
                permissionPending = true;
                // FLAG_MUTABLE lets the system add the grant extras to the broadcast, and
                // setPackage keeps the broadcast inside this app.
                PendingIntent grant = PendingIntent.getBroadcast(this, 0, new Intent(PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                usb.requestPermission(device, grant);
                setState(false, "USB permission required");
            }
            return;
        }
        permissionPending = false;
        connection = usb.openDevice(device);
        // Throwing lets the tick's catch turn this into failed and a retry.
        if (connection == null) throw new IllegalStateException("USB open failed");
        port = driver.getPorts().get(0);
        try {
            port.open(connection);
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (Exception e) {
            // Releases the connection opened above before the error propagates.
            closePort();
            throw new IllegalStateException(e);
        }
        deviceName = device.getDeviceName();
        // The wake lock is held only while a port is open; closePort releases it.
        if (!cpu.isHeld()) cpu.acquire();
        buffer.reset();
        overflow = false;
        lastData = 0;
        openedAt = SystemClock.elapsedRealtime();
        int token = ++generation;
        serial = new SerialInputOutputManager(port, new SerialInputOutputManager.Listener() {
            // The bytes are cloned before switching threads so that the worker reads a stable
            // copy; the token check drops data from an older open.
            public void onNewData(byte[] data) { byte[] copy = data.clone(); worker.post(() -> { if (token == generation) read(copy); }); }
            public void onRunError(Exception e) { worker.post(() -> { if (token == generation) failed("serial: " + e.getMessage()); }); }
        });
        serial.setReadTimeout(1000);
        serial.start();
        reconnects++;
        setState(false, "CYD serial connected");
        Log.i(TAG, "OPEN generation=" + generation + " opens=" + reconnects + " device=" + deviceName);
    }

    /**
     * A CR is skipped, and an LF ends the line. Example: {"t":"x"}\r\n buffers 9 bytes and accepts
     * them at the LF. Empty lines are ignored. Once a line reaches 32768 bytes, the rest of that
     * line is discarded, and the next line starts clean.
     */
    void read(byte[] data) {
        for (byte b : data) {
            if (b == '\n') {
                if (!overflow && buffer.size() > 0) accept(new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim());
                buffer.reset(); overflow = false;
            } else if (b != '\r') {
                if (buffer.size() < 32_768 && !overflow) buffer.write(b); else overflow = true;
            }
        }
    }

    /**
     * Only lines that parse as a JSON object refresh lastData, so non-JSON noise does not keep the
     * link from timing out. Each accepted frame gets source, receive time and a per-session order.
     */
    void accept(String line) {
        try {
            JSONObject frame = new JSONObject(line);
            lastData = SystemClock.elapsedRealtime();
            received++;
            frame.put("_source", "CYD");
            frame.put("_receivedAt", System.currentTimeMillis());
            frame.put("_sampleSession", sampleSession);
            frame.put("_sampleOrder", received);
            frame.put("_sampleId", sampleSession + ":" + received);
            String normalized = frame.toString();
            String type = frame.optString("t");
            if (type.equals("wifi") || type.equals("ble")) {
                // A MAC that fails to normalize gives an empty address, so all such frames share
                // the single "type|" slot.
                String key = type + "|" + ObservationState.address(frame.optString("mac"));
                // Removing before putting moves the key to the end, so eviction drops the entry
                // that went longest without an update.
                latest.remove(key);
                latest.put(key, normalized);
                while (latest.size() > 300) latest.remove(latest.keySet().iterator().next());
            }
            // The first valid frame after an open switches the link to live.
            if (!live) setState(true, "CYD receiving");
            synchronized (pending) {
                pending.add(normalized);
                // Beyond 2000 waiting frames the oldest is dropped.
                if (pending.size() > 2_000) pending.remove(0);
                // The 100 ms delay batches frames into one listener call.
                if (!flushQueued) { flushQueued = true; main.postDelayed(flush, 100); }
            }
        } catch (Exception ignored) { Log.w(TAG, "Malformed serial line discarded"); }
    }

    /**
     * The lines are swapped out under the lock and delivered outside it; listeners are copied so
     * that a callback can unregister itself.
     */
    final Runnable flush = () -> {
        ArrayList<String> lines;
        synchronized (pending) { lines = new ArrayList<>(pending); pending.clear(); flushQueued = false; }
        for (Listener listener : new ArrayList<>(listeners)) listener.onLines(lines);
    };

    /**
     * Leaves enabled set, so the next tick tries to reopen.
     */
    void failed(String reason) {
        closePort();
        setState(false, "CYD reconnecting · " + reason);
        Log.w(TAG, "RECONNECT " + reason + " lines=" + received);
    }

    void closePort() {
        // The generation is incremented first so that callbacks already queued from the old
        // manager are ignored; every later step checks for null, so this also works when nothing
        // is open.
        generation++;
        SerialInputOutputManager stream = serial; serial = null;
        UsbSerialPort current = port; port = null;
        if (stream != null) stream.stop();
        if (current != null) try { current.close(); } catch (Exception ignored) {}
        try { if (connection != null) connection.close(); } catch (Exception ignored) {}
        connection = null;
        if (cpu.isHeld()) cpu.release();
        deviceName = "";
        buffer.reset();
    }

    void setState(boolean connected, String label) {
        // An unchanged state produces no log, notification or callback.
        if (live == connected && state.equals(label)) return;
        live = connected; state = label;
        Log.i(TAG, "STATE " + label);
        // The notification is updated only while enabled, so a stopping service does not post it
        // again.
        if (enabled) getSystemService(NotificationManager.class).notify(20, notification(label));
        main.post(() -> { for (Listener listener : new ArrayList<>(listeners)) listener.onLinkState(connected, label); });
    }

    final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            worker.post(() -> {
                permissionPending = false;
                // A missing extra counts as denied, and a denial blocks further prompts until a
                // start command or a USB attach or detach.
                permissionDenied = !intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionDenied) setState(false, "USB permission denied");
                else if (enabled) { worker.removeCallbacks(tick); worker.post(tick); }
            });
        }
    };

    final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            worker.post(() -> {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    permissionPending = false; permissionDenied = false;
                    // Only a detach of the open device forces a failure; any attach or detach
                    // clears the permission flags.
                    if (device != null && device.getDeviceName().equals(deviceName)) failed("USB detached");
                } else if (enabled) { permissionDenied = false; worker.removeCallbacks(tick); worker.post(tick); }
            });
        }
    };

    public void onDestroy() {
        try { unregisterReceiver(permissionReceiver); unregisterReceiver(deviceReceiver); } catch (Exception ignored) {}
        // Cleanup runs on the worker after queued ticks and reads are removed, then the thread
        // quits; listeners and main-thread posts are cleared so nothing is delivered after
        // destroy.
        worker.post(() -> { enabled = false; worker.removeCallbacksAndMessages(null); closePort(); thread.quitSafely(); });
        listeners.clear(); main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
