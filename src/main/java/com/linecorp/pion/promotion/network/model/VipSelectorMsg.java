package com.linecorp.pion.promotion.network.model;

import com.linecorp.pion.promotion.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * The VIP selector's answer: the promotion domain, the region used as gateway, the geo country,
 * and how long the answer may be cached, in seconds.
 */
@Getter
public class VipSelectorMsg {
    private String domain;
    private String region;
    private String geoCountryCode;
    private long cacheTtl;

    public VipSelectorMsg(String rawData) throws JSONException {
        JSONObject input = new JSONObject(rawData);
        domain = input.getString(Constants.DOMAIN);
        region = input.optString(Constants.REGION);
        geoCountryCode = input.optString(Constants.GEO_COUNTRY_CODE);
        cacheTtl = input.optLong(Constants.CACHETTL);
    }
}
