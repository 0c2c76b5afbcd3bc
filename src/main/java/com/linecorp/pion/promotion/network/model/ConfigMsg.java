/*
 * Parses a configuration response from JSON, taking orientation as a string and the errors object
 * as a string map. The String constructor throws JSONException on malformed text; the JSONObject
 * constructor takes already parsed input. Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.linecorp.pion.promotion.network.model;

import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.util.JsonHelper;

import java.util.Map;

import lombok.Data;

import org.json.JSONException;
import org.json.JSONObject;

@Data
public class ConfigMsg {

    private String orientation;
    private Map<String, Trigger> triggers;
    private Map<String, String> errors;

    public ConfigMsg(String rawData) throws JSONException {
        JSONObject input = new JSONObject(rawData);
        // optString yields an empty string when the key is missing, and errors stays null when
        // absent.
        orientation = input.optString("orientation");
        if (input.optJSONObject("errors") != null) {
            errors = JsonHelper.toMap(input.optJSONObject("errors"));
        }
    }

    public  ConfigMsg(JSONObject input) {
        orientation = input.optString("orientation");
        if (input.optJSONObject("errors") != null) {
            errors = JsonHelper.toMap(input.optJSONObject("errors"));
        }
    }
}
