/*
 * Downloads the user's profile from a remote endpoint at most once every three hours and spreads
 * it over local cache tables. startSyncIfDue checks the last download time kept in PreferenceStore
 * and, when a sync is due and none is running, sets the process-wide isSyncing flag and schedules
 * a one-shot Timer task. fetchProfile builds the request from manifest meta-data, records the
 * download time when the answer is usable, and passes the body to processProfileResponse. That
 * method picks the profile whose did matches the device id and rewrites the profile, gender, wifi,
 * interest, location and geo tables, each by deleting all of its old rows before inserting. On a
 * non-200 reply fetchProfile calls scheduleSync again, and it clears isSyncing once it succeeds or
 * gives up.
 */
package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.network.DebugLog;
import velverix.common.constants.Category;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.PreferenceStore;

/**
 * Each instance holds its own Context, timer and retry count, while the sync-in-progress flag is
 * shared by all instances.
 */
public class SyncTask {

    private Context context = null;
    /**
     * Static, so every SyncTask in the process sees the same flag: startSyncIfDue sets it and only
     * fetchProfile clears it, so a second instance cannot start a parallel sync while retries are
     * still pending.
     */
    private static boolean isSyncing = false;
    /**
     * Replaced by a new Timer on each scheduleSync call and set back to null by cancelTimer.
     */
    private Timer timer = null;
    /**
     * Counts the retries already scheduled after failed downloads; it is set to 0 when a sync
     * starts, after a 200 reply and after giving up.
     */
    int retryCount = 0;

    boolean isBusy = false;

    public SyncTask(Context context) {
        this.context = context;
    }


    /**
     * Decides whether a download is due by comparing the stored last download time with a
     * three-hour window, and starts a sync only when it is due and none is running.
     */
    public void startSyncIfDue() {

        // Only the value -1 matters below; the actual delay comes from scheduleSync, not from this
        // variable.
        long period = 0 * 60 * 60 * 1000;
        // Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
        long nextComputeDiff = 3 * 60 * 60 * 1000;
        long lastrun = PreferenceStore.getLong("appLastDataDownloadTime", this.context);
        long currenttime = System.currentTimeMillis();

        // A stored time of zero or less counts as never downloaded, so the sync is due at once.
        if (lastrun <= 0) {
            period = 1000;
        } else if ((currenttime - lastrun) >= nextComputeDiff) {
            period = 1000;
        } else if ((currenttime - lastrun) < nextComputeDiff) {
            period = -1;
        }
        if (period == -1)
            return;
        // Without this guard a second call during a pending or retrying sync would start another
        // timer and reset the retry count.
        if (!isSyncing) {
            isSyncing = true;
            retryCount = 0;
            scheduleSync();
        }
    }

    /**
     * Reads the app key from the manifest meta-data; getApiKey and getAppId work the same way with
     * their own keys.
     */
    private String getAppKey() {
        String appKey = "";
        try {
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;

            // Bundle.getString gives null when the key is absent, and a missing meta-data bundle
            // raises the caught NullPointerException, which leaves the empty string.
            appKey = aBundle.getString("com.velverix.analytics.appkey");

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e1) {
        }

        return appKey;

    }
    private String getApiKey() {
        String apiKey = "";
        try {
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;

            apiKey = aBundle.getString("com.velverix.analytics.apikey");

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e1) {
        }

        return apiKey;

    }

    private String getAppId() {
        String appId = "";
        try {
            ApplicationInfo ai = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;

            appId = aBundle.getString("com.velverix.analytics.appid");

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e1) {
        }

        return appId;

    }


    /**
     * Creates a fresh Timer on every call and runs a SyncTimerTask holding this instance once, one
     * second later.
     */
    public void scheduleSync() {
        this.timer = new Timer();
        SyncTimerTask syncTimerTask = new SyncTimerTask(this);
        this.timer.schedule(syncTimerTask, 1 * 1000);
    }

    /**
     * timer is used directly, so scheduleSync must have run since the last cancelTimer call.
     */
    public void cancelTimer() {

        this.timer.cancel();
        this.timer.purge();
        this.timer = null;

    }

    /**
     * Replaces the whole interest table with a single row holding the full interests string.
     */
    public void saveInterests(String interests, float factor, long lastupdateTime) {
        ContextDb cache = ContextDb.getInstance(this.context);
        //Remove old interest records
        List<CacheRecord> database = null;
        try {
            //Get records for SdkConfig.EInterestFrequentTbl table

            database = cache.getRecords(SdkConfig.EInterestFrequentTbl, 0, "");
            // Every existing interest row is removed first, so at most one interest record exists
            // after a successful insert.
            if (database != null) {
                //delete all existing records
                for (CacheRecord dbRecord : database) {
                    cache.deleteRecord(dbRecord);
                }
            }
        } catch (Exception e) {
        }

        try {
            // A null or empty string leaves the table empty instead of storing a blank record.
            if (interests != null && interests.length() > 0) {
                try {
                CacheRecord cacheRecord = new CacheRecord();
                cacheRecord.setTableName(SdkConfig.EInterestFrequentTbl.toString());
                // Creation time is stored in seconds, while lastUpdated keeps whatever unit the
                // caller passes, which is milliseconds from processProfileResponse.
                cacheRecord.setCreatedAt(System.currentTimeMillis() / 1000);
                cacheRecord.setData(interests);
                cacheRecord.setLastUpdated(lastupdateTime);

                cache.insertRecord(cacheRecord);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // The voting event is dispatched on every call, even when nothing was inserted.
        Api.getInstance().dispatchEvent("votingmgr_start_voting", "votingmgr_voting_type", Category.INTEREST.toString());
    }

    /**
     * Replaces the location table with one row per JSON object in the locations array.
     */
    public void saveLocations(String locations, float factor, long lastupdateTime) {
        ContextDb cache = ContextDb.getInstance(this.context);
        //Remove old location hull records
        List<CacheRecord> database = null;
        try {
            //Get records for SdkConfig.ELocationFrequentTbl table

            database = cache.getRecords(SdkConfig.ELocationFrequentTbl, 0, "");
            if (database != null) {
                //delete all existing records
                for (CacheRecord dbRecord : database) {
                    cache.deleteRecord(dbRecord);
                }
            }
        } catch (Exception e) {
        }
        JSONArray jArrary = null;
        try {

            // If the string is not a valid JSON array, the catch below leaves the table empty,
            // because the old rows are already gone.
            jArrary = new JSONArray(locations);

            if (jArrary != null) {

                for (int index = 0; index < jArrary.length(); index++) {
                    JSONObject jsonObject = null;
                    try {
                        // An element that is not a JSON object throws here and is skipped, while
                        // the rest of the array is still stored.
                        jsonObject = jArrary.getJSONObject(index);
                        if (jsonObject != null) {
                            CacheRecord cacheRecord = new CacheRecord();
                            cacheRecord.setTableName(SdkConfig.ELocationFrequentTbl.toString());
                            cacheRecord.setCreatedAt(System.currentTimeMillis() / 1000);
                            cacheRecord.setData(jsonObject.toString());
                            cacheRecord.setLastUpdated(lastupdateTime);

                            cache.insertRecord(cacheRecord);
                        } //jsonObject if ends
                    } catch (Exception e) {
                    } //jsonObject catch ends
                } //for ends
            } // if ends jArray
        } catch (Exception e) {
        } // catch ends jArray
    }

    /**
     * Replaces the geo table with a single row holding the given string.
     */
    public void saveGeo(String geo, float factor, long lastupdateTime) {
        ContextDb cache = ContextDb.getInstance(this.context);
        //Remove old geo records
        List<CacheRecord> database = null;
        try {
            //Get records for SdkConfig.EGeoFrequentTbl table

            database = cache.getRecords(SdkConfig.EGeoFrequentTbl, 0, "");
            if (database != null) {
                //delete all existing records
                for (CacheRecord dbRecord : database) {
                    cache.deleteRecord(dbRecord);
                }
            }
        } catch (Exception e) {
        }

        // The insert does not depend on the delete above, so an old row that failed to delete can
        // remain next to the new one.
        try {
            CacheRecord cacheRecord = new CacheRecord();
            cacheRecord.setTableName(SdkConfig.EGeoFrequentTbl.toString());
            cacheRecord.setCreatedAt(System.currentTimeMillis() / 1000);
            cacheRecord.setData(geo);
            cacheRecord.setLastUpdated(lastupdateTime);

            cache.insertRecord(cacheRecord);
        } catch (Exception e) {
        }

    }

    /**
     * Replaces the wifi table with one row per JSON object in the given array text.
     */
    public void saveWifi(String wifiArray, float factor, long lastupdateTime) {

        ContextDb cache = ContextDb.getInstance(this.context);
        //Remove old wifi hull records
        List<CacheRecord> database = null;
        try {
            //Get records for SdkConfig.EWifiFrequentTbl table

            database = cache.getRecords(SdkConfig.EWifiFrequentTbl, 0, "");
            if (database != null && database.size() > 0) {
                //delete all existing records
                for (CacheRecord dbRecord : database) {
                    cache.deleteRecord(dbRecord);
                }
            }
        } catch (Exception e) {
        }

        JSONArray jArrary = null;
        try {

            // Surrounding whitespace is removed before parsing, and a null argument throws here
            // and is swallowed by the outer catch after the table has been cleared.
            jArrary = new JSONArray(wifiArray.trim());

            if (jArrary != null && jArrary.length() > 0) {

                for (int index = 0; index < jArrary.length(); index++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = jArrary.getJSONObject(index);
                        if (jsonObject != null) {
                            CacheRecord cacheRecord = new CacheRecord();
                            cacheRecord.setTableName(SdkConfig.EWifiFrequentTbl.toString());
                            cacheRecord.setCreatedAt(System.currentTimeMillis() / 1000);
                            cacheRecord.setLastUpdated(lastupdateTime);
                            cacheRecord.setData(jsonObject.toString());
                            cache.insertRecord(cacheRecord);
                        } //jsonObject if ends
                    } catch (Exception e) {
                    } //jsonObject catch ends
                } //for ends
            } // if ends jArray
        } catch (Exception e) {
        } // catch ends jArray
    }

    /**
     * Downloads the profile once, stores it when the reply is usable, and then either schedules a
     * retry or ends the sync.
     */
    public void fetchProfile() {
        String strResponse = "";
        String deviceId = Api.getDeviceId(context);
        String userAlias = ContextSdk.getAlias(context);
        String primayKey;
        // The alias is preferred as the user id, and the device id is the fallback; device_id is
        // always the device id.
        if (userAlias != null && userAlias.length() > 0) {
            primayKey = userAlias;
        } else {
            primayKey = Api.getDeviceId(context);
        }

        JSONObject jUserDataObj = new JSONObject();
        try {
            jUserDataObj.put("userid", primayKey);
            jUserDataObj.put("device_id", deviceId);

        } catch (Exception e) {
        }

        // The query carries app_id, app_key and api_key from the manifest meta-data, followed by
        // the URL-encoded user JSON as args.
        String profileUrl = "https://a.analytics.example/o/profile" + "?" + "app_id=" + getAppId() + "&app_key=" + getAppKey()
                + "&api_key=" + getApiKey() + "&args=";
        try {
            // If encoding fails, args stays empty and the request is still sent.
            profileUrl = profileUrl + URLEncoder.encode(jUserDataObj.toString(), "UTF-8");
        } catch (Exception e) {
        }
        profileUrl = profileUrl + "&childAppId=" + ContextSdk.getChildId(context);

        boolean hasErrorOccured = false;
        DebugLog debugLog = new DebugLog(context);
        strResponse = debugLog.request(profileUrl, true).trim();

        // Any status other than 200 counts as a failure and leads to the retry branch below.
        if (debugLog.getResponseCode() != 200) {
            hasErrorOccured = true;
        } else {
            this.retryCount = 0;
        }


        // A 200 reply whose trimmed body is empty, false, null or [] is not stored, but it also
        // does not count as an error, so the sync ends without updating the download time and the
        // next startSyncIfDue call tries again.
        if (strResponse != null && strResponse.length() > 0 && !hasErrorOccured && !strResponse.equalsIgnoreCase("false") &&
                !strResponse.equalsIgnoreCase("null") &&
                !strResponse.equalsIgnoreCase("[]")
                ) {
            //remember when the profile data was last downloaded
            long downloadTime = System.currentTimeMillis();
            // The time is saved before processing, so the three-hour window starts even if parsing
            // the profile fails.
            PreferenceStore.putLong("appLastDataDownloadTime", downloadTime, this.context);

            if (strResponse != null && strResponse.length() > 0) {
                processProfileResponse(strResponse, 1.0f);
            }
        }


        // retry up to 3 times on failure, then give up until the next trigger
        if (hasErrorOccured) {
            // Trace: failures at counts 0, 1 and 2 each schedule another attempt; the failure at
            // count 3 stops, so there are four requests in all before isSyncing is cleared.
            if (this.retryCount < 3) {
                this.retryCount = this.retryCount + 1;
                scheduleSync();
            } else {
                isSyncing = false;
                this.retryCount = 0;
            }
        } else {
            // Success ends the sync; retryCount was already set to 0 above.
            isSyncing = false;
        }
    }


    /**
     * Parses the profile array, finds the entry for this device and splits it into the cache
     * tables, one section at a time.
     */
    public void processProfileResponse(String profiles, float factor) {

        JSONArray jArrary = null;
        try {

            jArrary = new JSONArray(profiles);

            if (jArrary != null) {
                ContextDb cache = ContextDb.getInstance(this.context);
                // The match uses the device id even when fetchProfile sent an alias as userid.
                String primayKey = Api.getDeviceId(context);
                if (jArrary != null && jArrary.length() > 0) {
                    for (int index = 0; index < jArrary.length(); index++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jArrary.getJSONObject(index);
                            // An entry without did throws here and is skipped, so the loop moves
                            // on to the next entry.
                            String jserverUserId = jsonObject.getString("did");
                            //Get userId from result


                            if (jserverUserId.equalsIgnoreCase(primayKey)) {

                                long existingEventTime = 0;
                                try {
                                    JSONObject jTime = jsonObject.getJSONObject("lastupdated");
                                    String lastupdated = jTime.getString("date");

                                    // Expects text such as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; a missing
                                    // or unparseable date leaves existingEventTime at 0.
                                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                    // The trailing Z marks UTC.
                                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date dExisting = inputFormat.parse(lastupdated);
                                    // Epoch milliseconds, passed as lastUpdated to every table
                                    // written below.
                                    existingEventTime = dExisting.getTime();
                                } catch (Exception e) {
                                }

                                // Seconds, unlike existingEventTime, and used as the creation time
                                // of the profile and gender rows.
                                long currentTime = System.currentTimeMillis() / 1000;


                                //Replace the stored user profile
                                try {
                                    // The full matched JSON object replaces any earlier profile
                                    // rows.
                                    List<CacheRecord> database = cache.getRecords(SdkConfig.EUserProfileTbl, 0, "");
                                    if (database != null && database.size() > 0) {
                                        //delete all existing records
                                        for (CacheRecord dbRecord : database) {
                                            cache.deleteRecord(dbRecord);
                                        }
                                    }

                                    CacheRecord cacheRecord = new CacheRecord();
                                    cacheRecord.setTableName(SdkConfig.EUserProfileTbl.toString());
                                    cacheRecord.setCreatedAt(currentTime);
                                    cacheRecord.setLastUpdated(existingEventTime);
                                    cacheRecord.setData(jsonObject.toString());
                                    cache.insertRecord(cacheRecord);
                                } catch (Exception e) {
                                }

                                try {
                                    ContextDb cacheGender = ContextDb.getInstance(this.context);
                                    List<CacheRecord> databaseGender = cacheGender.getRecords(SdkConfig.EGenderFrequentTbl, 0, "");
                                    if (databaseGender != null && databaseGender.size() > 0) {
                                        //delete all existing records
                                        for (CacheRecord dbRecord : databaseGender) {
                                            cacheGender.deleteRecord(dbRecord);
                                        }
                                    }

                                    // A missing gender key throws after the old gender rows were
                                    // deleted, which leaves the gender table empty.
                                    String genderInfo = jsonObject.getString("gender");
                                    if(genderInfo != null) {
                                        CacheRecord cacheRecord = new CacheRecord();
                                        cacheRecord.setTableName(SdkConfig.EGenderFrequentTbl.toString());
                                        cacheRecord.setCreatedAt(currentTime);
                                        cacheRecord.setLastUpdated(existingEventTime);
                                        cacheRecord.setData(genderInfo);
                                        cache.insertRecord(cacheRecord);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    // Each section sits in its own try, so a missing wifihulls key
                                    // skips saveWifi and keeps the old wifi rows without affecting
                                    // the sections that follow.
                                    JSONArray wifiHulls = jsonObject.getJSONArray("wifihulls");
                                    if(wifiHulls != null) {
                                        saveWifi(wifiHulls.toString(), 1.0f, existingEventTime);
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    JSONArray interests = jsonObject.getJSONArray("Interests");
                                    // An empty interests array keeps the old interest rows and
                                    // dispatches no voting event, because saveInterests is not
                                    // called.
                                    if(interests != null && interests.length() > 0) {
                                        saveInterests(interests.toString(), 1.0f, existingEventTime);
                                    }

                                } catch (Exception e) {
                                }
                                try {
                                    JSONArray locationHull = jsonObject.getJSONArray("locationhull");
                                    if(locationHull != null) {
                                        saveLocations(locationHull.toString(), 1.0f, existingEventTime);
                                    }
                                } catch (Exception e) {
                                }

                                try {
                                    JSONObject geo = jsonObject.getJSONObject("geo");
                                    if(geo != null) {
                                        saveGeo(geo.toString(), 1.0f, existingEventTime);
                                    }
                                } catch (Exception e) {
                                }
                                try {
                                    // The value is stored only when it is negative, converted from
                                    // minutes to milliseconds; for example, -5 becomes -300,000.
                                    int pushInterval = jsonObject.getInt("pushInterval");
                                    if (pushInterval < 0) {
                                        PreferenceStore.putLong("pushGlobalDiffTime", pushInterval * 60 * 1000, this.context);
                                    }
                                } catch (Exception e) {
                                }

                                // Only the first matching entry is used, and any later entries in
                                // the array are ignored.
                                return;
                            }
                        } catch (Exception e) {
                        }
                    } // for ends
                } // if ends  jArrary.length()

            }
        } catch (Exception e) {
        }
    } //processProfileResponse() block ends

}
