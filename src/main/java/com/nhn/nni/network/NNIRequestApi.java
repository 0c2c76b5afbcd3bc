package com.nhn.nni.network;

import com.nhn.nni.NNIConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request that opens each connection and connects with it: the lookup request to the
 * lookup server, the connect request to the push server.
 */
public class NNIRequestApi {
    public static final String TYPE_LOOKUP = "lookup";
    public static final String TYPE_CONNECT = "connect";

    public static int connectLookupServer() throws JSONException, Exception {
        return NNISocketChannel.getInstance().connectNPushServer(NNIConstant.REQ_LOOKUP_CONNECT, request(TYPE_LOOKUP));
    }

    public static int connectNPushServer() throws JSONException, Exception {
        return NNISocketChannel.getInstance().connectNPushServer(NNIConstant.REQ_NPUSH_CONNECT, request(TYPE_CONNECT));
    }

    private static JSONObject request(String type) throws JSONException {
        return new JSONObject().put("type", type)
                .put("packageName", NNINetworkController.getInstance().getServiceContext().getPackageName());
    }
}
