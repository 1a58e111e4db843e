/*
 * Turns a contact's vendor, frame type, name and advertised BLE content into a label and the
 * camera, tracker and public-safety flags that the tabs filter on.
 */
package com.fenbetor.two;

import java.util.Locale;

final class SignalClassifier {
    static final class Result {
        final String label, evidence; final boolean camera, tracker, publicSafety;
        Result(String label,String evidence,boolean camera,boolean tracker,boolean publicSafety){this.label=label;this.evidence=evidence;this.camera=camera;this.tracker=tracker;this.publicSafety=publicSafety;}
    }
    /**
     * Groups hex digits in pairs with colons: a 6-digit MA-L key gives AA:BB:CC, a 7-digit MA-M key
     * AA:BB:CC:D and a 9-digit MA-S key AA:BB:CC:DD:E. Anything else comes back unchanged.
     */
    static String formatOui(String oui){
        if(oui==null||!oui.matches("[0-9A-Fa-f]{6,9}")||oui.length()==8) return oui==null?"":oui;
        StringBuilder s=new StringBuilder(); String h=oui.toUpperCase(Locale.ROOT);
        for(int i=0;i<h.length();i+=2){if(s.length()>0)s.append(':');s.append(h,i,Math.min(i+2,h.length()));}
        return s.toString();
    }
    /** Frames that announce a network, so their SSID names the network: beacons, probe responses and phone scan results. */
    static boolean isNetworkIdentityFrame(String ftype){
        String t=ftype==null?"":ftype.toLowerCase(Locale.ROOT);
        return t.equals("beacon")||t.equals("probe_resp")||t.equals("access_point");
    }
    static Result classify(String kind,String vendor,String ouiType,String oui,String ftype,String name,String manufacturer,String services,boolean nameTrusted){
        boolean ble=kind.trim().equals("BLE");
        PublicSafetyMatcher.Match match=PublicSafetyMatcher.named(PublicSafetyMatcher.ieee(vendor,ouiType,oui),name,nameTrusted);
        // Gear recognised by what it advertises over BLE (company id or service) beacons where it
        // is, so it is also listed as a tracker.
        boolean advertised=match==null&&ble;
        if(advertised) match=PublicSafetyMatcher.ble(manufacturer,services);
        if(match!=null) return new Result(match.label(),match.basis+" · "+match.evidence,match.cameraMaker,advertised,true);
        return new Result((ble?"BLE DEVICE":"WI-FI "+(ftype==null?"UNKNOWN":ftype.toUpperCase(Locale.ROOT).replace('_',' ')))+" · "+vendor,"",false,false,false);
    }
}
