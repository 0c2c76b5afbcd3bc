/*
 * Data holder for log metadata, all strings; Lombok generates getters, setters, a builder, an
 * all-fields constructor and a no-argument constructor. Level lists severities from DEBUG up to
 * ERROR.
 */
package com.linecorp.pion.promotion.network.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NeloLog {
    private String projectName;
    private String projectVersion;
    private String appId;
    private String appVersion;
    private String logType;
    private String platformVersion;
    private String userKey;
    private String model;

    public enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
