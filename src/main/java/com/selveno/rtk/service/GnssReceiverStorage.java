package com.selveno.rtk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selveno.rtklib.enums.LocationSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists {@link GnssReceiver} profiles in {@link SharedPreferences} as a single JSON array.
 */
public class GnssReceiverStorage {

    private static final String TAG = "GnssReceiverStorage";
    private static final String PREFS_NAME = "rtk_gnss_receivers_prefs";
    private static final String KEY_RECEIVERS = "gnss_receivers_json";

    private final SharedPreferences prefs;

    public GnssReceiverStorage(Context context) {
        // Uses the application context so the storage does not hold on to an activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Re-reads and parses on every call and returns new objects. Edits to them are not stored
     * until save. A missing key yields an empty list. An entry that fails to parse is skipped, and
     * the others are returned.
     */
    public List<GnssReceiver> getAll() {
        List<GnssReceiver> result = new ArrayList<>();
        String json = prefs.getString(KEY_RECEIVERS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(fromJson(array.getJSONObject(i)));
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "getAll: skipped stored gnss receiver " + i, e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getAll: failed to parse stored gnss receivers", e);
        }
        return result;
    }

    /**
     * Returns null when no entry matches; a null id never matches.
     */
    public GnssReceiver getById(String id) {
        for (GnssReceiver receiver : getAll()) {
            if (receiver.getId().equals(id)) {
                return receiver;
            }
        }
        return null;
    }

    /**
     * Insert or replace by id: the first match is overwritten in place, and a new id is appended,
     * so stored order is insertion order.
     */
    public void save(GnssReceiver receiver) {
        List<GnssReceiver> receivers = getAll();
        boolean replaced = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (receivers.get(i).getId().equals(receiver.getId())) {
                receivers.set(i, receiver);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            receivers.add(receiver);
        }
        persist(receivers);
    }

    public void delete(String id) {
        List<GnssReceiver> receivers = getAll();
        // An unknown id removes nothing but still rewrites the stored array.
        receivers.removeIf(receiver -> receiver.getId().equals(id));
        persist(receivers);
    }

    private void persist(List<GnssReceiver> receivers) {
        JSONArray array = new JSONArray();
        for (GnssReceiver receiver : receivers) {
            array.put(toJson(receiver));
        }
        // apply() updates the in-memory preferences at once, so the next getAll sees the change,
        // and writes to disk in the background.
        prefs.edit().putString(KEY_RECEIVERS, array.toString()).apply();
    }

    private JSONObject toJson(GnssReceiver receiver) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", receiver.getId());
            obj.put("name", receiver.getName());
            obj.put("gnssReceiverType", receiver.getGnssReceiverType().name());
            obj.put("baudrate", receiver.getBaudrate());

            obj.put("antennaHeight", receiver.getAntennaHeight());
            obj.put("locationSource", receiver.getLocationSource().name());
            obj.put("autoConnect", receiver.isAutoConnect());
        } catch (JSONException e) {
            Log.e(TAG, "toJson: failed to serialize gnss receiver", e);
        }
        return obj;
    }

    private GnssReceiver fromJson(JSONObject obj) throws JSONException {
        GnssReceiver receiver = new GnssReceiver();
        receiver.setId(obj.getString("id"));
        receiver.setName(obj.getString("name"));
        // Type and location source are stored by enum name, so renaming a constant stops stored
        // entries from loading.
        receiver.setGnssReceiverType(GnssReceiverType.valueOf(obj.getString("gnssReceiverType")));
        receiver.setBaudrate(obj.getInt("baudrate"));

        receiver.setAntennaHeight(obj.getDouble("antennaHeight"));
        receiver.setLocationSource(LocationSource.valueOf(obj.getString("locationSource")));
        // Only autoConnect is optional; a missing other key throws JSONException.
        receiver.setAutoConnect(obj.optBoolean("autoConnect", false));
        return receiver;
    }

    /**
     * Sets or clears {@link GnssReceiver#isAutoConnect()} so that at most one saved
     * GNSS receiver has it set. When {@code autoConnect} is {@code true}, the entry
     * identified by {@code id} gets the flag and all others get it cleared. When
     * {@code autoConnect} is {@code false}, all entries are cleared.
     */
    public void setAutoConnectExclusive(String id, boolean autoConnect) {
        List<GnssReceiver> receivers = getAll();
        for (GnssReceiver receiver : receivers) {
            // With a null or unknown id, every entry ends up cleared.
            receiver.setAutoConnect(autoConnect && receiver.getId().equals(id));
        }
        persist(receivers);
    }
}
