package com.nhn.nni.library;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A JSON packet's body on the wire: its UTF-8 text.
 */
public class JsonTranslator {
    public static byte[] toBytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
