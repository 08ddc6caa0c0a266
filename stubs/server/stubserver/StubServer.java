package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in plumbing, no outside counterpart: one HTTP stub server on a free 127.0.0.1 port, with
 * its router, its areas and the tokens it issued to accounts. Routes added with on() are relative
 * to the server's API prefix; onRoot() takes the whole path.
 */
public class StubServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Adds to the "message" of a login answer what an area holds unread for the user. */
    public interface LoginMessage {
        void fill(Accounts.Account user, Map<String, Object> message);
    }

    protected final Accounts accounts;
    private final String prefix;
    private final Router router;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Area> areas = new CopyOnWriteArrayList<>();
    private final Map<Integer, String> tokens = new ConcurrentHashMap<>();
    private final List<LoginMessage> loginMessages = new CopyOnWriteArrayList<>();

    protected StubServer(Accounts accounts, String prefix) {
        this.accounts = accounts;
        this.prefix = prefix;
        this.router = new Router(this::byToken);
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        http.createContext("/", router);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        // The dispatcher thread takes the daemon state of the thread that starts it, so a JVM
        // that forgets stop() can still end.
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** "http://127.0.0.1:port/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The base the app's API paths are relative to, e.g. url() + "v1/". */
    public String apiUrl() {
        return url() + prefix;
    }

    /** Adds an endpoint under the API prefix, e.g. on("POST", "user/login", ...). */
    public void on(String method, String path, Router.Handler handler) {
        router.on(method, prefix + path, handler);
    }

    /** Adds an endpoint by its whole path. */
    public void onRoot(String method, String path, Router.Handler handler) {
        router.on(method, path, handler);
    }

    /** Keeps an area so reset() clears it and area() finds it; returns it. */
    public <T extends Area> T add(T area) {
        areas.add(area);
        return area;
    }

    /** The area of that class added to this server, or null. */
    public <T extends Area> T area(Class<T> type) {
        for (Area a : areas) {
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    public void onLoginMessage(LoginMessage part) {
        loginMessages.add(part);
    }

    /** Lets each area that asked (onLoginMessage) add its part to a login answer's message. */
    protected void fillLoginMessage(Accounts.Account user, Map<String, Object> message) {
        for (LoginMessage part : loginMessages) part.fill(user, message);
    }

    public Accounts accounts() {
        return accounts;
    }

    /** The token this server gave the account, issued on first use; it stays until reset. */
    public String tokenFor(Accounts.Account account) {
        return tokens.computeIfAbsent(account.id, id -> {
            byte[] b = new byte[24];
            RANDOM.nextBytes(b);
            StringBuilder s = new StringBuilder();
            for (byte x : b) s.append(String.format("%02x", x));
            return s.toString();
        });
    }

    /** The token issued to that user id, or null. */
    public String tokenOf(int userId) {
        return tokens.get(userId);
    }

    public Accounts.Account byToken(String token) {
        for (Map.Entry<Integer, String> e : tokens.entrySet()) {
            if (e.getValue().equals(token)) return accounts.byId(e.getKey());
        }
        return null;
    }

    void reset() {
        tokens.clear();
        for (Area a : areas) a.reset();
    }

    void stop() {
        http.stop(0);
        executor.shutdownNow();
    }
}
