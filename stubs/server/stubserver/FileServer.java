package stubserver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the video upload/file server (BuildConfig.WOKE_UPLOAD_WORK, WOKE_DELETE_WORK,
 * WOKE_URL: PublishQuestionFragment uploads, AskQuestionFragment deletes, VideoDetailActivity and
 * AskQuestionAdapter load workUpload/upload/<courseId>/<file> and its .jpg thumbnail) and for the
 * face photo host (BuildConfig.SIGNINGLE_BASEPOINT, here under face/: ActivitySelfInfo loads
 * FaceEntity.userImage from it). Every stored file is served at its path.
 */
public final class FileServer extends StubServer {

    static final String UPLOAD = "workUpload/upload/";
    static final String FACE = "face/";

    private final Blobs files = new Blobs();
    private final AtomicLong lastName = new AtomicLong();

    FileServer(Accounts accounts) {
        super(accounts, "");
        // Multipart courseId and file; stores the file under a new short name and answers it
        // as plain text.
        onRoot("POST", "workUpload/videoUpload", req -> {
            String courseId = req.form("courseId");
            Req.Part file = req.part("file");
            if (courseId == null || courseId.isEmpty() || file == null || file.filename == null) {
                req.text(400, "缺少参数");
                return;
            }
            int dot = file.filename.lastIndexOf('.');
            String name = newName() + (dot < 0 ? ".mp4" : file.filename.substring(dot).toLowerCase());
            files.put(UPLOAD + courseId + "/" + name, file.data, Blobs.typeOf(name, file.contentType));
            req.text(200, name);
        });
        // Query url (the stored name) and courseId; removes the file and its thumbnail.
        onRoot("GET", "workUpload/videoDelete", req -> {
            String name = req.query("url");
            String dir = UPLOAD + req.query("courseId") + "/";
            if (name == null || files.remove(dir + name) == null) {
                req.text(404, "文件不存在");
                return;
            }
            int dot = name.lastIndexOf('.');
            if (dot > 0) files.remove(dir + name.substring(0, dot) + ".jpg");
            req.text(200, "success");
        });
        Router.Handler serve = req -> {
            Blobs.Blob b = files.get(req.path("path"));
            if (b == null) {
                req.text(404, "Not Found");
                return;
            }
            req.bytes(200, b.contentType, b.data);
        };
        onRoot("GET", "{*path}", serve);
        onRoot("HEAD", "{*path}", serve);
    }

    /** WOKE_URL */
    public String uploadUrl() {
        return url() + UPLOAD;
    }

    /** SIGNINGLE_BASEPOINT */
    public String faceUrl() {
        return url() + FACE;
    }

    /** Admin: stores a file at path (e.g. "workUpload/upload/3/a.jpg"); it is served there. */
    public void put(String path, byte[] data, String contentType) {
        files.put(path, data, contentType);
    }

    /** Admin: the file stored at path, or null. */
    public Blobs.Blob get(String path) {
        return files.get(path);
    }

    /** Admin: an uploaded video or thumbnail of a course, as VideoDetailActivity names it. */
    public Blobs.Blob upload(int courseId, String name) {
        return files.get(UPLOAD + courseId + "/" + name);
    }

    /** Admin: stores an upload of a course (e.g. a video's .jpg thumbnail). */
    public void putUpload(int courseId, String name, byte[] data) {
        files.put(UPLOAD + courseId + "/" + name, data, Blobs.typeOf(name, null));
    }

    /**
     * Admin: stores a face photo at userImage (the FaceEntity.UserImage path, "\" or "/"
     * separated), served at SIGNINGLE_BASEPOINT + that path.
     */
    public void putFacePhoto(String userImage, byte[] data) {
        files.put(FACE + userImage.replace('\\', '/'), data, Blobs.typeOf(userImage, null));
    }

    /** Admin: the face photo stored at userImage, or null. */
    public Blobs.Blob facePhoto(String userImage) {
        return files.get(FACE + userImage.replace('\\', '/'));
    }

    @Override
    void reset() {
        super.reset();
        files.clear();
    }

    /** Milliseconds, kept increasing, so names are unique and short (13 digits). */
    private String newName() {
        long now = System.currentTimeMillis();
        return String.valueOf(lastName.updateAndGet(last -> Math.max(last + 1, now)));
    }
}
