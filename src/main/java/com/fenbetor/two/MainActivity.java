/*
 * Merges Wi-Fi and BLE sightings from the phone's own radios and from the CYD link service into
 * one table of contacts, classifies each contact and shows it on tabbed pages. Phone scan
 * callbacks and CydLinkService.onLines both turn each reading into a JSON string and pass it to
 * parse. parse updates the rows map, the signal history and the log, then requestDraw batches
 * redraws onto the main looper. draw rebuilds the page body from scratch on every call, and the
 * two custom views read rows and signalHistory each time they paint. rows, signalHistory and logs
 * are each locked on themselves while they are read or written.
 */
package com.fenbetor.two;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.usb.UsbManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity implements CydLinkService.Listener {
  static final String USB_PERMISSION = CydLinkService.PERMISSION;
  /**
   * Opaque ARGB palette colours (alpha 0xFF) shared by the layout code and both custom views.
   */
  static final int BG=0xFF020403, PANEL=0xFF060A08, GRID=0xFF18291F,
      GREEN=0xFF55F5A0, AMBER=0xFFFF9C45, PINK=0xFFFF55B8, BLUE=0xFF4DA6FF, WHITE=0xFFD4E1DA, DIM=0xFF72847C;
  LinearLayout root, body, nav;
  TextView title, link, stats, content;
  UsbManager usb;
  WifiManager wifiManager;
  BluetoothLeScanner bleScanner;
  ScanCallback bleCallback;
  /**
   * Contacts are keyed by kind plus "|" plus the normalised address, for example "BLE |…" or
   * "WIFI|…". Because the map keeps insertion order and put on an existing key does not move it,
   * the 300-entry cap in parse evicts the contact that was first inserted, even if it is still
   * active.
   */
  final LinkedHashMap<String,Row> rows=new LinkedHashMap<>();
  /**
   * Time-stamped event lines, capped at 200 by log by dropping the oldest.
   */
  final ArrayList<String> logs=new ArrayList<>();
  /**
   * Per-reading RSSI points from the last 60 seconds, at most 2000, read by SignalGraphView.
   */
  final ArrayDeque<SignalPoint> signalHistory=new ArrayDeque<>();
  /**
   * Both maps are filled only by loadOui and are keyed by the first registry column; oui holds the
   * organisation text and ouiTypes holds the middle column.
   */
  final HashMap<String,String> oui=new HashMap<>();
  final HashMap<String,String> ouiTypes=new HashMap<>();
  CydLinkService cydLink;
  /**
   * drawQueued is read and written only while holding the activity's monitor (see requestDraw);
   * activityDestroyed makes late service callbacks return early.
   */
  boolean serviceBound = false, activityDestroyed = false, phoneActive = false, phoneBleActive = false,
      wifiReceiverRegistered = false, gotAlive = false, touchReady = false, touchCalibrated = false, drawQueued = false;
  /**
   * A single main-looper handler carries both the 30-second Wi-Fi repeater and the batched
   * redraws, so onDestroy can cancel both with one call.
   */
  Handler scanHandler = new Handler(Looper.getMainLooper());
  /**
   * page selects what draw renders; returnPage remembers which tab opened DETAIL so the back
   * button and the nav highlight return there.
   */
  String page="LIVE", returnPage = "LIVE", touchController = "UNKNOWN";
  int wifi, ble, controls, lastRssi;
  /**
   * These counters are only reported by dump.
   */
  long wifiScanRequests, phoneWifiAccepted, phoneBleAccepted, cydWifiAccepted, cydBleAccepted;
  ScrollView pageScroll;
  Row selectedRow;

  /**
   * The registry is loaded before the first draw and the first parse so vendor lookups work. The
   * Wi-Fi receiver is registered before ensurePhoneScan issues its first startScan so that the
   * results broadcast is not missed.
   */
  @Override public void onCreate(Bundle b){super.onCreate(b);
    getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    usb=(UsbManager)getSystemService(USB_SERVICE);
    wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    loadOui();
    build();
    IntentFilter wifiFilter=new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    // The three-argument form with RECEIVER_NOT_EXPORTED exists from API 33; the receiver only
    // needs the system scan-results broadcast.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
      registerReceiver(wifiReceiver,wifiFilter,Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(wifiReceiver,wifiFilter);
    wifiReceiverRegistered = true;
    // BIND_AUTO_CREATE creates the service if needed; registration as its listener happens later,
    // in serviceConnection.
    bindService(new Intent(this,CydLinkService.class),serviceConnection,Context.BIND_AUTO_CREATE);
    // The link service is started as a foreground service only when some USB device is already
    // attached.
    if(!usb.getDeviceList().isEmpty())connect();
    ensurePhoneScan();
  }
  /**
   * A USB-attached intent delivered to the running activity starts the link the same way as the
   * CYD LINK button.
   */
  @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);
    if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))connect();}

  /**
   * A batch of lines is parsed without per-line redraws, followed by one batched redraw.
   */
  @Override public void onLines(List<String> lines){
    if(activityDestroyed) return;
    for(String line : lines) parse(line, false);
    requestDraw();
  }

  /**
   * Records the link state message and whether the firmware is alive, which draw uses for the
   * header status and the LINK page.
   */
  @Override public void onLinkState(boolean alive, String message){
    if(activityDestroyed) return;
    gotAlive = alive; log(message); requestDraw();
  }

  /**
   * Each line is split on "|" into at most three fields, so the third field may itself contain
   * "|"; lines with fewer fields are skipped. Keys must be uppercase hex without separators to
   * match ouiPrefix lookups. Any read failure only logs a line, leaving the maps empty so every
   * address reads as UNASSIGNED.
   */
  void loadOui() {
    try(BufferedReader in=new BufferedReader(new InputStreamReader(getAssets().open("ieee_mac_registry.csv")))) {
      for(String line;(line=in.readLine())!=null;) {
        String[] v=line.split("\\|",3); if(v.length==3){ouiTypes.put(v[0],v[1]);oui.put(v[0],v[2]);}
      }
    } catch(Exception e){ log("IEEE registry unavailable"); }
  }
  /**
   * Strips ":" and "-" and uppercases, so "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF"; null becomes
   * "".
   */
  String macHex(String mac){return mac==null?"":mac.replace(":","").replace("-","").toUpperCase(Locale.ROOT);}
  /**
   * Needs exactly 12 hex digits. If either low bit of the first octet is set (locally administered
   * or multicast), it returns "LOCAL": for "DA…", 0xDA & 3 = 2. Otherwise it tries the longest
   * registered prefix first (9, then 7, then 6 hex digits) and returns the first key found, or ""
   * if none matches or the hex does not parse.
   */
  String ouiPrefix(String mac){String m=macHex(mac); if(m.length()!=12)return""; try{if((Integer.parseInt(m.substring(0,2),16)&3)!=0)return"LOCAL";}catch(Exception e){return"";}
    for(int n:new int[]{9,7,6}) if(oui.containsKey(m.substring(0,n))) return m.substring(0,n); return"";}
  /**
   * Maps the prefix result to display text: LOCAL becomes "LOCAL / RANDOMIZED", no match becomes
   * "UNASSIGNED", otherwise the registry organisation.
   */
  String vendor(String mac){String m=macHex(mac); if(m.length()!=12)return"UNASSIGNED"; String p=ouiPrefix(mac); return p.equals("LOCAL")?"LOCAL / RANDOMIZED":(p.isEmpty()?"UNASSIGNED":oui.get(p));}
  String ouiRecord(String mac){String p=ouiPrefix(mac); if(p.equals("LOCAL"))return"LOCAL / RANDOMIZED"; return p.isEmpty()?"UNASSIGNED":"OUI "+formatOui(p)+"  "+oui.get(p);}
  String formatOui(String p){return SignalClassifier.formatOui(p);}

  /**
   * A mutable contact; parse copies every field from its ObservationState while holding the rows
   * lock. manufacturersSeen and servicesSeen accumulate BLE advertising content across packets.
   */
  static final class Row {
    String mac="", kind="?", vendor="UNASSIGNED", oui="", extra="", classification="", classificationEvidence="", name="";
    String source="PHONE";
    JSONObject raw;
    int rssi, count; long firstSeen, lastSeen;
    boolean camera, tracker, publicSafety, networkIdentityName;
    long nameObservedAt;
    final ObservationState observations=new ObservationState();
    final LinkedHashMap<String,String> manufacturersSeen=new LinkedHashMap<>();
    final LinkedHashSet<String> servicesSeen=new LinkedHashSet<>();
  }
  /**
   * On API 28 and later, non-bold text is switched to a weight-300 monospace face, replacing the
   * one set just above.
   */
  TextView text(String s,int sp,int color,boolean bold){
    TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
    t.setTypeface(Typeface.create("monospace",bold?Typeface.BOLD:Typeface.NORMAL));
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&!bold) t.setTypeface(Typeface.create(Typeface.MONOSPACE,300,false));
    t.setIncludeFontPadding(false); return t;
  }
  /**
   * Rounded-corner-free panel background with a 1 dp border in the stroke colour.
   */
  Drawable surface(int stroke, int fill){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setStroke(dp(1),stroke);return d;}
  /**
   * Copies the values while holding the lock so draw and the custom views can iterate while parse
   * keeps adding rows.
   */
  ArrayList<Row> snapshot(){synchronized(rows){return new ArrayList<>(rows.values());}}
  /**
   * Builds the fixed chrome once: header, stats line, the two action buttons, a scroll view whose
   * body draw refills, and the nav tabs. Each tab is tagged with its page name, which refreshNav
   * compares against.
   */
  void build(){
    root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG); root.setPadding(dp(14),dp(12),dp(14),dp(8)); setContentView(root);
    LinearLayout h=new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL);
    title=text("MILLIE",27,GREEN,false); title.setLetterSpacing(.16f); h.addView(title,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    link=text("● OFFLINE",9,PINK,false); link.setLetterSpacing(.08f); h.addView(link); root.addView(h);
    TextView sub=text("CIVOPS     2.0.14",8,DIM,false); sub.setLetterSpacing(.18f); sub.setPadding(dp(1),dp(6),0,dp(13)); root.addView(sub);
    stats=text("WIFI 000   BLE 000   CONTACTS 000",9,WHITE,false); stats.setLetterSpacing(.04f);
    stats.setPadding(0,dp(9),0,dp(9)); root.addView(stats);
    LinearLayout actions=new LinearLayout(this); actions.setPadding(0,0,0,dp(9));
    Button startSerial=button("CYD LINK",GREEN); startSerial.setOnClickListener(v->connect());
    actions.addView(startSerial,new LinearLayout.LayoutParams(0,dp(44),1));
    Button startPhone=button("PHONE SCAN",PINK); startPhone.setOnClickListener(v->ensurePhoneScan());
    LinearLayout.LayoutParams phoneParams=new LinearLayout.LayoutParams(0,dp(44),1); phoneParams.leftMargin=dp(8);
    actions.addView(startPhone,phoneParams); root.addView(actions);
    pageScroll=new ScrollView(this);
    pageScroll.setFillViewport(true); pageScroll.setVerticalScrollBarEnabled(false);
    body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); pageScroll.addView(body);
    root.addView(pageScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    nav=new LinearLayout(this); nav.setPadding(0,dp(8),0,0);
    String[] tabs={"LIVE","CAMERAS","TRACKERS","PUBLIC SAFETY","MORE"};
    for(String tab:tabs){
      TextView t=text(tab.equals("PUBLIC SAFETY")?"PUBLIC\nSAFETY":tab,8,DIM,false); t.setGravity(Gravity.CENTER); t.setTag(tab); t.setLetterSpacing(.025f);
      t.setMinHeight(dp(48));
      // Switching tabs redraws and jumps back to the top of the scroll view.
      t.setOnClickListener(v->{page=tab;draw();pageScroll.scrollTo(0,0);});
      nav.addView(t,new LinearLayout.LayoutParams(0,dp(48),1));
    } root.addView(nav); draw();
  }
  /**
   * Pressed state shows an accent border on a darker fill. The empty state set must be added last
   * because StateListDrawable uses the first state that matches.
   */
  Button button(String label,int accent){
    Button b=new Button(this); b.setText(label); b.setTextColor(accent); b.setTextSize(9); b.setLetterSpacing(.08f);
    b.setTypeface(Typeface.MONOSPACE,Typeface.NORMAL); b.setAllCaps(false); b.setMinHeight(dp(40));
    b.setMinimumHeight(dp(40)); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(8),0,dp(8),0);
    StateListDrawable s=new StateListDrawable();
    s.addState(new int[]{android.R.attr.state_pressed},surface(accent,0xFF122019));
    s.addState(new int[]{},surface(GRID,PANEL));
    b.setBackground(s);
    return b;
  }
  void refreshNav(){
    // DETAIL highlights the tab it was opened from, and LOG or LINK highlight MORE; for example,
    // opening a card from CAMERAS keeps CAMERAS lit.
    String item=page.equals("DETAIL")?returnPage:(page.equals("LOG")||page.equals("LINK")?"MORE":page);
    for(int i=0;i<nav.getChildCount();i++){
      TextView t=(TextView)nav.getChildAt(i); boolean selected=item.equals(t.getTag());
      // The selected tab gets a 2 dp pink top rule and a faint pink fill below it; other tabs get
      // a 1 dp grid-coloured rule.
      t.setTextColor(selected?PINK:DIM); t.setBackground(new Drawable(){
        final Paint p=new Paint();
        @Override public void draw(Canvas c){p.setColor(selected?PINK:GRID);c.drawRect(0,0,getBounds().width(),dp(selected?2:1),p);
          if(selected){p.setColor(0x0FFF55B8);c.drawRect(0,dp(2),getBounds().width(),getBounds().height(),p);}}
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
      });
    }
  }
  /**
   * Rebuilds the body for the current page, then always refreshes the stats line, the nav
   * highlight and the link badge, whichever page is shown.
   */
  void draw(){
    body.removeAllViews();
    if(page.equals("LIVE")){
      section("SIGNAL SCOPE");
      body.addView(new RadarScopeView(this), new LinearLayout.LayoutParams(MATCH_PARENT, dp(238)));
      section("CONTACTS");
      if(rows.isEmpty()) line(phoneActive?"SCANNING PHONE RADIOS":"ENABLE PHONE SCAN",DIM);
      // Newest lastSeen first, so recently heard contacts sit at the top.
      ArrayList<Row> all=snapshot(); all.sort(Comparator.comparingLong((Row x)->x.lastSeen).reversed());
      for(Row r:all) addSignalCard(r);
    } else if(page.equals("DETAIL")) {
      // If no row is selected, DETAIL falls back to LIVE and redraws once.
      Row r=selectedRow; if(r==null){page="LIVE";draw();return;}
      // Kinds are stored as the four-character "WIFI" or "BLE " (with a trailing space), so code
      // either compares against "BLE " or trims first.
      int accent=r.kind.equals("BLE ")?BLUE:AMBER;
      Button back=button("←  "+returnPage,PINK); back.setOnClickListener(v->{page=returnPage;draw();pageScroll.post(()->pageScroll.scrollTo(0,0));}); body.addView(back);
      LinearLayout hero=new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setPadding(dp(12),dp(11),dp(12),dp(10));
      hero.setBackgroundColor(PANEL); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); hp.topMargin=dp(5); body.addView(hero,hp);
      TextView p=text(r.kind.equals("BLE ")?"BLE  /  ADVERTISEMENT":"WI-FI  /  "+(r.raw!=null?r.raw.optString("ftype","FRAME").replace("_"," "):"FRAME"),9,accent,false); p.setLetterSpacing(.08f); hero.addView(p);
      TextView main=text(r.name.isEmpty()?r.mac:r.name,16,WHITE,false); main.setPadding(0,dp(5),0,dp(2)); hero.addView(main);
      if(!r.name.isEmpty()) hero.addView(text(r.mac,10,DIM,false));
      TextView v=text(r.vendor+(r.oui.isEmpty()?"":"  ·  OUI "+formatOui(r.oui)),9,DIM,false); v.setPadding(0,dp(4),0,0); hero.addView(v);
      section("SIGNAL PROFILE  ·  LAST 48 READINGS");
      // The trimmed kind matches the kind that parse stores in each SignalPoint, so this graph
      // picks out this contact's points only.
      body.addView(new SignalGraphView(this,r.mac,r.kind.trim()),new LinearLayout.LayoutParams(MATCH_PARENT,dp(158)));
      body.addView(metricStrip(r)); section("MILLIE CLASSIFICATION"); TextView cls=text(r.classification.isEmpty()?"UNCLASSIFIED":r.classification,11,PINK,false); cls.setPadding(dp(2),dp(1),0,dp(3)); body.addView(cls); if(!r.classificationEvidence.isEmpty())line(r.classificationEvidence,DIM);
      // After the merged source label, one line is shown per reporting source with its own RSSI,
      // count and age.
      section("OBSERVATION DATA"); metadataItem("SOURCE",r.source); for(ObservationState.Sample sample:r.observations.sources.values()) metadataItem(sample.source,sample.rssi+" dBm · "+sample.count+" readings · "+ageLabel(sample.observedAt)); metadataItem("FIRST SEEN",ageLabel(r.firstSeen)); metadataItem("LAST SEEN",ageLabel(r.lastSeen)); section(r.kind.equals("BLE ")?"ADVERTISEMENT FIELDS":"RADIO FIELDS"); addCapturedData(r);
    } else if(page.equals("CAMERAS")||page.equals("TRACKERS")||page.equals("PUBLIC SAFETY")) {
      drawClassifiedPage(page);
    } else if(page.equals("MORE")){
      section("TOOLS"); Button eventLog=button("EVENT LOG",DIM); eventLog.setOnClickListener(v->{page="LOG";draw();}); body.addView(eventLog); Button linkPage=button("CYD LINK",GREEN); linkPage.setOnClickListener(v->{page="LINK";draw();}); body.addView(linkPage);
    } else if(page.equals("LOG")) { section("EVENT LOG"); for(int i=logs.size()-1;i>=0;i--) line(logs.get(i),DIM); if(logs.isEmpty())line("NO EVENTS YET",DIM);
    } else { section("DEVICE LINK"); line(gotAlive?"FIRMWARE ONLINE":"USB OTG DISCONNECTED",gotAlive?GREEN:AMBER); line("TOUCH  "+touchController+"  ·  "+(touchCalibrated?"CALIBRATED":"UNCALIBRATED"),touchReady?GREEN:AMBER);
      Button touchStatus=button("TOUCH STATUS",GREEN); touchStatus.setOnClickListener(v->send("CMD|touch|status"));
      body.addView(touchStatus);
      Button calibrate=button("CALIBRATE CYD TOUCH",PINK); calibrate.setOnClickListener(v->send("CMD|touch|calibrate"));
      body.addView(calibrate);
      Button bleMode=button("BLE MODE",GREEN); bleMode.setOnClickListener(v->send("CMD|mode|ble"));
      body.addView(bleMode);
      Button wifiMode=button("WIFI MODE",GREEN); wifiMode.setOnClickListener(v->send("CMD|mode|wifi"));
      body.addView(wifiMode);
      Button autoMode=button("AUTO MODE",PINK); autoMode.setOnClickListener(v->send("CMD|mode|auto"));
      body.addView(autoMode);
    }
    // Any row whose kind is not BLE is counted as Wi-Fi.
    int w=0,b=0; for(Row row:snapshot()){if(row.kind.trim().equals("BLE"))b++;else w++;}
    stats.setText(String.format(Locale.US,"WIFI %03d   BLE %03d   CONTACTS %03d",w,b,w+b));
    refreshNav();
    // The badge combines link and phone state: both give "PHONE + CYD" in green, the link alone
    // "CYD", the phone alone blue "PHONE", and neither pink "OFFLINE".
    link.setText(gotAlive?(phoneActive?"● PHONE + CYD":"● CYD"):(phoneActive?"● PHONE":"● OFFLINE"));
    link.setTextColor(gotAlive?GREEN:(phoneActive?BLUE:PINK));
  }

  /**
   * The label uses the contact name if there is one. Otherwise a public-safety contact shows its
   * classification with the "PUBLIC SAFETY · " prefix removed ("PUBLIC SAFETY · X" becomes "X"),
   * and any other contact shows its vendor.
   */
  void addSignalCard(Row r){int accent=r.kind.trim().equals("BLE")?BLUE:AMBER;
    LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(10),dp(12),dp(10),dp(11)); card.setBackground(surface(GRID,PANEL));
    LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    TextView type=text(r.kind.trim(),8,accent,false); type.setLetterSpacing(.08f); top.addView(type,new LinearLayout.LayoutParams(dp(42),WRAP_CONTENT));
    String label = r.name.isEmpty() ? (r.publicSafety && r.classification.startsWith("PUBLIC SAFETY · ")?r.classification.substring("PUBLIC SAFETY · ".length()):r.vendor) : r.name;
    TextView name=text(label,12,WHITE,false); name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END); top.addView(name,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    TextView rssi=text(String.valueOf(r.rssi),15,accent,false); rssi.setPadding(dp(10),0,0,0); top.addView(rssi);
    top.addView(text(" dBm",8,DIM,false)); card.addView(top);
    if(r.camera||r.tracker||r.publicSafety){TextView alert=text(r.classification,9,PINK,false);alert.setPadding(0,dp(8),0,0);card.addView(alert);}
    LinearLayout meta=new LinearLayout(this); meta.setPadding(0,dp(7),0,0); meta.addView(text(r.mac,9,DIM,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); meta.addView(text(r.source+"  ·  "+r.count,8,DIM,false)); card.addView(meta);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dp(6); body.addView(card,lp);
    // Tapping a card remembers the current page as returnPage, selects this row and opens DETAIL
    // scrolled to the top.
    card.setClickable(true); card.setFocusable(true); card.setOnClickListener(v->{returnPage=page;selectedRow=r;page="DETAIL";draw();pageScroll.post(()->pageScroll.scrollTo(0,0));});
  }

  /**
   * Any kind other than CAMERAS or TRACKERS filters on publicSafety.
   */
  void drawClassifiedPage(String kind){
    ArrayList<Row> matches=new ArrayList<>();
    for(Row r:snapshot()) if(kind.equals("CAMERAS")?r.camera:kind.equals("TRACKERS")?r.tracker:r.publicSafety) matches.add(r);
    String heading=kind.equals("CAMERAS")?"CAMERAS":kind.equals("TRACKERS")?"TRACKERS":"PUBLIC SAFETY";
    section(String.format(Locale.US,"%s   /   %02d",heading,matches.size()));
    if(matches.isEmpty()){line(phoneActive?"NO MATCHES IN CURRENT SCAN":"START PHONE SCAN",DIM);return;}
    for(Row r:matches) addSignalCard(r);
  }

  /**
   * A dashboard that paints, from rows, a 270-degree dial with peak-RSSI gauges and a five-bucket
   * RSSI histogram.
   */
  final class RadarScopeView extends View {
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    RadarScopeView(Context c){super(c);setLayerType(LAYER_TYPE_SOFTWARE,null);}
    @Override protected void onDraw(Canvas c){
      super.onDraw(c);
      // The dial centre sits at 31% of the width and 99 dp down. The radius is the smaller of
      // 27.5% of the width and 86 dp, leaving the right side free for the peak readouts.
      float W=getWidth(), H=getHeight(), cx=W*.31f, cy=dp(99), radius=Math.min(W*.275f,dp(86));
      p.setStyle(Paint.Style.FILL); p.setColor(PANEL); c.drawRect(0,0,W,H,p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(.6f));
      p.setColor(GRID); c.drawRect(.5f,.5f,W-.5f,H-.5f,p);
      for(int i=1;i<=4;i++) c.drawCircle(cx,cy,radius*i/4f,p);
      c.drawLine(cx-radius-dp(5),cy,cx+radius+dp(5),cy,p); c.drawLine(cx,cy-radius-dp(5),cx,cy+radius+dp(5),p);
      // Draws 41 ticks every 6.75 degrees from 135 degrees, covering exactly 270 degrees (40 ×
      // 6.75); every fifth tick is longer and dimmer-coloured.
      for(int i=0;i<=40;i++){double a=Math.toRadians(135+i*6.75);float r0=radius+dp(i%5==0?3:5),r1=radius+dp(8);p.setColor(i%5==0?DIM:GRID);c.drawLine(cx+(float)Math.cos(a)*r0,cy+(float)Math.sin(a)*r0,cx+(float)Math.cos(a)*r1,cy+(float)Math.sin(a)*r1,p);}
      // Only rows heard in the last 60 seconds with RSSI between -127 and -1 count. -127 serves as
      // the "none seen" marker for both peaks.
      long cutoff=System.currentTimeMillis()-60_000; int[][] hist=new int[2][5]; int maxW=-127,maxB=-127,activeW=0,activeB=0;
      // The bucket is (rssi+110)/18, clamped to 0..4. For example, -80 gives 30/18 = 1; -20 gives
      // 5, clamped to 4; -115 gives -5/18 = 0 because Java integer division truncates toward zero.
      for(Row row:snapshot()) if(cutoff-row.lastSeen<=0&&row.rssi<0&&row.rssi>=-127){boolean ble=row.kind.trim().equals("BLE");hist[ble?1:0][Math.max(0,Math.min(4,(row.rssi+110)/18))]++;if(ble){activeB++;maxB=Math.max(maxB,row.rssi);}else{activeW++;maxW=Math.max(maxW,row.rssi);}}
      gauge(c,cx,cy,radius-dp(3),maxW,AMBER); gauge(c,cx,cy,radius-dp(12),maxB,BLUE);
      label(c,String.format(Locale.US,"%03d",activeW+activeB),cx-dp(25),cy+dp(5),25,WHITE); label(c,"ACTIVE 60s",cx-dp(26),cy+dp(21),8,DIM);
      label(c,"-110",cx-radius*.77f,cy+radius*.83f,7,DIM); label(c,"-20",cx+radius*.48f,cy+radius*.83f,7,DIM);
      float rx=W*.65f; label(c,"PEAK RSSI",rx,dp(27),8,DIM); label(c,"WIFI",rx,dp(52),9,AMBER); label(c,maxW==-127?"—":""+maxW,rx,dp(75),21,AMBER); label(c,"BLE",rx,dp(101),9,BLUE); label(c,maxB==-127?"—":""+maxB,rx,dp(124),21,BLUE); label(c,"dBm",rx,dp(143),8,DIM);
      // maxTotal starts at 1 so an empty scan divides safely; bar heights scale to the tallest
      // combined Wi-Fi and BLE bucket.
      float left=dp(13),right=W-dp(13),top=dp(193),bottom=H-dp(19),step=(right-left)/5; int maxTotal=1; for(int i=0;i<5;i++) maxTotal=Math.max(maxTotal,hist[0][i]+hist[1][i]);
      label(c,"RSSI DISTRIBUTION",left,dp(183),7,DIM); label(c,"MAX "+maxTotal,right-dp(43),dp(183),7,DIM);
      // stacked bars: Wi-Fi at the bottom, BLE on top
      for(int i=0;i<5;i++){float x=left+i*step,w=step-dp(8),wh=(bottom-top)*hist[0][i]/maxTotal,bh=(bottom-top)*hist[1][i]/maxTotal;p.setStyle(Paint.Style.FILL);p.setColor(GRID);c.drawRect(x,top,x+w,bottom,p);p.setColor(AMBER);c.drawRect(x,bottom-wh,x+w,bottom,p);p.setColor(BLUE);c.drawRect(x,bottom-wh-bh,x+w,bottom-wh,p);label(c,new String[]{"-110","-92","-74","-56","-38"}[i],x,bottom+dp(12),7,DIM);}
    }
    /**
     * The sweep is (rssi+110)/90, clamped to 0..1, times 270 degrees, starting at 135 degrees. For
     * example, -65 gives 0.5, a 135-degree arc, with a dot at the arc's end; a peak of -127 draws
     * nothing.
     */
    void gauge(Canvas c,float cx,float cy,float r,int rssi,int color){if(rssi==-127)return;float sweep=Math.max(0,Math.min(1,(rssi+110)/90f))*270f;p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(2));p.setColor(color);c.drawArc(cx-r,cy-r,cx+r,cy+r,135,sweep,false,p);double a=Math.toRadians(135+sweep);float x=cx+(float)Math.cos(a)*r,y=cy+(float)Math.sin(a)*r;p.setStyle(Paint.Style.FILL);c.drawCircle(x,y,dp(3),p);}
    /**
     * Text size is given in dp, not sp, because it goes through dp().
     */
    void label(Canvas c,String value,float x,float y,int sp,int color){p.setStyle(Paint.Style.FILL);p.setTypeface(Typeface.MONOSPACE);p.setTextSize(dp(sp));p.setColor(color);c.drawText(value,x,y,p);}
  }

  /**
   * BLUETOOTH_SCAN is only requested on API 31 and later; fine location is always required. When
   * permissions are requested, scanning waits for onRequestPermissionsResult.
   */
  void ensurePhoneScan(){
    if(!hasPhoneScanPermissions()){
      ArrayList<String> missing = new ArrayList<>();
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!hasPermission(Manifest.permission.BLUETOOTH_SCAN))missing.add(Manifest.permission.BLUETOOTH_SCAN);
      if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
      if(!missing.isEmpty()){requestPermissions(missing.toArray(new String[0]),71);log("phone scan permission requested");return;}
    }
    startPhoneScans();
  }
  boolean hasPermission(String permission){return checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED;}
  boolean hasPhoneScanPermissions(){return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)&&(Build.VERSION.SDK_INT<Build.VERSION_CODES.S||hasPermission(Manifest.permission.BLUETOOTH_SCAN));}
  /**
   * Only the request code used by ensurePhoneScan is handled. Permissions are checked again rather
   * than trusting the results array.
   */
  @Override public void onRequestPermissionsResult(int code,String[] names,int[] results){super.onRequestPermissionsResult(code,names,results);if(code==71){if(hasPhoneScanPermissions())startPhoneScans();else{log("phone scan permission denied");draw();}}}
  /**
   * Sets phoneActive before the first scans so draw shows the scanning state. It starts BLE only
   * if that scan is not already running, and removes any pending repeater before posting so
   * repeated button taps do not stack repeaters.
   */
  void startPhoneScans(){
    if(!hasPhoneScanPermissions()){draw();return;} phoneActive=true;
    if(!phoneBleActive) startBleScan(); scanWifi(); draw();
    scanHandler.removeCallbacks(wifiRepeater); scanHandler.postDelayed(wifiRepeater,30_000);
  }
  /**
   * Rescans every 30 seconds and reschedules itself only while phoneActive is set.
   */
  final Runnable wifiRepeater=new Runnable(){@Override public void run(){if(phoneActive){scanWifi();scanHandler.postDelayed(this,30_000);}}};
  /**
   * Requests are counted even when Wi-Fi is off. When startScan refuses (returns false), the last
   * cached results are read at once instead of waiting for the broadcast.
   */
  void scanWifi(){
    wifiScanRequests++;
    try { if(wifiManager==null||!wifiManager.isWifiEnabled()) return; if(!wifiManager.startScan()) addWifiResults(); }
    catch(SecurityException e){ log("Wi-Fi scan permission denied");}
    catch(Exception e){ log("Wi-Fi scan unavailable");}
  }
  /**
   * Each scan-results broadcast feeds the whole current result list through addWifiResults.
   */
  final BroadcastReceiver wifiReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){addWifiResults();}};
  void addWifiResults(){
    try { if(wifiManager==null) return;
      // Builds the same JSON shape the CYD lines use. ageMs converts elapsedRealtimeNanos to
      // microseconds, subtracts the result's microsecond timestamp, and divides by 1000: at
      // 10,000,000 µs with a timestamp of 9,500,000 µs, the age is 500 ms.
      for(ScanResult r:wifiManager.getScanResults()){ if(r.BSSID==null||r.BSSID.isEmpty())continue; JSONObject j=new JSONObject(); j.put("t","wifi"); j.put("_source","PHONE"); j.put("mac",r.BSSID); j.put("rssi",r.level); j.put("ftype","ACCESS_POINT"); j.put("name",r.SSID==null?"":r.SSID); j.put("frequencyMHz",r.frequency); j.put("channel",channelForFrequency(r.frequency)); j.put("capabilities",r.capabilities); j.put("ageMs",Math.max(0,(SystemClock.elapsedRealtimeNanos()/1000-r.timestamp)/1000)); j.put("timestampMicros",r.timestamp); parse(j.toString(),false); }
      // Rows are parsed without individual redraws and then drawn once on the UI thread. An
      // exception abandons the rest of that batch silently.
      runOnUiThread(this::draw); } catch(Exception ignored){}
  }
  /**
   * Frequency in MHz to channel number: 2412 gives 1, 2472 gives 13, 2484 gives 14, 5180 gives 36,
   * and in the 6 GHz band 5955 gives 1. Any other frequency gives 0.
   */
  int channelForFrequency(int frequency){
    if(frequency==2484)return 14; if(frequency>=2412&&frequency<=2472)return (frequency-2407)/5; if(frequency>=5000&&frequency<5925)return (frequency-5000)/5; if(frequency>=5955&&frequency<=7115)return (frequency-5950)/5; return 0;
  }
  /**
   * phoneBleActive is cleared first and set again only after startScan returns, so any failure
   * path leaves it false. A previous callback is stopped before being replaced.
   */
  void startBleScan(){
    phoneBleActive=false;
    try { BluetoothManager manager=(BluetoothManager)getSystemService(BLUETOOTH_SERVICE); BluetoothAdapter adapter=manager==null?null:manager.getAdapter(); bleScanner=adapter==null?null:adapter.getBluetoothLeScanner();
      if(bleScanner==null){log("Bluetooth scan unavailable");return;} if(bleCallback!=null)bleScanner.stopScan(bleCallback);
      bleCallback=new ScanCallback(){@Override public void onScanResult(int type,android.bluetooth.le.ScanResult r){try{JSONObject j=new JSONObject();j.put("t","ble");j.put("_source","PHONE");j.put("mac",r.getDevice().getAddress());j.put("rssi",r.getRssi());j.put("callbackType",type);j.put("dataStatus",r.getDataStatus());j.put("legacy",r.isLegacy());j.put("primaryPhy",r.getPrimaryPhy());j.put("secondaryPhy",r.getSecondaryPhy());j.put("advertisingSid",r.getAdvertisingSid());j.put("txPower",r.getTxPower());j.put("timestampNanos",r.getTimestampNanos());
        // Converts the radio timestamp to wall-clock time: a result received 300 ms before this
        // line runs gets an observedAt of now minus 300.
        long observedAt=System.currentTimeMillis()-Math.max(0,(SystemClock.elapsedRealtimeNanos()-r.getTimestampNanos())/1_000_000);
        j.put("_observedAt",observedAt);
        // Manufacturer blocks become comma-joined hex, service UUIDs lose their dashes, and
        // service data is keyed by UUID string. Unlike the Wi-Fi path, each advertisement goes
        // through parse with a redraw request.
        ScanRecord rec=r.getScanRecord(); if(rec!=null){if(rec.getDeviceName()!=null)j.put("name",rec.getDeviceName());StringBuilder m=new StringBuilder();for(byte[] value:manufacturerValues(rec)){if(m.length()>0)m.append(",");m.append(hex(value));}j.put("manufacturer",m.toString());ArrayList<String> services=new ArrayList<>();if(rec.getServiceUuids()!=null)for(ParcelUuid uuid:rec.getServiceUuids())services.add(uuid.toString().replace("-",""));j.put("services",String.join(",",services));j.put("txPowerLevel",rec.getTxPowerLevel());j.put("advertiseFlags",rec.getAdvertiseFlags());JSONObject serviceData=new JSONObject();if(rec.getServiceData()!=null)for(Map.Entry<ParcelUuid,byte[]> entry:rec.getServiceData().entrySet())serviceData.put(entry.getKey().toString(),hex(entry.getValue()));j.put("serviceData",serviceData);} parse(j.toString()); }catch(Exception ignored){}}
        // Failure is reported on the UI thread, clearing the running flag so PHONE SCAN starts BLE
        // again.
        @Override public void onScanFailed(int error){runOnUiThread(()->{phoneBleActive=false;log("Bluetooth scan failed "+error);draw();});}};
      // No filters, so every advertisement is reported; report delay 0 delivers each result
      // immediately instead of batching.
      bleScanner.startScan(null,new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(),bleCallback); phoneBleActive=true;
    } catch(SecurityException e){ log("Bluetooth scan permission denied");} catch(Exception e){ log("Bluetooth scan unavailable");}
  }
  /**
   * Two uppercase hex digits per byte; masking with 0xFF avoids sign extension, so byte -1 prints
   * as "FF".
   */
  String hex(byte[] value){StringBuilder s=new StringBuilder();for(byte b:value)s.append(String.format(Locale.US,"%02X",b&0xFF));return s.toString();}
  // each value is prefixed with its company id, little-endian
  ArrayList<byte[]> manufacturerValues(ScanRecord rec){ArrayList<byte[]> values=new ArrayList<>();SparseArray<byte[]> data=rec.getManufacturerSpecificData();for(int i=0;data!=null&&i<data.size();i++){byte[] value=data.valueAt(i);byte[] framed=new byte[value.length+2];int id=data.keyAt(i);framed[0]=(byte)(id&0xFF);framed[1]=(byte)((id>>8)&0xFF);System.arraycopy(value,0,framed,2,value.length);values.add(framed);}return values;}
  /**
   * Known keys get fixed captions. Others split camelCase and uppercase, for example "primaryPhy"
   * becomes "PRIMARY PHY".
   */
  String detailLabel(String key){if(key.equals("name"))return"NAME";if(key.equals("services"))return"SERVICE UUIDS";if(key.equals("manufacturer"))return"MANUFACTURER DATA";if(key.equals("ftype"))return"FRAME TYPE";if(key.equals("frequencyMHz"))return"FREQUENCY MHz";if(key.equals("txPower"))return"TX POWER dBm";if(key.equals("serviceData"))return"SERVICE DATA";if(key.equals("capabilities"))return"CAPABILITIES";if(key.equals("ssid"))return"NETWORK NAME";if(key.equals("channel"))return"CHANNEL";if(key.equals("ageMs"))return"RADIO AGE";if(key.equals("timestampNanos"))return"RADIO TIMESTAMP";if(key.equals("advertiseFlags"))return"ADV FLAGS";return key.replaceAll("([a-z])([A-Z])","$1 $2").toUpperCase(Locale.ROOT);}
  /**
   * A non-positive time means never set and shows "—". For example, 125 seconds ago shows "2 min
   * ago" and 7300 seconds ago shows "2 hr ago".
   */
  String ageLabel(long t){if(t<=0)return"—";long s=Math.max(0,(System.currentTimeMillis()-t)/1000);return s<60?(s+" sec ago"):s<3600?(s/60+" min ago"):(s/3600+" hr ago");}
  /**
   * AGE is whole seconds since lastSeen, computed when the strip is built, so it only changes on
   * the next draw.
   */
  View metricStrip(Row r){LinearLayout row=new LinearLayout(this);row.setPadding(0,5,0,6);String age=(System.currentTimeMillis()-r.lastSeen)/1000+"s";row.addView(metric("RSSI",r.rssi+" dBm",r.kind.equals("BLE ")?BLUE:AMBER),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);lp.leftMargin=dp(5);row.addView(metric("SEEN",String.valueOf(r.count),WHITE),lp);lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);lp.leftMargin=dp(5);row.addView(metric("AGE",age,DIM),lp);return row;}
  View metric(String label,String value,int color){LinearLayout cell=new LinearLayout(this);cell.setOrientation(LinearLayout.VERTICAL);cell.setPadding(dp(8),dp(7),dp(5),dp(7));cell.setBackgroundColor(PANEL);TextView l=text(label,8,DIM,false);l.setLetterSpacing(.06f);cell.addView(l);TextView v=text(value,11,color,false);v.setPadding(0,dp(3),0,0);cell.addView(v);return cell;}
  /**
   * For Wi-Fi the network name comes first: an empty probe-request SSID shows WILDCARD and an
   * empty identity-frame SSID shows HIDDEN.
   */
  void addCapturedData(Row r){
    if(r.raw!=null&&r.kind.trim().equals("WIFI")){String type=r.raw.optString("ftype");if(type.equalsIgnoreCase("probe_req"))metadataItem("PROBED SSID",r.raw.optString("ssid",r.raw.optString("name","")).isEmpty()?"WILDCARD":r.raw.optString("ssid",r.raw.optString("name","")));else if(SignalClassifier.isNetworkIdentityFrame(type))metadataItem("SSID",r.raw.optString("ssid",r.raw.optString("name","")).isEmpty()?"HIDDEN":r.raw.optString("ssid",r.raw.optString("name","")));}
    if(r.raw==null){line("NO RADIO METADATA",DIM);return;}
    // Keys starting with "_" and fields already shown elsewhere (type, address, RSSI, name, SSID,
    // age) are left out.
    ArrayList<String> keys=new ArrayList<>();Iterator<String> it=r.raw.keys();while(it.hasNext()){String key=it.next();if(key.startsWith("_")||key.equals("t")||key.equals("_source")||key.equals("mac")||key.equals("rssi")||key.equals("name")||key.equals("ssid")||key.equals("ageMs"))continue;keys.add(key);}
    String[] preferred={"ftype","channel","frequencyMHz","capabilities","manufacturer","services","serviceData","txPower","txPowerLevel","advertiseFlags","primaryPhy","secondaryPhy","legacy","callbackType","dataStatus","advertisingSid","timestampNanos"};
    // Listed keys keep their order in preferred; unlisted keys get preferred.length and so follow
    // alphabetically, ignoring case.
    keys.sort(Comparator.comparingInt((String key)->metadataOrder(key,preferred)).thenComparing(String.CASE_INSENSITIVE_ORDER));
    if(keys.isEmpty()){line("NO ADDITIONAL RADIO FIELDS",DIM);return;}
    // Null, empty, "-1" and Integer.MAX_VALUE values are skipped like missing fields.
    for(String key:keys){Object value=r.raw.opt(key);if(value==null||value==JSONObject.NULL)continue;String text=String.valueOf(value);if(text.isEmpty()||text.equals("-1")||text.equals(String.valueOf(Integer.MAX_VALUE)))continue;metadataItem(detailLabel(key),text);}
  }
  /**
   * Returns the key's index in preferred, or preferred.length when the key is not listed.
   */
  int metadataOrder(String key,String[] preferred){for(int i=0;i<preferred.length;i++)if(preferred[i].equals(key))return i;return preferred.length;}
  /**
   * Label in a fixed 112 dp column, a value that wraps in the remaining width, and a 1 dp
   * grid-coloured rule under each item.
   */
  void metadataItem(String label,String value){LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.TOP);row.setPadding(0,dp(7),0,dp(7));TextView key=text(label,8,DIM,false);key.setLetterSpacing(.035f);row.addView(key,new LinearLayout.LayoutParams(dp(112),WRAP_CONTENT));TextView data=text(value,9,WHITE,false);data.setSingleLine(false);data.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);row.addView(data,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));View rule=new View(this);rule.setBackgroundColor(GRID);LinearLayout block=new LinearLayout(this);block.setOrientation(LinearLayout.VERTICAL);block.addView(row);block.addView(rule,new LinearLayout.LayoutParams(MATCH_PARENT,dp(1)));body.addView(block);}
  TextView card(String title, String subtitle, int color){
    TextView t=text(title+"\n"+subtitle,10,color,false); t.setPadding(10,8,10,8);
    t.setBackgroundColor(PANEL);
    t.setClickable(true); t.setFocusable(true);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=5; body.addView(t,lp);
    return t;
  }
  /**
   * Converts dp to whole pixels, rounding to nearest: at density 2.75, 14 dp becomes 38.5 + 0.5,
   * which truncates to 39.
   */
  int dp(float value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}
  void line(String s,int c){TextView t=text(s,10,c,false);t.setPadding(0,5,0,5);body.addView(t);}
  /**
   * The text size of 8 set here overrides the 10 passed to text().
   */
  void section(String s){TextView t=text(s,10,GREEN,false); t.setLetterSpacing(.07f); t.setTextSize(8); t.setPadding(0,dp(14),0,dp(9)); body.addView(t);}

  /**
   * Only starts the service; the binding made in onCreate delivers it through serviceConnection
   * and registers this activity as its listener.
   */
  void connect(){
    startForegroundService(new Intent(this,CydLinkService.class));
  }

  /**
   * Commands go through the bound service; without it the failure is logged and shown on the next
   * redraw.
   */
  void send(String cmd){
    if(cydLink!=null) cydLink.send(cmd);
    else {log("CYD not connected"); requestDraw();}
  }

  /**
   * Joins the listed service UUIDs with the service-data UUID keys, comma-separated; for example
   * "180F" plus service data keyed "FE2C" gives "180F,FE2C".
   */
  String advertisedServices(JSONObject j){
    StringBuilder s=new StringBuilder(j.optString("services",""));
    JSONObject serviceData=j.optJSONObject("serviceData");
    if(serviceData!=null){Iterator<String> it=serviceData.keys();while(it.hasNext()){if(s.length()>0)s.append(",");s.append(it.next());}}
    return s.toString();
  }

  /**
   * The last argument tells the classifier whether the name can be trusted as an identity: always
   * for BLE, and for Wi-Fi only when it came from a network-identity frame.
   */
  SignalClassifier.Result classifyInApp(Row r,String type,JSONObject j){
    String manufacturer=j.optString("manufacturer","");
    String services=advertisedServices(j);
    if(r.kind.trim().equals("BLE")){
      // BLE contacts are classified on everything advertised so far, not just the latest packet
      for(String block:PublicSafetyMatcher.manufacturerBlocks(manufacturer)){
        // A block is kept only if it is hex of even length and at least 4 characters. Its first
        // four hex digits, the little-endian company id from manufacturerValues, are the key, so
        // the newest payload per company replaces the older one. At most 16 companies are kept,
        // evicting the earliest inserted.
        if(block.length()>=4&&block.length()%2==0&&block.matches("[0-9a-fA-F]+")){
          r.manufacturersSeen.put(block.substring(0,4).toUpperCase(Locale.ROOT),block.toUpperCase(Locale.ROOT));
          while(r.manufacturersSeen.size()>16) r.manufacturersSeen.remove(r.manufacturersSeen.keySet().iterator().next());
        }
      }
      // Normalised UUIDs accumulate in first-seen order, capped at 64 with the oldest evicted.
      for(String part:services.split("[,;\\s]+")){String uuid=PublicSafetyMatcher.uuid(part);if(!uuid.isEmpty())r.servicesSeen.add(uuid);}
      while(r.servicesSeen.size()>64) r.servicesSeen.remove(r.servicesSeen.iterator().next());
      manufacturer=String.join(",",r.manufacturersSeen.values());
      services=String.join(",",r.servicesSeen);
    }
    return SignalClassifier.classify(r.kind,r.vendor,ouiTypes.get(r.oui),r.oui,j.optString("ftype","UNKNOWN"),r.name,manufacturer,services,r.kind.trim().equals("BLE")||r.networkIdentityName);
  }

  /**
   * Single lines from the BLE callback are parsed with a redraw request.
   */
  void parse(String s){parse(s,true);}

  /**
   * Handles three line types: wifi_control adds to a counter and logs; other non-observation lines
   * carry status or touch reports; wifi and ble lines update a contact. Any exception, such as
   * malformed JSON, silently drops the line.
   */
  void parse(String s,boolean redraw){
    try{
      JSONObject j=new JSONObject(s);
      String type=j.optString("t","");
      if("wifi_control".equals(type)){
        controls+=j.optInt("count",1);
        log("WIFI CONTROL "+j.optString("ftype","")+" ×"+j.optInt("count",1)+" CH "+j.optInt("ch",0));
      } else if(!"wifi".equals(type)&&!"ble".equals(type)){
        // alive and boot heartbeats are not logged
        String status=j.optString("_status");
        // Lines whose _status is "alive" or contains "boot" are treated as heartbeats and skipped.
        boolean heartbeat=j.has("_status")&&(status.equals("alive")||status.contains("boot"));
        if(!heartbeat){
          if(j.has("_millie")){
            // A touch report refreshes readiness, calibration and controller name for the LINK
            // page before being logged.
            if(j.optString("_millie").equals("touch")){touchReady=j.optBoolean("ready",false);touchCalibrated=j.optBoolean("calibrated",false);touchController=j.optString("controller","UNKNOWN");}
            log("touch: "+s);
          } else if(j.has("_status")) log(status+": "+j.optString("cmd",""));
        }
      } else {
        // An empty normalised address drops the reading before any row is created.
        String mac=ObservationState.address(j.optString("mac")); if(mac.isEmpty())return;
        String kind="wifi".equals(type)?"WIFI":"BLE ";
        String key=kind+"|"+mac;
        Row r; boolean isNew; ObservationState.Sample sample;
        // All row changes happen under the rows lock. If accept returns null the whole parse
        // returns here, skipping the counters, history point and redraw.
        synchronized(rows){
          Row existing=rows.get(key); r=existing==null?new Row():existing;
          // A fresh Row has count 0, so isNew is true only on the first accepted reading and the
          // "new contact" log fires once.
          isNew=r.count==0;
          sample=r.observations.accept(j,System.currentTimeMillis()); if(sample==null)return;
          r.mac=mac; r.kind=kind; r.rssi=r.observations.rssi; r.vendor=vendor(mac); r.oui=ouiPrefix(mac);
          String name=j.optString("name",j.optString("ssid",""));
          // A name only replaces one observed at the same time or earlier, so an older reading
          // that arrives late cannot overwrite a newer name. Wi-Fi names are taken only from
          // network-identity frames and never as "<unknown ssid>".
          if(!name.isEmpty()&&sample.observedAt>=r.nameObservedAt){
            if(kind.trim().equals("BLE")){r.name=name;r.nameObservedAt=sample.observedAt;}
            else if(SignalClassifier.isNetworkIdentityFrame(j.optString("ftype"))&&!name.equalsIgnoreCase("<unknown ssid>")){r.name=name;r.networkIdentityName=true;r.nameObservedAt=sample.observedAt;}
          }
          // Classification reruns on every accepted reading, so labels follow accumulated BLE
          // content and name changes.
          SignalClassifier.Result result=classifyInApp(r,type,j);
          r.classification=result.label; r.classificationEvidence=result.evidence; r.camera=result.camera; r.tracker=result.tracker; r.publicSafety=result.publicSafety;
          r.extra=r.classification+(r.name.isEmpty()?"":" · "+r.name);
          // The row's summary fields are copied from the merged observation state, not from this
          // single line.
          r.source=r.observations.sourceLabel(); r.firstSeen=r.observations.firstSeen; r.lastSeen=r.observations.lastSeen; r.count=r.observations.count; r.raw=r.observations.metadata();
          rows.put(key,r);
          while(rows.size()>300) rows.remove(rows.keySet().iterator().next());
        }
        // Counts are split by the source that ObservationState attributes the sample to: PHONE or
        // any other source.
        if("wifi".equals(type)){wifi++; if(sample.source.equals("PHONE"))phoneWifiAccepted++; else cydWifiAccepted++;}
        else {ble++; if(sample.source.equals("PHONE"))phoneBleAccepted++; else cydBleAccepted++;}
        // The history stores the trimmed kind ("BLE" or "WIFI"), which SignalGraphView filters on.
        addSignalPoint(kind.trim(),sample.rssi,mac,sample.source,sample.observedAt);
        if(isNew) log(kind+" "+mac+" "+r.vendor);
      }
      // The MORE, LOG and LINK pages do not redraw per line here.
      if(redraw&&!page.equals("MORE")&&!page.equals("LOG")&&!page.equals("LINK")) requestDraw();
    }catch(Exception ignored){}
  }

  /**
   * Readings already older than 60 seconds are never added. Each add also prunes points past 60
   * seconds and caps the deque at 2000, dropping the oldest first.
   */
  void addSignalPoint(String kind,int rssi,String mac,String source,long observedAt){
    long now=System.currentTimeMillis(); if(now-observedAt>60_000)return;
    synchronized(signalHistory){
      signalHistory.addLast(new SignalPoint(observedAt,rssi,kind,mac,source));
      signalHistory.removeIf(point->now-point.time>60_000);
      while(signalHistory.size()>2000)signalHistory.removeFirst();
    }
  }

  /**
   * The flag is set first so service and link callbacks arriving during teardown return early.
   * Unbind and unregister failures are ignored.
   */
  @Override protected void onDestroy(){
    activityDestroyed=true;
    if(cydLink!=null)cydLink.unregister(this);
    try{unbindService(serviceConnection);}catch(Exception ignored){}
    cydLink=null;
    if(wifiReceiverRegistered)try{unregisterReceiver(wifiReceiver);}catch(Exception ignored){}
    // Clears both the Wi-Fi repeater and any queued redraw.
    scanHandler.removeCallbacksAndMessages(null);
    if(bleScanner!=null&&bleCallback!=null)try{bleScanner.stopScan(bleCallback);}catch(Exception ignored){}
    super.onDestroy();
  }

  /**
   * On connect the bound service becomes cydLink and receives this activity as listener, unless
   * the activity is already gone. On disconnect the link is marked not alive.
   */
  final ServiceConnection serviceConnection=new ServiceConnection(){
    @Override public void onServiceConnected(ComponentName name,IBinder binder){
      if(activityDestroyed)return;
      serviceBound=true;cydLink=((CydLinkService.LocalBinder)binder).service();cydLink.register(MainActivity.this);
    }
    @Override public void onServiceDisconnected(ComponentName name){cydLink=null;gotAlive=false;if(!activityDestroyed)requestDraw();}
  };

  /**
   * Batches redraws: the first call posts a draw 250 ms later, and further calls are ignored until
   * it runs. The flag is cleared before draw so updates arriving during the draw schedule another
   * one.
   */
  synchronized void requestDraw(){
    if(activityDestroyed || drawQueued)return;
    drawQueued=true;
    scanHandler.postDelayed(()->{synchronized(this){drawQueued=false;}draw();},250);
  }

  /**
   * Each entry is prefixed with the local time of day as HH:MM:SS.
   */
  void log(String s){synchronized(logs){logs.add(String.format(Locale.US,"%tT  %s",new Date(),s));while(logs.size()>200)logs.remove(0);}}

  /**
   * Adds scan and merge counters to the activity's dumpsys output; "shared" counts contacts that
   * more than one source has reported.
   */
  @Override public void dump(String prefix,FileDescriptor fd,PrintWriter writer,String[] args){
    super.dump(prefix,fd,writer,args);writer.println(prefix+"MILLIE_SCAN phoneEnabled="+phoneActive+" bleRunning="+phoneBleActive+" cydLive="+gotAlive+" wifiRequests="+wifiScanRequests+" phoneWifi="+phoneWifiAccepted+" phoneBle="+phoneBleAccepted+" cydWifi="+cydWifiAccepted+" cydBle="+cydBleAccepted);int shared=0;for(Row row:snapshot())if(row.observations.sources.size()>1)shared++;writer.println(prefix+"MILLIE_MERGE contacts="+snapshot().size()+" shared="+shared);
  }

  /**
   * In overview mode (null macFilter) it plots all Wi-Fi against all BLE points; with a filter it
   * plots one contact's phone readings against its other-source readings. Each series keeps its
   * last 48 points.
   */
  final class SignalGraphView extends View {
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    final int samples;
    final String macFilter, kindFilter;
    SignalGraphView(Context c,String macFilter,String kindFilter){super(c);samples=48;this.macFilter=macFilter;this.kindFilter=kindFilter;}
    @Override protected void onDraw(Canvas c){
      super.onDraw(c);
      float W=getWidth(),H=getHeight(),left=dp(42),right=W-dp(8),top=dp(29),bottom=H-dp(22);
      p.setStyle(Paint.Style.FILL); p.setColor(PANEL); c.drawRect(0,0,W,H,p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(GRID); c.drawRect(.5f,.5f,W-.5f,H-.5f,p);
      p.setStyle(Paint.Style.FILL); p.setTextSize(dp(9)); p.setTypeface(Typeface.MONOSPACE);
      p.setColor("BLE".equals(kindFilter)?BLUE:AMBER);
      // The legend reads WIFI/BLE in overview mode and PHONE/CYD for a single contact. In
      // single-contact mode the second dot is hollow to match the dashed line.
      c.drawCircle(dp(11),dp(12),dp(2.5f),p); c.drawText(macFilter==null?"WIFI":"PHONE",dp(17),dp(15),p);
      p.setColor(macFilter==null||"BLE".equals(kindFilter)?BLUE:AMBER);
      p.setStyle(macFilter==null?Paint.Style.FILL:Paint.Style.STROKE);
      c.drawCircle(dp(79),dp(12),dp(2.5f),p);
      p.setStyle(Paint.Style.FILL); c.drawText(macFilter==null?"BLE":"CYD",dp(85),dp(15),p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(.7f)); p.setColor(GRID);
      // Four horizontal lines at -20, -50, -80 and -110 dBm from top to bottom, 30 dB apart.
      for(int i=0;i<4;i++){float y=top+(bottom-top)*i/3f;c.drawLine(left,y,right,y,p);p.setStyle(Paint.Style.FILL);p.setColor(DIM);c.drawText(new String[]{"-20","-50","-80","-110"}[i],dp(3),y+dp(3),p);p.setStyle(Paint.Style.STROKE);p.setColor(GRID);}
      for(int i=0;i<3;i++){float x=left+(right-left)*i/2f;c.drawLine(x,top,x,bottom,p);}
      p.setStyle(Paint.Style.FILL); p.setColor(DIM);
      c.drawText("EARLIER",left,dp(15)+bottom,p);
      c.drawText("READINGS",(left+right-p.measureText("READINGS"))/2f,dp(15)+bottom,p);
      c.drawText("LATEST",right-p.measureText("LATEST"),dp(15)+bottom,p);
      ArrayList<Integer> primary=new ArrayList<>(), secondary=new ArrayList<>();
      synchronized(signalHistory){
        for(SignalPoint point:signalHistory){
          // In single-contact mode, points from other addresses or the other radio kind are
          // skipped.
          if(macFilter!=null&&(!macFilter.equals(point.mac)||!kindFilter.equals(point.kind)))continue;
          // overview splits Wi-Fi from BLE; a single contact splits phone from CYD readings
          ArrayList<Integer> series=(macFilter==null?point.kind.equals("WIFI"):point.source.equals("PHONE"))?primary:secondary;
          series.add(point.rssi);
          // Removing from the front keeps only the newest 48 readings per series.
          if(series.size()>samples)series.remove(0);
        }
      }
      // Overview colours Wi-Fi amber and BLE blue. A contact uses one colour, with the non-phone
      // series dashed.
      if(macFilter==null){drawSeries(c,primary,AMBER,left,right,top,bottom);drawSeries(c,secondary,BLUE,left,right,top,bottom);}
      else{int color=kindFilter.equals("BLE")?BLUE:AMBER;drawSeries(c,primary,color,left,right,top,bottom);drawSeries(c,secondary,color,left,right,top,bottom,true);}
    }
    void drawSeries(Canvas c,List<Integer> values,int color,float left,float right,float top,float bottom){drawSeries(c,values,color,left,right,top,bottom,false);}
    void drawSeries(Canvas c,List<Integer> values,int color,float left,float right,float top,float bottom,boolean dashed){
      // Empty series draw nothing, so a contact heard by only one source shows a single line.
      if(values.isEmpty())return;
      p.setPathEffect(dashed?new DashPathEffect(new float[]{dp(3),dp(3)},0):null);
      p.setColor(color); p.setStrokeWidth(dp(1.35f)); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
      Path path=new Path();
      for(int i=0;i<values.size();i++){
        // Points spread evenly across the width by index, not by time; a lone point sits at the
        // right edge. RSSI is clamped to -110..-20 and mapped linearly, so -65 lands halfway up.
        float x=left+(right-left)*(values.size()==1?1f:i/(values.size()-1f));
        float y=bottom-(Math.max(-110,Math.min(-20,values.get(i)))+110)/90f*(bottom-top);
        if(i==0)path.moveTo(x,y);else path.lineTo(x,y);
      }
      c.drawPath(path,p);
      p.setPathEffect(null);
      // Dots are filled on solid series and hollow on dashed ones; the newest point gets a larger
      // dot.
      p.setStyle(dashed?Paint.Style.STROKE:Paint.Style.FILL);
      for(int i=0;i<values.size();i++){
        float x=left+(right-left)*(values.size()==1?1f:i/(values.size()-1f));
        float y=bottom-(Math.max(-110,Math.min(-20,values.get(i)))+110)/90f*(bottom-top);
        p.setColor(color); c.drawCircle(x,y,dp(i==values.size()-1?2.5f:1.6f),p);
      }
      p.setStyle(Paint.Style.STROKE);
    }
  }

  /**
   * An immutable reading with a wall-clock time, RSSI, trimmed kind, address and source label.
   */
  static final class SignalPoint {
    final long time; final int rssi; final String kind, mac, source;
    SignalPoint(long time,int rssi,String kind,String mac,String source){this.time=time;this.rssi=rssi;this.kind=kind;this.mac=mac;this.source=source;}
  }
}
