package com.linecorp.pion.promotion.model;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Getter;

/**
 * The frame a template is shown in, from its JSON; the title text is "" when absent.
 */
@Getter
public class Frame {
    private String titleText;

    public Frame(String frameJson) throws JSONException {
        titleText = new JSONObject(frameJson).optString("titleText");
    }
}
