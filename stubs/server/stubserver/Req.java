/*
 * Wraps one HttpExchange for a route handler. Request data is read on first use and cached in
 * fields; the body is drained from the stream once and then reused by form(), parts() and json().
 * Every answer goes through bytes(), which allows a single reply per request, sets Content-Type,
 * and sends no body when the data is empty, the status is 204 or the method is HEAD. A handler
 * refuses by throwing Halt, and the Router writes its status and body as JSON if nothing was
 * answered yet. Static helpers build the error bodies and read fields of a JSON object, mostly
 * giving a default for absent or null members, while object() and number() refuse with 400.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in plumbing, no outside counterpart: one request to a stub server and its answer. It reads
 * the path parameters, the query, a urlencoded or multipart form (with files), a JSON body and the
 * Bearer token's user, and answers JSON, text or bytes with a status and headers.
 */
public final class Req {

    /** Thrown by a handler to answer status with body as JSON (a refusal) and stop. */
    public static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final Object body;

        public Halt(int status, Object body) {
            super("HTTP " + status, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** One multipart part; filename is null for a plain field. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpExchange exchange;
    private final Map<String, String> pathParams;
    private final Router.Users users;
    private Map<String, List<String>> query;
    private byte[] body;
    private Map<String, List<String>> form;
    private Map<String, Part> parts;
    private boolean replied;

    Req(HttpExchange exchange, Map<String, String> pathParams, Router.Users users) {
        this.exchange = exchange;
        this.pathParams = pathParams;
        this.users = users;
    }

    // ---------------------------------------------------------------- reading

    public String method() {
        return exchange.getRequestMethod();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A {name} or {*name} segment of the route pattern. */
    public String path(String name) {
        return pathParams.get(name);
    }

    public int pathInt(String name) {
        return Integer.parseInt(path(name));
    }

    public String query(String name) {
        if (query == null) query = decode(exchange.getRequestURI().getRawQuery());
        List<String> v = query.get(name);
        return v == null ? null : v.get(0);
    }

    /** A field of a urlencoded or multipart form (the text of a multipart part). */
    public String form(String name) {
        String type = contentType();
        if (type.startsWith("multipart/")) {
            Part p = part(name);
            return p == null ? null : p.text();
        }
        if (form == null) form = decode(new String(body(), StandardCharsets.UTF_8));
        List<String> v = form.get(name);
        return v == null ? null : v.get(0);
    }

    /** A multipart part, file or field, or null. */
    public Part part(String name) {
        return parts().get(name);
    }

    public Map<String, Part> parts() {
        if (parts == null) parts = parseMultipart();
        return parts;
    }

    public byte[] body() {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                body = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return body;
    }

    /** The body as a JSON tree, or null when empty. */
    public JsonElement json() {
        String s = new String(body(), StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? null : new JsonParser().parse(s);
    }

    public <T> T json(Class<T> type) {
        return GSON.fromJson(new String(body(), StandardCharsets.UTF_8), type);
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        String h = header("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return h.substring(7).trim();
    }

    /** The user of the Bearer token on this server, or null. */
    public Accounts.Account user() {
        String token = bearer();
        return token == null ? null : users.byToken(token);
    }

    /** The user of the Bearer token; without one the request is refused with 401. */
    public Accounts.Account requireUser() {
        Accounts.Account user = user();
        if (user == null) {
            throw new Halt(401, problem(401, "Unauthorized", "Your request was made with invalid credentials."));
        }
        return user;
    }

    // ---------------------------------------------------------------- answering

    public Req header(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
        return this;
    }

    public void json(Object body) {
        json(200, body);
    }

    public void json(int status, Object body) {
        bytes(status, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String text) {
        bytes(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void bytes(int status, String contentType, byte[] data) {
        if (replied) throw new IllegalStateException("already answered");
        replied = true;
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            boolean empty = data.length == 0 || status == 204 || "HEAD".equals(method());
            exchange.sendResponseHeaders(status, empty ? -1 : data.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    boolean replied() {
        return replied;
    }

    // ---------------------------------------------------------------- answer shapes

    /** The error body of a refused form: [{"field": field, "message": message}]. */
    public static List<Map<String, Object>> fieldError(String field, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("field", field);
        m.put("message", message);
        return Collections.singletonList(m);
    }

    /** The error body of a refused login: [{"success": false, "message": message}]. */
    public static List<Map<String, Object>> failure(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("message", message);
        return Collections.singletonList(m);
    }

    /** The body of an HTTP error: {"name", "message", "code": 0, "status"}. */
    public static Map<String, Object> problem(int status, String name, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("message", message);
        m.put("code", 0);
        m.put("status", status);
        return m;
    }

    /** Refuses with 404 and the HTTP error body. */
    public static Halt notFound(String message) {
        return new Halt(404, problem(404, "Not Found", message));
    }

    // ---------------------------------------------------------------- reading JSON bodies

    static JsonObject object(JsonElement e) {
        if (e == null || !e.isJsonObject()) throw new Halt(400, problem(400, "Bad Request", "请求格式错误"));
        return e.getAsJsonObject();
    }

    static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String name, int fallback) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) return fallback;
        try {
            return e.getAsInt();
        } catch (RuntimeException x) {
            return fallback;
        }
    }

    /** 0 when absent or null; unlike integer, a value that is no number is not passed over. */
    static int intOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double decimal(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }

    static Integer number(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new Halt(400, problem(400, "Bad Request", "参数错误: " + s));
        }
    }

    // ---------------------------------------------------------------- parsing

    private String contentType() {
        String t = header("Content-Type");
        return t == null ? "" : t.toLowerCase();
    }

    private static Map<String, List<String>> decode(String s) {
        Map<String, List<String>> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.computeIfAbsent(URLDecoder.decode(k, "UTF-8"), x -> new ArrayList<>()).add(URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return map;
    }

    private Map<String, Part> parseMultipart() {
        Map<String, Part> map = new LinkedHashMap<>();
        String type = header("Content-Type");
        int b = type == null ? -1 : type.toLowerCase().indexOf("boundary=");
        if (b < 0) return map;
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] data = body();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next - 2);
            String name = null, filename = null, partType = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) map.put(name, new Part(name, filename, partType, content));
            pos = next;
        }
        return map;
    }

    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                String v = piece.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
