package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in plumbing, no outside counterpart: the request router of the stub servers. It maps a
 * method and a path pattern to a handler. A pattern is a path without the leading slash whose
 * segments are literal, {name} (one segment, read with Req.path) or a last {*name} (the rest of
 * the path). When several patterns match, the one with the most literal segments wins.
 */
public final class Router implements HttpHandler {

    /** One endpoint: reads the request from req and answers through it. */
    public interface Handler {
        void handle(Req req) throws Exception;
    }

    /** Bearer token to user, as the server that owns the router knows it; null if unknown. */
    public interface Users {
        Accounts.Account byToken(String token);
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.isEmpty() ? new String[0] : pattern.split("/");
            this.handler = handler;
            int n = 0;
            for (String p : parts) {
                if (!p.startsWith("{")) n++;
            }
            this.literals = n;
        }

        /** The path parameters if the path matches, else null. */
        Map<String, String> match(String[] path) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{*")) {
                    if (i >= path.length) return null;
                    params.put(p.substring(2, p.length() - 1), String.join("/", Arrays.copyOfRange(path, i, path.length)));
                    return params;
                }
                if (i >= path.length) return null;
                if (p.startsWith("{")) {
                    params.put(p.substring(1, p.length() - 1), path[i]);
                } else if (!p.equals(path[i])) {
                    return null;
                }
            }
            return parts.length == path.length ? params : null;
        }
    }

    private static final AtomicInteger inFlight = new AtomicInteger();
    private static volatile long lastAnswer;

    /** True when no server of this JVM has a request open and none answered in the last ms. */
    public static boolean quietFor(long ms) {
        return inFlight.get() == 0 && System.currentTimeMillis() - lastAnswer > ms;
    }

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Users users;

    public Router(Users users) {
        this.users = users;
    }

    /** Adds an endpoint, e.g. on("POST", "v1/user/login", req -> ...). */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    @Override
    public void handle(HttpExchange exchange) {
        inFlight.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        while (path.startsWith("/")) path = path.substring(1);
        String[] segments = path.isEmpty() ? new String[0] : path.split("/");
        Route best = null;
        Map<String, String> bestParams = null;
        List<String> methods = new ArrayList<>();
        for (Route r : routes) {
            Map<String, String> params = r.match(segments);
            if (params == null) continue;
            methods.add(r.method);
            if (r.method.equals(exchange.getRequestMethod()) && (best == null || r.literals > best.literals)) {
                best = r;
                bestParams = params;
            }
        }
        Req req = new Req(exchange, bestParams == null ? new HashMap<>() : bestParams, users);
        try {
            if (best == null) {
                if (methods.isEmpty()) {
                    System.err.println("stub server: no route for " + exchange.getRequestMethod() + " /" + path);
                    req.json(404, Req.problem(404, "Not Found", "Page not found."));
                } else {
                    req.json(405, Req.problem(405, "Method Not Allowed", "Method Not Allowed. This URL can only handle: " + methods));
                }
                return;
            }
            best.handler.handle(req);
            if (!req.replied()) req.text(204, "");
        } catch (Req.Halt h) {
            if (!req.replied()) req.json(h.status, h.body);
        } catch (Throwable t) {
            t.printStackTrace();
            if (!req.replied()) req.json(500, Req.problem(500, "Internal Server Error", String.valueOf(t)));
        } finally {
            exchange.close();
            lastAnswer = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }
}
