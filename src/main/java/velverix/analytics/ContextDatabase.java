/*
 * Keeps the queue as one JSON array string under key "requests" in a private SharedPreferences
 * file. Each call reads the whole array, changes it and writes it back, and synchronized keeps add
 * and removeFirst on one instance from losing each other's writes.
 */
package velverix.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * The persisted queue of analytics requests (query strings), oldest first.
 */
class ContextDatabase {
    private final SharedPreferences preferences;

    ContextDatabase(Context context) {
        preferences = context.getSharedPreferences("VelverixAnalyticsQueue", Context.MODE_PRIVATE);
    }

    synchronized void add(String request) {
        JSONArray queue = queue();
        queue.put(request);
        // commit writes synchronously, so the request is stored before add returns.
        preferences.edit().putString("requests", queue.toString()).commit();
    }

    /**
     * The oldest request, or null when the queue is empty.
     */
    synchronized String first() {
        JSONArray queue = queue();
        return queue.length() > 0 ? queue.optString(0) : null;
    }

    synchronized void removeFirst() {
        JSONArray queue = queue();
        queue.remove(0);
        preferences.edit().putString("requests", queue.toString()).commit();
    }

    private JSONArray queue() {
        try {
            // A stored value that cannot be parsed reads as empty, so the next add overwrites it
            // and drops whatever it held.
            return new JSONArray(preferences.getString("requests", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
