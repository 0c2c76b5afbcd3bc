package com.linecorp.pion.promotion.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionTestBase;
import com.linecorp.pion.promotion.exception.NetworkConnectionException;
import com.linecorp.pion.promotion.imagecache.ImageCacheManager;
import com.linecorp.pion.promotion.exception.ResourceNotFoundException;
import com.linecorp.pion.promotion.exception.ServerResponseErrorException;
import com.linecorp.pion.promotion.network.model.ConfigMsg;
import com.linecorp.pion.promotion.network.model.InspectResponse;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.TriggerReq;
import com.linecorp.pion.promotion.network.model.VipSelectorMsg;
import com.linecorp.pion.promotion.network.model.VipSelectorParameter;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.util.PromotionCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import example.StandIns;
import standin.PromotionStandInServer;

public class NetworkManagerTest extends PromotionTestBase {
    private static final Promotion.Phase PHASE = Promotion.Phase.ALPHA;
    /**
     * The config path is where getConfig goes; statusAndEncodingRules scripts the server's answer
     * on this path.
     */
    private static final String CONFIG = "/promotion-channel/v3.1/config";
    private final NetworkManager network = NetworkManager.getInstance();

    /** Keeps what the listener got: the result, or the failure. */
    private static class Answer<T> implements NetworkManager.OnNetworkResultListener<T> {
        volatile T result;
        volatile Exception failure;

        @Override
        public void onResult(T obj) {
            result = obj;
        }

        @Override
        public void onFail(Exception e) {
            failure = e;
        }

        /**
         * Returns once either field is set; while both are null it keeps waiting.
         */
        Answer<T> await() throws Exception {
            StandIns.waitFor(() -> result != null || failure != null);
            return this;
        }
    }

    /**
     * Flattens a JSON object into a string map, so a number and the same digits as a string
     * compare equal. For example, {"count":2} and {"count":"2"} give the same map at the log check
     * below.
     */
    private static java.util.Map<String, String> map(String json) throws JSONException {
        return com.linecorp.pion.promotion.util.JsonHelper.toMap(new JSONObject(json));
    }

    /**
     * Requests the config for "app-1" with "F;local" as the gateway value and returns the answer
     * once it arrives.
     */
    private Answer<ConfigMsg> config() throws Exception {
        Answer<ConfigMsg> answer = new Answer<>();
        network.getConfig(app, PHASE, "app-1", "F;local", answer);
        return answer.await();
    }

    @Test
    public void channelCallsReachTheServerAndTheirAnswersTheListener() throws Exception {
        // The integer error value 7 comes back through getErrors as the string "7".
        server.config.put("orientation", "PORTRAIT").put("errors", new JSONObject().put("E1", 7));
        ConfigMsg configMsg = config().result;
        assertEquals("PORTRAIT", configMsg.getOrientation());
        assertEquals("7", configMsg.getErrors().get("E1"));
        PromotionStandInServer.Request request = server.received(CONFIG).get(0);
        assertEquals("GET", request.method);
        assertEquals("app-1", request.query.get("appId"));
        // The gateway value passed to getConfig travels as the X-Trident-Gateway header.
        assertEquals("F;local", request.header("X-Trident-Gateway"));

        Answer<InspectResponse> inspect = new Answer<>();
        network.inspectTrigger(app, PHASE, TriggerReq.builder().appId("app-1").trigger("stage_clear").scale(2f)
                .trackingId("TR-1").build(), inspect);
        assertEquals("P-1", inspect.await().result.getTemplate().getPromotionId());
        request = server.received("/promotion-channel/v3.0/promotions/inspect-with-app").get(0);
        // The float scale 2f is sent as "2.0". A field left unset on the builder, such as the
        // screen width, is left out of the query entirely.
        assertEquals("2.0", request.query.get("scale"));
        assertEquals("TR-1", request.query.get("trackingId"));
        assertFalse(request.query.containsKey("screenWidth"));

        WebViewReq webViewReq = WebViewReq.builder().appId("app-1").trigger("stage_clear").promotionId("P-1").build();
        Answer<String> page = new Answer<>();
        network.getWebView(app, PHASE, webViewReq, page);
        assertEquals("<html><body>promotion P-1 of trigger stage_clear</body></html>", page.await().result);

        // getWebViewUrl only builds the URL and sends nothing, which the unchanged request count
        // confirms. The template id appears in the URL, while the unset scale does not.
        int requests = server.received.size();
        webViewReq.setTemplateId("T-1");
        Uri url = Uri.parse(network.getWebViewUrl(app, PHASE, webViewReq));
        assertEquals("T-1", url.getQueryParameter("templateId"));
        assertNull(url.getQueryParameter("scale"));
        assertEquals(requests, server.received.size());

        Answer<VipSelectorMsg> vip = new Answer<>();
        network.getVipDomain(app, PHASE, VipSelectorParameter.builder().moduleVersion("1.0").appId("app-1").build(), vip);
        // The VIP selector answers with the server's HTTPS host and a cache TTL of 3600. The
        // User-Agent of that request ends in ";unknown)".
        assertEquals(server.httpsHost(), vip.await().result.getDomain());
        assertEquals(3600, vip.result.getCacheTtl());
        assertTrue(server.received("/core/v1/config/PROMOTION_CHANNEL").get(0).header("User-Agent").endsWith(";unknown)"));
    }

    @Test
    public void logsAndTrackingArePostedAsJson() throws Exception {
        // The cached app id and user key are what the tracking token and deeplink calls below read
        // from the cache.
        PromotionCache cache = PromotionCache.getInstance();
        cache.setAppId(app, "app-1");
        cache.setUserKey("user-1");

        Answer<String> log = new Answer<>();
        network.sendPromotionLog(app, PHASE, "app-1", "F;local", "{\"event\":\"click\",\"count\":2}", log);
        assertTrue(log.await().result.contains("click"));
        assertEquals(map("{\"event\":\"click\",\"count\":\"2\"}"), map(server.received("/promotion-channel/v3.0/log").get(0).body));

        Answer<String> nelo = new Answer<>();
        // The server echoes what it received under "received". The platform becomes "Android-"
        // plus the platform version, giving "Android-35", and the phase is sent by name.
        network.sendNeloLog(app, PHASE, NeloLog.builder().projectName("p").platformVersion("35").build(), "ERROR", "broken", nelo);
        JSONObject body = new JSONObject(nelo.await().result).getJSONObject("received");
        assertEquals("broken", body.getString("body"));
        assertEquals("Android-35", body.getString("platform"));
        assertEquals("ALPHA", body.getString("phase"));

        Answer<String> token = new Answer<>();
        network.sendTrackingToken(app, PHASE, cache, "TOKEN-1", token);
        token.await();
        // The tracking token is posted to the same log path, so it is the second request there,
        // and it is carried in the X-LGP-Tracking-Token header.
        assertEquals("TOKEN-1", server.received("/promotion-channel/v3.0/log").get(1).header("X-LGP-Tracking-Token"));

        Answer<String> deeplink = new Answer<>();
        network.sendTrackingDeeplink(app, PHASE, cache, Uri.parse("game://open?trackingId=T1&trackingLinkId=L1&campaign=spring"), deeplink);
        deeplink.await();
        // The deeplink ack goes over plain HTTP, not SSL. trackingId and trackingLinkId become
        // headers, and the body holds only the cached user key and the campaign.
        PromotionStandInServer.Request ack = server.received("/tracking/v1.0/deeplink/ack/app-1").get(0);
        assertFalse(ack.ssl);
        assertEquals("T1", ack.header("X-LGP-Tracking-Id"));
        assertEquals("L1", ack.header("X-LGP-Tracking-LinkId"));
        assertEquals(map("{\"userKey\":\"user-1\",\"campaign\":\"spring\"}"), map(ack.body));
    }

    @Test
    public void imagesAreDownloadedOnceAndKept() throws Exception {
        String url = "https://" + server.httpsHost() + "/banner.png?w=20&h=10";
        // Two downloads of the same URL make a single server request, because the second is served
        // from the image cache. Destroying the cache makes the next download fetch again, bringing
        // the count to 2.
        for (int i = 0; i < 2; i++) {
            Answer<Drawable> image = new Answer<>();
            network.downloadImage(app, url, image);
            assertEquals(20, ((BitmapDrawable) image.await().result).getBitmap().getWidth());
        }
        assertEquals(1, server.received("/banner.png").size());
        ImageCacheManager.createInstance(app).destroy();
        Answer<Drawable> again = new Answer<>();
        network.downloadImage(app, url, again);
        again.await();
        assertEquals(2, server.received("/banner.png").size());

        Answer<Drawable> missing = new Answer<>();
        network.downloadImage(app, "https://" + server.httpsHost() + "/nothing", missing);
        // A path that yields no image reaches the listener as a NetworkConnectionException.
        assertTrue(missing.await().failure instanceof NetworkConnectionException);
    }

    @Test
    public void aWebViewRequestParcelsEveryField() {
        WebViewReq req = WebViewReq.builder().appId("a").appVersion("1.2").trigger("t").promotionId("p").advertisingId("ad")
                .language("en").osType("2").country("KR").screenWidth(1080L).userKey("u").templateId("T").scale(3f).build();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        req.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; otherwise createFromParcel would begin reading at the
        // end of what was written.
        parcel.setDataPosition(0);
        WebViewReq copy = WebViewReq.CREATOR.createFromParcel(parcel);
        // Each built URL carries a timeStamp that differs between calls, so it is stripped before
        // comparing. Equal URLs then show every other field survived the round trip.
        assertEquals(network.getWebViewUrl(app, PHASE, req).replaceAll("timeStamp=\\d+", ""),
                network.getWebViewUrl(app, PHASE, copy).replaceAll("timeStamp=\\d+", ""));
        // The screen height was never set, so it is still null after unparcelling.
        assertNull(copy.getScreenHeight());
        assertEquals("1.2", copy.getAppVersion());
    }

    @Test
    public void statusAndEncodingRules() throws Exception {
        // Status mapping: 404 becomes ResourceNotFoundException, 400 and 503 become
        // ServerResponseErrorException, and 204 becomes NetworkConnectionException, even though a
        // "{}" body is sent.
        Object[][] statuses = {{404, ResourceNotFoundException.class}, {400, ServerResponseErrorException.class},
                {503, ServerResponseErrorException.class}, {204, NetworkConnectionException.class}};
        for (Object[] status : statuses) {
            // Scripts the next answer on the path with a status, a content encoding (null for
            // none) and a body.
            server.answer(CONFIG, (Integer) status[0], null, "{}");
            assertEquals(status[1], config().failure.getClass());
        }
        for (String encoding : new String[] {"gzip", "deflate"}) {
            // Each body is sent compressed with the named encoding and must decode back to an
            // orientation equal to that encoding's name.
            server.answer(CONFIG, 200, encoding, "{\"orientation\":\"" + encoding + "\"}");
            assertEquals(encoding, config().result.getOrientation());
        }
        // A body that is not JSON reaches the listener as a JSONException, both for the config
        // call and for the VIP selector call.
        server.answer(CONFIG, 200, null, "not json");
        assertTrue(config().failure instanceof JSONException);
        server.answer("/core/v1/config/PROMOTION_CHANNEL", 200, null, "not json");
        Answer<VipSelectorMsg> vip = new Answer<>();
        network.getVipDomain(app, PHASE, VipSelectorParameter.builder().moduleVersion("1.0").appId("app-1").build(), vip);
        assertTrue(vip.await().failure instanceof JSONException);
    }
}
