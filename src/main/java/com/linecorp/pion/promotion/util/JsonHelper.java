package com.linecorp.pion.promotion.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonHelper {
    /**
     * Turns each top-level value into its string; a nested object or array becomes its JSON text.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }
}
