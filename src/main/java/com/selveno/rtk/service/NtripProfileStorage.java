package com.selveno.rtk.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists {@link NtripProfile} entries in {@link SharedPreferences} as a single JSON array.
 * Provides standard CRUD operations.
 */
public class NtripProfileStorage {

    private static final String TAG = "NtripProfileStorage";
    private static final String PREFS_NAME = "rtk_ntrip_profiles_prefs";
    private static final String KEY_PROFILES = "ntrip_profiles_json";

    private final SharedPreferences prefs;

    public NtripProfileStorage(Context context) {
        // Uses the application context so the storage does not hold on to an activity.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Re-reads and parses on every call and returns new objects; edits need save. A missing key
     * gives an empty list. A profile that fails to parse is skipped, and the others are kept.
     */
    public List<NtripProfile> getAll() {
        List<NtripProfile> result = new ArrayList<>();
        String json = prefs.getString(KEY_PROFILES, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(fromJson(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "getAll: skipped stored profile " + i, e);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getAll: failed to parse stored profiles", e);
        }
        return result;
    }

    /**
     * Returns null when nothing matches; a null id never matches.
     */
    public NtripProfile getById(String id) {
        for (NtripProfile profile : getAll()) {
            if (profile.getId().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Insert or replace by id: the first match is overwritten in place, and a new id is appended
     * at the end.
     */
    public void save(NtripProfile profile) {
        List<NtripProfile> profiles = getAll();
        boolean replaced = false;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).getId().equals(profile.getId())) {
                profiles.set(i, profile);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            profiles.add(profile);
        }
        persist(profiles);
    }

    public void delete(String id) {
        List<NtripProfile> profiles = getAll();
        profiles.removeIf(profile -> profile.getId().equals(id));
        // Rewrites the array even when no profile had that id.
        persist(profiles);
    }

    private void persist(List<NtripProfile> profiles) {
        JSONArray array = new JSONArray();
        for (NtripProfile profile : profiles) {
            array.put(toJson(profile));
        }
        // apply() updates in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply();
    }

    private JSONObject toJson(NtripProfile profile) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", profile.getId());
            obj.put("host", profile.getHost());
            obj.put("port", profile.getPort());
            obj.put("mountpoint", profile.getMountpoint());
            obj.put("username", profile.getUsername());
            obj.put("password", profile.getPassword());
            obj.put("autoConnect", profile.isAutoConnect());
        } catch (JSONException e) {
            Log.e(TAG, "toJson: failed to serialize profile", e);
        }
        return obj;
    }

    private NtripProfile fromJson(JSONObject obj) throws JSONException {
        NtripProfile profile = new NtripProfile();
        // id, host and port are required; a missing one throws and getAll skips the profile.
        profile.setId(obj.getString("id"));
        profile.setHost(obj.getString("host"));
        profile.setPort(obj.getInt("port"));
        // Mountpoint and credentials fall back to empty strings when absent.
        profile.setMountpoint(obj.optString("mountpoint", ""));
        profile.setUsername(obj.optString("username", ""));
        profile.setPassword(obj.optString("password", ""));
        // defaults to false when the "autoConnect" key is missing
        profile.setAutoConnect(obj.optBoolean("autoConnect", false));
        return profile;
    }

    /**
     * Sets or clears {@link NtripProfile#isAutoConnect()} so that at most one saved
     * profile has it set. When {@code autoConnect} is {@code true}, the profile identified
     * by {@code id} gets the flag and all others get it cleared. When {@code autoConnect}
     * is {@code false}, all profiles are cleared.
     */
    public void setAutoConnectExclusive(String id, boolean autoConnect) {
        List<NtripProfile> profiles = getAll();
        for (NtripProfile profile : profiles) {
            // With a null or unknown id, every profile ends up cleared.
            profile.setAutoConnect(autoConnect && profile.getId().equals(id));
        }
        persist(profiles);
    }

    /** Returns the first saved profile whose mountpoint matches (null never matches). */
    public NtripProfile getByMountpoint(String mountpoint) {
        if (mountpoint == null) return null;
        // Returns the first match in stored order if several profiles share a mountpoint.
        for (NtripProfile profile : getAll()) {
            if (mountpoint.equals(profile.getMountpoint())) {
                return profile;
            }
        }
        return null;
    }
}
