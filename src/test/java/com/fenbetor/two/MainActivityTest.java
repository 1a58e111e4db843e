/*
 * Runs each job of the app end to end in Robolectric, with Start attaching boards, binding
 * MainActivity to CydLinkService and passing time. Frames reach the app in one of two ways.
 * host.feed sends them over the USB connection and waits until the service has counted them.
 * withRows hands them straight to MainActivity.parse and then redraws. The screen is checked as
 * the flattened text that Start.screen builds. Buttons are therefore found by their exact label,
 * and a tab whose label breaks over two lines is tapped with the newline included.
 */
package com.fenbetor.two;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, through MainActivity and CydLinkService as the start command joins them (see Start). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A Wi-Fi beacon from a prefix that the registry maps to WatchGuard Video. Because it is a
   * beacon, its SSID names the contact, so CAR 12 shows on the cards.
   */
  static final String CAMERA="{\"t\":\"wifi\",\"mac\":\"00:1D:EA:01:02:03\",\"rssi\":-60,\"ftype\":\"beacon\",\"ssid\":\"CAR 12\"}";
  /**
   * A BLE frame with a name and manufacturer data; the classified-pages test expects it on the
   * TRACKERS page.
   */
  static final String RADIO="{\"t\":\"ble\",\"mac\":\"C4:11:22:33:44:55\",\"rssi\":-70,\"name\":\"APX\",\"manufacturer\":\"EC040102\"}";
  final Start host=new Start();
  String screen(){return Start.screen(host.activity.root);}
  String lastLog(){return host.activity.logs.get(host.activity.logs.size()-1);}
  /**
   * Launches with no board, so no link runs. Each line goes straight to parse, skipping the
   * service, and the screen is drawn once after all lines are in.
   */
  MainActivity withRows(String... lines){MainActivity a=host.launch(null,false);for(String line:lines)a.parse(line,false);a.draw();return a;}

  @Test public void startLoadsRegistryDrawsChromeAndBindsService(){
    MainActivity a=host.launch(null,false);
    // Registry keys are bare hex prefixes: six digits for an MA-L block and nine for an MA-S
    // block.
    assertEquals("WatchGuard Video, Inc.",a.oui.get("001DEA")); assertEquals("MA-S",a.ouiTypes.get("8C1F64123"));
    String s=screen();
    // The counters start at zero and are drawn three digits wide.
    for(String shown:new String[]{"MILLIE","WIFI 000   BLE 000   CONTACTS 000","CYD LINK","PHONE SCAN","LIVE","CAMERAS","TRACKERS","PUBLIC SAFETY","MORE"}) assertTrue(shown,s.contains(shown));
    // The activity must hold the very service object that the host bound, so the sends and starts
    // go to the instance the tests inspect.
    assertSame(host.service.get(),a.cydLink);
  }

  @Test public void attachedBoardStartsForegroundLinkAndFramesBecomeContacts() throws Exception{
    MainActivity a=host.launch(Start.board(0x1A86),true);
    Notification n=shadowOf(host.service.get()).getLastForegroundNotification();
    // While a board is attached, the service must be in the foreground with notification id 20,
    // which the disconnect test looks up by that id.
    assertEquals(20,shadowOf(host.service.get()).getLastForegroundNotificationId());
    assertEquals("cyd_link",n.getChannelId()); assertEquals("com.fenbetor.two:drawable/ic_millie_status",host.app.getResources().getResourceName(n.getSmallIcon().getResId()));
    host.feed(List.of(CAMERA));
    // The contact built from a USB frame carries source CYD, which the service adds to each frame.
    assertEquals("CYD",a.snapshot().get(0).source);
    assertEquals("● CYD",a.link.getText().toString());
    assertEquals("CYD receiving",host.service.get().state);
  }

  @Test public void linkStartsFromButtonAndFromAttachIntent(){
    MainActivity a=host.launch(null,false);
    // With no board, launch starts nothing; only the bind happened.
    assertEquals(0,host.starts);
    host.tap("CYD LINK");
    assertEquals(1,host.starts); assertEquals("Waiting for CYD USB",host.service.get().state);
    // The board arrives after launch with a different vendor id. The attach intent is what makes
    // MainActivity start the service a second time, and this time a port opens.
    shadowOf(a.usb).addOrUpdateUsbDevice(Start.board(0x10C4),true);
    a.onNewIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)); host.run(300);
    assertEquals(2,host.starts); assertNotNull(host.service.get().port);
    assertTrue(a.logs.toString().contains("CYD serial connected"));
  }

  @Test public void notificationDisconnectClosesPortAndStopsService() throws Exception{
    host.launch(Start.board(0x1A86),true);
    Notification n=shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(20);
    assertEquals("Disconnect",n.actions[0].title.toString());
    // Firing the notification's first action is the user's disconnect. The port must close and the
    // service must stop itself.
    n.actions[0].actionIntent.send(); host.run(300);
    assertNull(host.service.get().port); assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    assertEquals("CYD disconnected",host.service.get().state);
  }

  @Test public void phoneScanTurnsWifiAndBleResultsIntoPhoneContacts(){
    // Both permissions are granted before launch, so phone Wi-Fi and BLE scanning are active at
    // once.
    shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.BLUETOOTH_SCAN);
    MainActivity a=host.launch(null,false);
    assertTrue(a.phoneActive&&a.phoneBleActive);
    // The BSSID is lower case, but the row key below is upper case. A frequency of 2437 MHz must
    // be recorded as channel 6.
    ScanResult w=new ScanResult(); w.BSSID="00:1d:ea:0a:0b:0c"; w.SSID="CAR 7"; w.level=-50; w.frequency=2437; w.capabilities="[ESS]";
    shadowOf(a.wifiManager).setScanResults(List.of(w));
    host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // This result has no scan record at all; it must still make a contact.
    a.bleCallback.onScanResult(1,new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:11:22:33:44:55"),null,-70,SystemClock.elapsedRealtimeNanos()));
    // an advertisement whose fields don't parse still gives a contact
    a.bleCallback.onScanResult(1,new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:11:22:33:44:66"),ScanRecord.parseFromBytes(new byte[]{5,(byte)0xFF,0x4C}),-71,SystemClock.elapsedRealtimeNanos()));
    host.run(300);
    // A row key is the type padded to four characters, a bar and the upper-case address, for
    // example "WIFI|" and "BLE |".
    MainActivity.Row wifi=a.rows.get("WIFI|00:1D:EA:0A:0B:0C"), ble=a.rows.get("BLE |C4:11:22:33:44:55");
    assertEquals("PHONE",wifi.source); assertEquals("CAR 7",wifi.name); assertEquals(6,wifi.raw.optInt("channel")); assertEquals("PHONE",ble.source);
    assertEquals(-71,a.rows.get("BLE |C4:11:22:33:44:66").rssi);
    // 30 s of idle time must add exactly one Wi-Fi scan request, so scans repeat on a timer.
    long requests=a.wifiScanRequests; host.run(30_000);
    assertEquals(requests+1,a.wifiScanRequests);
  }

  @Test public void phoneScanAsksRequest71AndLogsDenial(){
    MainActivity a=host.launch(null,false);
    // Without granted permissions, launch asks with request code 71; the denial below answers that
    // same code.
    assertEquals(71,shadowOf(a).getLastRequestedPermission().requestCode);
    a.onRequestPermissionsResult(71,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(lastLog().endsWith("phone scan permission denied")); assertFalse(a.phoneActive);
  }

  /**
   * Lays a view out at 320 × 238 and draws it into a bitmap so that its drawing code runs; the
   * test only needs it not to throw.
   */
  static void paint(View v){v.layout(0,0,320,238); v.draw(new Canvas(Bitmap.createBitmap(320,238,Bitmap.Config.ARGB_8888)));}

  @Test public void livePageShowsScopeCardsAndCounters(){
    MainActivity a=withRows(CAMERA,RADIO);
    String s=screen();
    // "[RadarScopeView]" is how Start.screen shows the drawn scope, which is the body's second
    // child that paint draws below.
    assertTrue(s.contains("WIFI 001   BLE 001   CONTACTS 002")); assertTrue(s.contains("[RadarScopeView]"));
    assertTrue(s.contains("APX")); assertTrue(s.contains("CAR 12"));
    paint(a.body.getChildAt(1));
  }

  @Test public void classifiedPagesListFlaggedContacts(){
    withRows(CAMERA,RADIO,"{\"t\":\"wifi\",\"mac\":\"00:25:DF:44:55:66\",\"rssi\":-72,\"ftype\":\"beacon\",\"ssid\":\"AXON DOCK 2\"}","{\"t\":\"wifi\",\"mac\":\"3C:5A:37:AA:BB:CC\",\"rssi\":-80,\"ftype\":\"beacon\",\"ssid\":\"Home\"}");
    // Only the WatchGuard contact counts as a camera; the AXON dock is flagged public safety
    // without being a camera.
    host.tap("CAMERAS"); assertTrue(screen().contains("CAMERAS   /   01")); assertTrue(screen().contains("WATCHGUARD VIDEO"));
    host.tap("TRACKERS"); assertTrue(screen().contains("TRACKERS   /   01")); assertTrue(screen().contains("APX"));
    // Three contacts are public safety: the camera, the radio and the dock. The Home network is
    // left off.
    host.tap("PUBLIC\nSAFETY"); assertTrue(screen().contains("PUBLIC SAFETY   /   03")); assertFalse(screen().contains("Home"));
  }

  @Test public void tappingACardOpensItsDetail(){
    // The second contact is a probe request with an empty SSID, so its card has no name and shows
    // its vendor instead.
    MainActivity a=withRows(CAMERA,"{\"t\":\"wifi\",\"mac\":\"3C:5A:37:AA:BB:CC\",\"rssi\":-80,\"ftype\":\"probe_req\",\"ssid\":\"\"}");
    host.tap("CAR 12"); String s=screen();
    assertEquals("DETAIL",a.page);
    for(String shown:new String[]{"WI-FI  /  beacon","MILLIE CLASSIFICATION","PUBLIC SAFETY · WATCHGUARD VIDEO","IEEE VENDOR · IEEE MA-L 00:1D:EA · WatchGuard Video, Inc.","[SignalGraphView]","OBSERVATION DATA","SSID","CAR 12"}) assertTrue(shown,s.contains(shown));
    for(int i=0;i<a.body.getChildCount();i++) if(a.body.getChildAt(i) instanceof MainActivity.SignalGraphView) paint(a.body.getChildAt(i));
    // Going back returns to LIVE. The nameless probe card is found by its vendor text, and its
    // detail shows the empty probed SSID as WILDCARD.
    host.tap("←  LIVE"); host.tap("Samsung Electronics Co.,Ltd");
    assertTrue(screen().contains("PROBED SSID\nWILDCARD"));
  }

  @Test public void eventLogListsContactsAndLinkStates() throws Exception{
    host.launch(Start.board(0x1A86),true); host.feed(List.of(CAMERA));
    host.tap("MORE"); host.tap("EVENT LOG"); String s=screen();
    assertTrue(s.contains("WIFI 00:1D:EA:01:02:03 WatchGuard Video, Inc.")); assertTrue(s.contains("CYD receiving")); assertTrue(s.contains("CYD serial connected"));
  }

  @Test public void linkPageButtonsWriteCommandsToTheBoard() throws Exception{
    host.launch(Start.board(0x1A86),true); host.feed(List.of(CAMERA));
    host.tap("MORE"); host.tap("CYD LINK"); assertTrue(screen().contains("FIRMWARE ONLINE"));
    for(String b:new String[]{"TOUCH STATUS","CALIBRATE CYD TOUCH","BLE MODE","WIFI MODE","AUTO MODE"}) host.tap(b);
    // Each button writes one CMD|group|action line ending in a newline, in tap order, and nothing
    // else reaches the board.
    assertEquals("CMD|touch|status\nCMD|touch|calibrate\nCMD|mode|ble\nCMD|mode|wifi\nCMD|mode|auto\n",host.written());
  }

  @Test public void sendWithoutServiceLogsNotConnected(){
    MainActivity a=host.launch(null,false);
    // With cydLink cleared, the activity has no service to send through, so the tap must log a
    // message instead of sending.
    a.cydLink=null; host.tap("MORE"); host.tap("CYD LINK"); host.tap("TOUCH STATUS");
    assertTrue(lastLog().endsWith("CYD not connected"));
  }

  @Test public void boardReportsUpdateCountersLogAndLinkPage(){
    // These are board reports, not contacts: a deauth count of 3 on channel 11, a keep-alive that
    // must stay out of the log, a command acknowledgement, and a touch report that the link page
    // reads.
    MainActivity a=withRows("{\"t\":\"wifi_control\",\"ftype\":\"deauth\",\"count\":3,\"ch\":11}","{\"_status\":\"alive\"}","{\"_status\":\"ok\",\"cmd\":\"mode|ble\"}","{\"_millie\":\"touch\",\"ready\":true,\"calibrated\":true,\"controller\":\"XPT2046\"}");
    assertEquals(3,a.controls);
    String log=a.logs.toString();
    assertTrue(log.contains("WIFI CONTROL deauth ×3 CH 11")); assertTrue(log.contains("ok: mode|ble")); assertTrue(log.contains("touch: {")); assertFalse(log.contains("alive"));
    host.tap("MORE"); host.tap("CYD LINK");
    assertTrue(screen().contains("TOUCH  XPT2046  ·  CALIBRATED"));
  }

  @Test public void dumpPrintsScanAndMergeCounters(){
    // The same address is seen by the CYD and by the phone. It merges into one contact, counted as
    // shared, while each source's scan counter still counts its own frame.
    MainActivity a=withRows(CAMERA,"{\"t\":\"wifi\",\"_source\":\"PHONE\",\"mac\":\"00:1D:EA:01:02:03\",\"rssi\":-50,\"ftype\":\"ACCESS_POINT\"}");
    StringWriter out=new StringWriter(); a.dump("",null,new PrintWriter(out),new String[0]);
    assertTrue(out.toString().contains("phoneWifi=1 phoneBle=0 cydWifi=1 cydBle=0")); assertTrue(out.toString().contains("MILLIE_MERGE contacts=1 shared=1"));
  }
  static String wifi(String mac,String ftype,String ssid){return "{\"t\":\"wifi\",\"mac\":\""+mac+"\",\"rssi\":-60,\"ftype\":\""+ftype+"\",\"ssid\":\""+ssid+"\"}";}
  static String ble(String mac,String extra){return "{\"t\":\"ble\",\"mac\":\""+mac+"\",\"rssi\":-70"+extra+"}";}
  MainActivity.Row row(String key){return host.activity.rows.get(key);}

  @Test public void classificationFollowsRegistryDocksAndBleEvidence(){
    // The same BLE address is sent twice with different manufacturer data; the last address sends
    // nothing extra.
    withRows(wifi("00:25:DF:44:55:66","beacon","AXON DOCK 2"),wifi("00:25:DF:44:55:67","probe_req","AXON DOCK 2"),wifi("00:0A:F7:01:01:01","beacon","DC 200"),wifi("00:0A:F7:01:01:02","beacon","Unit 9"),
      wifi("70:B3:D5:A1:00:01","beacon",""),wifi("8C:1F:64:12:30:01","beacon",""),wifi("DA:00:00:00:00:01","beacon",""),ble("C4:11:22:33:44:01",",\"services\":\"0000fe6b-0000-1000-8000-00805f9b34fb\""),
      ble("C4:11:22:33:44:02",",\"manufacturer\":\"4D030102\""),ble("C4:11:22:33:44:02",",\"manufacturer\":\"4C000215\""),ble("C4:11:22:33:44:03",""));
    MainActivity.Row dock=row("WIFI|00:25:DF:44:55:66"), probe=row("WIFI|00:25:DF:44:55:67"), moto=row("WIFI|00:0A:F7:01:01:01");
    // The dock is public safety because of its SSID, but it is not a camera.
    assertEquals("PUBLIC SAFETY · AXON / TASER",dock.classification); assertFalse(dock.camera); assertTrue(dock.publicSafety&&dock.classificationEvidence.endsWith("advertised name/SSID AXON DOCK 2"));
    // The same prefix in a probe request is still a camera. Its SSID is not taken as a name,
    // because isNetworkIdentityFrame rejects probe requests.
    assertTrue(probe.camera&&probe.name.isEmpty());
    // This prefix is public safety whether or not the SSID matches; a matching SSID such as DC 200
    // only adds to the evidence.
    assertTrue(moto.publicSafety&&moto.classificationEvidence.contains("DC 200")); assertTrue(row("WIFI|00:0A:F7:01:01:02").publicSafety&&!row("WIFI|00:0A:F7:01:01:02").camera);
    // The nine-digit MA-S key 8C1F64123 is paired by formatOui into 8C:1F:64:12:3 in the evidence
    // text.
    assertEquals("PUBLIC SAFETY · DIGITAL ALLY",row("WIFI|70:B3:D5:A1:00:01").classification); assertEquals("IEEE VENDOR · IEEE MA-S 8C:1F:64:12:3 · Flock Safety",row("WIFI|8C:1F:64:12:30:01").classificationEvidence);
    // DA has the locally administered bit set, so no registry vendor applies and the label says
    // so.
    assertEquals("WI-FI BEACON · LOCAL / RANDOMIZED",row("WIFI|DA:00:00:00:00:01").classification);
    MainActivity.Row service=row("BLE |C4:11:22:33:44:01"), company=row("BLE |C4:11:22:33:44:02");
    // When no registry match is found, a BLE contact falls back to what it advertises, and
    // classify marks such matches as trackers too.
    assertTrue(service.tracker&&service.classificationEvidence.startsWith("BLE SERVICE · Bluetooth SIG service 0xFE6B"));
    // The evidence keeps the company from the first frame, even though the second frame carried
    // different manufacturer data.
    assertTrue(company.tracker&&company.classificationEvidence.startsWith("BLE COMPANY · Bluetooth SIG company 0x034D"));
    assertEquals("BLE DEVICE · UNASSIGNED",row("BLE |C4:11:22:33:44:03").classification); assertFalse(row("BLE |C4:11:22:33:44:03").publicSafety);
  }

  @Test public void parseKeepsTrustedNewestNamesCapsRowsAndDropsBadLines(){
    MainActivity a=withRows(wifi("3C:5A:37:00:00:01","beacon","First"),wifi("3C:5A:37:00:00:01","probe_req","Probed"),wifi("3C:5A:37:00:00:01","beacon","<unknown ssid>"),
      ble("C4:00:00:00:00:01",",\"name\":\"New\",\"_observedAt\":5000"),ble("C4:00:00:00:00:01",",\"name\":\"Old\",\"_observedAt\":4000,\"_source\":\"PHONE\""),"not json",wifi("00:1D:EA","beacon","x"));
    // First stays, because a probe request's SSID names no network and "<unknown ssid>" does not
    // replace it. New stays, because the PHONE frame carries an older _observedAt.
    assertEquals("First",row("WIFI|3C:5A:37:00:00:01").name); assertEquals("New",row("BLE |C4:00:00:00:00:01").name);
    // "not json" and the short five-digit address add no rows.
    assertEquals(2,a.rows.size());
    for(int i=0;i<300;i++) a.parse(wifi(String.format("3C:5A:37:01:%02X:%02X",i/256,i%256),"beacon",""),false);
    // 300 new addresses fill the table to its cap of 300, which evicts the earliest row.
    assertEquals(300,a.rows.size()); assertNull(row("WIFI|3C:5A:37:00:00:01"));
  }
}
