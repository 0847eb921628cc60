/*
 * Static helpers for the SDK: permission and connectivity checks, a network-class lookup, an
 * epoch-second timestamp, storage and memory sizes in KB, and resolution of "<<key:fallback>>"
 * markers in text. The four show methods build the same kind of explicit Intent for
 * UIEeventsHandler. Each Intent carries a campaign id, its data and a layout id found by name
 * through NotificationHelper.getResourceId. Most methods catch their own failures and return a
 * default instead.
 */
package velverix.context.utility;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velverix.activitysdk.ContextSdk;
import velverix.sdk.network.NetworkType;

public class SdkUtils {
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        SdkUtils.enabled = enabled;
    }

    /**
     * If the checked encoding exception is thrown, the input string is returned unchanged.
     */
    public static String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    /**
     * Compares the package manager's answer for this package against PERMISSION_GRANTED first; on
     * SDK 23 and above the ContextCompat result replaces it, so there only the second check
     * decides.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean granted = false;
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Returns true as soon as any listed network is CONNECTED; a missing service, a null array or
     * an empty array give false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo != null && allNetworkInfo.length > 0) {
                for (NetworkInfo state : allNetworkInfo) {
                    if (state.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * If the network info for TYPE_WIFI reports connected the answer is WIFI_NETWORK, otherwise the
     * telephony type code is sorted into three buckets. An exception, such as a null NetworkInfo,
     * leaves the starting NO_NETWORK.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkType networkType = NetworkType.NO_NETWORK;
        try {
            if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                networkType = NetworkType.WIFI_NETWORK;
            } else {
                switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = NetworkType.TWOG_NETWORK;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = NetworkType.THREEG_NETWORK1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = NetworkType.FOURG_NETWORK1;
                        break;
                    // Any code not listed above maps to NO_NETWORK.
                    default:
                        networkType = NetworkType.NO_NETWORK;
                        break;
                }
            }
        } catch (Exception e) {
        }
        return networkType;
    }

    /**
     * Writes YEAR, MONTH and DAY_OF_MONTH back with the values just read and zeroes HOUR_OF_DAY
     * through MILLISECOND of the current default-zone time; dividing the epoch milliseconds by 1000
     * gives whole seconds.
     */
    public static long getStartOfDaySeconds() {
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        int month = instance.get(Calendar.MONTH);
        int day = instance.get(Calendar.DAY_OF_MONTH);
        instance.set(Calendar.YEAR, year);
        instance.set(Calendar.MONTH, month);
        instance.set(Calendar.DAY_OF_MONTH, day);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis() / 1000;
    }

    /**
     * Each marker becomes the ContextSdk custom variable for its key, else the text after the
     * first colon, else "". For "Hi <<n:you>>!" the marker is at 3 and ">>" at 10, the key is "n",
     * and with no variable stored the result is "Hi you!". Any exception returns the string with
     * the replacements made so far.
     */
    public static String resolveTemplate(String str, Context context) {
        try {
            // Starts at -2 because indexOf never returns less than -1, so the first search cannot
            // look like a repeat.
            int lastIndex = -2;
            int start = 0;
            int indexOf;
            do {
                indexOf = str.indexOf("<<", start);
                // For "a<<b" there is no closing ">>", so index 1 is found twice; without the skip
                // the loop would never end.
                if (lastIndex == indexOf) {
                    // the marker at this position was not replaced, skip past it
                    start = indexOf + 1;
                } else if (indexOf != -1) {
                    int end = str.indexOf(">>", indexOf + 2);
                    if (end != -1) {
                        // start only moves on a skip, so text inserted by a replacement is scanned
                        // again, and a value holding its own marker is resolved too.
                        String substring = str.substring(indexOf + 2, end);
                        if (substring != null && substring.length() > 0) {
                            String[] split = substring.split(":", 2);
                            if (split != null && split.length > 0) {
                                Object customVariable = ContextSdk.getCustomVariable(split[0], context);
                                String marker = Pattern.quote("<<" + substring + ">>");
                                if (customVariable != null) {
                                    // Only the first occurrence is replaced; identical later
                                    // markers are handled on later passes.
                                    str = str.replaceFirst(marker, Matcher.quoteReplacement(customVariable + ""));
                                } else if (split.length > 1) {
                                    str = str.replaceFirst(marker, Matcher.quoteReplacement(split[1]));
                                } else {
                                    str = str.replaceFirst(marker, "");
                                }
                            }
                        }
                    }
                }
                lastIndex = indexOf;
            } while (indexOf != -1);
        } catch (Exception e) {
        }
        return str;
    }


    /**
     * Puts cmpid, cmpdata and resid into the Intent, where resid is the full-view layout id and is
     * 0 if the name is not found. A SecurityException or any other failure to start is swallowed.
     */
    public static void showInAppFullView(Context context, String cmpId, String cmpData, Bitmap bitmap, Bitmap expandedBitmap, byte[] livebytes) {
        try {
            Intent intent = new Intent(context, UIEeventsHandler.class);
            int resId = NotificationHelper.getResourceId(context, "layout", "appice_sdk_inappfullview");
            intent.putExtra("cmpid", cmpId);
            intent.putExtra("cmpdata", cmpData);
            intent.putExtra("resid", resId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException e) {
        } catch (Exception e2) {
        }
    }

    /**
     * Same Intent as showInAppFullView, with the mini-view layout id as resid.
     */
    public static void showInAppMiniView(Context context, String cmpId, String cmpData, Bitmap bitmap, Bitmap expandedBitmap) {
        try {
            Intent intent = new Intent(context, UIEeventsHandler.class);
            int resId = NotificationHelper.getResourceId(context, "layout", "appice_sdk_inappminiview");
            intent.putExtra("cmpid", cmpId);
            intent.putExtra("cmpdata", cmpData);
            intent.putExtra("resid", resId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException e) {
        } catch (Exception e2) {
        }
    }


    /**
     * Same Intent shape, with the rating layout id as resid.
     */
    public static void showRatingView(Context context, String cmpId, String cmpData, Bitmap bitmap, Bitmap expandedBitmap) {
        try {
            Intent intent = new Intent(context, UIEeventsHandler.class);
            int resId = NotificationHelper.getResourceId(context, "layout", "appice_sdk_ratingview");
            intent.putExtra("cmpid", cmpId);
            intent.putExtra("cmpdata", cmpData);
            intent.putExtra("resid", resId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException e) {
        } catch (Exception e2) {
        }
    }


    /**
     * Same Intent shape, with the survey layout id as resid.
     */
    public static void showInAppSurveyView(Context context, String cmpId, String cmpData) {
        try {
            Intent intent = new Intent(context, UIEeventsHandler.class);
            int resId = NotificationHelper.getResourceId(context, "layout", "appice_sdk_inappsurveyview");
            intent.putExtra("cmpid", cmpId);
            intent.putExtra("cmpdata", cmpData);
            intent.putExtra("resid", resId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (SecurityException e) {
        } catch (Exception e2) {
        }
    }

    /**
     * Uses the data directory when internal is true, otherwise external storage. For 1000 free
     * blocks of 4096 bytes this gives 4,096,000 bytes, returned as 4000. The Long getters exist
     * only from API 18, hence the NoSuchMethodError catch. On any failure bytes stays -1, and -1 /
     * 1024 returns 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableStorageKb(boolean internal) {
        long bytes = -1;
        try {
            StatFs statFs = null;
            if (internal) {
                statFs = new StatFs(Environment.getDataDirectory().getPath());
            } else {
                statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            bytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } catch (NoSuchMethodError e) {
        } catch (Exception e2) {
        }
        return bytes / 1024;
    }

    /**
     * Same directory choice as getAvailableStorageKb but reads the total byte count; failure also
     * returns 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getTotalStorageKb(boolean internal) {
        long bytes = -1;
        try {
            StatFs statFs = null;
            if (internal) {
                statFs = new StatFs(Environment.getDataDirectory().getPath());
            } else {
                statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            bytes = statFs.getTotalBytes();
        } catch (NoSuchMethodError e) {
        } catch (Exception e2) {
        }
        return bytes / 1024;
    }

    /**
     * kind 0 gives free, 1 total and 2 used memory in KB, and any other kind gives 0. From SDK 16
     * the figures come from ActivityManager, below that from this runtime's heap. With totalMem
     * 2,147,483,648 and availMem 536,870,912, kind 2 returns 1,610,612,736 / 1024 = 1,572,864.
     */
    public static long getMemoryKb(int kind, Context context) {
        long freeMemory;
        long totalMemory;
        long usedMemory;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                freeMemory = memoryInfo.availMem;
                totalMemory = memoryInfo.totalMem;
                usedMemory = memoryInfo.totalMem - memoryInfo.availMem;
            } else {
                Runtime runtime = Runtime.getRuntime();
                freeMemory = runtime.freeMemory();
                totalMemory = runtime.totalMemory();
                usedMemory = totalMemory - freeMemory;
            }
        } catch (Exception e) {
            // Any failure, such as a missing service, zeroes all three, so every kind returns 0.
            freeMemory = 0;
            totalMemory = 0;
            usedMemory = 0;
        }
        if (kind == 0) {
            return freeMemory / 1024;
        }
        if (kind == 1) {
            return totalMemory / 1024;
        }
        if (kind == 2) {
            return usedMemory / 1024;
        }
        return 0;
    }


}
