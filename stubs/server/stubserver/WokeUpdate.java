package stubserver;

/**
 * Stands in for the app update files of the woke server (data/remote/AppServiceContract on the
 * base client/android/ of WokeRetrofitFactory.createUpdate): apk.version, apk.note and apk.url
 * answer plain text, and apk.url names the package's download address on the same server. There
 * is no update until a test sets one; until then the three answer 404.
 */
public final class WokeUpdate implements Area {

    private static final String BASE = "client/android/";

    private final WokeServer server;
    private volatile String version;
    private volatile String note;
    private volatile byte[] apk;

    public WokeUpdate(WokeServer server) {
        this.server = server;
        server.onRoot("GET", BASE + "apk.version", req -> answer(req, version));
        server.onRoot("GET", BASE + "apk.note", req -> answer(req, note));
        server.onRoot("GET", BASE + "apk.url", req -> answer(req, version == null ? null : url()));
        server.onRoot("GET", BASE + "download/{file}", req -> {
            if (version == null || !req.path("file").equals(fileName())) {
                throw new Req.Halt(404, Req.problem(404, "Not Found", "No such file."));
            }
            req.bytes(200, Blobs.typeOf(fileName(), null), apk);
        });
    }

    /** Admin: offers an update with that version text, note and package bytes. */
    public void setUpdate(String version, String note, byte[] apk) {
        this.note = note;
        this.apk = apk;
        this.version = version;
    }

    /** Admin: the download address apk.url answers. */
    public String url() {
        return server.url() + BASE + "download/" + fileName();
    }

    @Override
    public void reset() {
        version = null;
        note = null;
        apk = null;
    }

    private String fileName() {
        return "app-" + version + ".apk";
    }

    private static void answer(Req req, String text) {
        if (text == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "No update."));
        req.text(200, text);
    }
}
