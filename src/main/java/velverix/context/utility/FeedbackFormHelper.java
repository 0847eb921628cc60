/*
 * Shows a web form full-screen. showForm starts this activity with the url as an extra, and
 * onCreate loads it in a WebView. The static showing reference lets hideForm finish the form.
 */
package velverix.context.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import velverix.common.network.DebugLog;

/**
 * The feedback form screen: a WebView showing the form page.
 */
public class FeedbackFormHelper extends Activity {
    private static FeedbackFormHelper showing = null;

    public static void showForm(Context context, String url) {
        Intent intent = new Intent(context, FeedbackFormHelper.class);
        intent.putExtra("url", url);
        // Needed because the caller may pass a non-activity context, and Android only lets such a
        // context start an activity in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Closes the form that is showing, if any.
     */
    public static void hideForm() {
        if (showing != null) {
            showing.finish();
            showing = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(DebugLog.serverUrl(getIntent().getStringExtra("url")));
        showing = this;
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so destroying an older form does not
        // forget a newer one.
        if (showing == this) {
            showing = null;
        }
        super.onDestroy();
    }
}
