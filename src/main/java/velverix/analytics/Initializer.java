/*
 * Runs the SDK's start-up steps and records package broadcasts into ContextDb as CacheRecord rows
 * named after the package, with action "install" or "remove" and a seconds timestamp. init hands
 * the context to EventTracker and then runs showFeedbackForm. That method reads feedback campaign
 * records from ContextDb and shows a form for one that is active now. Otherwise it hides the form
 * and schedules an alarm for the next campaign start, or simply hides the form when none is
 * upcoming.
 */
package velverix.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.counthandler.DataBackupReceiver;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.FeedbackFormHelper;
import velverix.context.utility.SdkUtils;

public class Initializer extends BroadcastReceiver {

        /**
         * Set from each received broadcast before the database is used.
         */
        Context appContext;

        /**
         * The start-time work: the analytics sender gets its keys, and the feedback form is
         * checked once.
         */
        public static void init(Context ctx) {
                EventTracker.initialize(ctx);
                showFeedbackForm(ctx);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            appContext = context;
            String data = "";
            try {
                // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is
                // the package name. A missing URI leaves data empty.
                data = intent.getData().getEncodedSchemeSpecificPart();
            } catch (Exception ex) {
            }
            // Both branches write the same record shape and differ only in the action text.
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {

                if (intent != null) {
                    ContextDb cdb = ContextDb.getInstance(appContext);
                    CacheRecord cr = new CacheRecord();
                    cr.setName(data);
                    cr.setAction("install");
                    cr.setTimestamp(System.currentTimeMillis() / 1000);
                    cdb.addRecord(cr);
                }

            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                if (intent != null) {
                    ContextDb cdb = ContextDb.getInstance(appContext);
                    CacheRecord cr = new CacheRecord();
                    cr.setName(data);
                    cr.setAction("remove");
                    cr.setTimestamp(System.currentTimeMillis() / 1000);
                    cdb.addRecord(cr);
                }
            }


        }

        /**
         * Sorts the campaign records with FeedbackComparator, then makes two passes. The first
         * takes the first record whose tid matches the fixed value, or whose sd..ed window
         * includes the current millisecond time. If none is found, the second takes the first
         * record whose start lies in the future. Records whose data cannot be parsed or lack sd or
         * ed are skipped by the catch.
         */
        public static void showFeedbackForm(Context ctx){

                ContextDb cdb = ContextDb.getInstance(ctx);
                long nowTime = System.currentTimeMillis();
                List<CacheRecord> list = cdb.getRecords(SdkConfig.EAppFeedbackCmpTbl,0,"");
                boolean found=false;
                JSONObject finalObj = null;
                // With no stored records, nothing happens, and an open form is not hidden either.
                if (list != null && list.size() > 0) {
                    Collections.sort(list,new FeedbackComparator());
                    for(CacheRecord record : list) {
                            try {
                                    JSONObject obj = new JSONObject(record.getData());
                                    String channel = obj.optString("tid");
                                    // A record with a matching tid is taken before its dates are
                                    // read, so it wins whatever its sd and ed are.
                                    if(channel.equalsIgnoreCase("xxxxx")) {
                                            found = true;
                                            finalObj = obj;
                                            break;
                                    }
                                    long strTime = obj.getLong("sd");
                                    long endTime = obj.getLong("ed");
                                        // Both ends are inclusive: with sd=1000 and ed=2000, a now
                                        // of 1000, 1500 or 2000 counts as active.
                                        if(nowTime<=endTime &&
                                           nowTime>=strTime){
                                            found=true;
                                            finalObj=obj;
                                                 break;
                                        }
                            } catch (Exception ex) {
                            }
                    }
                    boolean isEventFind = false;
                    long st = 0;
                    if(!found){
                    for(CacheRecord record : list) {
                            try {
                                JSONObject obj = new JSONObject(record.getData());
                                long strTime = obj.getLong("sd");
                                long endTime = obj.getLong("ed");
                                // For example, with now=1500, a record with sd=3000 and ed=4000 is
                                // picked, and st=3000 becomes the alarm time. It is the first such
                                // record in comparator order, not necessarily the earliest.
                                if(strTime>=nowTime&& endTime>=strTime){
                                    isEventFind = true;
                                    finalObj=obj;
                                    st=strTime;
                                    break;
                                }
                            } catch (Exception ex) {

                            }

                    }}

                    // a form is active now
                    if (found&&finalObj!=null){
                            String appkey="";
                            String apikey="";
                            String appid="";
                            try {
                                    // The three keys come from the manifest meta-data. If the
                                    // bundle is null, the NullPointerException leaves all three
                                    // empty.
                                    ApplicationInfo ai = ctx.getPackageManager()
                                            .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                                    Bundle metaData = ai.metaData;
                                    appkey =metaData.getString("com.velverix.analytics.appkey");
                                    apikey =metaData.getString("com.velverix.analytics.apikey");
                                    appid =metaData.getString("com.velverix.analytics.appid");
                            } catch (PackageManager.NameNotFoundException e) {

                            } catch (NullPointerException e) {
                            }
                            String vName="";
                            int vCode=0;
                            try{
                                    vName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                                    vCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                            }catch (Exception e){
                            }
                            String template ="";
                            try {
                                    template = finalObj.getString("tid");
                            }
                            catch (JSONException e) {
                            }
                            String campId = "";
                            try {
                                    campId = finalObj.getString("_id");
                            }
                            catch (JSONException e) {
                            }
                            String did = Api.getDeviceId(ctx);
                            // The template, campaign id and version name pass through
                            // SdkUtils.urlEncode; the other values are appended as they are.
                            String url = "https://feedback.example/feedbackform?" +
                                    "&app_id="+appid+"&api_key="+apikey+"&app_key="+appkey
                                    +"&tid="+SdkUtils.urlEncode(template)+"&did="+did+"&cid="+ SdkUtils.urlEncode(campId)
                                    +"&v_code="+vCode+"&v_name="+SdkUtils.urlEncode(String.valueOf(vName))+"&childAppId="+ContextSdk.getChildId(ctx);

                            FeedbackFormHelper.showForm(ctx,url);

                    }else if(isEventFind&&finalObj!=null){
                            // Hides any current form, then arms a wake-up alarm at st that
                            // broadcasts to DataBackupReceiver, so the check can run again when
                            // the campaign begins.
                            FeedbackFormHelper.hideForm();
                            // wake up again when the next form starts
                            Intent intent = new Intent(ctx, DataBackupReceiver.class);
                            intent.setAction("android.intent.action.BOOT_COMPLETED");
                            // Request code 0 with the same intent resolves to the same
                            // PendingIntent, so each call replaces the previously set alarm
                            // instead of adding another.
                            PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
                            AlarmManager am =
                                    (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

                            am.set(AlarmManager.RTC_WAKEUP,
                                    st, sender);
                    }else{
                            // Reached when no campaign is active or upcoming.
                            FeedbackFormHelper.hideForm();
                    }
            }


        }


}
