/*
 * Checks CydLinkService's link rules through the same Start host that the start command uses. The
 * read test calls the service's read method directly on a created service, and checks how byte
 * chunks become JSON frames and how the frame table is capped. The other tests launch MainActivity
 * bound to the service and advance time with host.run, so that queued service starts reach the
 * service and its worker catches up before each assertion.
 */
package com.fenbetor.two;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The link rules that the CYD jobs rest on: line reading, timeouts, detaches and USB permission. */
@RunWith(RobolectricTestRunner.class)
public class CydLinkServiceTest {
  /**
   * Each test instance gets a fresh host; launch fills in its service and activity fields, which
   * the tests then read.
   */
  final Start host=new Start();
  static byte[] bytes(String s){return s.getBytes(StandardCharsets.UTF_8);}

  @Test public void readSplitsLinesAcrossChunksDropsOverflowAndMalformedLines(){
    CydLinkService s=Robolectric.buildService(CydLinkService.class).create().get();
    // The first frame ends in CR LF and is followed by an empty line. The second frame is split
    // over two read calls, so the partial line has to be held until its newline arrives.
    s.read(bytes("{\"t\":\"wifi\",\"mac\":\"00:1D:EA:01:02:03\"}\r\n\n{\"t\":\"ble\",")); s.read(bytes("\"mac\":\"bad\"}\n"));
    // Both frames are counted, and the malformed MAC still makes an entry, keyed with an empty
    // address after the type.
    assertEquals(2,s.received); assertEquals(List.of("wifi|00:1D:EA:01:02:03","ble|"),List.copyOf(s.latest.keySet()));
    // The count goes from 2 to 3, so only the {"b":1} line is taken: the line swollen by 40 000
    // filler bytes and the non-JSON line add nothing.
    byte[] big=new byte[40_000]; Arrays.fill(big,(byte)'x'); s.read(bytes("{\"a\":")); s.read(big); s.read(bytes("1}\nnot json\n{\"b\":1}\n"));
    assertEquals(3,s.received); assertTrue(s.pending.get(2).startsWith("{\"b\":1,\"_source\":\"CYD\""));
    // 301 distinct addresses push the table past its cap of 300, which evicts the oldest entry,
    // the Wi-Fi frame.
    for(int i=0;i<301;i++) s.read(bytes(String.format("{\"t\":\"ble\",\"mac\":\"AA:00:00:00:%02X:%02X\"}\n",i/256,i%256)));
    assertEquals(300,s.latest.size()); assertFalse(s.latest.containsKey("wifi|00:1D:EA:01:02:03"));
  }

  @Test public void silenceAndDetachReconnect(){
    MainActivity a=host.launch(Start.board(0x1A86),true);
    // The board sends nothing for 24 s. The log must show a timeout reconnect, and the counter
    // must show two reconnects in that span.
    host.run(24_000);
    assertTrue(a.logs.toString().contains("CYD reconnecting · CYD stream timed out"));
    assertEquals(2,host.service.get().reconnects);
    // The device is removed from the USB manager before the broadcast, so the reconnect finds no
    // board and the service settles at waiting.
    UsbDevice board=a.usb.getDeviceList().values().iterator().next(); shadowOf(a.usb).removeUsbDevice(board);
    host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE,board)); host.run(2_500);
    assertTrue(a.logs.toString().contains("CYD reconnecting · USB detached"));
    assertNull(host.service.get().port); assertEquals("Waiting for CYD USB",host.service.get().state);
  }

  void answerPermission(boolean granted){host.app.sendBroadcast(new Intent(CydLinkService.PERMISSION).setPackage(host.app.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED,granted)); host.run(4_000);}

  @Test public void deniedUsbPermissionIsShownAndAskedAgainOnlyOnRestart(){
    MainActivity a=host.launch(Start.board(0x1A86),false);
    assertEquals("USB permission required",host.service.get().state);
    answerPermission(false);
    assertTrue(a.logs.get(a.logs.size()-1).endsWith("USB permission denied")); assertEquals("USB permission denied",host.service.get().state);
    // Tapping CYD LINK starts the service again, and that restart asks for permission anew.
    host.tap("CYD LINK");
    assertEquals("USB permission required",host.service.get().state);
    shadowOf(a.usb).addOrUpdateUsbDevice(a.usb.getDeviceList().values().iterator().next(),true); answerPermission(true);
    assertNotNull(host.service.get().port);
  }
}
