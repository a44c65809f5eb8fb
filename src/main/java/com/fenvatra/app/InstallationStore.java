/*
 * Every method works on one private preferences file and is synchronized on the class, so a read
 * and the write that follows it cannot interleave with another call. The installation ID, secret
 * and creation time are made once and then only read back. Evidence is stored as one JSON string:
 * capture writes it and clears the completed marker, complete removes it and records the user, and
 * reads turn the string back into plain maps and lists through toMap and toValue.
 */
package com.fenvatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps this installation's credentials and the evidence of a pending chat-history migration in
 * app storage, for the Dart side's installation_history channel.
 */
public final class InstallationStore {
    /**
     * Holds the evidence as JSON text; it is absent before any capture and after completion.
     */
    private static final String EVIDENCE = "historyMigrationEvidence";
    /**
     * Holds the user ID the last migration was completed for.
     */
    private static final String COMPLETED_FOR = "historyMigrationCompletedFor";

    private InstallationStore() {}

    /**
     * Every method reaches the same file, so the keys below are shared by all of them.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("chatsmi_installation", Context.MODE_PRIVATE);
    }

    /** Created on the first call; the same proof is returned afterwards. */
    public static synchronized Map<String, Object> getInstallationProof(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the ID's presence is checked, so the three values are created together once, and
        // the lock keeps two first calls from making two different secrets.
        if (!prefs.contains("installationID")) {
            // 32 random bytes; Base64 with NO_WRAP gives 44 characters and no line break.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            // commit writes synchronously, so the reads just below see the new values.
            prefs.edit()
                    .putString("installationID", UUID.randomUUID().toString())
                    .putString("installationSecret", Base64.encodeToString(secret, Base64.NO_WRAP))
                    .putLong("createdAt", System.currentTimeMillis())
                    .commit();
        }
        // A new map on each call, so changes made by the caller never reach storage.
        Map<String, Object> proof = new HashMap<>();
        proof.put("installationID", prefs.getString("installationID", null));
        proof.put("installationSecret", prefs.getString("installationSecret", null));
        proof.put("createdAt", prefs.getLong("createdAt", 0));
        return proof;
    }

    /** What capture stored, or an empty map when nothing is pending. */
    public static synchronized Map<String, Object> getHistoryMigrationEvidence(Context context)
            throws JSONException {
        String stored = prefs(context).getString(EVIDENCE, null);
        return stored == null ? new HashMap<>() : toMap(new JSONObject(stored));
    }

    public static synchronized Map<String, Object> captureHistoryMigrationEvidence(
            Context context, Map<String, Object> evidence) throws JSONException {
        // The returned map is rebuilt from this JSON, so the caller sees the values in the same
        // form a later get returns them.
        JSONObject json = new JSONObject(evidence);
        // A new capture replaces any earlier evidence and removes the completed marker, so the
        // migration counts as pending again.
        prefs(context).edit().putString(EVIDENCE, json.toString()).remove(COMPLETED_FOR).commit();
        return toMap(json);
    }

    /** Marks the migration done for the user and drops the evidence. */
    public static synchronized Map<String, Object> completeHistoryMigration(Context context, String userID) {
        // Rejected before anything is written, so bad input leaves the evidence in place.
        if (userID == null || userID.isEmpty()) throw new IllegalArgumentException("userID required");
        // One commit, so the evidence is never dropped without the user being recorded, or the
        // reverse.
        prefs(context).edit().remove(EVIDENCE).putString(COMPLETED_FOR, userID).commit();
        Map<String, Object> outcome = new HashMap<>();
        outcome.put("completed", true);
        outcome.put("userID", userID);
        return outcome;
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /** JSON values as the channels carry them: maps, lists, strings, numbers, booleans and null. */
    static Object toValue(Object value) throws JSONException {
        // Nesting is converted recursively; for example {"a":[1,{"b":null}]} becomes a map whose
        // "a" is a list holding 1 and a map with "b" set to null.
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
            return list;
        }
        // JSON null is a sentinel object, so it is turned into Java null here; strings, numbers
        // and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
