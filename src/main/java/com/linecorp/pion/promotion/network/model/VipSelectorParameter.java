package com.linecorp.pion.promotion.network.model;

import lombok.Builder;
import lombok.Getter;

/**
 * What getVipDomain sends to the VIP selector, in its User-Agent.
 */
@Getter
@Builder
public class VipSelectorParameter {
    private String moduleVersion;
    private String appId;
    private String appVersion;
    private String osType;
    private int platformVersion;
    private String device;
    private String market;
    private String lang;
    private String country;
    private String userHash;
}
