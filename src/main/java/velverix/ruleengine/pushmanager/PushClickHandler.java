/*
 * Handles taps and dismissals of campaign notifications from the Intent that carries them. The For
 * extra picks the branch: ClickHandle records a clicked event for the RuleId through PushEventTask
 * and then opens something, DeleteHandle only records a deleted event, and any other value does
 * nothing. For clicks, RFor and ExtTy decide whether the app's launch activity, an external URL or
 * deep link, or a broadcast to the app's own receiver is used.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import velverix.common.constants.CampaignEventType;
import velverix.ruleengine.campaign.PushEventTask;

public class PushClickHandler {

    public void handleClick(Context context, Intent intent) {

        // The intent must carry extras, since the bundle is dereferenced without a check.
        Bundle extras = intent.getExtras();
        String notificationClickFor = extras.getString("For");
        if ((notificationClickFor == null) || (notificationClickFor.isEmpty())) {
            return;
        }

        String ruleId = extras.getString("RuleId");
        if (notificationClickFor.equalsIgnoreCase("ClickHandle")) {
            ArrayList<String> ruleIds = new ArrayList<String>();
            ruleIds.add(ruleId);
            // The event is recorded before any launch is tried, so it is sent even if the launch
            // fails; a missing RuleId adds a null entry.
            new PushEventTask(context, ruleIds, CampaignEventType.CmpTypeClicked).execute();
            String launchFor = extras.getString("RFor");
            String extUrl = intent.getStringExtra("ExtUrl");
            String extType = extras.getString("ExtTy");

            if ((launchFor == null) || (launchFor.isEmpty())) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a Context
                // that may not be an Activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else if (launchFor.equalsIgnoreCase("expand")) {
                // nothing to launch for an expand click
            } else if (launchFor.equalsIgnoreCase("exturl")) {
                try {
                    Intent appIntent = null;
                    // ExtTy lp and dl both build a VIEW intent on the URL, while any other ExtTy
                    // value leaves appIntent null and falls through to the broadcast path.
                    if ((extType != null) && (extType.length() > 0)) {
                        if (extType.equalsIgnoreCase("lp")) {
                            appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        } else if (extType.equalsIgnoreCase("dl")) {
                            Uri uri = Uri.parse(extUrl);
                            appIntent = new Intent(Intent.ACTION_VIEW, uri);
                            appIntent.setData(uri);
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } else if ((extUrl.startsWith("http://")) || (extUrl.startsWith("https://"))) {
                        appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else if ((extUrl != null) && (extUrl.length() > 0) && (extUrl.contains("://"))) {
                        Uri uri = Uri.parse(extUrl);
                        appIntent = new Intent(Intent.ACTION_VIEW, uri);
                        appIntent.setData(uri);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    }

                    if (appIntent != null) {
                        try {
                            context.startActivity(appIntent);
                        } catch (Exception e) {
                            // retry as a plain web address
                            try {
                                extUrl = "http://" + extUrl;
                                appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(appIntent);
                            } catch (Exception e1) {
                            }
                        }
                    } else {
                        // hand the url to the app's own receiver if it has one, otherwise just open the app
                        Intent notifIntent = new Intent();
                        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in
                        // packages that have not been started yet.
                        notifIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        notifIntent.setAction("com.velverix.CampaignEvent");
                        notifIntent.putExtra("Clicked", "True");
                        // The regex matches a double quote, so "\"abc\"" becomes abc before it is
                        // sent.
                        extUrl = extUrl.replaceAll("\\\"", "");
                        notifIntent.putExtra("Exturl", extUrl);

                        int numberOfResolves = 0;
                        try {
                            List<ResolveInfo> broadcastReceivers = context.getPackageManager().queryBroadcastReceivers(notifIntent, 0);
                            // A failed query counts as zero receivers, so the app's launch
                            // activity is opened instead of sending the broadcast.
                            numberOfResolves = broadcastReceivers == null ? 0 : broadcastReceivers.size();
                        } catch (Exception e) {

                        }

                        if (numberOfResolves != 0) {
                            context.sendBroadcast(notifIntent);
                        } else {
                            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // Any RFor value other than expand or exturl opens the app's launch activity.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } else if (notificationClickFor.equalsIgnoreCase("DeleteHandle")) {
            ArrayList<String> ruleIds = new ArrayList<String>();
            ruleIds.add(ruleId);

            // A dismissal only records the deleted event, and nothing is launched.
            new PushEventTask(context, ruleIds, CampaignEventType.CmpTypeDeleted).execute();
        }
    }
}
