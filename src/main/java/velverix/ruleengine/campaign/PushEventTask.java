/*
 * Reports campaign events such as received or viewed to the bulk response endpoint on a background
 * thread. uploadInBackground reads app keys from manifest metadata, builds a query string of
 * identifiers and device metrics, and wraps the campaign responses in a URL-encoded args JSON.
 * When the device is not registered or the request does not return 200, the args and params string
 * is stored in the cached API call table instead.
 */
package velverix.ruleengine.campaign;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.DeviceInfoCollector;
import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.common.network.DebugLog;
import velverix.common.constants.ApiEndpoint;
import velverix.common.constants.ApiUrlType;
import velverix.common.constants.CampaignEventType;
import velverix.context.rules.CacheRecord;
import velverix.context.rules.ContextDb;
import velverix.context.rules.SdkConfig;

public class PushEventTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Raw list read as campaign id strings; used for every type code except 1001.
	 */
	ArrayList ids = null;
	CampaignEventType type = null;
	String text =  "";
	/**
	 * Used only for type code 1001, where it becomes the data array as given.
	 */
	JSONArray responses =  null;
	Context context = null;

	public PushEventTask(Context aContext,ArrayList ids,CampaignEventType nType)
	{
		this.context = aContext;
		this.ids = ids;
		this.type = nType;
	}
	public PushEventTask(Context aContext,ArrayList ids,CampaignEventType nType,String aText)
	{
		this.context = aContext;
		this.ids = ids;
		this.type = nType;
		this.text = aText;
	}
	public PushEventTask(Context aContext,ArrayList ids,CampaignEventType nType,JSONArray responses)
	{
		this.context = aContext;
		this.ids = ids;
		this.type = nType;
		this.text="";
		this.responses = responses;
	}
	protected Void uploadInBackground(Void... param) {

		ApplicationInfo inf = null;
		String appid = "";
		String apiKey = "";
		String appKey = "";
		try{
			PackageManager mPackageManager = context.getPackageManager();
			inf = mPackageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = inf.metaData;
			// A missing metadata bundle throws and leaves the keys as empty strings, and the
			// request is still built and sent.
			appid = bundle.getString("com.velverix.analytics.appid");
			apiKey = bundle.getString("com.velverix.analytics.apikey");
			appKey = bundle.getString("com.velverix.analytics.appkey");
		}catch(NameNotFoundException nx){

		}catch(NullPointerException nx){

		}

		String urlStr = "https://api.campaign-sdk.example/i/V1/campaigns/bulkResponse?";
		//add other params
		String params = "";
		
		params = params + "&app_key="+ appKey;
		params = params + "&app_id="+ appid;
		params = params + "&api_key="+ apiKey;
		// Seconds since the epoch, with the fraction dropped.
		long timestamp = (long)(System.currentTimeMillis() / 1000.0);
		params = params + "&timestamp="+ timestamp;
		params = params + "&device_id="+Api.getDeviceId(context);

		String androidId = Api.getAndroidId(context);
		params = params + "&android_id="+ androidId;
		params = params + "&childAppId="+ ContextSdk.getChildId(context);
		params = params + "&metrics="+DeviceInfoCollector.getContextJsonString(context, true);

		String cmsParams = "";
		JSONObject cmsJson = new JSONObject();
		try{
			// _tz is the default zone's current offset in seconds; for example UTC+5:30 gives
			// 19800000 / 1000 = 19800.
			cmsJson.put("_tz", TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000);
			// 1001: the caller supplies the whole response list
			if(this.type.getCode()==1001){
				cmsJson.put("data", responses);
			}else{
				JSONArray respArray = new JSONArray();
				// Each id gets one entry holding a single response whose qid is the type code and
				// whose value is the type's name unless the code is 1000.
				for(String msgId:(ArrayList<String>) ids){
					JSONObject resObj = new JSONObject();
					resObj.put("campid", msgId);

					JSONArray respItemArray = new JSONArray();
					JSONObject responseObj = new JSONObject();
					int qid = this.type.getCode();
					// 1000: the answer carries the given text
					if(qid == 1000){
						responseObj.put("value", this.text);
					}else{
						responseObj.put("value", this.type.toString());
					}
					responseObj.put("extra", "");
					responseObj.put("qid", qid);
					respItemArray.put(responseObj);
					resObj.put("response", respItemArray);
					respArray.put(resObj);
				}
				cmsJson.put("data", respArray);
			}
		}catch(Exception nx){

		}
		try{
			// Only args is encoded; params begins with its own &, so the URL reads
			// bulkResponse?args=...&app_key=... and so on.
			cmsParams = "args="+ URLEncoder.encode(cmsJson.toString(), "UTF-8") + params;
			urlStr = urlStr + cmsParams;
		}catch(Exception nx){

		}
		if(Api.isDeviceRegistered(context)){
			DebugLog mDebugLogPush = new DebugLog(context);
			mDebugLogPush.request(urlStr, true);
			// Any code other than 200 stores the call in the cache table.
			if(mDebugLogPush.getResponseCode()!=200){
				cacheFailedCall(cmsParams);}

		}else{
			cacheFailedCall(cmsParams);
		}

		return null;
	}

	/**
	 * Records the args and params string with a timestamp in seconds, marked as a GET call to the
	 * campaign report endpoint.
	 */
	private void cacheFailedCall(String cmsParams) {
		ContextDb db = ContextDb.getInstance(context);
		CacheRecord cacheData = new CacheRecord();
		cacheData.setTimestamp(System.currentTimeMillis()/1000L);
		cacheData.setTableName(SdkConfig.ECachedApiCallsTbl.toString());
		cacheData.setUrlType(ApiUrlType.GET_UrlType.getValue());
		cacheData.setEndpoint(ApiEndpoint.CMP_REPORTAPI.getValue());
		cacheData.setData(cmsParams);
		db.insertRecord(cacheData);
	}
	/**
	 * All work happens in uploadInBackground; this only forwards to it on the background thread.
	 */
	protected Void doInBackground(Void... param) {
		return this.uploadInBackground(param);
	}

}
