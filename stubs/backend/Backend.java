/*
 * Stand-in for the app's backend (app-server.example, voiceapp.example, backend.example,
 * chatapp.example, chat-host.example) and for the voice provider's metrics gateway
 * (eventgw.twilio.com), which cannot be had here. JDK only, state in memory, HTTP on 80 and
 * HTTPS on 443 for every host name. Also stands in for the sign-in provider (one account per
 * distinct access token, gender set through /stub/profile) and the push service (/stub/pushes).
 * For tests: /stub/chatWait?ms= sets how long a chat request is held, /stub/fail?path= makes the
 * next call to that path answer 503, and /stub/fail?path=&drop=n closes the next n calls to it
 * with no answer, as a network failure would.
 *
 * Run: java stubs/backend/Backend.java <server keystore.p12> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final double NEAR_KM = 50;
    static final String ACCOUNT_SID = "AC" + hex(16);
    static final String APP_SID = "AP" + hex(16);
    static final byte[] SECRET = new SecureRandom().generateSeed(32);

    static class User {
        final int id;
        final String token;
        String pushToken;
        boolean hasChat;
        int callAvailability;
        Double longitude, latitude;
        int points;
        User lastParty;
        Invitation invitation;

        User(int id, String token) {
            this.id = id;
            this.token = token;
        }

        String fbId() {
            return "fb" + id;
        }

        int gender() {
            return genders.getOrDefault(token, 0);
        }
    }

    /** A chat invitation from one user to another, answered by the invitee. */
    static class Invitation {
        final User from;
        String answer;

        Invitation(User from) {
            this.from = from;
        }
    }

    static final Map<String, User> usersByToken = new HashMap<>();
    static final List<User> users = new ArrayList<>();
    static final Map<String, Integer> genders = new ConcurrentHashMap<>();
    static final Map<String, User> sessions = new ConcurrentHashMap<>();
    static final Map<String, List<String>> pushes = new HashMap<>();
    static final List<String> reports = new ArrayList<>();
    static long chatWaitMs = 20000;
    static final java.util.Set<String> failNext = ConcurrentHashMap.newKeySet();
    static final Map<String, Integer> dropNext = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("backend listening on 80 and 443");
    }

    static void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String requestBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            Integer drops = dropNext.remove(path);
            if (drops != null) {
                if (drops > 1) {
                    dropNext.put(path, drops - 1);
                }
                ex.close();
                return;
            }
            if (failNext.remove(path)) {
                status = 503;
                body = "UNAVAILABLE";
            } else if (path.equals("/v1/ClientQualityStats")) {
                body = qualityStats(ex.getRequestHeaders().getFirst("X-Twilio-Token"), requestBody);
                status = body.equals("OK") ? 200 : 401;
            } else {
                params.putAll(query(requestBody));
                body = route(ex, path, params);
                if (body == null) {
                    status = 404;
                    body = "NOT FOUND";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** All state is guarded by the class lock; a held chat request waits on it, which releases it. */
    static synchronized String route(HttpExchange ex, String path, Map<String, String> p) {
        switch (path) {
            case "/login/validate":
                return validate(ex, p.getOrDefault("access_token", ""));
            case "/stub/profile":
                genders.put(p.get("access_token"), Integer.parseInt(p.get("gender")));
                return "OK";
            case "/stub/pushes":
                List<String> queued = pushes.remove(p.get("to"));
                return "[" + (queued == null ? "" : String.join(",", queued)) + "]";
            case "/stub/chatWait":
                chatWaitMs = Long.parseLong(p.get("ms"));
                return "OK";
            case "/stub/fail":
                if (p.containsKey("drop")) {
                    dropNext.put(p.get("path"), Integer.parseInt(p.get("drop")));
                } else {
                    failNext.add(p.get("path"));
                }
                return "OK";
            case "/stub/reports":
                return "[" + String.join(",", reports) + "]";
            default:
                break;
        }
        User me = sessionUser(ex);
        if (me == null) {
            return path.equals("/home/reportChatPresence/") ? "{\"status\":\"NOT LOGGED IN\"}" : "NOT LOGGED IN";
        }
        switch (path) {
            case "/login/user_exists":
                return "{\"user_id\":" + (userById(p.get("user_id")) == null ? 0 : Integer.parseInt(p.get("user_id"))) + "}";
            case "/home/gcmToken":
                me.pushToken = p.get("token");
                return "OK";
            case "/home/toggle_chat_availability":
                me.hasChat = "1".equals(p.get("has_chat"));
                return "OK";
            case "/home/toggleAvailability/":
                me.callAvailability = "1".equals(p.get("call_availability")) ? 1 : 0;
                return String.valueOf(me.callAvailability);
            case "/home/updateLocation/":
                me.longitude = Double.valueOf(p.get("longitude"));
                me.latitude = Double.valueOf(p.get("latitude"));
                return "OK";
            case "/home/get_meta":
                return getMeta(me, p);
            case "/home/outgoingTokenIos":
                return outgoingToken(me, p);
            case "/home/outgoingTokenString":
                User callee = userById(p.get("user_id"));
                return callToken(me, callee, callee == null ? "" : String.valueOf(callee.id));
            case "/home/incomingToken/":
                return jwt("scope:client:incoming?clientName=" + me.id);
            case "/home/reportPresence/":
                return "OK";
            case "/home/chat":
                return chat(me, p);
            case "/home/reportChatPresence/":
                return me.invitation == null || me.invitation.answer != null
                        ? "{\"status\":\"NONE\"}"
                        : "{\"status\":\"OK\",\"userId\":\"" + me.invitation.from.fbId() + "\"}";
            case "/home/respondToChat":
                if (me.invitation != null && me.invitation.answer == null) {
                    me.invitation.answer = p.get("response");
                    me.invitation = null;
                    Backend.class.notifyAll();
                }
                return "OK";
            case "/home/rateUser/":
                int rating = Integer.parseInt(p.get("rating"));
                if (me.lastParty == null || rating < 1 || rating > 5) {
                    return "FAIL";
                }
                me.lastParty.points += rating;
                return "OK";
            default:
                return null;
        }
    }

    static String validate(HttpExchange ex, String accessToken) {
        if (accessToken.isEmpty()) {
            return "{\"status\":\"FAIL\"}";
        }
        User user = usersByToken.get(accessToken);
        if (user == null) {
            user = new User(users.size() + 1, accessToken);
            users.add(user);
            usersByToken.put(accessToken, user);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Domain=.example; Path=/");
        return "{\"status\":\"OK\",\"extra\":" + user.id + ",\"fb_id\":\"" + user.fbId() + "\"}";
    }

    static User sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid") && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    static User userById(String id) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** Other users near (lon, lat) that pass the filter and whose gender matches sex (0 any), nearest first. */
    static List<User> near(User me, double lon, double lat, int sex, java.util.function.Predicate<User> filter) {
        return users.stream()
                .filter(u -> u != me && u.longitude != null && filter.test(u))
                .filter(u -> sex == 0 || u.gender() == sex)
                .filter(u -> km(lat, lon, u.latitude, u.longitude) <= NEAR_KM)
                .sorted(Comparator.comparingDouble(u -> km(lat, lon, u.latitude, u.longitude)))
                .collect(Collectors.toList());
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String getMeta(User me, Map<String, String> p) {
        int online = near(me, Double.parseDouble(p.get("long")), Double.parseDouble(p.get("lat")),
                Integer.parseInt(p.get("sex")), u -> u.callAvailability == 1 || u.hasChat).size();
        return "{\"online\":\"" + online + "\",\"score\":\"" + me.points + "\"}";
    }

    static String outgoingToken(User me, Map<String, String> p) {
        List<User> recipients;
        try {
            recipients = near(me, Double.parseDouble(p.get("long")), Double.parseDouble(p.get("lat")),
                    Integer.parseInt(p.getOrDefault("sex", "0")), u -> u.callAvailability == 1);
        } catch (RuntimeException e) {
            return "{\"status\":\"FAIL\"}";
        }
        String list = recipients.stream().map(u -> "{\"user_id\":\"" + u.id + "\"}").collect(Collectors.joining(","));
        User first = recipients.isEmpty() ? null : recipients.get(0);
        return "{\"status\":\"" + (first == null ? "EMPTY" : "OK") + "\",\"token\":\""
                + callToken(me, first, first == null ? "" : String.valueOf(first.id)) + "\",\"recipients\":[" + list + "]}";
    }

    /** A token aimed at the callee; issuing it pushes {type: call} to them and pairs the two as each other's last party. */
    static String callToken(User caller, User callee, String to) {
        if (callee != null) {
            push(callee, "call");
            caller.lastParty = callee;
            callee.lastParty = caller;
        }
        return jwt("scope:client:outgoing?appSid=" + APP_SID + "&appParams=" + URLEncoder.encode("To=" + to, StandardCharsets.UTF_8));
    }

    static void push(User to, String type) {
        if (to.pushToken == null) {
            return;
        }
        pushes.computeIfAbsent(to.pushToken, k -> new ArrayList<>())
                .add("{\"from\":\"backend\",\"data\":{\"type\":\"" + type + "\"}}");
    }

    /** Invites the nearest other user who takes chats and holds the request until they answer or the wait ends. */
    static String chat(User me, Map<String, String> p) {
        List<User> candidates;
        try {
            candidates = near(me, Double.parseDouble(p.get("long")), Double.parseDouble(p.get("lat")),
                    Integer.parseInt(p.getOrDefault("sex", "0")), u -> u.hasChat);
        } catch (RuntimeException e) {
            return "{\"status\":\"FAIL\"}";
        }
        if (candidates.isEmpty()) {
            return "{\"status\":\"EMPTY\"}";
        }
        User invitee = candidates.get(0);
        Invitation invitation = new Invitation(me);
        invitee.invitation = invitation;
        push(invitee, "chat");
        long end = System.currentTimeMillis() + chatWaitMs;
        while (invitation.answer == null && System.currentTimeMillis() < end) {
            try {
                Backend.class.wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        if ("accepted".equals(invitation.answer)) {
            return "{\"status\":\"OK\",\"userId\":\"" + invitee.fbId() + "\"}";
        }
        if (invitation.answer == null) {
            if (invitee.invitation == invitation) {
                invitee.invitation = null;
            }
            return "{\"status\":\"IGNORED\"}";
        }
        return "{\"status\":\"DECLINED\"}";
    }

    /** The metrics gateway: keeps each report sent with a token. */
    static synchronized String qualityStats(String token, String report) {
        if (token == null || token.isEmpty()) {
            return "NO TOKEN";
        }
        reports.add(report);
        return "OK";
    }

    static String jwt(String scope) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"iss\":\"" + ACCOUNT_SID + "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600)
                + ",\"scope\":\"" + scope + "\"}").getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return header + "." + payload + "." + b64.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
