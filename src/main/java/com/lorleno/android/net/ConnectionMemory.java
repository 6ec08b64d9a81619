package com.lorleno.android.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorleno.android.protocol.RecentApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A private JSON store, one value per owner. The default store keeps, per signed-in user, the saved
 * LAN devices with their codes, the codes of account devices, and the recent apps of each device;
 * named stores hold what AccountSession, billing and transfers keep. Instances of one store share
 * the process's SharedPreferences, so each sees the others' writes.
 */
public final class ConnectionMemory {
    private static final String CONNECTIONS = "connections-production";
    private static final int RECENT_APPS = 12;
    private final Context context;
    private final SharedPreferences preferences;
    private String owner = "";

    public ConnectionMemory(Context context) {
        this(context, CONNECTIONS);
    }

    public ConnectionMemory(Context context, String name) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Context context() {
        return context;
    }

    public synchronized void setOwner(String owner) {
        this.owner = owner == null ? "" : owner;
    }

    /** The current owner's value, or null when nothing is stored. */
    public synchronized JSONObject load() throws Exception {
        String value = preferences.getString(key(), null);
        return value == null ? null : new JSONObject(value);
    }

    public synchronized void store(JSONObject value) throws Exception {
        if (!preferences.edit().putString(key(), value.toString()).commit()) throw new IOException("Could not write private storage.");
    }

    public synchronized void forget() {
        preferences.edit().remove(key()).commit();
    }

    private String key() {
        return "owner:" + owner;
    }

    private JSONObject value() throws Exception {
        JSONObject value = load();
        return value == null ? new JSONObject() : value;
    }

    /** Saved LAN devices, the latest first: {"host","name","code","hostID"}. */
    public synchronized JSONArray devices() throws Exception {
        JSONArray devices = value().optJSONArray("devices");
        return devices == null ? new JSONArray() : devices;
    }

    public synchronized void save(String address, String code, String name, String hostID) throws Exception {
        JSONArray devices = new JSONArray().put(new JSONObject().put("host", address).put("name", name)
                .put("code", code).put("hostID", hostID == null ? JSONObject.NULL : hostID));
        storeDevices(devices, address);
    }

    public synchronized void forgetDevice(String host) throws Exception {
        storeDevices(new JSONArray(), host);
    }

    /** Stores the given devices followed by the saved ones, less the one at this host. */
    private void storeDevices(JSONArray devices, String host) throws Exception {
        JSONArray old = devices();
        for (int i = 0; i < old.length(); i++) {
            if (!host.equals(old.getJSONObject(i).optString("host"))) devices.put(old.get(i));
        }
        store(value().put("devices", devices));
    }

    public synchronized void saveAccountCode(String hostID, String code, String name) throws Exception {
        JSONObject value = value();
        JSONObject codes = value.optJSONObject("accountCodes");
        if (codes == null) codes = new JSONObject();
        codes.put(hostID, new JSONObject().put("code", code).put("name", name));
        store(value.put("accountCodes", codes));
    }

    /** The saved code of an account device, or "". */
    public synchronized String accountCode(String hostID) throws Exception {
        JSONObject codes = value().optJSONObject("accountCodes");
        JSONObject saved = codes == null ? null : codes.optJSONObject(hostID);
        return saved == null ? "" : saved.optString("code");
    }

    /** Recent apps belong to the account device when there is one, else to the LAN address. */
    public static String recentDeviceKey(String hostID, String address) {
        return hostID != null && !hostID.isEmpty() ? "host:" + hostID : "address:" + address;
    }

    public synchronized List<RecentApp> recentApps(String key) throws Exception {
        JSONObject recent = value().optJSONObject("recentApps");
        JSONArray apps = recent == null ? null : recent.optJSONArray(key);
        List<RecentApp> result = new ArrayList<>();
        for (int i = 0; apps != null && i < apps.length(); i++) result.add(new RecentApp(apps.getJSONObject(i)));
        return result;
    }

    /** The app goes first; an older entry for the same app is replaced, and the oldest fall off. */
    public synchronized void recordRecentApp(String key, RecentApp app) throws Exception {
        JSONObject value = value();
        JSONObject recent = value.optJSONObject("recentApps");
        if (recent == null) recent = new JSONObject();
        JSONArray apps = new JSONArray().put(app.json());
        for (RecentApp old : recentApps(key)) {
            if (apps.length() < RECENT_APPS && !old.id().equals(app.id())) apps.put(old.json());
        }
        store(value.put("recentApps", recent.put(key, apps)));
    }
}
