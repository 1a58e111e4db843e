/*
 * Combines the observations of one device from the PHONE and CYD sources into a single view.
 * accept rejects other sources, duplicates and stale samples, then merges each new sample into
 * that source's last state. It also updates the totals across sources: count, first and last seen,
 * and the RSSI of the newest observation. metadata merges the per-source data from oldest to
 * newest, so fields from newer observations win.
 */
package com.fenbetor.two;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class ObservationState {
    /**
     * The last accepted state of one source, including its merged JSON and its replay-detection
     * keys.
     */
    static final class Sample {
        final String source;
        JSONObject data = new JSONObject();
        String id = "", session = "";
        long observedAt, order;
        int rssi, count;
        Sample(String source) { this.source = source; }
    }

    final LinkedHashMap<String, Sample> sources = new LinkedHashMap<>();
    /**
     * count covers accepted samples from all sources; rssi follows the most recent observation.
     */
    int count, rssi;
    long firstSeen, lastSeen;

    /**
     * Strips colons and dashes, then upper-cases. Example: "aa-bb-cc-dd-ee-ff" becomes
     * "AA:BB:CC:DD:EE:FF". Anything other than exactly 12 hex digits gives "".
     */
    static String address(String raw) {
        String compact = raw == null ? "" : raw.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ROOT);
        if (!compact.matches("[0-9A-F]{12}")) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) out.append(':');
            out.append(compact, i, i + 2);
        }
        return out.toString();
    }

    Sample accept(JSONObject sample, long now) throws JSONException {
        String source = sample.optString("_source", "CYD").toUpperCase(Locale.ROOT);
        if (!source.equals("PHONE") && !source.equals("CYD")) return null;
        // The observation time falls back from _observedAt to _receivedAt and then to now.
        long declaredObservedAt = sample.optLong("_observedAt", sample.optLong("_receivedAt", now));
        if (source.equals("PHONE") && sample.optString("t").equals("wifi") && !sample.has("_observedAt")) {
            // Phone Wi-Fi results without an explicit observation time are dated back by their reported age.
            declaredObservedAt = now - Math.max(0, sample.optLong("ageMs", 0));
        }
        // Clamp the observation time so it never lies in the future and stays positive.
        long observedAt = Math.max(1, Math.min(now, declaredObservedAt));
        String sampleId = sample.optString("_sampleId");

        // The session defaults to the source name, and the order falls back to timestampMicros,
        // then timestampNanos, then 0.
        String session = sample.optString("_sampleSession", source);
        long order = sample.optLong(
            "_sampleOrder",
            sample.optLong("timestampMicros", sample.optLong("timestampNanos", 0))
        );
        Sample current = sources.get(source);
        if (current != null) {
            // A sample that repeats the previous non-empty ID is dropped.
            if (!sampleId.isEmpty() && sampleId.equals(current.id)) return null;
            // Within one session an order at or below the last accepted one is a replay or stale sample;
            // without an order, fall back to the observation time.
            if (order > 0 && current.order > 0 && session.equals(current.session) && order <= current.order) return null;
            if (order <= 0 && observedAt < current.observedAt) return null;
        } else {
            current = new Sample(source);
            sources.put(source, current);
        }

        // Merging keeps fields that this sample omits.
        current.data = merge(current.data, sample);
        current.id = sampleId;
        current.order = order;
        current.session = session;
        current.observedAt = observedAt;
        // The previous RSSI is kept when the sample has none.
        current.rssi = sample.optInt("rssi", current.rssi);
        current.count++;
        count++;
        // Zero means that firstSeen is unset.
        if (firstSeen == 0 || observedAt < firstSeen) firstSeen = observedAt;
        // Example: CYD at 5000 then PHONE at 4000 leaves lastSeen at 5000 and keeps the CYD RSSI;
        // an equal time does update it.
        if (observedAt >= lastSeen) {
            lastSeen = observedAt;
            rssi = current.rssi;
        }
        return current;
    }

    String sourceLabel() {
        // An empty map also reports "CYD".
        return sources.containsKey("PHONE") ? (sources.containsKey("CYD") ? "PHONE + CYD" : "PHONE") : "CYD";
    }

    JSONObject metadata() throws JSONException {
        ArrayList<Sample> ordered = new ArrayList<>(sources.values());
        // Ascending order lets newer data overwrite older; samples with equal times keep their
        // insertion order.
        ordered.sort(Comparator.comparingLong(item -> item.observedAt));
        JSONObject result = new JSONObject();
        for (Sample item : ordered) result = merge(result, item.data);
        return result;
    }

    static JSONObject merge(JSONObject base, JSONObject patch) throws JSONException {
        // The base is copied via toString, so neither argument changes. Nested objects merge
        // recursively, other values replace the old ones, and null values never erase a key.
        JSONObject result = new JSONObject(base.toString());
        for (Iterator<String> keys = patch.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = patch.opt(key);
            if (value == null || value == JSONObject.NULL) continue;
            // Empty strings don't overwrite known values, except for ssid and name, which may legitimately be empty.
            if (value instanceof String && ((String) value).isEmpty() && !key.equals("ssid") && !key.equals("name")) continue;
            if (value instanceof JSONObject && result.opt(key) instanceof JSONObject) {
                value = merge(result.getJSONObject(key), (JSONObject) value);
            }
            result.put(key, value);
        }
        return result;
    }
}
