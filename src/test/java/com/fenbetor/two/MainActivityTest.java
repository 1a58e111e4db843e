package com.fenbetor.two;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // Robolectric binds services with a null binder unless told which service answers.
  @org.junit.Before public void hostBindsService() {
    android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
    org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, CydLinkService.class), Robolectric.buildService(CydLinkService.class).create().get().onBind(null));
  }
  @Test public void startsLoadsRegistryAndClassifiesPublicSafety() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.parse("{\"t\":\"wifi\",\"mac\":\"00:1D:EA:01:02:03\",\"rssi\":-60,\"ftype\":\"beacon\",\"name\":\"CAM\"}", false);
    MainActivity.Row r = a.snapshot().get(0);
    assertEquals("PUBLIC SAFETY · WATCHGUARD VIDEO", r.classification);
    assertTrue(r.camera && r.publicSafety);
    a.draw();
    assertTrue(a.stats.getText().toString().contains("CONTACTS 001"));
  }
  @Test public void formatsOuiKeys() {
    assertEquals("AA:BB:CC", SignalClassifier.formatOui("AABBCC"));
    assertEquals("70:B3:D5:A", SignalClassifier.formatOui("70B3D5A"));
    assertEquals("8C:1F:64:12:3", SignalClassifier.formatOui("8C1F64123"));
  }
  @Test public void sendWithoutServiceLogsNotConnected() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    a.cydLink = null; a.send("CMD|touch|status");
    assertTrue(a.logs.get(a.logs.size() - 1).endsWith("CYD not connected"));
  }
}
