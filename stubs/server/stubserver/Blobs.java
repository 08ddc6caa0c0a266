package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in plumbing, no outside counterpart: stored files by key (a path or an id), each with its
 * bytes and content type, kept in memory.
 */
public final class Blobs {

    public static final class Blob {
        public final byte[] data;
        public final String contentType;

        public Blob(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private final Map<String, Blob> map = new ConcurrentHashMap<>();

    public void put(String key, byte[] data, String contentType) {
        map.put(key, new Blob(data, contentType));
    }

    public Blob get(String key) {
        return map.get(key);
    }

    public Blob remove(String key) {
        return map.remove(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    void clear() {
        map.clear();
    }

    /** The content type a file name's extension stands for, or fallback. */
    public static String typeOf(String name, String fallback) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return fallback == null ? "application/octet-stream" : fallback;
    }
}
