package com.linecorp.pion.promotion.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.util.PromotionCache;

/**
 * Gives the base URL, scheme and host, of each server. The PROMOTION host is the domain the VIP
 * selector gave once it is cached; every other host, and PROMOTION before that, comes from the
 * app's manifest meta-data "com.linecorp.pion.promotion.host.TYPE.PHASE", or else
 * "com.linecorp.pion.promotion.host.TYPE" (for example "promotion.example.com" or
 * "localhost:8443").
 */
public class ServerInfo {
    private static final String TAG = "PION_ServerInfo";
    private static final String HOST_META_DATA = "com.linecorp.pion.promotion.host.";

    public enum SERVER_TYPE {
        NELO, PROMOTION, TRACKING, VIP_SELECTOR
    }

    private static final ServerInfo instance = new ServerInfo();

    public static ServerInfo getInstance() {
        return instance;
    }

    public String getServerHost(Context context, boolean ssl, SERVER_TYPE type, Promotion.Phase phase) {
        String host = null;
        if (type == SERVER_TYPE.PROMOTION) {
            host = PromotionCache.getInstance().getPromotionDomain(context, phase);
        }
        if (TextUtils.isEmpty(host)) {
            Bundle metaData = getMetaData(context);
            host = metaData.getString(HOST_META_DATA + type + "." + phase, metaData.getString(HOST_META_DATA + type, ""));
        }
        return (ssl ? "https://" : "http://") + host;
    }

    private Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no application info: " + e.getMessage());
            return new Bundle();
        }
    }
}
