/*
 * Builds and posts one notification from a JSON payload on an AsyncTask worker thread. The
 * constructor resolves "<<...>>" markers in the payload at once. Then doInBackground calls
 * runTask, which calls buildNotification. That method reads payload keys into local strings and
 * fills a collapsed and an expanded RemoteViews layout. It also wires click, delete and per-action
 * broadcast PendingIntents, downloads images, picks a small icon and posts the notification. Every
 * PendingIntent and the notification id take a fresh value from NotificationHelper.requestCode.
 */
package velverix.context.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.common.network.DebugLog;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;

class NotificationTask extends AsyncTask<Void, Void, Void> {
    private String jsonData = "";
    private String ruleId = "";
    final NotificationHelper helper;

    public NotificationTask(NotificationHelper notificationHelper, String jsonData, String ruleId) {
        this.helper = notificationHelper;
        // Runs on the constructing thread, so helper.context must already be set; both
        // NotificationHelper methods set it first.
        this.jsonData = SdkUtils.resolveTemplate(jsonData, notificationHelper.context);
        this.ruleId = ruleId;
    }

    protected Void runTask(Void... params) {
        buildNotification(this.helper.context);
        return null;
    }

    private void buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String viewType = "";
        String title = "";
        String description = "";
        String imageUrl = "";
        String expandView = "";
        String expandedText = "";
        String expandedImageUrl = "";
        String redirectFor = "";
        String extUrl = "";
        String extType = "";
        boolean hasActions = false;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), NotificationHelper.getResourceId(context, "layout", "appice_sdk_collapsedview"));
        RemoteViews expandedViews = new RemoteViews(context.getPackageName(), NotificationHelper.getResourceId(context, "layout", "appice_sdk_expandedview"));
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.putExtra("For", "ClickHandle");
        // If the payload is not valid JSON, every string keeps its "" default, viewType included.
        // The header text is then blanked, the header image is GONE and no expanded view is
        // attached.
        try {
            JSONObject payload = new JSONObject(this.jsonData);
            try {
                // A missing simpleview key means "default", which shows both the header text and
                // the header image.
                viewType = payload.getString("simpleview");
            } catch (Exception e) {
                viewType = "default";
            }
            try {
                title = payload.getString("nh");
            } catch (Exception e) {
            }
            try {
                description = payload.getString("nd");
            } catch (Exception e) {
            }
            try {
                imageUrl = payload.getString("ni");
                String baseUrl = "https://cdn.push-host.example/";
                // A value not starting with "http" is treated as a path: the base string loses its
                // final slash and the path is appended, so "/p/x.png" becomes the base plus
                // "/p/x.png".
                if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.startsWith("http")) {
                    imageUrl = baseUrl.substring(0, baseUrl.length() - 1) + imageUrl;
                }
            } catch (Exception e) {
            }
            try {
                // A missing expandview defaults to "textimage", so expanded text and image both
                // show when present.
                expandView = payload.getString("expandview");
            } catch (Exception e) {
                expandView = "textimage";
            }
            try {
                expandedText = payload.getString("end");
            } catch (Exception e) {
            }
            try {
                expandedImageUrl = payload.getString("eni");
                String baseUrl = "https://cdn.push-host.example/";
                if (expandedImageUrl != null && expandedImageUrl.length() > 0 && !expandedImageUrl.startsWith("http")) {
                    expandedImageUrl = baseUrl.substring(0, baseUrl.length() - 1) + expandedImageUrl;
                }
            } catch (Exception e) {
            }
            try {
                extUrl = payload.getString("eurl");
                // A non-empty eurl sets RFor to "exturl" on the click Intent; otherwise RFor is
                // "".
                if (extUrl != null && extUrl.length() > 0) {
                    redirectFor = "exturl";
                }
            } catch (Exception e) {
            }
            try {
                extType = payload.getString("et");
            } catch (Exception e) {
            }
            intent.putExtra("RFor", redirectFor);
            try {
                JSONArray actions = payload.getJSONArray("actions");
                // Only indexes 0 to 2 map to button1 through button3. Each action needs nh, eurl
                // and et; a missing key ends the loop but leaves hasActions set, so earlier
                // buttons stay configured.
                if (actions != null && actions.length() > 0) {
                    hasActions = true;
                    for (int index = 0; index < actions.length(); index++) {
                        JSONObject actionObject = actions.getJSONObject(index);
                        String buttonId = "";
                        if (index == 0) {
                            buttonId = "button1";
                        } else if (index == 1) {
                            buttonId = "button2";
                        } else if (index == 2) {
                            buttonId = "button3";
                        }
                        expandedViews.setInt(NotificationHelper.getResourceId(context, "id", buttonId), "setVisibility", View.VISIBLE);
                        expandedViews.setCharSequence(NotificationHelper.getResourceId(context, "id", buttonId), "setText", actionObject.getString("nh"));
                        Intent actionIntent = new Intent(context, ActionEventReceiver.class);
                        actionIntent.putExtra("For", "ClickHandle");
                        String actionUrl = actionObject.getString("eurl");
                        String actionType = actionObject.getString("et");
                        if (actionUrl == null || actionUrl.length() <= 0) {
                            actionIntent.putExtra("RFor", "");
                        } else {
                            actionIntent.putExtra("RFor", "exturl");
                        }
                        actionIntent.putExtra("ExtUrl", actionUrl);
                        actionIntent.putExtra("RuleId", this.ruleId);
                        actionIntent.putExtra("ExtTy", actionType);
                        // Intents that differ only in extras match the same PendingIntent, so each
                        // button gets its own request code to keep its own extras.
                        NotificationHelper.requestCode++;
                        expandedViews.setOnClickPendingIntent(NotificationHelper.getResourceId(context, "id", buttonId), PendingIntent.getBroadcast(context, NotificationHelper.requestCode, actionIntent, 0));
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        // The actionButtons view is VISIBLE only when at least one action was read, and GONE
        // otherwise.
        if (hasActions) {
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "actionButtons"), "setVisibility", View.VISIBLE);
        } else {
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "actionButtons"), "setVisibility", View.GONE);
        }
        // Added outside the parse block, so these extras are present (as "") even when parsing
        // failed.
        intent.putExtra("ExtUrl", extUrl);
        intent.putExtra("RuleId", this.ruleId);
        intent.putExtra("ExtTy", extType);
        NotificationHelper.requestCode++;
        PendingIntent clickBroadcast = PendingIntent.getBroadcast(context, NotificationHelper.requestCode, intent, 0);
        // Differs from the click Intent by For set to DeleteHandle and by its own request code.
        Intent deleteIntent = new Intent(context, NotificationEventReceiver.class);
        deleteIntent.putExtra("For", "DeleteHandle");
        deleteIntent.putExtra("RuleId", this.ruleId);
        NotificationHelper.requestCode++;
        PendingIntent deleteBroadcast = PendingIntent.getBroadcast(context, NotificationHelper.requestCode, deleteIntent, 0);
        Bitmap bitmap = null;
        // The download blocks, which is why this work runs on the worker thread; any failure
        // leaves bitmap null.
        if (!(imageUrl == null || imageUrl.isEmpty())) {
            try {
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(DebugLog.serverUrl(imageUrl)).getContent());
            } catch (Exception e) {
            }
        }
        // Both layouts get one set of background and text color values on SDK 21 and above, and
        // another set below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.WHITE);
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.BLACK);
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.BLACK);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.WHITE);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.BLACK);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.BLACK);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "setTextColor", Color.BLACK);
        } else {
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.TRANSPARENT);
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.WHITE);
            remoteViews.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.WHITE);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "rootlayout"), "setBackgroundColor", Color.TRANSPARENT);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "headerTitle"), "setTextColor", Color.WHITE);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "setTextColor", Color.WHITE);
            expandedViews.setInt(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "setTextColor", Color.WHITE);
        }
        // Header text is filled only for view types "default" and "line", ignoring case; other
        // types blank it.
        if (viewType.equalsIgnoreCase("default") || viewType.equalsIgnoreCase("line")) {
            remoteViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), title);
            remoteViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), description);
            expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), title);
            expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), description);
        } else {
            remoteViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), "");
            remoteViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "");
            expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerTitle"), "");
            expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "headerSubTitle"), "");
        }
        // The header image is set only for "default" and "image" and only if the download worked;
        // otherwise the view is GONE in both layouts.
        if (viewType.equalsIgnoreCase("default") || viewType.equalsIgnoreCase("image")) {
            if (bitmap != null) {
                remoteViews.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "headerImg"), bitmap);
                expandedViews.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "headerImg"), bitmap);
            } else {
                remoteViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
                expandedViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
            }
        } else {
            remoteViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
            expandedViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "headerImg"), View.GONE);
        }
        // True only when expandView is non-empty and expandedText or expandedImageUrl is non-empty.
        // With expandview absent, end "More" and eni absent, it is true; the expanded image is
        // hidden and bottomSubTitle shows "More".
        boolean showExpanded = !((expandView == null || expandView.isEmpty()) || ((expandedText == null || expandedText.length() <= 0) && (expandedImageUrl == null || expandedImageUrl.length() <= 0)));
        if (showExpanded) {
            Bitmap expandedBitmap = null;
            if (!(expandedImageUrl == null || expandedImageUrl.isEmpty())) {
                try {
                    expandedBitmap = BitmapFactory.decodeStream((InputStream) new URL(DebugLog.serverUrl(expandedImageUrl)).getContent());
                } catch (Exception e) {
                }
            }
            if (expandView.equalsIgnoreCase("image") || expandView.equalsIgnoreCase("textimage")) {
                if (expandedBitmap != null) {
                    expandedViews.setImageViewBitmap(NotificationHelper.getResourceId(context, "id", "expandedImg"), expandedBitmap);
                } else {
                    expandedViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "expandedImg"), View.GONE);
                }
            } else {
                expandedViews.setViewVisibility(NotificationHelper.getResourceId(context, "id", "expandedImg"), View.GONE);
            }
            if (expandView.equalsIgnoreCase("text") || expandView.equalsIgnoreCase("textimage")) {
                expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), expandedText);
            } else {
                expandedViews.setTextViewText(NotificationHelper.getResourceId(context, "id", "bottomSubTitle"), "");
            }
        }
        // Finds this app's own entry among installed packages and uses its icon as the small icon.
        // On SDK 20 and above a banner is used when the icon is 0, and the constant stays if
        // neither is set; the loop stops at the first match.
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        String packageName = context.getApplicationContext().getPackageName();
        int smallIcon = android.R.drawable.btn_default;
        for (PackageInfo packageInfo : installedPackages) {
            if (packageName == null || !packageInfo.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                continue;
            }
            if (packageInfo.applicationInfo.icon != 0) {
                smallIcon = packageInfo.applicationInfo.icon;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                try {
                    int banner = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).banner;
                    if (banner != 0) {
                        smallIcon = banner;
                    }
                } catch (Exception e) {
                }
            }
            break;
        }
        // Auto-cancel removes the notification on tap; the click and delete PendingIntents deliver
        // the broadcasts built above.
        builder.setAutoCancel(true).setSmallIcon(smallIcon).setContent(remoteViews).setContentIntent(clickBroadcast).setDeleteIntent(deleteBroadcast);
        Notification notification = builder.build();
        // The defaults value depends on whether the VIBRATE permission is held.
        if (SdkUtils.hasPermission(context, "android.permission.VIBRATE")) {
            notification.defaults = Notification.DEFAULT_ALL;
        } else {
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        }
        try {
            // Attached only when there is expanded content and on SDK 16 and above;
            // NoSuchFieldError covers platforms without bigContentView.
            if (showExpanded) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.bigContentView = expandedViews;
                }
            }
        } catch (NoSuchFieldError e) {
        } catch (Exception e2) {
        }
        // A fresh id means each post adds a new notification rather than replacing the last one.
        NotificationHelper.requestCode++;
        notificationManager.notify(NotificationHelper.requestCode, notification);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }
}
