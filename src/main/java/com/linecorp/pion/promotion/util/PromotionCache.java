/*
 * Holds the promotion module's settings in one process-wide instance, split between two kinds of
 * storage. In-memory fields (config message, phase, orientation, tracking ids, user key, log
 * object) are lost when the process ends. Other values are written to a private SharedPreferences
 * file and survive restarts. Keys for server-dependent values append the phase, so each phase
 * keeps its own domain, TTL, region and country codes. Persisted setters use commit, which writes
 * synchronously, and getters return defaults when a key is absent.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.pion.promotion.network.model.NeloLog;

public class PromotionCache {
    private final String TAG = "PION_Cache";
    private static final String PREFERENCE_FILE_NAME = "PROMOTION_Cache";

    public static final String EMPTY_STRING = "";

    /**
     * Fallback for getCacheTTL when no TTL has been stored for the requested phase.
     */
    private static final long DEFAULT_CACHETTL = 43200;
    /**
     * Returned by getVipRegion when no region is stored; it carries the same "F;" prefix that
     * setVipRegion adds to stored regions.
     */
    private static final String DEFAULT_REGION = "F; gslb";
    /**
     * Unboxed and widened to long as the default for getVipResponseTime, so an unset time reads as
     * 0.
     */
    private static final Integer ZERO_INTEGER = 0;

    private ConfigMsg mConfigMsg;
    private Promotion.Phase mPhase;
    private Promotion.Orientation mOrientation;

    private String trackingId;
    private String trackingLinkId;
    private String userKey;

    private NeloLog mNeloLog;

    /**
     * The holder's static field is initialised only when getInstance first touches the holder
     * class. Class initialisation then yields a single instance even when several threads call
     * getInstance at once.
     */
    private static class InstanceHolder {
        static PromotionCache INSTANCE = new PromotionCache();
    }

    public static PromotionCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PromotionCache() {
    }

    private SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME , Context.MODE_PRIVATE);
    }

    /**
     * Clears only the persisted values; in-memory fields such as the config message and tracking
     * ids keep their contents.
     */
    public void cleanCache(Context context) {
        this.getPreference(context).edit().clear().commit();
    }

    /**
     * The config message, phase and orientation live only in memory and are null until set.
     */
    public ConfigMsg getConfigMsg() {
        return mConfigMsg;
    }

    public void setConfigMsg(ConfigMsg configMsg) {
        this.mConfigMsg = configMsg;
    }

    public Promotion.Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Promotion.Orientation orientation) {
        this.mOrientation = orientation;
    }

    public String getDeviceModel(Context context) {
        return this.getPreference(context).getString("deviceModel", EMPTY_STRING);
    }

    public void setDeviceModel(Context context, String deviceModel) {
        this.getPreference(context).edit().putString("deviceModel", deviceModel).commit();
    }

    public String getMc(Context context) {
        return this.getPreference(context).getString("mc", EMPTY_STRING);
    }

    public void setMc(Context context, String mc) {
        this.getPreference(context).edit().putString("mc", mc).commit();
    }

    @NonNull
    public Long getCacheTTL(Context context, Promotion.Phase phase) {
        // The key is "cacheTtl:" followed by the phase's toString text, so a value saved for one
        // phase is not seen under another.
        return this.getPreference(context).getLong("cacheTtl:"+phase, DEFAULT_CACHETTL);
    }

    /**
     * A null cacheTTL throws NullPointerException when unboxed for putLong.
     */
    public void setCacheTTL(Context context, Long cacheTTL, Promotion.Phase phase) {
        this.getPreference(context).edit().putLong("cacheTtl:"+phase, cacheTTL).commit();
    }

    public Long getVipResponseTime(Context context, Promotion.Phase phase) {
        return this.getPreference(context).getLong("vipSelector_response_time:"+phase, ZERO_INTEGER);
    }

    public void setVipResponseTime(Context context, Long responseTime, Promotion.Phase phase) {
        this.getPreference(context).edit().putLong("vipSelector_response_time:"+phase, responseTime).commit();
    }

    public String getPromotionDomain(Context context, Promotion.Phase phase) {
        // An unset domain or country code reads as the empty string, which callers can compare
        // against EMPTY_STRING.
        return this.getPreference(context).getString("domain:"+phase, EMPTY_STRING);
    }

    public void setPromotionDomain(Context context, String domain, Promotion.Phase phase) {
        this.getPreference(context).edit().putString("domain:"+phase, domain).commit();
    }

    public String getCountryCode(Context context, Promotion.Phase phase) {
        return this.getPreference(context).getString("countryCode:"+phase, EMPTY_STRING);
    }

    public void setCountryCode(Context context, String countryCode, Promotion.Phase phase) {
        this.getPreference(context).edit().putString("countryCode:"+phase, countryCode).commit();
    }

    public String getGeoCountryCode(Context context, Promotion.Phase phase) {
        return this.getPreference(context).getString("geoCountryCode:"+phase, EMPTY_STRING);
    }

    public void setGeoCountryCode(Context context, String geoCountryCode, Promotion.Phase phase) {
        this.getPreference(context).edit().putString("geoCountryCode:"+phase, geoCountryCode).commit();
    }

    public String getVipRegion(Context context, Promotion.Phase phase) {
        return this.getPreference(context).getString("region:"+phase, DEFAULT_REGION);
    }

    public void setVipRegion(Context context, String region, Promotion.Phase phase) {
        // The stored value gets an "F;" prefix, so storing "abc" makes getVipRegion return
        // "F;abc", the same shape as DEFAULT_REGION.
        this.getPreference(context).edit().putString("region:"+phase, "F;"+region).commit();
    }

    public Promotion.Phase getPhase() {
        return mPhase;
    }

    public void setPhase(Promotion.Phase phase) {
        this.mPhase = phase;
    }

    public String getAdId(Context context) {
        return this.getPreference(context).getString("adid", EMPTY_STRING);
    }

    /**
     * Writes under the key "adid", the same key getAdId reads, despite the differing
     * capitalisation of the method names.
     */
    public void setAdid(Context context,  String adid) {
        this.getPreference(context).edit().putString("adid", adid).commit();
    }

    public String getAppId(Context context) {
        return this.getPreference(context).getString("appId", EMPTY_STRING);
    }

    public void setAppId(Context context,  String appId) {
        this.getPreference(context).edit().putString("appId", appId).commit();
    }

    public String getAppVersion(Context context) {
        return this.getPreference(context).getString("appVersion", EMPTY_STRING);
    }

    public void setAppVersion(Context context,  String appVersion) {
        this.getPreference(context).edit().putString("appVersion", appVersion).commit();
    }

    /**
     * The user key is kept only in memory, while its hash is persisted through setUserKeyHash.
     */
    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getLangCode(Context context) {
        return this.getPreference(context).getString("langCode", EMPTY_STRING);
    }

    public void setLangCode(Context context, String langCode) {
        this.getPreference(context).edit().putString("langCode", langCode).commit();
    }

    public String getUserKeyHash(Context context) {
        return this.getPreference(context).getString("userKeyHash", EMPTY_STRING);
    }

    public void setUserKeyHash(Context context, String hashKey) {
        this.getPreference(context).edit().putString("userKeyHash", hashKey).commit();
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return this.trackingId;
    }

    public void setTrackingLinkId(String trackingLinkId) {
        this.trackingLinkId = trackingLinkId;
    }

    public String getTrackingLinkId() {
        return this.trackingLinkId;
    }

    public void setNeloLog(NeloLog log) {
        this.mNeloLog = log;
    }

    public NeloLog getNeloLog() {
        return mNeloLog;
    }

    /**
     * Fixed values rather than stored ones; they take no context and never change at runtime.
     */
    public String getMarket() {
        return "googleplay";
    }

    public String getOsType() {
        return "android";
    }

    public String getOsTypeCode(){
        return "2";
    }
}
