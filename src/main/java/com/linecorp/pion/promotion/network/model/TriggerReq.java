/*
 * The request body for one trigger: the app, the user, the device's locale and screen, and
 * tracking ids. The screen sizes are boxed, so they may be null, while scale is a primitive float
 * and defaults to 0.
 */
package com.linecorp.pion.promotion.network.model;

import lombok.Builder;
import lombok.Getter;

/**
 * What inspectTrigger sends for one trigger.
 */
@Getter
@Builder
public class TriggerReq {
    private String appId;
    private String region;
    private String trigger;
    private String userKey;
    private String advertisingId;
    private String language;
    private String osType;
    private String country;
    private float scale;
    private Long screenWidth;
    private Long screenHeight;
    private String trackingId;
    private String trackingLinkId;
}
