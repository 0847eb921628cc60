/*
 * Runs stored campaigns on a background thread when a context trigger fires, deciding which to
 * display and recording each display. runCampaigns reads the campaign-history JSON from the
 * database and passes every at-risk and funnel campaign straight to showCampaign. It then walks
 * all rules, filtering push rules by a last-run interval and other rules by the owner's display
 * and pause state, before checking which of their conditions the trigger enables. showCampaign
 * threads the history object through each call and returns it with today's show count added, and
 * runCampaigns writes it back once at the end. Images for in-app and rating campaigns are
 * downloaded and handed to the views through static fields of UIEeventsHandler before the matching
 * view is shown.
 */
package velverix.ruleengine.campaign;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.EventTracker;
import velverix.common.constants.Category;
import velverix.common.constants.CampaignEventType;
import velverix.common.network.DebugLog;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.Rule;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.NotificationHelper;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.SdkUtils;
import velverix.context.utility.UIEeventsHandler;

/**
 * An AsyncTask whose trigger is fixed at construction; each execution runs one pass of
 * runCampaigns with that trigger.
 */
class CampaignRunner extends AsyncTask<Void, Void, Void> {
    /**
     * Supplies the Android context plus the display, pause, push-disabled and block checks used
     * throughout the pass.
     */
    final RuleEngine owner;
    /**
     * A trigger that matches none of the five categories leaves every check flag at 0, so no rule
     * in the main loop becomes eligible, though at-risk and funnel campaigns still run.
     */
    private String trigger = "";

    public CampaignRunner(RuleEngine owner, String trigger) {
        this.owner = owner;
        this.trigger = trigger;
    }

    public void runCampaigns(String trigger) {
        // One context snapshot is taken per pass and reused for every matchesContext check, both
        // here and inside showCampaign.
        ContextData mContextData = new ContextSdk(owner.context).getCurrentContext();
        // A flag of 1 enables one rule condition below: activity enables hasWhat, inapp enables
        // hasWho, place enables hasWhere and interest enables hasSchedule.
        int mChkInterest = 0;
        int mChkPlace = 0;
        int mChkActivity = 0;
        int mChkInapp = 0;
        // LOCATION, TIME, INTEREST and VARIABLES all enable the same three checks; only EVENTS
        // also enables the who check, so a rule whose only condition is a who condition can become
        // eligible only under EVENTS.
        if (trigger == Category.LOCATION.toString()) {
            mChkPlace = 1;
            mChkActivity = 1;
            mChkInterest = 1;
        } else if (trigger == Category.TIME.toString()) {
            mChkInterest = 1;
            mChkActivity = 1;
            mChkPlace = 1;
        } else if (trigger == Category.INTEREST.toString()) {
            mChkActivity = 1;
            mChkInterest = 1;
            mChkPlace = 1;
        } else if (trigger == Category.EVENTS.toString()) {
            mChkInapp = 1;
            mChkActivity = 1;
            mChkInterest = 1;
            mChkPlace = 1;
        } else if (trigger == Category.VARIABLES.toString()) {
            mChkActivity = 1;
            mChkInterest = 1;
            mChkPlace = 1;
        }

        ContextDb db = ContextDb.getInstance(owner.context);
        // The history table holds one row whose data is a JSON object keyed by start-of-day
        // milliseconds; only the first row returned is read.
        List<CacheRecord> allHistoryRows = db.getRecords(SdkConfig.ECampaignHistoryTbl, 0,
                "");
        JSONObject campaignHistoryObj = null;
        if (allHistoryRows != null && allHistoryRows.size() > 0) {
            String data = allHistoryRows.get(0).getData();
            if (data != null && data.length() > 0) {
                try {
                    // Unparsable data leaves the history null; showCampaign creates a fresh object
                    // when it records a show.
                    campaignHistoryObj = new JSONObject(data);
                } catch (Exception ex) {
                }
            }

        } else {
            // With no row yet, an empty one is inserted so the update at the end of the pass has a
            // row to write to.
            CacheRecord campaignHistory = new CacheRecord();
            campaignHistory.setTableName(SdkConfig.ECampaignHistoryTbl.toString());
            campaignHistory.setData("");
            db.insertRecord(campaignHistory);
        }

        List<CacheRecord> allPushCampaigns = db.getRecords(SdkConfig.EAppPushCmpTbl, 0, "");
        List<CacheRecord> allAtRiskCampaigns = db.getRecords(SdkConfig.EAppAtRiskCmpTbl, 0, "");
        List<CacheRecord> allFunnelCampaigns = db.getRecords(SdkConfig.EAppFunnelCmpTbl, 0, "");
        List<CacheRecord> allRules = db.getAllRules();
        // Push record kept back by the priority logic; if still set after the loop, it is shown
        // then.
        CacheRecord heldPush = null;
        // Once set, a later matching push can be shown instead of skipped while a push is held.
        boolean tempPushShownFlag = false;
        if (allAtRiskCampaigns != null) {
            if (allAtRiskCampaigns.size() > 0) {
                for (CacheRecord appRecord : allAtRiskCampaigns) {

                    String cmpStr = appRecord.getData();
                    Rule tempObj = new Rule(cmpStr);
                    campaignHistoryObj = showCampaign(tempObj, appRecord, mContextData, campaignHistoryObj);
                }
            }
        }
        if (allFunnelCampaigns != null) {
            if (allFunnelCampaigns.size() > 0) {
                for (CacheRecord appRecord : allFunnelCampaigns) {
                    String cmpStr = appRecord.getData();
                    Rule tempObj = new Rule(cmpStr);
                    campaignHistoryObj = showCampaign(tempObj, appRecord, mContextData, campaignHistoryObj);
                }
            }
        }
        // allRules is iterated without a null check, so getAllRules must return a list, even an
        // empty one.
        for (CacheRecord pushRecord : allRules) {
            String tempjsonStr = pushRecord.getData();
            Rule tempCmpObject = new Rule(tempjsonStr);
            //check for push rules to run
            if (tempCmpObject.getType().equalsIgnoreCase("PUSH")) {
                boolean isEligibleForRun = false;
                // Interval in milliseconds that must pass since any push was last shown; the
                // last-run time is one shared preference, not kept per rule.
                long freq = getPushInterval(tempCmpObject);
                long timeTillLastRun = PreferenceStore.getLong("pushLastRunTime", owner.context);
                long now = System.currentTimeMillis();

                if (timeTillLastRun <= 0)
                    isEligibleForRun = true;
                else {
                    // Example: freq 900000 (15 minutes) and a last run 600000 ms ago give 600000 <
                    // 900000, so the rule is skipped; at 900000 ms or more it may run.
                    if (now - timeTillLastRun >= freq)
                        isEligibleForRun = true;
                    else if (now - timeTillLastRun < freq)
                        isEligibleForRun = false;
                }

                if (!isEligibleForRun) {
                    continue;
                }
            } else {//check for the non push rules like inapp/ratings
                // Non-push rules are skipped outright while the owner disallows display or is
                // paused.
                boolean isAllowed = owner.isAllowedToDisplay();
                boolean isPaused = owner.isPaused();
                if (!isAllowed || isPaused) {
                    continue;
                }

            }

            // Label and last-shown time are copied from the database record onto the parsed rule
            // before it is checked.
            tempCmpObject.setLabel(pushRecord.getLabel());
            tempCmpObject.setLastShownTime(pushRecord.getLastShownTime());

            boolean mWho = false;
            boolean mWhat = false;
            boolean mWhere = false;
            boolean mSchedule = false;
            if (mChkActivity == 1) {
                mWhat = tempCmpObject.hasWhat();
            }
            if (mChkInapp == 1) {
                mWho = tempCmpObject.hasWho();
            }
            if (mChkPlace == 1) {
                mWhere = tempCmpObject.hasWhere();
            }
            if (mChkInterest == 1) {
                mSchedule = tempCmpObject.hasSchedule();
            }
            boolean mIsEligible = false;
            // A rule is eligible when any enabled condition exists on it and it has not expired; a
            // condition the trigger does not enable counts as absent.
            if (mSchedule || mWhere || mWho || mWhat) {
                if (!tempCmpObject.isExpired()) {
                    mIsEligible = true;
                }
            }
            if (mIsEligible) {
                // Push priority handling. The first matching push is held in heldPush rather
                // than shown; a push that does not match the current context is skipped and never
                // held. A push whose target is blocked is held first when more than one push
                // campaign exists. Later pushes are skipped while a push is held and
                // tempPushShownFlag is unset. A blocked campaign id only sets the flag. Once the
                // flag is set and a push is held, the next matching push is shown and the held one
                // is dropped.
                if (tempCmpObject.getType().equalsIgnoreCase("PUSH") && !owner.isPushDisabled()) {
                    //check for push priority
                    if (!tempCmpObject.matchesContext(mContextData)) {
                        continue;
                    }
                    if (owner.isBlocked(tempCmpObject.getTargetId()) && allPushCampaigns.size() > 1) {
                        if (heldPush == null) {
                            heldPush = pushRecord;
                            tempPushShownFlag = true;
                            continue;
                        }
                    }
                    // Example with nothing blocked: push A is held here, push B then falls to the
                    // last branch and is skipped, and A is shown after the loop.
                    if (!tempPushShownFlag && heldPush == null) {
                        heldPush = pushRecord;
                        continue;
                    } else if (owner.isBlocked(tempCmpObject.getCampaignId()) && heldPush != null) {
                        tempPushShownFlag = true;
                        continue;
                    } else if (heldPush != null && !tempPushShownFlag) {
                        continue;
                    }
                }
                // Reached for every eligible non-push rule, for any push when pushes are disabled,
                // and otherwise for a push only when none of the priority branches above skipped
                // it.
                campaignHistoryObj = showCampaign(tempCmpObject, pushRecord, mContextData, campaignHistoryObj);
                if (tempCmpObject.getType().equalsIgnoreCase("PUSH")) {
                    // With the held push cleared while the flag stays set, later pushes no longer
                    // hit the skip branches, so each later matching push is shown as well.
                    heldPush = null;
                }
            }
        }
        // run the push campaign held back by the priority check
        if (heldPush != null) {
            // The held record is parsed again from its data and still passes through
            // showCampaign's own cap and context checks.
            String tempjsonStr = heldPush.getData();
            Rule tempCmpObject = new Rule(tempjsonStr);
            campaignHistoryObj = showCampaign(tempCmpObject, heldPush, mContextData, campaignHistoryObj);
        } else {
            System.out.println("jdoe check : contextChange heldPush null : ToRun");
        }
        System.out.println("jdoe check : contextChange isAllowedToRun a3 : " + campaignHistoryObj);

        //update campaignHistory table in database
        List<CacheRecord> latestHistoryRows = db.getRecords(SdkConfig.ECampaignHistoryTbl, 0,
                "");
        // The row is read again here, which also picks up the row inserted at the start when none
        // existed.
        if (latestHistoryRows != null && latestHistoryRows.size() > 0) {
            CacheRecord tempRec = latestHistoryRows.get(0);
            // A null history leaves the stored data unchanged, though the row is still written
            // back.
            if (tempRec != null && campaignHistoryObj != null) {
                tempRec.setData(campaignHistoryObj.toString());
            }
            db.updateRecord(tempRec);
        }
        TimeTickReceiver.setupTimeTickReceiver(owner.context, false);

    }

    /**
     * A rule whose target id is blocked uses its own interval; otherwise the global preference
     * applies unless it reads -1, and then 15 * 60 * 1000 = 900000 ms, fifteen minutes, is used.
     */
    private long getPushInterval(Rule tempCmpObject) {
        boolean isBlocked = owner.isBlocked(tempCmpObject.getTargetId());
        long globalInterval = PreferenceStore.getLong("pushGlobalDiffTime", owner.context);

        if (isBlocked) {
            return tempCmpObject.getIntervalMillis();
        } else if (globalInterval != -1) {
            return globalInterval;
        } else {
            return 15 * 60 * 1000;
        }
    }

    /**
     * Runs off the main thread, so the image downloads and database work in runCampaigns do not
     * block the UI.
     */
    protected Void doInBackground(Void... param) {
        this.runCampaigns(this.trigger);
        return null;
    }

    /**
     * Checks the rule's show limit against the record's count and the history, then its context;
     * only when both pass does it fetch images, update the record and history, send Received and
     * Viewed events and display by type. Callers must keep the returned history, since a null
     * input is replaced by a new object once a show is recorded.
     */
    private JSONObject showCampaign(Rule tempCmpObject, CacheRecord appRecord, ContextData mContextData, JSONObject campaignHistoryObj) {

        int currentShowCount = appRecord.getShowCount();
        tempCmpObject.getFrequencyCap();
        boolean canRun = tempCmpObject.canShow(tempCmpObject.getType(), owner.context, currentShowCount, campaignHistoryObj);
        if (canRun) {

            boolean contextMatched = tempCmpObject.matchesContext(mContextData);
            if (contextMatched) {
                Bitmap bmpCampaign1 = null;
                Bitmap bmpCampaign2 = null;
                byte[] gifByteArray = null;
                String tempjsonStr = appRecord.getData();//getting data form record
                // A parse failure leaves data null, so reading mode throws, mode stays empty and
                // neither image branch runs.
                if (tempCmpObject.getType().equalsIgnoreCase("IN-APP")) {
                    String mode = "";
                    JSONObject data = null;
                    try {
                        JSONObject json = new JSONObject(tempjsonStr);
                        data = json.getJSONObject("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        mode = data.getString("mode");
                    } catch (Exception e) {
                    }

                    // Fullscreen takes its image from the ni key; a path containing .gif is read
                    // whole into a byte array instead of being decoded to a bitmap.
                    if (mode.equalsIgnoreCase("Fullscreen")) {
                        try {
                            String imgUrl = "";
                            if (data != null) {
                                try {
                                    imgUrl = data.getString("ni");
                                } catch (Exception e) {
                                }
                            }
                            if (imgUrl != null && imgUrl.length() > 0) {
                                // Only relative paths are downloaded; a value starting with http
                                // is left as is and nothing is fetched for it here.
                                if (!imgUrl.startsWith("http")) {
                                    String url = "https://api.campaign-sdk.example/";
                                    // Dropping the base's trailing slash lets a path such as
                                    // /img/a.png join it with a single slash.
                                    url = url.substring(0, url.length() - 1);
                                    imgUrl = url + imgUrl;
                                    try {
                                        InputStream in = new URL(DebugLog.serverUrl(imgUrl)).openStream();
                                        if (imgUrl.contains(".gif")) {
                                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                                            int read = 0;
                                            // Copies in chunks of up to 65535 bytes until read
                                            // returns -1 at end of stream.
                                            byte[] bytes = new byte[65535];
                                            while ((read = in.read(bytes)) != -1) {
                                                os.write(bytes, 0, read);
                                            }
                                            os.flush();
                                            gifByteArray = os.toByteArray();
                                        } else {
                                            bmpCampaign1 = BitmapFactory.decodeStream(in);
                                        }
                                        in.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e2) {
                        }

                        // Display permission is checked after the download; a refusal returns
                        // before the record, history or events change, so nothing is counted.
                        boolean isAllowed = owner.isAllowedToDisplay();
                        if (!isAllowed) {
                            return campaignHistoryObj;
                        }
                    } else if (mode.equalsIgnoreCase("Miniscreen")) {
                        try {
                            String imgUrl = "";
                            if (data != null) {
                                try {
                                    imgUrl = data.getString("ii");
                                } catch (Exception e) {

                                }
                            }
                            if (imgUrl != null && imgUrl.length() > 0) {
                                if (!imgUrl.startsWith("http")) {
                                    String url = "https://api.campaign-sdk.example/";
                                    url = url.substring(0, url.length() - 1);
                                    imgUrl = url + imgUrl;

                                    try {
                                        InputStream in = new URL(DebugLog.serverUrl(imgUrl)).openStream();
                                        bmpCampaign1 = BitmapFactory.decodeStream(in);
                                        in.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e2) {
                        }
                    }
                    boolean isAllowed = owner.isAllowedToDisplay();
                    if (!isAllowed) {
                        return campaignHistoryObj;
                    }
                } else if (tempCmpObject.getType().equalsIgnoreCase("RATING")) {

                    JSONObject data = null;
                    try {
                        JSONObject json = new JSONObject(tempjsonStr);
                        data = json.getJSONObject("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        String imgUrl = "";
                        if (data != null) {
                            try {
                                imgUrl = data.getString("di");
                            } catch (Exception e) {
                            }
                        }
                        if (imgUrl != null && imgUrl.length() > 0) {
                            if (!imgUrl.startsWith("http")) {
                                String url = "https://api.campaign-sdk.example/";
                                url = url.substring(0, url.length() - 1);
                                imgUrl = url + imgUrl;
                                try {
                                    InputStream in = new URL(DebugLog.serverUrl(imgUrl)).openStream();
                                    bmpCampaign1 = BitmapFactory.decodeStream(in);
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e2) {
                    }
                    try {
                        String imgUrl = "";
                        if (data != null) {
                            try {
                                imgUrl = data.getString("ai");
                            } catch (Exception e) {
                            }
                        }
                        if (imgUrl != null && imgUrl.length() > 0) {
                            if (!imgUrl.startsWith("http")) {
                                String url = "https://api.campaign-sdk.example/";
                                url = url.substring(0, url.length() - 1);
                                imgUrl = url + imgUrl;
                                try {
                                    InputStream in = new URL(DebugLog.serverUrl(imgUrl)).openStream();
                                    bmpCampaign2 = BitmapFactory.decodeStream(in);
                                    in.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e2) {
                    }
                    boolean isAllowed = owner.isAllowedToDisplay();
                    if (!isAllowed) {
                        return campaignHistoryObj;
                    }

                }

                //update count and run timestamp
                if (!tempCmpObject.getType().equalsIgnoreCase("PUSH")) {
                    EventTracker.sessionDuration++;
                } else {
                    boolean isAllowed = owner.isAllowedToDisplay();
                    if (isAllowed) {
                        EventTracker.sessionEventCount++;
                    } else {
                        EventTracker.sessionScreenCount++;
                    }
                    EventTracker.sessionKey = tempCmpObject.getTargetId();
                }
                boolean notSeenEarlier = false;
                ContextDb db = ContextDb.getInstance(owner.context);

                // The record's run time and show count are saved before the campaign is displayed,
                // so a failure in display still counts as a show. The run time it had before this
                // show tells whether the campaign was seen earlier.
                long previousRunTime = appRecord.getLastRunTime();
                appRecord.setLastRunTime(System.currentTimeMillis());
                appRecord.setShowCount(currentShowCount + 1);
                if (tempCmpObject.getType().equalsIgnoreCase("PUSH")) {
                    // sentCount is raised from 0 to 1 only, so repeat pushes leave it at 1.
                    if (appRecord.getSentCount() == 0)
                        appRecord.setSentCount(1);
                }

                // No earlier run time marks a first show: state becomes 1 and a Received event is
                // sent below in addition to Viewed.
                if (previousRunTime <= 0) {
                    notSeenEarlier = true;
                    appRecord.setState(1);
                }
                db.updateRecord(appRecord);

                // count today's campaign shows in the history
                Calendar calnder = Calendar.getInstance();
                // The calendar is truncated to midnight today in the device's time zone; its
                // millisecond value as a string is the history key, so shows at 09:00 and 14:30
                // the same day update one entry.
                calnder.setTime(new Date());
                calnder.set(Calendar.HOUR_OF_DAY, 0);//set hours to zero
                calnder.set(Calendar.MINUTE, 0);// set minutes to zero
                calnder.set(Calendar.SECOND, 0);//set seconds to zero
                calnder.set(Calendar.MILLISECOND, 0);
                Date currentDate = calnder.getTime();
                int tdCount = 0;
                if (campaignHistoryObj == null) {
                    campaignHistoryObj = new JSONObject();
                }
                try {
                    // A missing key throws and leaves tdCount at 0, so the first show of a day
                    // stores 1.
                    tdCount = campaignHistoryObj.getInt(currentDate.getTime() + "");
                } catch (Exception ex3) {
                }
                try {
                    campaignHistoryObj.put(currentDate.getTime() + "", tdCount + 1);
                } catch (Exception ex2) {
                }

                //parse json to get campaign data
                String mData = tempjsonStr;
                // If the JSON lacks data or _id, mData keeps the whole record string or campaignId
                // stays empty, and events and display still go ahead.
                String campaignId = "";
                try {
                    JSONObject jObj = new JSONObject(tempjsonStr);
                    mData = jObj.getJSONObject("data").toString();
                    campaignId = jObj.getString("_id");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (notSeenEarlier) {
                    ArrayList<String> tempArray = new ArrayList<String>();
                    tempArray.add(campaignId);
                    new PushEventTask(owner.context, tempArray,
                            CampaignEventType.CmpTypeReceived).execute();
                }
                ArrayList<String> tempArray = new ArrayList<String>();
                tempArray.add(campaignId);
                new PushEventTask(owner.context, tempArray,
                        CampaignEventType.CmpTypeViewed).execute();

                // Overwritten on every show, with null for types that fetch no images, so a view
                // never sees images from an earlier campaign.
                UIEeventsHandler.mCampaignGif1 = gifByteArray;
                UIEeventsHandler.mCampaignImg1 = bmpCampaign1;
                UIEeventsHandler.mCampaignImg2 = bmpCampaign2;
                if (tempCmpObject.getType().equalsIgnoreCase("PUSH")) {
                    // This time feeds the shared interval check in runCampaigns for every push
                    // rule.
                    PreferenceStore.putLong("pushLastRunTime", System.currentTimeMillis(), owner.context);
                    NotificationHelper notificationHelper = new NotificationHelper();
                    notificationHelper.showRuleNotification(owner.context, campaignId, mData);
                } else if (tempCmpObject.getType().equalsIgnoreCase("IN-APP")) {
                    String mode = "";
                    try {
                        JSONObject tempJSonObj = new JSONObject(mData);

                        mode = tempJSonObj.getString("mode");

                    } catch (Exception e) {
                    }
                    // A mode other than Fullscreen or Miniscreen shows nothing, though the show
                    // was already counted and reported.
                    if (mode.equalsIgnoreCase("Fullscreen")) {
                        SdkUtils.showInAppFullView(owner.context, campaignId, mData, null, null, null);
                    } else if (mode.equalsIgnoreCase("Miniscreen")) {
                        SdkUtils.showInAppMiniView(owner.context, campaignId, mData, null, null);
                    }

                } else if (tempCmpObject.getType().equalsIgnoreCase("RATING")) {
                    SdkUtils.showRatingView(owner.context, campaignId, mData, null, null);
                } else if (tempCmpObject.getType().equalsIgnoreCase("SURVEY")) {
                    SdkUtils.showInAppSurveyView(owner.context, campaignId, mData);
                }

            }
        }
        // Returned unchanged when canShow or the context match fails.
        return campaignHistoryObj;
    }
}
