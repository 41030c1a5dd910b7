package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad server, which is not part of this project: a small HTTP server on
 * 127.0.0.1:18080 that answers /ad from inventory.json (ads by ad unit id; {"code":1} "no ad" for
 * any other unit), serves the inventory's HTML pages under /page/<name>, answers anything under
 * /track/ with an empty 200, and keeps each /ad query and tracking hit so a run can show what was
 * reported. "{base}" in the inventory is this server's own base url.
 */
public class AdServerStandIn {

    public static final String BASE = "http://127.0.0.1:18080/";
    private static AdServerStandIn instance;

    private final JSONObject ads;
    private final JSONObject pages;
    private final List<String> hits = new ArrayList<>();

    private AdServerStandIn() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = AdServerStandIn.class.getResourceAsStream("inventory.json")) {
            in.transferTo(bytes);
        }
        JSONObject inventory = new JSONObject(bytes.toString("UTF-8").replace("{base}", BASE));
        ads = inventory.getJSONObject("ads");
        pages = inventory.getJSONObject("pages");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once; later calls return the running one.
     */
    public static synchronized AdServerStandIn start() {
        if (instance == null) {
            try {
                instance = new AdServerStandIn();
            } catch (Exception e) {
                throw new IllegalStateException("ad server stand-in did not start", e);
            }
        }
        return instance;
    }

    /**
     * Each /ad request's "/ad?query" and each tracking hit's "path?query", oldest first.
     */
    public synchronized List<String> hits() {
        return new ArrayList<>(hits);
    }

    public synchronized void clearHits() {
        hits.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = "";
        String type = "text/plain";
        if (path.equals("/ad") || path.startsWith("/track/")) {
            synchronized (this) {
                hits.add(query == null ? path : path + "?" + query);
            }
        }
        if (path.equals("/ad")) {
            Object ad = ads.opt(String.valueOf(exchange.getRequestURI().getQuery()).replaceAll("(^|.*&)ad_unit_id=([^&]*).*", "$2"));
            body = ad == null ? "{\"code\":1,\"msg\":\"no ad\"}" : "{\"code\":0,\"ad\":" + ad + "}";
            type = "application/json";
        } else if (path.startsWith("/page/") && pages.has(path.substring(6))) {
            body = pages.optString(path.substring(6));
            type = "text/html";
        } else if (!path.startsWith("/track/")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
