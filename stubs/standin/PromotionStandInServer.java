// Stand-in for the servers NetworkManager calls (VIP selector, promotion channel, tracking, Nelo
// log, images), which can't be had: one https server (a self-signed localhost certificate) and one
// http server on loopback. It answers from what a run gives it (the promotions of each trigger,
// the VIP answer, the config, a status or encoding for a path) and keeps every request it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromotionStandInServer {
    /** One request as the server received it. */
    public static class Request {
        public final boolean ssl;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Request(boolean ssl, HttpExchange exchange, String body) {
            this.ssl = ssl;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return (ssl ? "https " : "http ") + method + " " + path + " query=" + query + (body.isEmpty() ? "" : " body=" + body);
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    public String region = "local";
    public String geoCountryCode = "";
    public long cacheTtl = 3600;
    public JSONObject config = new JSONObject();

    private final Map<String, JSONObject> promotions = new ConcurrentHashMap<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final HttpsServer https;
    private final HttpServer http;

    /**
     * Starts both servers on free loopback ports; the https one uses the PKCS12 key store at
     * keystorePath (password "changeit").
     */
    public PromotionStandInServer(String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        https = HttpsServer.create(loopback, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        http = HttpServer.create(loopback, 0);
        for (final HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", exchange -> handle(server == https, exchange));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public String httpsHost() {
        return "localhost:" + https.getAddress().getPort();
    }

    public String httpHost() {
        return "localhost:" + http.getAddress().getPort();
    }

    /** The promotion inspect answers for a trigger: a template JSON ("promotionId", "type", ...). */
    public void addPromotion(String trigger, JSONObject template) {
        promotions.put(trigger, template);
    }

    /** Answers every request to path with this status, Content-Encoding (or null) and body. */
    public void answer(String path, int status, String contentEncoding, String body) {
        answers.put(path, new Object[] {status, contentEncoding, body});
    }

    public List<Request> received(String path) {
        List<Request> requests = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    requests.add(request);
                }
            }
        }
        return requests;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(boolean ssl, HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(ssl, exchange, body);
        received.add(request);
        try {
            Object[] answer = answers.get(request.path);
            if (answer != null) {
                send(exchange, (Integer) answer[0], (String) answer[1], "application/json", ((String) answer[2]).getBytes(StandardCharsets.UTF_8));
            } else if (request.path.endsWith(".png")) {
                send(exchange, 200, null, "image/png", image(request));
            } else {
                String json = route(request);
                if (json == null) {
                    send(exchange, 404, null, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = json.startsWith("<") ? "text/html" : "application/json";
                    send(exchange, 200, null, type, json.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, null, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String route(Request request) throws JSONException {
        String path = request.path;
        if (path.equals("/core/v1/config/PROMOTION_CHANNEL")) {
            return new JSONObject().put("domain", httpsHost()).put("region", region)
                    .put("geoCountryCode", geoCountryCode).put("cacheTtl", cacheTtl).toString();
        } else if (path.equals("/promotion-channel/v3.1/config")) {
            return config.toString();
        } else if (path.equals("/promotion-channel/v3.0/promotions/inspect-with-app")) {
            JSONObject template = promotions.get(String.valueOf(request.query.get("trigger")));
            return template == null ? "{}" : new JSONObject().put("template", template).toString();
        } else if (path.equals("/promotion-channel/v3.1/channels/webview")) {
            return "<html><body>promotion " + request.query.get("promotionId") + " of trigger "
                    + request.query.get("trigger") + "</body></html>";
        } else if (request.method.equals("POST") && (path.equals("/") || path.equals("/promotion-channel/v3.0/log")
                || path.startsWith("/tracking/v1.0/deeplink/ack/"))) {
            return new JSONObject().put("received", new JSONObject(request.body.isEmpty() ? "{}" : request.body)).toString();
        }
        return null;
    }

    /** A one-colour PNG of the query's width w and height h (16 by default). */
    private static byte[] image(Request request) throws IOException {
        int width = request.query.containsKey("w") ? Integer.parseInt(request.query.get("w")) : 16;
        int height = request.query.containsKey("h") ? Integer.parseInt(request.query.get("h")) : 16;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentEncoding, String type, byte[] body) throws IOException {
        if ("gzip".equals(contentEncoding) || "deflate".equals(contentEncoding)) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = "gzip".equals(contentEncoding) ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed)) {
                out.write(body);
            }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", contentEncoding);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
