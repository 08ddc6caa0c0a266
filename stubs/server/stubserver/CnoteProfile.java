package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static stubserver.Req.string;

/**
 * Stands in for the profile endpoints of the cnote REST API (data/remote/ActionContract):
 * changing the nickname, sex and email (user/change-user-property), the avatar (user/upload-photo,
 * served by user/get-photo), the face photo for attendance and exams (user/upload-face-photo,
 * user/get-user-image; the file lies on the face photo host, FileServer.faceUrl) and the help
 * and advice messages (action/give-advice). Approving a face photo is the admin's.
 */
public final class CnoteProfile implements Area {

    /** One face photo: UserImage is its path on the face photo host, Status "0" pending, "1" approved. */
    public static final class Face {
        public final int id;
        public final int userId;
        public final String userImage;
        public volatile String status = "0";
        public final String uploadTime;
        public volatile String checkTime;

        Face(int id, int userId, String userImage) {
            this.id = id;
            this.userId = userId;
            this.userImage = userImage;
            this.uploadTime = CnoteServer.dateTime(System.currentTimeMillis());
        }
    }

    /** One message sent through the help and advice dialog. */
    public static final class Advice {
        public final int userId;
        public final String content;

        Advice(int userId, String content) {
            this.userId = userId;
            this.content = content;
        }
    }

    private final CnoteServer server;
    private final FileServer files;
    private final Map<Integer, Face> faces = new ConcurrentHashMap<>();
    private final List<Advice> advices = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public CnoteProfile(CnoteServer server, FileServer files) {
        this.server = server;
        this.files = files;
        server.on("POST", "user/change-user-property", this::changeProperty);
        // Multipart "file"; keeps it under a new id and answers {"photo": id}.
        server.on("POST", "user/upload-photo", req -> {
            Accounts.Account a = req.requireUser();
            Req.Part file = req.part("file");
            if (file == null || file.data.length == 0) throw new Req.Halt(422, Req.fieldError("file", "请选择图片"));
            String id = a.id + "_" + nextId.getAndIncrement();
            server.photos.put(id, file.data, Blobs.typeOf(file.filename == null ? "" : file.filename, file.contentType));
            a.photo = id;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("photo", id);
            req.json(m);
        });
        server.on("GET", "user/get-photo", req -> {
            String id = req.query("id");
            Blobs.Blob b = id == null ? null : server.photos.get(id);
            if (b == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "No such photo."));
            req.bytes(200, b.contentType, b.data);
        });
        // The user's face photo record (entity.FaceEntity), or null when there is none.
        server.on("POST", "user/get-user-image", req -> {
            Face f = faces.get(req.requireUser().id);
            req.json(f == null ? null : faceJson(f));
        });
        // Multipart "file"; a new photo waits for approval. Answers {msg, status} with status as text.
        server.on("POST", "user/upload-face-photo", req -> {
            Accounts.Account a = req.requireUser();
            Req.Part file = req.part("file");
            Face old = faces.get(a.id);
            if (old != null && old.status.equals("1")) {
                req.json(reply("照片已审核，无需重新上传", "1"));
                return;
            }
            if (file == null || file.data.length == 0) {
                req.json(reply("请选择照片", "2"));
                return;
            }
            putFace(a.id, file.data);
            req.json(reply("上传成功, 请等待审核", "0"));
        });
        // Form content; answers {success, message}.
        server.on("POST", "action/give-advice", req -> {
            Accounts.Account a = req.requireUser();
            String content = req.form("content");
            if (content == null || content.trim().isEmpty()) throw new Req.Halt(422, Req.failure("内容不能为空"));
            advices.add(new Advice(a.id, content));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("message", "感谢您的反馈");
            req.json(m);
        });
    }

    /** Admin: stores a pending face photo of the user, replacing any earlier one; returns it. */
    public Face putFace(int userId, byte[] data) {
        Face f = new Face(nextId.getAndIncrement(), userId, "faces\\" + userId + "_" + System.nanoTime() + ".jpg");
        files.putFacePhoto(f.userImage, data);
        faces.put(userId, f);
        return f;
    }

    /** Admin: approves the user's face photo. */
    public void approveFace(int userId) {
        Face f = faces.get(userId);
        if (f == null) throw new IllegalArgumentException("no face photo of user " + userId);
        f.status = "1";
        f.checkTime = CnoteServer.dateTime(System.currentTimeMillis());
    }

    /** Admin: the user's face photo record, or null. */
    public Face face(int userId) {
        return faces.get(userId);
    }

    /** Admin: the messages sent through the advice dialog, oldest first. */
    public List<Advice> advices() {
        return new ArrayList<>(advices);
    }

    @Override
    public void reset() {
        faces.clear();
        advices.clear();
        nextId.set(1);
    }

    /**
     * JSON body with any of nick_name, sex, email; all are checked before any is kept. A refusal
     * is 422 with {field: message}, as the screen reads it; the answer is the user.
     */
    private void changeProperty(Req req) {
        Accounts.Account a = req.requireUser();
        JsonElement body = req.json();
        if (body == null || !body.isJsonObject()) throw new Req.Halt(400, Req.problem(400, "Bad Request", "JSON body expected."));
        JsonObject o = body.getAsJsonObject();
        String nick = string(o, "nick_name");
        String sex = string(o, "sex");
        String email = string(o, "email");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (nick != null) {
            if (nick.trim().isEmpty()) {
                errors.put("nick_name", "昵称不能为空");
            } else if (nick.length() > 10) {
                errors.put("nick_name", "昵称不可超过十个字");
            } else {
                for (Accounts.Account other : server.accounts().all()) {
                    if (other.id != a.id && nick.equals(other.nickName)) errors.put("nick_name", "该昵称已被使用");
                }
            }
        }
        if (sex != null && !sex.equals("男") && !sex.equals("女")) errors.put("sex", "性别只能是男或女");
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", "邮箱格式不正确");
        if (!errors.isEmpty()) throw new Req.Halt(422, errors);
        if (nick != null) a.nickName = nick;
        if (sex != null) a.sex = sex;
        if (email != null) a.email = email;
        req.json(CnoteServer.userJson(a));
    }

    private static Map<String, Object> faceJson(Face f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ID", f.id);
        m.put("UserId", f.userId);
        m.put("UserImage", f.userImage);
        m.put("Status", f.status);
        m.put("UploadTime", f.uploadTime);
        m.put("CheckTime", f.checkTime);
        return m;
    }

    private static Map<String, Object> reply(String msg, String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        m.put("status", status);
        return m;
    }
}
