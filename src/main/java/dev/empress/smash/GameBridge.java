/*
 * Serves JSON requests from the web page's script, routing each endpoint string to a handler.
 * Matches are created and advanced in native code through an opaque handle, while the player
 * profile and campaign progress are kept as JSON text in private shared preferences. A new match
 * returns a random token, and each step must carry that token and a sequence number one above the
 * last accepted one. The native handle is released by a matching end request or by the next
 * successful new match. JSON and runtime failures come back as an error object instead of an
 * exception.
 */
package dev.empress.smash;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GameBridge {
    static { System.loadLibrary("empress"); }

    /**
     * Returns a match handle, with zero taken to mean the fighter or stage was rejected.
     */
    private static native long create(String fighter1, String fighter2, String stage, int stocks, int cpu, int seconds,
            boolean items, int seed, int playerStocks, int rivalStocks, float startDamage, int rule);
    private static native String advance(long state, int[] inputs, int since);
    private static native void release(long state);

    private final SharedPreferences preferences;
    private final SecureRandom random = new SecureRandom();
    private final BattleHall activity;
    /**
     * Handle of the open match; zero means none is open.
     */
    private long state;
    private String token;
    /**
     * Last accepted step number, reset to zero by each new match, so the first step sends 1.
     */
    private int sequence;
    private String snapshot;

    GameBridge(BattleHall activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("circuit", Context.MODE_PRIVATE);
    }

    private String newMatch(JSONObject descriptor) throws JSONException {
        JSONArray fighters = descriptor.getJSONArray("fighters");
        // Out-of-range counts are clamped, not rejected: 7 stocks become 5 and 0 becomes 1. The
        // clamped value is also the default for both per-side stock counts.
        int stocks = bounded(descriptor.optInt("stocks", 3), 1, 5);
        String rule = descriptor.optString("rule");
        // Native rule ids: 0 standard, 1 platforms, 2 targets, 3 mirror.
        int ruleId = rule.equals("platforms") ? 1 : rule.equals("targets") ? 2 : rule.equals("mirror") ? 3 : 0;
        // Platform and target runs allow shorter time limits.
        int seconds = bounded(descriptor.optInt("seconds", 240),
                ruleId == 1 || ruleId == 2 ? 20 : 60, 600);
        // A missing seed draws a random int, and start damage is held to 0 through 999.
        long created = create(fighters.getString(0), fighters.getString(1), descriptor.getString("stage"), stocks,
                bounded(descriptor.optInt("cpu", 0), 0, 5), seconds, descriptor.optBoolean("items", true),
                (int) descriptor.optLong("seed", random.nextInt()), bounded(descriptor.optInt("playerStocks", stocks), 1, 5),
                bounded(descriptor.optInt("rivalStocks", stocks), 1, 5),
                Math.max(0f, Math.min(999f, (float) descriptor.optDouble("startDamage", 0))), ruleId);
        if (created == 0) throw new JSONException("Unknown fighter or stage");
        // The old match is released only after the new one exists, so a rejected descriptor leaves
        // the running match in place.
        close();
        state = created;
        // A fresh token makes steps and end requests aimed at the previous match fail.
        token = UUID.randomUUID().toString();
        sequence = 0;
        return new JSONObject().put("token", token).toString();
    }

    private int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private String step(JSONObject request) throws JSONException {
        if (state == 0 || !request.getString("token").equals(token)) throw new JSONException("Match expired");
        int incoming = request.getInt("sequence");
        // A repeated sequence number gets the previous snapshot again.
        if (incoming == sequence && snapshot != null) return snapshot;
        // After step 4 has been accepted, a request for 4 replays the stored snapshot, 5 advances,
        // and 3 or 6 fail.
        if (incoming != sequence + 1) throw new JSONException("Invalid frame sequence");
        JSONArray frames = request.getJSONArray("frames");
        if (frames.length() > 10) throw new JSONException("Invalid frame batch");
        int[] inputs = new int[frames.length() * 2];
        for (int index = 0; index < frames.length(); index++) {
            JSONArray pair = frames.getJSONArray(index);
            // Masking keeps the low 10 bits, so 1025 becomes 1 and -1 becomes 1023.
            inputs[index * 2] = pair.getInt(0) & 1023;
            inputs[index * 2 + 1] = pair.getInt(1) & 1023;
        }
        snapshot = advance(state, inputs, request.getInt("since"));
        // The sequence moves forward only after advance has returned a snapshot.
        sequence = incoming;
        return snapshot;
    }

    synchronized void close() {
        if (state != 0) release(state);
        state = 0;
        token = null;
        snapshot = null;
    }

    @JavascriptInterface
    public synchronized String request(String endpoint, String body) {
        try {
            switch (endpoint) {
                case "/match/new": return newMatch(new JSONObject(body));
                case "/match/step": return step(new JSONObject(body));
                case "/match/end":
                    // A wrong token is ignored, and the reply is an empty object either way.
                    if (state != 0 && new JSONObject(body).getString("token").equals(token)) close();
                    return "{}";
                case "/profile/read": return preferences.getString("player", "null");
                case "/profile/save":
                    JSONObject savedRequest = new JSONObject(body);
                    String currentProfile = preferences.getString("player", "null");
                    // Revision of the stored profile, or 0 when none has been saved.
                    int currentRevision = currentProfile.equals("null") ? 0 : new JSONObject(currentProfile).getInt("revision");
                    // Stale base revision: hand back the stored profile instead of overwriting it.
                    if (currentRevision != savedRequest.getInt("base")) return "{\"current\":" + currentProfile + "}";
                    JSONObject profile = savedRequest.getJSONObject("profile");
                    // With stored revision 3, the base must be 3 and the new profile must carry
                    // version 1 and revision 4.
                    if (profile.getInt("version") != 1 || profile.getInt("revision") != currentRevision + 1)
                        throw new JSONException("Invalid player revision");
                    // commit writes synchronously and reports failure with false.
                    if (!preferences.edit().putString("player", profile.toString()).commit())
                        throw new JSONException("Could not save player");
                    return "{}";
                case "/circuit/read": return preferences.getString("progress", "null");
                case "/circuit/save":
                    // A literal null clears progress; any other body is parsed and reserialised,
                    // so text that is not a JSON object is rejected.
                    String progress = body.equals("null") ? "null" : new JSONObject(body).toString();
                    if (!preferences.edit().putString("progress", progress).commit())
                        throw new JSONException("Could not save campaign");
                    return "{}";
                default: throw new JSONException("Unknown request");
            }
        } catch (JSONException | RuntimeException error) {
            // The message is quoted so the reply stays valid JSON.
            return "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
        }
    }

    @JavascriptInterface
    public void saveCommunityMaterials() {
        // Bridge calls arrive off the main thread, so the activity work is posted to the UI
        // thread.
        activity.runOnUiThread(activity::saveCommunityMaterials);
    }
}
