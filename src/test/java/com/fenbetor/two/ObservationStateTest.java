/*
 * Exercises ObservationState.accept, which takes one reading and the current time and returns a
 * Sample, or null when it refuses the reading, while merging fields into the contact's state.
 */
package com.fenbetor.two;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How one contact's readings from both sources merge: replays, stale samples, ages and fields. */
@RunWith(RobolectricTestRunner.class)
public class ObservationStateTest {
  static JSONObject j(String s) throws Exception{return new JSONObject(s);}

  @Test public void acceptDropsReplaysAndStaleSamplesAndMergesNewestFields() throws Exception{
    ObservationState o=new ObservationState();
    // A frame that carries only source SDR gives no sample.
    assertNull(o.accept(j("{\"_source\":\"SDR\"}"),1000));
    assertNotNull(o.accept(j("{\"_sampleSession\":\"a\",\"_sampleOrder\":2,\"_sampleId\":\"a:2\",\"rssi\":-60,\"ssid\":\"X\",\"ch\":6,\"_observedAt\":5000}"),9000));
    // The sample id has already been seen, so this is a replay, even though its order is higher.
    assertNull(o.accept(j("{\"_sampleSession\":\"a\",\"_sampleOrder\":3,\"_sampleId\":\"a:2\"}"),9000));
    // A lower order in the same session is stale.
    assertNull(o.accept(j("{\"_sampleSession\":\"a\",\"_sampleOrder\":1,\"_sampleId\":\"a:1\"}"),9000));
    // A new session keeps its own order, so order 1 is accepted. The empty ch leaves the earlier 6
    // in the metadata.
    assertNotNull(o.accept(j("{\"_sampleSession\":\"b\",\"_sampleOrder\":1,\"_sampleId\":\"b:1\",\"rssi\":-55,\"ch\":\"\",\"_observedAt\":6000}"),9000));
    assertEquals(-55,o.rssi); assertEquals(2,o.count); assertEquals(6,o.metadata().getInt("ch"));
    // A phone frame is timed as now minus ageMs, 9000 − 4000 = 5000. That is older than the CYD's
    // 6000, so lastSeen and rssi keep the newer reading, and the empty ssid leaves X.
    ObservationState.Sample phone=o.accept(j("{\"_source\":\"PHONE\",\"t\":\"wifi\",\"rssi\":-40,\"ageMs\":4000,\"ssid\":\"\"}"),9000);
    assertEquals(5000,phone.observedAt); assertEquals(6000,o.lastSeen); assertEquals(-55,o.rssi);
    assertEquals("PHONE + CYD",o.sourceLabel()); assertEquals("X",o.metadata().getString("ssid"));
    // This one would be timed at 9000 − 8000 = 1000, and it is refused.
    assertNull(o.accept(j("{\"_source\":\"PHONE\",\"t\":\"wifi\",\"ageMs\":8000}"),9000));
  }
}
