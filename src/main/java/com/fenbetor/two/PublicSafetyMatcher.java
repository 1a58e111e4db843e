/*
 * Classifies scanned radios as public-safety equipment from three kinds of evidence: the IEEE
 * organization registered for an address prefix, Bluetooth LE manufacturer-data company
 * identifiers, and advertised BLE service UUIDs. Each path returns an immutable Match holding the
 * brand, the kind of evidence and a readable evidence string, or null when nothing is recognized.
 * named can then turn an IEEE match into a dock instead of a camera when the advertised name looks
 * like a docking station.
 */
package com.fenbetor.two;

import java.util.Locale;

final class PublicSafetyMatcher {
    static final class Match {
        final String brand;
        final String basis;
        final String evidence;
        /**
         * Dock matches built by named always set this to false.
         */
        final boolean cameraMaker;
        final boolean dock;
        Match(String brand,String basis,String evidence,boolean cameraMaker){
            this(brand,basis,evidence,cameraMaker,false);
        }
        Match(String brand,String basis,String evidence,boolean cameraMaker,boolean dock){
            this.brand=brand; this.basis=basis; this.evidence=evidence; this.cameraMaker=cameraMaker; this.dock=dock;
        }
        String label(){return "PUBLIC SAFETY \u00b7 "+brand;}
    }
    /**
     * Lowercases the text and turns every run of non-alphanumerics into one space, so "WatchGuard
     * Video, Inc." becomes "watchguard video inc". Null gives an empty string, which matches no
     * case.
     */
    static String organization(String value){
        return value==null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+"," ").trim();
    }
    static Match ieee(String org,String assignment,String oui){
        // A missing or LOCAL prefix has no registered vendor, so no lookup is tried.
        if(oui==null || oui.isEmpty() || oui.equals("LOCAL")) return null;
        String brand; boolean camera;
        switch(organization(org)){
            case "watchguard video": case "watchguard video inc":
                brand="WATCHGUARD VIDEO"; camera=true; break;
            case "taser international inc":
            case "axon enterprise inc":
                brand="AXON / TASER"; camera=true; break;
            case "motorola solutions inc": case "motorola solutions malaysia sdn bhd":
                brand="MOTOROLA SOLUTIONS"; camera=false; break;
            case "digital ally inc":
                brand="DIGITAL ALLY"; camera=true; break;
            case "flock safety":
                brand="FLOCK SAFETY"; camera=true; break;
            default: return null;
        }
        return new Match(brand,"IEEE VENDOR",
            "IEEE "+(assignment==null?"":assignment)+" "+SignalClassifier.formatOui(oui)+" \u00b7 "+org,camera);
    }
    static Match named(Match base,String name,boolean nameTrusted){
        // Only results whose name is a trusted identity are refined. A null base and other
        // results pass through unchanged.
        if(base==null || !nameTrusted) return base;
        String normalized=organization(name);
        // Matches whole tokens such as dock, dock2, docking or dockcontroller. "dockyard" fails
        // because a space or the end must follow the token.
        boolean dock=normalized.matches(".*(?:^| )(?:dock[0-9]*|docking|dockcontroller)(?: |$).*");
        // "dc200" or "dc 200" counts only when the base brand is Motorola.
        boolean motorolaDock=base.brand.equals("MOTOROLA SOLUTIONS")
            && normalized.matches(".*(?:^| )dc ?200(?: |$).*");
        if(!dock && !motorolaDock) return base;
        return new Match(base.brand,base.basis,base.evidence+" \u00b7 advertised name/SSID "+name,false,true);
    }
    static Match ble(String manufacturerDataHex,String serviceUuids){
        for(String block:manufacturerBlocks(manufacturerDataHex)){
            // Skips blocks shorter than two bytes, of odd length or not in hex, so parseInt never
            // sees bad input.
            if(block.length()<4 || block.length()%2!=0 || !block.matches("[0-9A-Fa-f]+")) continue;
            // Company identifier is stored little-endian in the first two bytes.
            int companyId=(Integer.parseInt(block.substring(0,2),16)
                |(Integer.parseInt(block.substring(2,4),16)<<8));
            // For example, a block starting 4D03 gives 0x4D | 0x03<<8 = 0x034D. The first
            // recognized block wins, and manufacturer data is checked before service UUIDs.
            if(companyId==0x034D) return new Match("AXON / TASER","BLE COMPANY","Bluetooth SIG company 0x034D \u00b7 TASER International, Inc.",false);
            if(companyId==0x04EC) return new Match("MOTOROLA SOLUTIONS","BLE COMPANY","Bluetooth SIG company 0x04EC \u00b7 Motorola Solutions",false);
        }
        String[] axon={"fe6b","fe6c","fc81"};
        for(String uuid:axon) if(hasService(serviceUuids,uuid))
            return new Match("AXON / TASER","BLE SERVICE","Bluetooth SIG service 0x"+uuid.toUpperCase(Locale.ROOT)+" \u00b7 "+(uuid.equals("fc81")?"Axon Enterprise, Inc.":"TASER International, Inc."),false);
        String[] motorola={"fe04","fd8e"};
        for(String uuid:motorola) if(hasService(serviceUuids,uuid))
            return new Match("MOTOROLA SOLUTIONS","BLE SERVICE","Bluetooth SIG service 0x"+uuid.toUpperCase(Locale.ROOT)+" \u00b7 Motorola Solutions",false);
        return null;
    }
    static String[] manufacturerBlocks(String text){
        return text==null ? new String[0] : text.trim().split("[,;\\s]+");
    }
    /**
     * Normalizes to 32 lowercase hex digits. 16- and 32-bit short forms are placed into the
     * Bluetooth base UUID, so 0xFE6B becomes 0000fe6b00001000800000805f9b34fb. Any other form
     * returns empty.
     */
    static String uuid(String raw){
        String value=raw==null?"":raw.toLowerCase(Locale.ROOT).replace("-","").trim();
        if(value.startsWith("0x")) value=value.substring(2);
        if(value.matches("[0-9a-f]{4}")) return "0000"+value+"00001000800000805f9b34fb";
        if(value.matches("[0-9a-f]{8}")) return value+"00001000800000805f9b34fb";
        if(value.matches("[0-9a-f]{32}")) return value;
        return "";
    }
    static boolean hasService(String serviceUuids,String target){
        target=uuid(target);
        if(target.isEmpty() || serviceUuids==null) return false;
        // Each listed entry is normalized the same way, so the short and full forms of one UUID
        // compare equal.
        for(String item:serviceUuids.split("[,;\\s]+")) if(target.equals(uuid(item))) return true;
        return false;
    }
}
