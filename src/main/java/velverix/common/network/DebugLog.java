package velverix.common.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP client. request runs on the caller's thread, so callers are background tasks or
 * timers. When logging is on, every request and its status are logged.
 */
public class DebugLog {
    private static boolean enabled = false;
    private final Context context;
    private int responseCode = 0;

    public DebugLog(Context context) {
        this.context = context;
    }

    public static void setEnabled(boolean enabled) {
        DebugLog.enabled = enabled;
    }

    /**
     * The Java system property velverix.server, when set (for example "http://127.0.0.1:8089"),
     * replaces the scheme and host of the url so that the SDK talks to a server on this machine.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("velverix.server");
        if (server == null || server.length() <= 0) {
            return url;
        }
        return server + url.replaceFirst("^[A-Za-z]+://[^/?]*", "");
    }

    /**
     * Sends a GET and returns the body. Any failure, a status of 400 or more included, gives "";
     * getResponseCode then tells the status, or 0 when no answer came.
     */
    public String request(String url, boolean followRedirects) {
        responseCode = 0;
        String body = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            responseCode = connection.getResponseCode();
            if (responseCode < 400) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                body = out.toString("UTF-8");
            }
            connection.disconnect();
        } catch (Exception e) {
            if (enabled) {
                Log.d("DebugLog", url + " failed: " + e);
            }
        }
        if (enabled) {
            Log.d("DebugLog", url + " -> " + responseCode);
        }
        return body;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
