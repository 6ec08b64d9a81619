package com.lorleno.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleno.android.R;
import com.lorleno.android.RemoteClient;
import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.GooglePlayBilling;
import com.lorleno.android.account.RemoteAuthorization;
import com.lorleno.android.account.StoreBilling;
import com.lorleno.android.net.ConnectionMemory;
import com.lorleno.android.net.DeviceAddress;
import com.lorleno.android.net.MacDiscovery;
import com.lorleno.android.protocol.Pairing;
import com.lorleno.android.tasks.Tasks;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home and remote-device picker rendered directly on the LorleNo background. */
public final class AccountHomeView extends ScrollView {
    public static final int BACKGROUND = 0xFF090A0C;
    public static final int BLUE = 0xFF0099FF;
    public static final int SECONDARY = 0xFF9CA3AF;
    public static final int SURFACE = 0xFF191C20;
    public static final int TEXT = 0xFFF5F6F8;
    private final Activity activity;
    private final AccountSession account;
    private final GooglePlayBilling billing;
    private final RemoteClient client;
    private final ConnectionMemory memory;
    private final Runnable refresh;
    private final LinearLayout body;
    private AlertDialog connectingDialog;
    private Dialog connectionDialog;
    private Dialog accountDialog;
    private AccountOverviewPage accountOverviewPage;
    private Runnable accountPageObserver;

    public AccountHomeView(Activity activity, AccountSession account,
                           GooglePlayBilling billing, RemoteClient client, ConnectionMemory memory, Runnable refresh) {
        super(activity); this.activity = activity; this.account = account;
        this.billing = billing;
        this.client = client; this.memory = memory; this.refresh = refresh;
        setFillViewport(true); setBackgroundColor(BACKGROUND);
        body = column(); body.setPadding(dp(24), dp(16), dp(24), dp(28));
        addView(body);
    }

    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private LinearLayout column() { LinearLayout c = new LinearLayout(activity); c.setOrientation(LinearLayout.VERTICAL); return c; }
    private GradientDrawable surface(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private TextView text(String text, int sp, int color, boolean bold) { TextView v=new TextView(activity); v.setText(text); v.setTextColor(color); v.setTextSize(sp); v.setIncludeFontPadding(false); if(bold)v.setTypeface(null,Typeface.BOLD); return v; }
    private Button button(String text, Runnable action, boolean primary) { Button b=DeskUi.button(activity,text,action); b.setTextColor(primary?Color.WHITE:BLUE); b.setBackground(DeskUi.ripple(activity,primary?BLUE:SURFACE,12)); return b; }

    private void heading(String title, String subtitle, boolean refreshButton) {
        LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(32),0,dp(14));
        ImageView mark=new ImageView(activity); mark.setImageResource(refreshButton ? R.drawable.ic_network : R.drawable.ic_globe);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mark.setImageTintList(ColorStateList.valueOf(BLUE)); row.addView(mark,new LinearLayout.LayoutParams(dp(32),dp(32)));
        LinearLayout c=column(); c.setPadding(dp(14),0,0,0);
        c.addView(text(title,20,TEXT,true)); c.addView(text(subtitle,14,SECONDARY,false));
        row.addView(c,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if (refreshButton) row.addView(DeskUi.iconButton(activity,R.drawable.ic_refresh,"Refresh nearby devices",refresh),new LinearLayout.LayoutParams(dp(44),dp(44)));
        body.addView(row);
    }

    private LinearLayout card() {
        LinearLayout c=column(); c.setBackground(surface(SURFACE,14)); c.setClipToOutline(true);
        body.addView(c); return c;
    }

    private void divider(LinearLayout card) { View v=new View(activity); v.setBackgroundColor(DeskUi.BORDER); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(1)); p.leftMargin=dp(64); card.addView(v,p); }
    private View row(LinearLayout parent, String title, String detail, boolean phone, boolean enabled, Runnable action) { LinearLayout r=new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(16),dp(18),dp(16),dp(18)); r.setMinimumHeight(dp(82));
        ImageView icon=new ImageView(activity); icon.setImageResource(R.drawable.ic_desktop); icon.setImageTintList(ColorStateList.valueOf(SECONDARY)); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); icon.setImageResource(phone?R.drawable.ic_phone:R.drawable.ic_desktop); r.addView(icon,new LinearLayout.LayoutParams(dp(32),dp(32)));
        LinearLayout c=column(); c.setPadding(dp(16),0,dp(6),0); TextView titleText=text(title,17,TEXT,true); titleText.setMaxLines(2); titleText.setEllipsize(TextUtils.TruncateAt.END); c.addView(titleText);
        TextView detailText=text(detail,13,SECONDARY,false); detailText.setPadding(0,dp(5),0,0); c.addView(detailText); r.addView(c,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        if (enabled) {
            r.addView(DeskUi.icon(activity, R.drawable.ic_chevron_right, BLUE, 18), new LinearLayout.LayoutParams(dp(18), dp(18)));
            r.setFocusable(true);
            r.setClickable(true);
            r.setOnClickListener(v -> {
                // Taps are ignored while a connection is in progress or the account service is
                // unavailable, so the row keeps its look without starting a second connection.
                if (!client.connecting && account.available) action.run();
            });
            // Only enabled rows get a spoken description, because disabled rows have no action to
            // announce.
            r.setContentDescription("Connect to " + title + ". " + detail);
        }
        parent.addView(r); return r; }
    private void empty(LinearLayout card, String text) { TextView t=text(text,14,SECONDARY,false); t.setPadding(dp(18),dp(18),dp(18),dp(18)); card.addView(t); }

    /**
     * Rebuilds the whole page from scratch on every call, so each row and listener below is
     * recreated. The progress dialog is synced first because it lives outside the body.
     */
    public void render(List<MacDiscovery.Mac> nearby) {
        updateConnectionProgress();
        body.removeAllViews();
        TextView email = text(account.email, 22, TEXT, true);
        email.setMaxLines(2); email.setEllipsize(TextUtils.TruncateAt.END); email.setTextIsSelectable(true);
        body.addView(email);
        TextView accountState = text("Signed in", 15, SECONDARY, false);
        accountState.setPadding(0, dp(6), 0, 0); body.addView(accountState);
        if ("staging".equals("production")) body.addView(text("Test environment", 13, SECONDARY, false));
        LinearLayout remoteTime = column();
        remoteTime.setPadding(dp(18), dp(18), dp(18), dp(18));
        remoteTime.setBackground(DeskUi.shape(activity, SURFACE, 14, DeskUi.BORDER));
        // Remaining seconds are clamped at zero before being split. For example, 754 gives "12 min
        // 34 sec", and any negative value shows as "0 min 00 sec". Mobile Pro replaces the
        // countdown entirely.
        remoteTime.addView(text(account.usage == null ? "Free time unavailable"
                        : account.usage.optBoolean("mobile_pro") ? "LorleNo Mobile · Unlimited time"
                        : String.format(Locale.ROOT, "%d min %02d sec remaining this month",
                        Math.max(0L, account.usage.optLong("available_seconds")) / 60,
                        Math.max(0L, account.usage.optLong("available_seconds")) % 60),
                16, TEXT, true));
        // When concurrent_limit is absent, 20 is shown as the limit.
        TextView remoteTimeDetail = text(account.usage == null ? "Refresh your account to check free time."
                        : account.usage.optInt("concurrent_count") + " of "
                        + account.usage.optInt("concurrent_limit", 20) + " remote connections active",
                13, SECONDARY, false);
        remoteTimeDetail.setPadding(0, dp(8), 0, 0); remoteTime.addView(remoteTimeDetail);
        LinearLayout.LayoutParams usageParams = new LinearLayout.LayoutParams(-1, -2);
        usageParams.topMargin = dp(24); body.addView(remoteTime, usageParams);

        heading("LAN / VPN", "Nearby and saved devices", true); LinearLayout lan=card(); Set<String> seen=new HashSet<>();
        // The owner must be set before reading, so that only this user's saved devices are listed.
        // The same owner key is used when reading account codes.
        try { memory.setOwner("production:"+account.userId); JSONArray saved=memory.devices();
            // Saved devices are keyed by canonical host. Blank hosts and repeats are skipped.
            // Because `seen` is shared with the nearby loop below, a saved entry wins over a
            // nearby device with the same host. A divider goes before every row except the first,
            // since `seen` already holds the new host when the size is checked.
            for(int i=0;i<saved.length();i++) { JSONObject d=saved.getJSONObject(i); String host=DeviceAddress.canonical(d.optString("host")); if(host.isEmpty()||!seen.add(host)) continue; if(seen.size()>1) divider(lan); String name=d.optString("name",host); String code=d.optString("code");
                // A long press on a saved row offers editing the code or forgetting the device.
                // Forgetting re-renders with the same nearby list that this render received.
                row(lan,name,host+" · Saved code",false,true,()->client.connect(host,code)).setOnLongClickListener(anchor -> { PopupMenu menu=new PopupMenu(activity,anchor); menu.getMenu().add("Edit authorization code").setOnMenuItemClickListener(item -> { connectSheet(name,host,code,false); return true; }); menu.getMenu().add("Forget device").setOnMenuItemClickListener(item -> { try { memory.forgetDevice(host); render(nearby);} catch(Exception e){ notice("Could not forget this device.");} return true; }); menu.show(); return true; }); } }
        catch(Exception e){ empty(lan,"Could not load saved devices. Add the address and code again."); }
        // Nearby hosts already listed as saved are dropped. A nearby device has no stored code, so
        // tapping it opens the sheet with an empty code instead of connecting.
        for(MacDiscovery.Mac mac:nearby){ String host=DeviceAddress.canonical(mac.host()); if(host.isEmpty()||!seen.add(host)) continue; if(seen.size()>1) divider(lan);
            row(lan,mac.name(),host+" · Nearby",false,true,()->connectSheet(mac.name(),host,"",false)); }
        // Shown only when neither saved nor nearby devices produced a row.
        if(seen.isEmpty()) empty(lan,"No nearby devices. Turn on remote control on your computer or add its IP address.");
        // The add row always follows a divider, even when the card only holds the empty message.
        divider(lan); LinearLayout add=new LinearLayout(activity); add.setGravity(Gravity.CENTER_VERTICAL); add.setPadding(dp(18),dp(18),dp(18),dp(18)); add.setBackground(DeskUi.ripple(activity,SURFACE,0));
        add.addView(DeskUi.icon(activity,R.drawable.ic_plus,BLUE,28),new LinearLayout.LayoutParams(dp(32),dp(32))); TextView addText=text("Add device by IP",17,BLUE,true); addText.setPadding(dp(16),0,dp(8),0); add.addView(addText,new LinearLayout.LayoutParams(0,-2,1)); add.addView(DeskUi.icon(activity,R.drawable.ic_chevron_right,BLUE,18),new LinearLayout.LayoutParams(dp(18),dp(18))); add.setContentDescription("Add device by IP"); add.setFocusable(true); add.setOnClickListener(v->connectSheet("Add IP device","","",false)); lan.addView(add,new LinearLayout.LayoutParams(-1,dp(72)));

        heading("Internet P2P", "Devices on your account", false); LinearLayout internet=card();
        // Null entries are skipped. `mac` is true for both "macos" and "windows" platforms, and
        // every other platform is drawn with the phone icon.
        for(int i=0;i<account.devices.length();i++){ JSONObject d=account.devices.optJSONObject(i); if(d==null) continue; if(i>0) divider(internet); String name=d.optString("name"); String platform=d.optString("platform"); boolean current=d.optBoolean("is_current"); boolean online=d.optBoolean("online"); boolean mac=platform.equals("macos")||platform.equals("windows");
            String hostStatus=d.optString("host_status","");
            // A JSON null in host_service_name is checked with `isNull` first, because `optString`
            // would turn it into a non-empty string. An empty host_status counts as ready, as does
            // "ready".
            boolean hostReady=!d.isNull("host_service_name")&&!d.optString("host_service_name").isEmpty()&&
                    (hostStatus.isEmpty()||hostStatus.equals("ready"));
            // Order matters here. The current device and offline state win over any host_status,
            // and a required-permissions or required-setup status wins over `hostReady`.
            String subtitle = current ? "This device" : !online ? "Offline"
                    : !mac ? "Online · Controller"
                    : hostStatus.equals("permissions_required") ? "Online · Permissions required"
                    : hostStatus.equals("setup_required") ? "Online · Setup required"
                    : hostReady ? "Online · Ready to connect" : "Online · Remote control is off";
            // A row is tappable only for another online desktop whose host is ready. All other
            // rows stay visible but inert.
            View deviceRow=row(internet,name,subtitle,!mac,!current&&online&&mac&&hostReady,
                    () -> connectAccountDevice(d.optString("id"), name));
            deviceRow.setFocusable(true);
            // Every device can be renamed from the long-press menu. Editing the code is offered
            // only for other desktop hosts, and signing out only for devices other than this one.
            // Sign-out asks for confirmation first.
            deviceRow.setOnLongClickListener(anchor -> { PopupMenu menu=new PopupMenu(activity,anchor); if(!current&&mac) menu.getMenu().add("Edit authorization code").setOnMenuItemClickListener(item -> { connectSheet(name,d.optString("id"),"",true); return true; }); menu.getMenu().add("Rename device").setOnMenuItemClickListener(item -> { rename(d.optString("id"),name); return true; }); if(!current) menu.getMenu().add("Sign out this device").setOnMenuItemClickListener(item -> { new AlertDialog.Builder(activity).setTitle("Sign out "+name+"?").setMessage("Remote access on this device will end.").setNegativeButton("Cancel",null).setPositiveButton("Sign out",(x,y)->account.signOutDevice(d.optString("id"))).show(); return true; }); menu.show(); return true; }); } if(account.devices.length()==0) empty(internet,"Sign in on your computer to see it here.");
        if(!account.available){TextView t=text("Account service unavailable. Reconnect to the internet to start a new connection.",14,SECONDARY,false); t.setPadding(0,dp(20),0,0); body.addView(t);}    }

    /** Shows a blocking progress dialog while a connection is being made and dismisses it afterwards. */
    private void updateConnectionProgress() {
        // Safe to call repeatedly. The dialog is created once per connection attempt and never
        // shown on a finishing activity.
        if (client.connecting) {
            if (connectingDialog != null || activity.isFinishing()) return;
            LinearLayout content = column(); content.setGravity(Gravity.CENTER);
            content.setPadding(dp(24), dp(28), dp(24), dp(12));
            content.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(dp(40), dp(40)));
            TextView label = text(activity.getString(R.string.connecting), 20, TEXT, true);
            label.setPadding(0, dp(20), 0, dp(12)); label.setTag("connection-progress");
            content.addView(label);
            connectingDialog = new AlertDialog.Builder(activity).setView(content)
                    .setNegativeButton(R.string.cancel_connection, (dialog, button) -> client.disconnect())
                    .create();
            // The dialog cannot be cancelled, so the Cancel button, which disconnects, is the only
            // way out until the next call sees that `connecting` is false.
            connectingDialog.setCancelable(false); connectingDialog.show();
        } else if (connectingDialog != null) {
            connectingDialog.dismiss(); connectingDialog = null;
        }
    }

    private EditText field(String hint, String text, boolean code) { EditText e=new EditText(activity); e.setSingleLine(); e.setTextColor(TEXT); e.setHintTextColor(SECONDARY); e.setTextSize(18); e.setHint(hint); e.setText(text); e.setInputType(code?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); e.setPadding(dp(16),dp(12),dp(16),dp(12)); e.setBackground(surface(SURFACE,10)); return e; }

    /**
     * A valid saved code connects straight away. A missing, invalid or unreadable code falls back
     * to the sheet with an empty code field.
     */
    private void connectAccountDevice(String accountDeviceId, String name) {
        String saved = "";
        try {
            memory.setOwner("production:" + account.userId);
            saved = memory.accountCode(accountDeviceId);
        } catch (Exception e) { notice("Could not read the saved authorization code. Enter it again."); }
        if (Pairing.validCode(saved)) client.connectInternet(accountDeviceId, saved);
        else connectSheet(name, accountDeviceId, "", true);
    }

    public void connectSheet(String title, String address, String code, boolean internet) {
        // No sheet opens during a connection, and any open sheet is replaced so that at most one
        // is tracked.
        if (client.connecting) return;
        if (connectionDialog != null) connectionDialog.dismiss();
        Dialog sheet = new Dialog(activity); connectionDialog = sheet; sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout outer = column();
        outer.setPadding(dp(24), dp(20), dp(24), dp(24)); outer.setBackground(surface(0xFF111418, 18));
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(outer);
        sheet.setContentView(scroll);
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        // "Add IP device" is used only for a LAN sheet with no address. Internet sheets always
        // name the device.
        top.addView(text(address.isEmpty()&&!internet?"Add IP device":"Connect to "+title,24,TEXT,true),new LinearLayout.LayoutParams(0,-2,1));
        top.addView(DeskUi.iconButton(activity,R.drawable.ic_close,"Close",sheet::dismiss),new LinearLayout.LayoutParams(dp(44),dp(44))); outer.addView(top);
        ImageView monitor=new ImageView(activity); monitor.setImageResource(R.drawable.ic_desktop); monitor.setImageTintList(ColorStateList.valueOf(SECONDARY)); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,dp(100)); mp.topMargin=dp(24); mp.bottomMargin=dp(12); outer.addView(monitor,mp);
        TextView route=text(internet?"Internet P2P":"LAN / VPN",14,SECONDARY,false); route.setGravity(Gravity.CENTER); outer.addView(route);
        // This field is always built, but it is added to the layout only for LAN. For internet,
        // `address` carries the account device id instead, and validation skips the host check.
        EditText host=field("192.168.1.20", address, false);
        if(!internet){ label(outer,"IP address"); outer.addView(host); hint(outer,"Use a local or VPN IP address."); }
        label(outer,"Host authorization code"); EditText pin=field("",code,true);
        // The real input is capped at six digits. It sits transparent over the six display cells,
        // which only mirror its text.
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        pin.setContentDescription("6-digit host authorization code"); pin.setGravity(Gravity.CENTER); pin.setTextSize(26); pin.setLetterSpacing(0f);
        FrameLayout pinWrap = new FrameLayout(activity); LinearLayout slots = new LinearLayout(activity); TextView[] views=new TextView[6];
        for(int i=0;i<6;i++){ TextView cell=text("",24,TEXT,false); cell.setGravity(Gravity.CENTER); cell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); GradientDrawable d=surface(SURFACE,9); d.setStroke(dp(1),0xFF535963); cell.setBackground(d); views[i]=cell; LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(54),1); if(i>0) lp.leftMargin=dp(7); slots.addView(cell,lp); }
        // Cells go in first so the transparent EditText lies on top and receives the touches and
        // the keyboard.
        pinWrap.addView(slots,new FrameLayout.LayoutParams(-1,dp(54))); pin.setBackgroundColor(Color.TRANSPARENT); pin.setTextColor(Color.TRANSPARENT); pin.setCursorVisible(false); pin.setPadding(0,0,0,0); pinWrap.addView(pin,new FrameLayout.LayoutParams(-1,dp(54))); outer.addView(pinWrap);
        // Highlights the cell that will receive the next digit, capped at the last cell. For
        // example, 3 digits highlight the fourth cell, and a full 6-digit code keeps the sixth
        // highlighted. There is no highlight when the field is unfocused.
        Runnable paintPin=()->{ String value=pin.getText().toString(); for(int i=0;i<6;i++){ views[i].setText(i<value.length()?value.substring(i,i+1):""); GradientDrawable d=surface(SURFACE,9); d.setStroke(dp(1),pin.hasFocus()&&i==Math.min(value.length(),5)?BLUE:0xFF535963); views[i].setBackground(d); } }; pin.setOnFocusChangeListener((v,f)->paintPin.run());
        pin.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int i,int c,int a){} public void onTextChanged(CharSequence s,int i,int b,int c){paintPin.run();} public void afterTextChanged(Editable s){} }); paintPin.run(); hint(outer,"Enter the 6-digit code shown on this computer."); hint(outer,internet?"The code is saved securely after a successful connection and checked on every new connection.":"The address and code are saved after a successful connection.");
        // The sheet closes before connecting. LAN input is canonicalized before use, while the
        // internet path passes the account device id unchanged.
        Button connect=button(internet?"Connect via P2P":"Connect & save",()->{ sheet.dismiss(); if(internet) client.connectInternet(address,pin.getText().toString()); else client.connect(DeviceAddress.canonical(host.getText().toString()),pin.getText().toString()); },true); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,dp(56)); cp.topMargin=dp(32); outer.addView(connect,cp);
        // Connect is enabled only for a valid code together with either the internet route or a
        // non-empty canonical host.
        Runnable update=()->{ boolean valid=(internet||!DeviceAddress.canonical(host.getText().toString()).isEmpty())&&Pairing.validCode(pin.getText().toString()); connect.setEnabled(valid); connect.setAlpha(valid?1:.4f); };
        TextWatcher watcher=new TextWatcher(){ public void beforeTextChanged(CharSequence s,int i,int c,int a){} public void onTextChanged(CharSequence s,int i,int b,int c){update.run();} public void afterTextChanged(Editable s){} };
        // Window styling is applied after show() and makes the sheet a full-width, bottom-aligned
        // panel that resizes above the keyboard.
        host.addTextChangedListener(watcher); pin.addTextChangedListener(watcher); update.run(); sheet.show(); sheet.getWindow().setBackgroundDrawableResource(android.R.color.transparent); sheet.getWindow().setLayout(-1,-2); sheet.getWindow().setGravity(Gravity.BOTTOM);
        sheet.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }

    private void label(LinearLayout parent,String text){ TextView v=text(text,17,TEXT,true); v.setPadding(0,dp(28),0,dp(12)); parent.addView(v); }
    private void hint(LinearLayout parent,String text){ TextView v=text(text,14,SECONDARY,false); v.setPadding(0,dp(12),0,0); parent.addView(v); }
    private void notice(String text){ Toast.makeText(activity,text,Toast.LENGTH_LONG).show(); }

    /**
     * Any open connection sheet is closed, and the rename dialog takes its slot so that close()
     * can dismiss it.
     */
    private void rename(String deviceId,String oldName){ if(connectionDialog!=null) connectionDialog.dismiss();
        LinearLayout body = column(); body.setPadding(dp(24),dp(12),dp(24),0);
        EditText name = field("Device name", oldName, false); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        TextView hint = text("Use 1–80 characters without control characters.", 14, SECONDARY, false); hint.setPadding(0,dp(12),0,dp(12));
        body.addView(name); body.addView(hint);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rename device").setView(body)
                .setNegativeButton("Cancel", null).setPositiveButton("Save", null)
                .create();
        connectionDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The slot is cleared only if no newer dialog has replaced this one.
            if (connectionDialog == dialog) connectionDialog = null;
        });
        // Buttons only exist once the dialog is shown; Save keeps the dialog open until the rename finishes.
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // A one-element array so the lambdas can flip the in-flight flag.
            boolean[] inFlight = {false};
            Runnable validate = () -> save.setEnabled(!inFlight[0]
                    && AccountSession.validDeviceName(name.getText().toString()));
            name.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s,int c,int b,int a) {}
                // Any edit clears a previous error message and rechecks the name.
                @Override public void onTextChanged(CharSequence s,int c,int b,int a) { hint.setText("Use 1–80 characters without control characters."); hint.setTextColor(SECONDARY); validate.run(); }
                @Override public void afterTextChanged(Editable s) { }
            });
            save.setOnClickListener(ignoredSave -> {
                if (!AccountSession.validDeviceName(name.getText().toString())) { validate.run(); return; }
                // While the rename runs, input, both buttons and back-cancel are locked. Success
                // dismisses the dialog, and an error unlocks it with the message shown in red.
                inFlight[0] = true; save.setText("Saving…"); save.setEnabled(false); cancel.setEnabled(false);
                name.setEnabled(false); dialog.setCancelable(false);
                account.renameDevice(deviceId, name.getText().toString(), dialog::dismiss, error -> {
                    inFlight[0] = false; save.setText("Save"); hint.setText(error);
                    hint.setTextColor(0xFFFF666F); cancel.setEnabled(true);
                    name.setEnabled(true); dialog.setCancelable(true); validate.run();
                });
            });
            validate.run(); name.requestFocus(); name.selectAll();
        });
        dialog.show();
    }


    /**
     * Unregisters the account page observer from both sources and dismisses any open dialogs. The
     * progress dialog slot is also cleared, so a later render can show it again.
     */
    public void close() {
        if (accountPageObserver != null) {
            billing.removeObserver(accountPageObserver);
            account.removeObserver(accountPageObserver);
            accountPageObserver = null;
        }
        if (connectingDialog != null) { connectingDialog.dismiss(); connectingDialog = null; }
        if (connectionDialog != null) connectionDialog.dismiss();
        if (accountDialog != null) accountDialog.dismiss();
    }

    /** Builds the account page and keeps it updated on billing and account changes. */
    public View accountPage() {
        // Each call builds a new page and registers its render as the observer in place of the
        // previous page's. It renders once immediately and then asks billing to refresh.
        if (accountPageObserver != null) { billing.removeObserver(accountPageObserver); account.removeObserver(accountPageObserver); }
        accountOverviewPage = new AccountOverviewPage(activity, account, billing,
                this::renderMembershipDetails, this::rename, this::signOut);
        accountPageObserver = accountOverviewPage::render;
        billing.observe(accountPageObserver);
        account.observe(accountPageObserver);
        accountOverviewPage.render();
        billing.resume();
        return accountOverviewPage;
    }

    public boolean navigateAccountBack() {
        return accountOverviewPage != null && accountOverviewPage.navigateBack();
    }

    private void renderMembershipDetails(LinearLayout parent) {
        JSONObject m = billing.membership;
        // The membership may be null before billing has loaded. In that case it is treated as no
        // Mobile Pro and no subscriptions.
        label(parent, m != null && m.optBoolean("mobile_pro") ? "Mobile Pro" : "Mobile remote time");
        hint(parent, RemoteAuthorization.usageText(account.usage));
        JSONArray subscriptions = m == null ? null : m.optJSONArray("subscriptions");
        boolean google = false;
        if (subscriptions != null) for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i); if (subscription == null) continue;
            String source = subscription.optString("source");
            google |= source.equals("google");
            // Any source other than "google" or "apple" is labelled Website.
            String store = source.equals("google") ? "Google Play" : source.equals("apple") ? "App Store" : "Website";
            String plan = subscription.optString("plan");
            String status = subscription.optString("status").replace('_', ' ');
            label(parent, store + " · " + (plan.equals("monthly") ? "Monthly" : plan.equals("yearly") ? "Yearly" : "Membership"));
            hint(parent, status + " · " + subscription.optString("renewal_status", "unknown").replace('_', ' '));
            // valid_until is in seconds and is converted to milliseconds for Date. Zero or missing
            // hides the line.
            long until = subscription.optLong("valid_until");
            if (until > 0) hint(parent, "Valid until " +
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(until * 1000L)));
            String pendingPlan = StoreBilling.optionalString(subscription, "pending_plan");
            long changeAt = subscription.optLong("pending_change_at");
            // Any pending plan other than "monthly" is shown as Yearly. The date is added only
            // when pending_change_at is positive.
            if (!pendingPlan.isEmpty()) hint(parent, "Switches to " +
                    (pendingPlan.equals("monthly") ? "Monthly" : "Yearly") +
                    " at your next renewal" + (changeAt > 0 ? " on " +
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                            new Date(changeAt * 1000L)) : "") +
                    ". Your current paid time remains unchanged.");
        }
        // "Manage in Google Play" appears if at least one subscription came from Google.
        if (google) parent.addView(button("Manage in Google Play", billing::manage, false));
        // Plan buttons appear without Mobile Pro, or during a plan change. In change mode the
        // current plan is skipped and the other becomes a "Switch to" button.
        if (m == null || !m.optBoolean("mobile_pro") || !billing.changeFromPlan().isEmpty()) {
            for (String plan : Arrays.asList("monthly", "yearly")) {
                String changeFrom = billing.changeFromPlan();
                if (changeFrom.equals(plan)) continue;
                boolean change = !changeFrom.isEmpty();
                GooglePlayBilling.Offer offer = billing.offer(plan);
                Button b = button((change ? "Switch to " : "") +
                        (plan.equals("monthly") ? "Monthly" : "Yearly") +
                        (offer == null ? " membership" : " · " + offer.price()), () -> {
                            if (change) billing.changePlan(plan); else billing.buy(plan);
                        }, true);
                // The enabled state comes from billing, and disabled buttons are dimmed rather
                // than hidden.
                b.setEnabled(change ? billing.canChange(plan) : billing.canBuy(plan));
                b.setAlpha(b.isEnabled() ? 1f : .4f);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
                bp.topMargin = dp(16); parent.addView(b, bp);
                if (offer != null) hint(parent, StoreBilling.priceText(plan, offer.price()));
                if (change) hint(parent, "Starts at your next renewal. Your current plan and paid time remain unchanged until then.");
            }
        }
        hint(parent, "Mobile Pro provides unlimited mobile remote time shared by your iOS and Android devices. Desktop remote time remains free.");
        if (m != null && m.optBoolean("mobile_pro")) {
            hint(parent, "Manage your existing membership where you purchased it. A second membership cannot be purchased here.");
        }
        if (!billing.message.isEmpty()) hint(parent, billing.message);
        Button restore = button("Restore purchases", () -> billing.restore(true), false);
        // Restore is disabled while billing is busy.
        restore.setEnabled(!billing.busy()); parent.addView(restore);
        parent.addView(button("Refresh membership", billing::resume, false));
        parent.addView(button("Transfer membership between accounts",
                () -> MembershipTransferDialog.show(activity, account, billing), false));
    }

    /**
     * With no pending Tasks changes, sign-out happens immediately. Otherwise the user must choose.
     * "Upload first" only starts the upload and does not sign out. The client disconnects before
     * logout in both paths.
     */
    private void signOut() {
        Tasks tasks = Tasks.get(activity);
        Runnable end = () -> { client.disconnect(); account.logout(); };
        if (!tasks.pending()) { end.run(); return; }
        new AlertDialog.Builder(activity).setTitle("Tasks changes have not uploaded")
                .setMessage("Your pending changes stay on this device for this account. Sign in to the same account to continue uploading.")
                .setNegativeButton("Cancel", null).setNeutralButton("Upload first", (d,w)->tasks.upload())
                .setPositiveButton("Sign out", (d,w)->end.run()).show();
    }

}
