/*
 * Stand-in for the URL-shortening web API that the app calls (/urlshortener/v1/url...), which is
 * gone and can't be reached from here. It runs on the JDK's own HTTP server, on this machine only,
 * and keeps its links in memory: shorten, expand, and the history of each auth token.
 * Run on its own: ShortenerServer <port>; the tests start it in-process with start(0).
 */
package urlshortener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Serves shorten, expand and history from three in-memory maps that share one counter-based code
 * space. A long URL shortened twice gets the same code whichever token asks, and each token keeps
 * its own newest-first list of codes.
 */
public final class ShortenerServer {
    private static final String PATH = "/urlshortener/v1/url";
    private static final String SHORT_ROOT = "http://goo.gl/";
    private static final String DIGITS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private final HttpServer server;
    private final Map<String, String> longByCode = new HashMap<>();
    private final Map<String, String> codeByLong = new HashMap<>();
    private final Map<String, LinkedList<String>> codesByToken = new HashMap<>();

    private ShortenerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts the server on the port (0 picks a free one). */
    public static ShortenerServer start(int port) throws IOException {
        return new ShortenerServer(port);
    }

    /** The root that replaces https://www.googleapis.com in the app's requests. */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShortenerServer server = start(Integer.parseInt(args[0]));
        System.out.println("URL shortener stand-in at " + server.root());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String token = token(exchange.getRequestHeaders().getFirst("Authorization"));
        try {
            if (path.equals(PATH) && method.equals("POST")) {
                String longUrl = new JSONObject(read(exchange.getRequestBody())).getString("longUrl");
                reply(exchange, 200, shorten(longUrl, token));
            } else if (path.equals(PATH) && method.equals("GET")) {
                String shortUrl = query(exchange, "shortUrl");
                JSONObject entry = shortUrl == null ? null : expand(shortUrl);
                if (entry == null)
                    reply(exchange, 404, error(404, "Not Found"));
                else
                    reply(exchange, 200, entry);
            } else if (path.equals(PATH + "/history") && method.equals("GET")) {
                if (token == null)
                    reply(exchange, 401, error(401, "Login Required"));
                else
                    reply(exchange, 200, history(token));
            } else {
                reply(exchange, 404, error(404, "Not Found"));
            }
        } catch (JSONException e) {
            reply(exchange, 400, error(400, "Bad Request"));
        }
    }

    private synchronized JSONObject shorten(String longUrl, String token) throws JSONException {
        String code = codeByLong.get(longUrl);
        if (code == null) {
            // Codes are the link count written in base 62 with the digits 0-9, a-z, A-Z, so the
            // first link gets "1" and the 62nd gets "10". This makes them short and sequential,
            // not the kind of codes the real service issued.
            code = encode(longByCode.size() + 1);
            codeByLong.put(longUrl, code);
            longByCode.put(code, longUrl);
        }
        if (token != null) {
            LinkedList<String> codes = codesByToken.computeIfAbsent(token, t -> new LinkedList<>());
            codes.remove(code);
            codes.addFirst(code);
        }
        return new JSONObject().put("kind", "urlshortener#url").put("id", SHORT_ROOT + code)
                .put("longUrl", longUrl);
    }

    /** The short link, with or without http://, or its code alone. */
    private synchronized JSONObject expand(String shortUrl) throws JSONException {
        String code = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
        String longUrl = longByCode.get(code);
        if (longUrl == null)
            return null;
        return new JSONObject().put("kind", "urlshortener#url").put("id", SHORT_ROOT + code)
                .put("longUrl", longUrl).put("status", "OK");
    }

    private synchronized JSONObject history(String token) throws JSONException {
        JSONArray items = new JSONArray();
        // The whole history comes back at once, newest first, with no paging token, unlike the
        // real API. A token that never shortened anything gets an empty list, not an error.
        for (String code : codesByToken.getOrDefault(token, new LinkedList<>()))
            items.put(expand(code));
        return new JSONObject().put("kind", "urlshortener#urlHistory")
                .put("totalItems", items.length()).put("items", items);
    }

    private static String encode(int number) {
        StringBuilder code = new StringBuilder();
        for (; number > 0; number /= DIGITS.length())
            code.insert(0, DIGITS.charAt(number % DIGITS.length()));
        return code.toString();
    }

    /** "GoogleLogin auth=TOKEN" (or a bare token) gives TOKEN. */
    private static String token(String authorization) {
        if (authorization == null || authorization.isEmpty())
            return null;
        int at = authorization.indexOf("auth=");
        return at < 0 ? authorization : authorization.substring(at + "auth=".length());
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
