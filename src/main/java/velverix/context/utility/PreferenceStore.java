package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in one SharedPreferences file. A missing string is "", a missing boolean
 * false and a missing long -1.
 */
public class PreferenceStore {
    private static final String FILE = "VelverixSdkPrefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    /**
     * The stored object whatever its type, or null.
     */
    public static Object getValue(String key, Context context) {
        return prefs(context).getAll().get(key);
    }
}
