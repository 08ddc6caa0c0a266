package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the websocket push server (BuildConfig.WEBSOCKET_ENDPOINT and
 * WOKE_WEBSOCKET_ENDPOINT) that the app's push services connect to with the query of
 * data/remote/SocketContract: app (cnote or woke), type, platform, app_user_id, m_app_token. It
 * takes a client whose token is the one that app's server issued to that user, keeps the
 * connections per (app, user), answers a ping with a "pong" message, and delivers the
 * data/remote/RealtimeMessage JSON ({app, timestamp, content, type}) that send() is given.
 *
 * The stub servers' own events reach a user through event(app, userId, type, entity): an area
 * calls it when something it holds is for that user, with the entity as the app parses that type
 * (content is the entity's JSON):
 * <pre>
 *   cnote  course-notice      entity.Notice {course_name, content, sender, created_at}
 *   cnote  class-sign-in      services.MessagingService.SignRequest (entity.SignInfo fields, is_wifi,
 *                             location_info {bssids})
 *   woke   woke-news          entity.woke.News (is_talking 1 for a talk post)
 *   woke   woke-reply         entity.woke.Reply, a reply to the user (WokeNews's reply JSON)
 *   woke   woke-help-reply    entity.woke.Reply, a reply to the user's help post
 *   woke   woke-forbidden     entity.woke.ForbiddenMessage {title, punish_score, punish_time,
 *                             publish_time (s), is_talking, delete_user}
 *   woke   woke-notice        entity.woke.Inform {title, content, publish_time (s)}
 * </pre>
 * cnote's location-permission, wifi-permission and location-not-open take an empty content.
 * WokeNews sends each reply to the user it is addressed to. A user who is not connected misses
 * the event, as with a real push server; woke keeps a missed woke-forbidden, woke-notice and
 * woke-help-reply for the user's next login answer (WokeServer.keep), and the rest of the login
 * answer's unread "message" is the areas' own.
 */
public final class PushServer extends WebSocketServer {

    static final String PATH = "pushsrvws/v1";

    private final CnoteServer cnote;
    private final WokeServer woke;
    private final Map<String, Set<WebSocket>> connections = new ConcurrentHashMap<>();
    private final Map<String, Integer> pings = new ConcurrentHashMap<>();
    private final Map<String, Integer> opened = new ConcurrentHashMap<>();
    private volatile boolean answerPings = true;
    private final CountDownLatch started = new CountDownLatch(1);

    PushServer(CnoteServer cnote, WokeServer woke) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.cnote = cnote;
        this.woke = woke;
        setReuseAddr(true);
        setDaemon(true);
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("push server did not start");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** "ws://127.0.0.1:port/pushsrvws/v1" */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/" + PATH;
    }

    /**
     * Admin: sends {app, timestamp (ms), content, type} to every connection of that user in that
     * app ("cnote" or "woke"); returns how many got it.
     */
    public int send(String app, int userId, String type, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", app);
        m.put("timestamp", System.currentTimeMillis());
        m.put("content", content);
        m.put("type", type);
        String json = Req.GSON.toJson(m);
        int n = 0;
        for (WebSocket ws : sockets(app, userId)) {
            if (ws.isOpen()) {
                ws.send(json);
                n++;
            }
        }
        return n;
    }

    /**
     * The stub servers' own events: sends the entity, as JSON content, to that user in that app
     * (see the table above); returns how many connections got it, 0 when the user is not
     * connected (woke then keeps it, see above).
     */
    public int event(String app, int userId, String type, Object entity) {
        int n = send(app, userId, type, Req.GSON.toJson(entity));
        if (n == 0 && "woke".equals(app)) woke.keep(userId, type, entity);
        return n;
    }

    /** Admin: closes that user's connections in that app, as a dropped network would. */
    public void drop(String app, int userId) {
        for (WebSocket ws : sockets(app, userId)) ws.close(CloseFrame.GOING_AWAY, "dropped");
    }

    /** Admin: how many pings that user's connections in that app have sent. */
    public int pings(String app, int userId) {
        Integer n = pings.get(key(app, userId));
        return n == null ? 0 : n;
    }

    /** Admin: how many connections that user has opened in that app. */
    public int opened(String app, int userId) {
        Integer n = opened.get(key(app, userId));
        return n == null ? 0 : n;
    }

    /** Admin: whether pings get their "pong" (true at the start), false as a dead link would. */
    public void answerPings(boolean answer) {
        answerPings = answer;
    }

    /** Admin: how many open connections that user has in that app. */
    public int connected(String app, int userId) {
        int n = 0;
        for (WebSocket ws : sockets(app, userId)) {
            if (ws.isOpen()) n++;
        }
        return n;
    }

    /** Admin: waits until that user has a connection in that app; false on time-out. */
    public boolean awaitConnected(String app, int userId, long millis) throws InterruptedException {
        // Counts sleeps rather than reading the clock, which Robolectric may hold still.
        for (long waited = 0; connected(app, userId) == 0; waited += 20) {
            if (waited >= millis) return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        Map<String, String> q = query(request.getResourceDescriptor());
        StubServer server = "cnote".equals(q.get("app")) ? cnote : "woke".equals(q.get("app")) ? woke : null;
        String expected = null;
        try {
            if (server != null) expected = server.tokenOf(Integer.parseInt(q.get("app_user_id")));
        } catch (NumberFormatException e) {
            expected = null;
        }
        if (expected == null || !expected.equals(q.get("m_app_token"))) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad app, user or token");
        }
        return builder;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = query(handshake.getResourceDescriptor());
        String key = key(q.get("app"), Integer.parseInt(q.get("app_user_id")));
        conn.setAttachment(key);
        connections.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(conn);
        opened.merge(key, 1, Integer::sum);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String key = conn.getAttachment();
        if (key != null) sockets(key).remove(conn);
    }

    /** A text "ping" (or JSON with type "ping") gets {app, timestamp, content: "", type: "pong"}. */
    @Override
    public void onMessage(WebSocket conn, String message) {
        String type = message.trim();
        try {
            JsonElement e = new JsonParser().parse(message);
            if (e.isJsonObject() && e.getAsJsonObject().has("type")) type = e.getAsJsonObject().get("type").getAsString();
        } catch (RuntimeException notJson) {
            // plain text
        }
        if (!"ping".equalsIgnoreCase(type)) return;
        String key = conn.getAttachment();
        pings.merge(key, 1, Integer::sum);
        if (!answerPings) return;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", key.substring(0, key.indexOf(':')));
        m.put("timestamp", System.currentTimeMillis());
        m.put("content", "");
        m.put("type", "pong");
        conn.send(Req.GSON.toJson(m));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Closes every connection (between tests). */
    void reset() {
        for (WebSocket ws : getConnections()) ws.close(CloseFrame.GOING_AWAY, "reset");
        connections.clear();
        pings.clear();
        opened.clear();
        answerPings = true;
    }

    private Set<WebSocket> sockets(String app, int userId) {
        return sockets(key(app, userId));
    }

    private Set<WebSocket> sockets(String key) {
        Set<WebSocket> s = connections.get(key);
        return s == null ? Collections.<WebSocket>emptySet() : s;
    }

    private static String key(String app, int userId) {
        return app + ":" + userId;
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> map = new HashMap<>();
        String raw = URI.create(resource).getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            try {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }
}
