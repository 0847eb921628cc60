package velverix.context.counthandler;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONObject;

import velverix.common.network.DebugLog;
import velverix.common.constants.ApiEndpoint;
import velverix.common.constants.ApiUrlType;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;
import velverix.context.utility.SdkUtils;

/**
 * Replays cached API calls in the background, using the Context passed as the first execute
 * argument.
 */
class TimeSyncTask extends AsyncTask {

    final DataSyncReceiver receiver;

    TimeSyncTask(DataSyncReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Sends records in the order getRecords returns them. It stops at the first failed call, so
     * that record and all later ones stay cached for the next run. If params[0] is not a Context,
     * the cast fails, the error is caught and nothing is sent.
     */
    protected Void sendCachedApiCalls(Object... params) {
        try {
            Context context = (Context) params[0];
            if (context != null && SdkUtils.isNetworkConnected(context)) {

                ContextDb db = ContextDb.getInstance(context);
                List<CacheRecord> cacheRecordList = db.getRecords(SdkConfig.ECachedApiCallsTbl, 0, "");
                if (cacheRecordList != null && cacheRecordList.size() > 0) {
                    for (CacheRecord c : cacheRecordList) {
                        if (c != null){
                            long urlType = c.getUrlType();
                            long apiCallType = c.getApiCallType();

                            DebugLog debugLog = new DebugLog(context);
                            //Only GET calls are replayed
                            String url = "";
                            String data = "";
                            String responseCache = "";
                            // Only GET records for the two endpoints below send a request. Other
                            // records send nothing here.
                            // Such a record stays cached and the replay goes on to the next one.
                            if (urlType == ApiUrlType.GET_UrlType.getId()) {
                                if (apiCallType == ApiEndpoint.FRST_INITIALIZE_API.getId()) {
                                    url = "https://a.analytics.example/i/V1/initialize?";
                                    data = c.getRequestData();
                                    // The stored request data is appended right after "?", so it
                                    // must already be an encoded query string.
                                    responseCache = debugLog.request(url + data, true);

                                }
                                else if (apiCallType == ApiEndpoint.CMP_REPORTAPI.getId()) {
                                    url = "https://a.analytics.example/i/V1/campaigns/bulkResponse?";
                                    data = c.getRequestData();
                                    responseCache = debugLog.request(url + data, true);

                                }

                            }
                            if (url.length() == 0) {
                                continue;
                            }
                            //Check response code for success or failure

                            if (debugLog.getResponseCode() != 200) { //stop replaying on any status other than 200
                                return null;

                            } else {

                                try { //condition block started
                                    // A record is deleted only when the body is JSON whose
                                    // "result" equals "success" in any case. Any other result ends
                                    // the replay. An unparsable body or a missing "result" is
                                    // caught: the record is kept and the loop moves on to the next
                                    // one.
                                    JSONObject cacheResult = new JSONObject(responseCache);
                                    String cacheResponse = cacheResult.getString("result");

                                    //check for result variable, if not null and equals to success
                                    if (cacheResponse != null && cacheResponse.equalsIgnoreCase("success")) {

                                        //Delete from record from DB and continue
                                        db.deleteRecord(c);
                                    }
                                    else {  //if result variable is not equals to success return null
                                        return null;
                                    }

                                } //condition block ended
                                catch (Exception e) {
                                }
                            }
                        } //cacheRecordBlock ends
                    } //Loop ends
                } //clearCacheRecordList block ends
            }//check for active Network ends
        } catch (Exception e) {

        }

        return null;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return sendCachedApiCalls(params);
    }
}
