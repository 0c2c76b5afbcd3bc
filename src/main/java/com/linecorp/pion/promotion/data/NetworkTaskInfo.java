package com.linecorp.pion.promotion.data;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * One request for NetworkTask: where it goes, how, with which headers and parameters, and its
 * timeouts in milliseconds.
 */
@Getter
@Builder
public class NetworkTaskInfo {
    public enum Method {
        GET, POST
    }

    private boolean isSsl;
    private String url;
    private Map<String, String> requestParams;
    private Map<String, String> headers;
    private int readTimeout;
    private int connectionTimeout;
    private Method method;
}
