/*
 * Holds the host names and query keys used by the promotion links, together with a list of URL
 * schemes. It offers helpers that read a query parameter from a URL and that open a URL as a view
 * intent in a new task through a TaskStackBuilder.
 */
package com.linecorp.pion.promotion.util;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class LinkActionManager {
    private static final String TAG = "PION_LinkActionManager";

    /* Host */
    public static final String HOST_LINK            = "link";
    public static final String HOST_CLOSE           = "close";
    public static final String HOST_VIDEOLINK       = "videolink";
    public static final String HOST_TEMPLATELINK    = "templatelink";
    public static final String HOST_APPLINK         = "applink";

    /* Query */
    public static final String TEMPLATE_ID          = "templateId";
    public static final String FRAME                = "frame";
    public static final String FRAME_TYPE           = "frameType";
    public static final String CHANNEL              = "channel";
    public static final String CLOSE_CURRENTWINDOW  = "closeCurrentWindow";
    public static final String GOOGLEPLAY_URL       = "googleplayUrl";
    public static final String CLOSE_AFTERLAUNCH    = "closeAfterLaunch";
    public static final String ANDROID_SCHEME       = "androidScheme";
    public static final String LINE_SCHEME          = "line3rdp";

    /**
     * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException.
     * Lookups such as contains are case-sensitive.
     */
    public static final List<String> ALLOW_SCHEMES = Arrays.asList(
            "http",
            "https",
            "ftp",
            "mailto",
            "file",
            "data",
            "irc",
            "about"
    );

    public static String getQueryValue(String url, String key) {
        // Returns the decoded value, or null when the key is absent; Android's Uri throws
        // UnsupportedOperationException for opaque URIs such as mailto:.
        return Uri.parse(url).getQueryParameter(key);
    }

    public static String getQueryValue(Uri uri, String key) {
        return uri.getQueryParameter(key);
    }

    public static void openDeeplink(Context context, String url) throws Exception {
            // Any launch failure, for example ActivityNotFoundException when no app handles the
            // URL, reaches the caller through the throws clause.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);

            // Required when the context is not an Activity; the target opens in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Also adds any parent activities declared for the resolved target, so Up navigation
            // has a back stack.
            stackBuilder.addNextIntentWithParentStack(intent);
            stackBuilder.startActivities();
    }
}
