/*
 * Gathers device, OS, carrier, screen, locale and app-package facts through small static getters,
 * then assembles them into JSON payloads for analytics requests. buildPayload and
 * buildEncodedPayload write flat underscore-prefixed fields and merge the entries of the
 * "AnalyticsCustomData" shared preferences into them. getDeviceJson uses short keys and adds
 * memory and storage figures. buildContextJson nests device, ram, battery, space and network data
 * under who, a seconds timestamp under when, and geo and place under where. getContextJsonString
 * wraps that context object with the time-zone offset and can URL-encode the text. The class keeps
 * no state between calls.
 */
package velverix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.SdkUtils;

public class DeviceInfoCollector {
    /**
     * Splits on single spaces, upper-cases the first character of each piece and keeps the rest as
     * it is, then rejoins the pieces with single spaces. For example, "samsung SM-G960F" becomes
     * "Samsung SM-G960F". Null and empty input come back unchanged. A string of only spaces splits
     * to an empty array and is also returned as given. split drops trailing empty pieces, so
     * trailing spaces are lost, while runs of inner spaces survive as empty pieces and are
     * rejoined.
     */
    public static String capitalizeWords(String str) {
        if (str != null && str.length() > 0) {
            String arr[] = str.split(" ");
            if (arr != null && arr.length > 0) {
                StringBuilder sb = new StringBuilder("");
                for (int i = 0; i < arr.length; i++) {
                    String word = arr[i];
                    if (word.length() > 0)
                        sb.append(word.substring(0, 1).toUpperCase());
                    if (word.length() > 1)
                        sb.append(word.substring(1));
                    if (i != arr.length - 1)
                        sb.append(" ");
                }
                return sb.toString();
            }
            return str;
        }
        return str;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefixes "a" and replaces each literal dot with a colon, so release "8.1.0" yields "a8:1:0".
     */
    public static String getOsVersionTag() {
        String os = Build.VERSION.RELEASE.replaceAll("\\.", ":");
        return "a"+os;
    }

    /**
     * Joins manufacturer and model with a space before capitalizing, so "google Pixel 3" becomes
     * "Google Pixel 3".
     */
    public static String getDeviceModel() {
        return capitalizeWords(Build.MANUFACTURER + " " + Build.MODEL);
    }

    /**
     * Reports width then height in pixels from the default display's metrics, for example
     * "1080x1920".
     */
    public static String getResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Returns the network operator name only when the SIM state is ready and a non-empty SIM
     * serial number can be read. Every other path gives "No Sim": another SIM state, an empty
     * serial, an empty operator name, a SecurityException from a missing permission, or any other
     * exception.
     */
    public static String getCarrierName(Context context) {
        String carrier_name = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int simState = manager.getSimState();
            String res;
            if (simState == TelephonyManager.SIM_STATE_READY) {
                res = null;
                String serial_number = manager.getSimSerialNumber();

                if (serial_number != null && serial_number.length() > 0) {
                    carrier_name = manager.getNetworkOperatorName();
                    if (carrier_name == null || carrier_name.length() <= 0) {
                        carrier_name = "No Sim";
                    }
                    res = carrier_name;
                } else {
                    carrier_name = "No Sim";
                    res = carrier_name;
                }
                // Only the ready-SIM branch returns here, and its value is capitalized, so
                // "vodafone uk" becomes "Vodafone Uk"; "No Sim" passes through unchanged.
                return capitalizeWords(res);
            } else {
                carrier_name = "No Sim";
            }

        } catch (SecurityException e) {
            carrier_name = "No Sim";
        } catch (NullPointerException e) {
            carrier_name = "No Sim";
        } catch (Exception e) {
            carrier_name = "No Sim";
        }
        return carrier_name;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Language and country are joined with an underscore and contain no space, so only the
        // first letter changes: "en_US" becomes "En_US". A locale without a country gives a
        // trailing underscore, as in "En_".
        return capitalizeWords(locale.getLanguage() + "_" + locale.getCountry());
    }

    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        // Empty when the default locale carries no country.
        return locale.getCountry();
    }

    /**
     * Returns this package's versionName. The "1.0" default survives only when the lookup throws
     * NameNotFoundException; a null versionName is returned as null.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return appVersion;
    }

    /**
     * Same lookup as getAppVersion, but dots become colons, so "2.3.1" becomes "2:3:1". Null or
     * empty names are left as they are, and the "1.0" fallback is not converted.
     */
    public static String getAppVersionSafe(Context context) {
        String appVersion = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
            if (appVersion != null && appVersion.length() > 0) {
                appVersion = appVersion.replaceAll("\\.", ":");
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return appVersion;
    }

    /**
     * The integer versionCode turned into a decimal string; it is "0" when the package lookup
     * fails.
     */
    public static String getAppVersionCode(Context context) {
        int appCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return appCode + "";
    }

    /**
     * The "1.0" default is returned only if getPackageName throws.
     */
    public static String getAppPackage(Context context) {
        String packageName = "1.0";
        try {

            packageName = context.getPackageName();
        } catch (Exception ex) {
        }
        return packageName;
    }

    /**
     * Fills fixed device and app fields first, then the stored custom preferences, then gcmid and
     * the requested-permission map. isUrlEncoded changes only the string form. isStringObject
     * chooses between returning that string and returning the JSONObject itself, so when
     * isStringObject is false the encoding flag has no effect on the result.
     */
    public static Object buildPayload(Context context, boolean isUrlEncoded, boolean isStringObject) {
        JSONObject jo = new JSONObject();
        String jsonStr = "";
        try {
            jo.put("_device", getDeviceModel());
            jo.put("_os", getOsName());
            jo.put("_os_version", getOsVersion());
            jo.put("_carrier", getCarrierName(context));
            jo.put("_resolution", getResolution(context));
            jo.put("_locale", getLocale());
            // Current UTC offset of the default time zone in whole seconds, including daylight
            // saving at this instant. For example, UTC+05:30 gives 19800 and UTC-08:00 gives
            // -28800.
            jo.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            jo.put("_app_version", getAppVersion(context));
            jo.put("_app_code", getAppVersionCode(context));
            jo.put("_app_package", getAppPackage(context));

            JSONObject customJsonObj = new JSONObject();
            SharedPreferences preferences = context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map storedValues = preferences.getAll();
            if (storedValues != null && storedValues.entrySet() != null && storedValues.entrySet().size() > 0) {
                Iterator it = storedValues.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // A stored key that starts with "_" is written at the top level and can
                    // replace a detected field; a stored "_carrier", for instance, overrides the
                    // carrier lookup. A stored "_custom" is overwritten by the nested object put
                    // just after this loop. Other keys go into that nested object as
                    // "_custom_<key>", so "plan" becomes _custom._custom_plan.
                    if (((String) pairs.getKey()).startsWith("_")) {
                        jo.put((String) pairs.getKey(), pairs.getValue());
                    } else {
                        customJsonObj.put("_custom_" + pairs.getKey(), pairs.getValue());
                    }
                }
            }
            jo.put("_custom", customJsonObj);
            jo.put("gcmid", velverix.context.utility.PreferenceStore.getValue("lastGCMRegisterId", context));

            JSONObject jsonObjectPerimission = new JSONObject();
            PackageInfo info = null;
            // Any failure while reading permissions leaves the map empty or partial rather than
            // aborting the payload.
            try {
                // info.requestedPermissions holds the permissions this package requests.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info != null) {
                    try {
                        if(info.requestedPermissions != null && info.requestedPermissions.length > 0) {
                            for(String permissionName : info.requestedPermissions) {
                                // Keeps only the text after the last dot, so
                                // "android.permission.INTERNET" is stored as INTERNET: true. A
                                // name without a dot is kept whole, because lastIndexOf gives -1
                                // and substring starts at 0.
                                permissionName = permissionName
                                        .substring(permissionName.lastIndexOf(".") + 1);
                                jsonObjectPerimission.put(permissionName,true);
                            }

                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            jo.put("permissions",jsonObjectPerimission);


        } catch (JSONException e) {
        }
        // If a put threw JSONException, the fields added before it are still serialized here. URL
        // encoding turns characters such as '{' into %7B and spaces into '+'.
        jsonStr = jo.toString();
        try {
            if (isUrlEncoded)
                jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        if (isStringObject)
            return jsonStr;
        return jo;
    }

    /**
     * Writes the same fixed fields as buildPayload, plus the buildContextJson result under
     * "context". It adds no gcmid or permissions, and it always returns URL-encoded text.
     */
    public static String buildEncodedPayload(Context ctx) {
        JSONObject jo = new JSONObject();
        String jsonStr = "";
        try {
            jo.put("_device", getDeviceModel());
            jo.put("_os", getOsName());
            jo.put("_os_version", getOsVersion());
            jo.put("_carrier", getCarrierName(ctx));
            jo.put("_resolution", getResolution(ctx));
            jo.put("_locale", getLocale());
            jo.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
            jo.put("_app_version", getAppVersion(ctx));
            jo.put("_app_code", getAppVersionCode(ctx));
            jo.put("_app_package", getAppPackage(ctx));

            try {
                JSONObject jsonObject = buildContextJson(ctx);
                jo.put("context", jsonObject);
            } catch (JSONException ex) {
            }


            SharedPreferences preferences = ctx.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE);
            Map storedValues = preferences.getAll();
            if (storedValues != null && storedValues.entrySet() != null && storedValues.entrySet().size() > 0) {
                Iterator it = storedValues.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // Unlike buildPayload, keys without a leading underscore are written straight
                    // to the top level as "_custom_<key>", with no nested _custom object; "plan"
                    // becomes "_custom_plan".
                    if (((String) pairs.getKey()).startsWith("_"))
                        jo.put((String) pairs.getKey(), pairs.getValue());
                    else
                        jo.put("_custom_" + pairs.getKey(), pairs.getValue());
                }
            }

        } catch (JSONException ex) {
        }
        jsonStr = jo.toString();
        try {
            // If encoding fails, the raw JSON text is returned instead.
            jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return jsonStr;
    }

    /**
     * Uses short keys and adds pva, ava, tz, memory and storage values that the nested context
     * leaves out. One catch covers every put, so the first exception stops filling and keeps only
     * the keys written before it. For example, if the resolution lookup throws, everything from
     * "r" onward is missing.
     */
    public static JSONObject getDeviceJson(Context ctx) {

        JSONObject jo = new JSONObject();

        try {
            jo.put("did", Api.getDeviceId(ctx));
            jo.put("d", DeviceInfoCollector.getDeviceModel());
            jo.put("p", DeviceInfoCollector.getOsName());
            jo.put("pv", DeviceInfoCollector.getOsVersion());
            jo.put("pva", DeviceInfoCollector.getOsVersionTag());
            jo.put("c", DeviceInfoCollector.getCarrierName(ctx));
            jo.put("r", DeviceInfoCollector.getResolution(ctx));
            jo.put("cc", DeviceInfoCollector.getCountryCode());
            jo.put("l", DeviceInfoCollector.getLocale());
            jo.put("tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);

            jo.put("av", DeviceInfoCollector.getAppVersion(ctx));
            jo.put("ava", DeviceInfoCollector.getAppVersionSafe(ctx));
            jo.put("ac", DeviceInfoCollector.getAppVersionCode(ctx));
            jo.put("ap", DeviceInfoCollector.getAppPackage(ctx));

            jo.put("rf", SdkUtils.getMemoryKb(0, ctx));
            jo.put("rt", SdkUtils.getMemoryKb(1, ctx));
            jo.put("sif", SdkUtils.getAvailableStorageKb(true));
            jo.put("sit", SdkUtils.getTotalStorageKb(true));
            jo.put("sef", SdkUtils.getAvailableStorageKb(false));
            jo.put("set", SdkUtils.getTotalStorageKb(false));
        } catch (Exception e) {

        }

        return jo;
    }

    /**
     * Each section sits in its own try, so a failure in one, such as the battery lookup, drops
     * only that section and the rest still appear. A handler that returns null leaves its key out
     * instead of storing null.
     */
    public static JSONObject buildContextJson(Context ctx) {
        JSONObject jo = new JSONObject();
        try {
            JSONObject who = new JSONObject();

            try {
                JSONObject device = new JSONObject();
                device.put("d", DeviceInfoCollector.getDeviceModel());
                device.put("p", DeviceInfoCollector.getOsName());
                device.put("pv", DeviceInfoCollector.getOsVersion());
                device.put("c", DeviceInfoCollector.getCarrierName(ctx));
                device.put("r", DeviceInfoCollector.getResolution(ctx));
                device.put("cc", DeviceInfoCollector.getCountryCode());
                device.put("l", DeviceInfoCollector.getLocale());

                device.put("av", DeviceInfoCollector.getAppVersion(ctx));
                device.put("ac", DeviceInfoCollector.getAppVersionCode(ctx));
                device.put("ap", DeviceInfoCollector.getAppPackage(ctx));

                who.put("device", device);
            } catch (Exception ex) {
            }

            try {
                JSONObject rm = new JSONObject();
                // Memory and storage figures are stored as strings here, whereas getDeviceJson
                // stores the returned values directly.
                rm.put("f", SdkUtils.getMemoryKb(0, ctx) + "");
                rm.put("t", SdkUtils.getMemoryKb(1, ctx) + "");
                who.put("ram", rm);

            } catch (Exception ex) {
            }
            try {
                JSONObject bt = velverix.context.handler.BatteryHandler.getBatteryJson(ctx);
                if (bt != null) {
                    who.put("battery", bt);
                }
            } catch (Exception ex) {
            }


            try {
                JSONObject sp = new JSONObject();
                sp.put("i_f", SdkUtils.getAvailableStorageKb(true) + "");
                sp.put("i_t", SdkUtils.getTotalStorageKb(true) + "");
                sp.put("e_f", SdkUtils.getAvailableStorageKb(false) + "");
                sp.put("e_t", SdkUtils.getTotalStorageKb(false) + "");
                who.put("space", sp);
            } catch (Exception ex) {
            }

            try {
                JSONObject network = velverix.context.handler.NetworkHandler.getNetworkJson(ctx);
                if (network != null) {
                    who.put("network", network);
                }
            } catch (Exception ex) {
            }


            jo.put("who", who);
        } catch (Exception ex) {
        }
        try {
            JSONObject when = new JSONObject();
            // Whole seconds since the epoch, from integer division of the millisecond clock.
            when.put("timestamp", System.currentTimeMillis() / 1000);
            jo.put("when", when);
        } catch (Exception ex) {
        }
        try {
            JSONObject where = new JSONObject();
            ContextData contextData = new ContextSdk(ctx).getCurrentContext();
            try {
                JSONObject geo = new JSONObject();

                try {
                    // Each geo key is guarded on its own. If the lookup throws, or returns null
                    // (which JSONObject.put treats as a removal), only that key is absent.
                    geo.put("cty", contextData.getGeoMetricsData().get("cty"));
                } catch (Exception ex) {
                }
                try {
                    geo.put("cc", contextData.getGeoMetricsData().get("cc"));
                } catch (Exception ex) {
                }
                where.put("geo", geo);
            } catch (JSONException ex) {
            }

            try {
                JSONObject location = new JSONObject();
                // Only JSONException is caught here. A null contextData or location type throws
                // NullPointerException, which reaches the outer catch, so the whole where section,
                // geo included, is dropped.
                location.put("place", contextData.getLocationType().toString());
                where.put("location", location);
            } catch (JSONException ex) {
            }
            jo.put("where", where);
        } catch (Exception ex) {
        }
        try {
            // what is added as an empty object.
            JSONObject what = new JSONObject();
            jo.put("what", what);
        } catch (Exception ex) {
        }
        return jo;
    }

    /**
     * Wraps the context object together with _tz. EventSender.sendEvent calls this with
     * isURLEncoded false and parses the text back into a JSONObject.
     */
    public static String getContextJsonString(Context ctx, boolean isURLEncoded) {
        JSONObject jo = new JSONObject();
        JSONObject contextJson = buildContextJson(ctx);
        try {
            // The context key is written only when buildContextJson produced at least one key; _tz
            // is written either way.
            if (contextJson != null && contextJson.keys().hasNext()) {
                jo.put("context", contextJson);
            }
            jo.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
        } catch (Exception ex) {
        }

        String jsonStr = "";
        try {
            jsonStr = jo.toString();
            if (isURLEncoded)
                jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        } catch (Exception ex) {
        }


        return jsonStr;
    }
}
