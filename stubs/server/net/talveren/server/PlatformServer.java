/*
 * Stand-in for the platform server: a small in-memory HTTP server for tests and the example.
 * This file: start-up from the plain configuration, OAuth 1.0 check, sign-in, images, the dialog
 * pages under /ui/ (PlatformState.page), test hooks.
 */
package net.talveren.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class PlatformServer {

    static final String CONFIG = "src/main/res/xml/gree_platform_configuration.xml";
    static final String API = "/api/rest";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<String, String[]>();
    static String consumerKey, consumerSecret, applicationId, serverUrl;
    private static HttpServer server;
    private static volatile String lastCookies;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            reset();
            int port = URI.create(serverUrl).getPort();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port < 0 ? 80 : port), 0);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "platform-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", PlatformServer::handle);
            // threads made by a daemon thread are daemons too, so the dispatcher does not hold the JVM
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public static synchronized void reset() {
        if (serverUrl == null) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(CONFIG));
                consumerKey = element(doc, "consumerKey");
                consumerSecret = element(doc, "consumerSecret");
                applicationId = element(doc, "applicationId");
                serverUrl = element(doc, "serverUrl").replaceAll("/+$", "");
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + CONFIG + ": " + e, e);
            }
        }
        TOKENS.clear();
        lastCookies = null;
        PlatformState.load();
    }

    /** Until the next reset, sign-in gives this user instead of the seed's first one. */
    public static void signInAs(String userId) {
        PlatformState.signInAs(userId);
    }

    public static void setPaymentStatus(String paymentId, String status) {
        PlatformState.setPaymentStatus(paymentId, status);
    }

    public static String lastCookies() {
        return lastCookies;
    }

    private static String element(Document doc, String name) {
        need(doc.getElementsByTagName(name).getLength() > 0, 500, "missing " + name);
        return doc.getElementsByTagName(name).item(0).getTextContent().trim();
    }

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void need(boolean ok, int status, String message) {
        if (!ok) {
            throw new HttpError(status, message);
        }
    }

    static final class Call {
        String method, userId;
        List<String> seg = new ArrayList<String>();
        Map<String, String> query;
        byte[] body;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/img/")) {
                need(method.equals("GET"), 405, "method not allowed");
                InputStream in = path.substring(5).matches("[A-Za-z0-9_-]+\\.png")
                        ? PlatformServer.class.getResourceAsStream(path.substring(1)) : null;
                need(in != null, 404, "not found");
                send(ex, 200, "image/png", readAll(in));
            } else if (path.startsWith("/ui/")) {
                need(method.equals("GET") || method.equals("POST"), 405, "method not allowed");
                List<String[]> form = parseForm(ex.getRequestURI().getRawQuery());
                if (isForm(ex)) {
                    form.addAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
                String html = PlatformState.page(path.substring(4), form);
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/oauth/access_token/?")) {
                verify(ex, body, false);
                need(method.equals("POST"), 405, "method not allowed");
                signIn(ex, body);
            } else if (path.equals(API) || path.startsWith(API + "/")) {
                lastCookies = ex.getRequestHeaders().getFirst("Cookie");
                Call c = new Call();
                c.userId = verify(ex, body, true);
                c.method = method;
                c.body = body;
                c.query = firstValues(parseForm(ex.getRequestURI().getRawQuery()));
                for (String s : path.substring(API.length()).split("/")) {
                    if (!s.isEmpty()) {
                        c.seg.add(s);
                    }
                }
                String json = PlatformState.GSON.toJson(PlatformState.route(c));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                throw new HttpError(404, "not found");
            }
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", e instanceof HttpError ? e.getMessage() : String.valueOf(e));
            send(ex, e instanceof HttpError ? ((HttpError) e).status : 500, "application/json; charset=utf-8",
                    o.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void signIn(HttpExchange ex, byte[] body) throws IOException {
        Map<String, String> form = firstValues(isForm(ex) ? parseForm(new String(body, StandardCharsets.UTF_8))
                : Collections.<String[]>emptyList());
        String grade = form.containsKey("user_grade") ? form.get("user_grade").trim() : null;
        need(grade == null || grade.matches("-?\\d{1,9}"), 400, "bad user_grade");
        String userId = PlatformState.signIn(grade == null ? null : Integer.valueOf(grade));
        String token = random("0123456789abcdef", 32);
        String secret = random("0123456789abcdef", 40);
        TOKENS.put(token, new String[] {secret, userId});
        String answer = "oauth_token=" + pct(token) + "&oauth_token_secret=" + pct(secret) + "&user_id=" + pct(userId);
        send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks the OAuth 1.0 HMAC-SHA1 signature; answers the token's user id (null when 2-legged). */
    private static String verify(HttpExchange ex, byte[] body, boolean needToken) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        need(header != null && header.regionMatches(true, 0, "OAuth ", 0, 6), 401, "invalid signature");
        List<String[]> params = new ArrayList<String[]>();
        String signature = null, key = null, token = null, method = null;
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? "" : decode(part.substring(0, eq).trim());
            String v = eq < 0 ? "" : part.substring(eq + 1).trim().replaceAll("^\"(.*)\"$", "$1");
            v = decode(v);
            if (name.equals("oauth_signature")) {
                signature = v;
            } else if (name.startsWith("oauth_")) {
                params.add(new String[] {name, v});
                key = name.equals("oauth_consumer_key") ? v : key;
                token = name.equals("oauth_token") ? v : token;
                method = name.equals("oauth_signature_method") ? v : method;
            }
        }
        String[] issued = token == null ? null : TOKENS.get(token);
        need(signature != null && consumerKey.equals(key) && "HMAC-SHA1".equals(method)
                && (token == null || issued != null) && (!needToken || issued != null), 401, "invalid signature");
        params.addAll(parseForm(ex.getRequestURI().getRawQuery()));
        if (isForm(ex)) {
            params.addAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        List<String[]> encoded = new ArrayList<String[]>();
        for (String[] p : params) {
            encoded.add(new String[] {pct(p[0]), pct(p[1])});
        }
        encoded.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder norm = new StringBuilder();
        for (String[] p : encoded) {
            norm.append(norm.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        String baseUri = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod() + "&" + pct(baseUri) + "&" + pct(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String macKey = pct(consumerSecret) + "&" + pct(issued == null ? "" : issued[0]);
        mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        need(MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8)), 401, "invalid signature");
        return issued == null ? null : issued[1];
    }

    private static boolean isForm(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("application/x-www-form-urlencoded");
    }

    private static List<String[]> parseForm(String raw) {
        List<String[]> out = new ArrayList<String[]>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                out.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1))});
            }
        }
        return out;
    }

    private static Map<String, String> firstValues(List<String[]> pairs) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String[] p : pairs) {
            map.putIfAbsent(p[0], p[1]);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new HttpError(400, "bad encoding");
        }
    }

    static String pct(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                b.append(c);
            } else {
                b.append(String.format("%%%02X", (int) c));
            }
        }
        return b.toString();
    }

    static String random(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
