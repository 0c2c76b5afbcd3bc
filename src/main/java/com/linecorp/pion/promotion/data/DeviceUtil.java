/*
 * Reads device facts: OS level, locale, screen size and density, model, network operator codes and
 * a country code. getMc combines getMcc and getMnc, and each of those parses the telephony network
 * operator string. getCountryCode tries the SIM country, then the cached geo country code for the
 * current phase from PromotionCache, then the resource locale. The singleton is created lazily
 * without locking, and the class has no instance fields.
 */
package com.linecorp.pion.promotion.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.linecorp.pion.promotion.util.PromotionCache;

import java.util.Locale;

public class DeviceUtil {
    private static final String TAG = "PION_DeviceUtil";
    private static DeviceUtil instance = null;

    private DeviceUtil() {
    }

    public static DeviceUtil getInstance() {
        if(instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }




    public int getPlatformVersion(){
        return Build.VERSION.SDK_INT;
    }


    public String getLocaleLang(){
        return Locale.getDefault().getLanguage();
    }

    public String getLocalCountry(){
        return Locale.getDefault().getCountry();
    }

    public String getMc(Context context){
        // Joins the parsed MCC and MNC as decimal text, the MNC padded with zeros to its length in
        // the operator, so operator "310260" gives "310" + "260" = "310260" and "26201" gives
        // "26201". With no operator, both parts are 0 and the result is "00".
        String mnc = Integer.toString(getMnc(context));
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The manager is null-checked here, while getMcc and getMnc rely on their catch blocks
        // when it is missing.
        String networkOperator = telManager == null ? null : telManager.getNetworkOperator();
        while (networkOperator != null && mnc.length() < networkOperator.length() - 3) {
            mnc = "0" + mnc;
        }
        return Integer.toString(getMcc(context)) + mnc;
    }

    public int getMcc(Context context){
        int ret = 0;
        try {

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telManager.getNetworkOperator();

            // At least three characters are needed for the MCC; operator "310260" gives 310. A
            // missing service or a non-numeric operator is caught and logged, and the method
            // returns 0.
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                ret = Integer.parseInt(networkOperator.substring(0, 3));
            }
        } catch (Exception e) {
            Log.w(TAG, "getMcc exception error message :" + e.getMessage());
        }

        return ret;
    }

    public int getMnc(Context context){
        int ret = 0;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telManager.getNetworkOperator();

            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                // The MNC is everything after the first three characters, so "26201" gives 1 and
                // its leading zero is lost, which getMc restores. With exactly three characters
                // the substring is "", parseInt throws, and the result is 0.
                ret = Integer.parseInt(networkOperator.substring(3));
            }

        } catch (Exception e) {
            Log.w(TAG, "getMnc exception error message :" + e.getMessage());
        }

        return ret;
    }

    public String getDeviceModel(){
        return Build.MODEL;
    }

    public Point getScreenPixels() {
        // Metrics come from Resources.getSystem(), so no Context is needed.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        return new Point(widthPixels, heightPixels);
    }

    public float getScale(){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // density is the scale factor from dp to pixels, for example 2.0 on a 320 dpi screen.
        return displayMetrics.density;
    }



    private String getCountryCodeFromSIM(Context context) {
        String countryCode = "";

        try{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A SIM country ISO code is usually lower case while Locale.getCountry is upper case,
            // so the case of the result depends on which source supplied it.
            countryCode = tm.getSimCountryIso();

            if (countryCode == null || countryCode.isEmpty()) {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }
        }
        catch(Exception ex){
            // The method then returns whatever countryCode held before the failure, which is "" if
            // the telephony lookup threw.
            Log.e(TAG, "get country failed");
        }

        return countryCode;
    }

    public String getCountryCode(Context context) {
        String countryCode = getCountryCodeFromSIM(context);
        // Only the empty string triggers the fallbacks: first the cached geo country code for the
        // current phase, then the configuration locale's country.
        if("".equals(countryCode)) {
            countryCode = PromotionCache.getInstance().getGeoCountryCode(context, PromotionCache.getInstance().getPhase());
            if("".equals(countryCode)) {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }
        }

        return countryCode;
    }
}
