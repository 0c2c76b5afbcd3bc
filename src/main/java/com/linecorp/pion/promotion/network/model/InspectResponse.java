package com.linecorp.pion.promotion.network.model;

import com.linecorp.pion.promotion.model.Template;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * The server's answer to a trigger: the template of the promotion to show, or null when no
 * promotion applies.
 */
@Getter
public class InspectResponse {
    private Template template;

    public InspectResponse(String rawData) throws JSONException {
        JSONObject template = new JSONObject(rawData).optJSONObject("template");
        if (template != null) {
            this.template = new Template(template.toString());
        }
    }
}
