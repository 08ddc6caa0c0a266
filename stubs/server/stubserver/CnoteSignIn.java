package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the attendance part of the cnote REST API (data/SignInRepository, class-sign-in/*):
 * the sign-ins a teacher opens for a course, each for the course's current chapter and with the
 * classroom's Wi-Fi access points it accepts (none: a sign-in from anywhere), the photo sign-ins
 * of the students and their photos, and a student's history in a course.
 *
 * Admin API (what the teacher does; tests and other areas call these):
 * <pre>
 *   Request open(course, bssid...)          the teacher opens a sign-in; with BSSIDs, a photo counts
 *                                           only from a phone that saw one of them; each member is
 *                                           asked through the push server
 *   void    stop(request)                   the teacher ends it: a photo sent later is refused with
 *                                           code 4, and the app no longer finds it open
 *   SignIn  teacherSign(request, account)   the teacher marks the student as signed in (type 2)
 *   SignIn  photoSign(request, account, bytes, type, bssid)   a photo sign-in (type 1), as the app
 *                                           makes it
 *   find:   signIn(request, account), photo(photoId), history(course, account)
 * </pre>
 * Shapes: MessagingService.SignRequest (SignInfo with is_wifi and location_info.bssids),
 * SingleSignInfo (with the user's sign_in_info), StudentignInfo.TheInfo (with record_info). Times
 * are epoch milliseconds, record_info.start_time a text.
 */
public final class CnoteSignIn implements Area {

    /** sign_in_type of a sign-in with a photo, and of one the teacher made. */
    public static final int PHOTO = 1, TEACHER = 2;

    /** One sign-in the teacher opened. */
    public static final class Request {
        public final int id;
        public final CnoteCourses.Course course;
        /** The chapter taught, or null. */
        public final CnoteCourses.Chapter chapter;
        public final String teacher;
        /** Lower-case BSSIDs of the classroom's access points; empty when any place counts. */
        public final List<String> bssids;
        public final long startTime = System.currentTimeMillis();
        /** When the teacher ended it; 0 while it is open. */
        public volatile long stopTime;
        final Map<Integer, SignIn> signIns = new LinkedHashMap<>();

        Request(int id, CnoteCourses.Course course, CnoteCourses.Chapter chapter, String teacher, List<String> bssids) {
            this.id = id;
            this.course = course;
            this.chapter = chapter;
            this.teacher = teacher;
            this.bssids = bssids;
        }

        public boolean active() {
            return stopTime == 0;
        }
    }

    /** One student's sign-in for a request. */
    public static final class SignIn {
        public final int id;
        public final Request request;
        public final int userId;
        public volatile int type;
        public volatile long time;
        /** Id of the photo (photo()), "" for none. */
        public volatile String photoId = "";
        /** The access point the phone saw, without colons; "" for none. */
        public volatile String bssid = "";

        SignIn(int id, Request request, int userId) {
            this.id = id;
            this.request = request;
            this.userId = userId;
        }
    }

    private final CnoteCourses courses;
    private final List<Request> requests = new ArrayList<>();
    private final Blobs photos = new Blobs();
    private int nextId = 1;

    public CnoteSignIn(CnoteServer server, CnoteCourses courses) {
        this.courses = courses;
        // Query course_id (without it: any course of the user); the last open sign-in, or null.
        // A course the user is not in is refused as the app's Forbidden.
        server.on("GET", "class-sign-in/get-last-active-sign-in-request", req -> {
            Accounts.Account user = req.requireUser();
            String courseId = req.query("course_id");
            synchronized (this) {
                if (courseId != null) courses.requireMember(courses.findCourse(Integer.parseInt(courseId)), user);
                Request last = null;
                for (Request r : requests) {
                    if (!r.active() || !courses.isMember(r.course, user)) continue;
                    if (courseId == null || r.course.id == Integer.parseInt(courseId)) last = r;
                }
                req.json(last == null ? null : requestJson(last, user));
            }
        });
        // Query sign_in_record_id; the sign-in with the user's own record in sign_in_info.
        server.on("GET", "class-sign-in/get-sign-in-record", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                Request r = findRequest(req.query("sign_in_record_id"));
                courses.requireMember(r.course, user);
                Map<String, Object> m = requestJson(r, user);
                SignIn s = r.signIns.get(user.id);
                m.put("sign_in_info", s == null ? null : infoJson(s));
                req.json(m);
            }
        });
        server.on("POST", "class-sign-in/sign-in-with-photo", this::signInWithPhoto);
        // Query course_id; the user's sign-ins in the course, the latest first.
        server.on("GET", "class-sign-in/get-sign-in-history", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (SignIn s : history(courses.findCourse(intQuery(req, "course_id")), user)) list.add(historyJson(s));
            }
            req.json(list);
        });
        // Images are loaded by image loaders that send no token, so this one asks for none.
        server.on("GET", "class-sign-in/get-student-sign-in-photo", req -> {
            String id = req.query("photo_id");
            Blobs.Blob b = id == null ? null : photos.get(id);
            if (b == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "照片不存在"));
            req.bytes(200, b.contentType, b.data);
        });
    }

    // ---------------------------------------------------------------- admin

    /** The teacher opens a sign-in for the course's current chapter. */
    public synchronized Request open(CnoteCourses.Course course, String... bssids) {
        CnoteCourses.Chapter chapter = courses.currentChapter(course);
        List<String> allowed = new ArrayList<>();
        for (String b : bssids) allowed.add(b.toLowerCase(Locale.ROOT));
        Request r = new Request(nextId++, course, chapter, chapter != null ? chapter.teacher : course.teacher, allowed);
        requests.add(r);
        // Each member of the course is asked through the push server.
        for (Accounts.Account member : courses.members(course)) {
            StubServers.push().event("cnote", member.id, "class-sign-in", requestJson(r, member));
        }
        return r;
    }

    public synchronized void stop(Request request) {
        request.stopTime = System.currentTimeMillis();
    }

    /** The teacher marks the student as signed in; a photo sign-in stays as it is. */
    public synchronized SignIn teacherSign(Request request, Accounts.Account user) {
        SignIn s = request.signIns.get(user.id);
        if (s != null) return s;
        s = new SignIn(nextId++, request, user.id);
        s.type = TEACHER;
        s.time = System.currentTimeMillis();
        request.signIns.put(user.id, s);
        return s;
    }

    /**
     * The student's photo sign-in (bssid without colons, "" for none), as sign-in-with-photo keeps
     * it once its checks pass; a second photo replaces the first.
     */
    public synchronized SignIn photoSign(Request request, Accounts.Account user, byte[] photo, String contentType, String bssid) {
        SignIn s = request.signIns.get(user.id);
        if (s == null) {
            s = new SignIn(nextId++, request, user.id);
            request.signIns.put(user.id, s);
        }
        String photoId = "s" + s.id + "_" + nextId++;
        photos.put(photoId, photo, contentType);
        if (!s.photoId.isEmpty()) photos.remove(s.photoId);
        s.photoId = photoId;
        s.type = PHOTO;
        s.time = System.currentTimeMillis();
        s.bssid = bssid;
        return s;
    }

    public synchronized SignIn signIn(Request request, Accounts.Account user) {
        return request.signIns.get(user.id);
    }

    /** The bytes of a sign-in photo, or null. */
    public byte[] photo(String photoId) {
        Blobs.Blob b = photos.get(photoId);
        return b == null ? null : b.data;
    }

    /** The user's sign-ins in the course, the latest first. */
    public synchronized List<SignIn> history(CnoteCourses.Course course, Accounts.Account user) {
        List<SignIn> list = new ArrayList<>();
        for (Request r : requests) {
            SignIn s = r.course == course ? r.signIns.get(user.id) : null;
            if (s != null) list.add(s);
        }
        Collections.reverse(list);
        return list;
    }

    @Override
    public synchronized void reset() {
        requests.clear();
        photos.clear();
        nextId = 1;
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * Multipart sign_in_record_id, wifi_bssid (without colons; must be one the sign-in accepts when
     * it names any) and photo. A sign-in the teacher ended is refused with code 4; a second photo
     * replaces the first. Answers {success, message}.
     */
    private void signInWithPhoto(Req req) {
        Accounts.Account user = req.requireUser();
        Req.Part photo = req.part("photo");
        String bssid = req.form("wifi_bssid");
        bssid = bssid == null ? "" : bssid.toLowerCase(Locale.ROOT);
        synchronized (this) {
            Request r = findRequest(req.form("sign_in_record_id"));
            courses.requireMember(r.course, user);
            if (!r.active()) {
                Map<String, Object> m = Req.problem(403, "Forbidden", "签到已结束，请联系任课教师");
                m.put("code", 4);
                throw new Req.Halt(403, m);
            }
            if (!r.bssids.isEmpty()) {
                boolean seen = false;
                for (String b : r.bssids) seen |= b.replace(":", "").equals(bssid);
                if (!seen) throw new Req.Halt(403, Req.problem(403, "Forbidden", "当前不在签到范围"));
            }
            if (photo == null || photo.data.length == 0) throw new Req.Halt(422, Req.fieldError("photo", "请上传照片"));
            photoSign(r, user, photo.data, Blobs.typeOf(photo.filename == null ? "" : photo.filename, photo.contentType), bssid);
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("success", true);
        ok.put("message", "签到成功");
        req.json(ok);
    }

    // ---------------------------------------------------------------- shapes

    /** The sign-in as SignRequest, have_signed_in for the user (also what a push of it holds). */
    Map<String, Object> requestJson(Request r, Accounts.Account user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.id);
        m.put("chapter_id", r.chapter == null ? 0 : r.chapter.id);
        m.put("course_id", r.course.id);
        m.put("chapter_name", r.chapter == null ? null : r.chapter.name);
        m.put("start_time", r.startTime);
        m.put("course_name", r.course.name);
        m.put("teacher_name", r.teacher);
        m.put("teacher_user_id", r.course.teacherUserId);
        m.put("stop_time", r.stopTime);
        m.put("is_active", r.active());
        m.put("have_signed_in", r.signIns.containsKey(user.id));
        m.put("students_signed_in_count", r.signIns.size());
        m.put("is_wifi", r.bssids.isEmpty() ? 0 : 1);
        if (!r.bssids.isEmpty()) m.put("location_info", Collections.singletonMap("bssids", r.bssids));
        return m;
    }

    /** SignInStudent.Info */
    private static Map<String, Object> infoJson(SignIn s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("sign_in_record_id", s.request.id);
        m.put("sign_in_time", s.time);
        m.put("sign_in_location", s.bssid);
        m.put("sign_in_type", s.type);
        m.put("photo_id", s.photoId);
        m.put("course_name", s.request.course.name);
        m.put("chapter_name", s.request.chapter == null ? null : s.request.chapter.name);
        m.put("teacher_name", s.request.teacher);
        return m;
    }

    /** StudentignInfo.TheInfo */
    private static Map<String, Object> historyJson(SignIn s) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", s.request.id);
        record.put("start_time", CnoteServer.dateTime(s.request.startTime));
        record.put("chapter_name", s.request.chapter == null ? null : s.request.chapter.name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("sign_in_record_id", s.request.id);
        m.put("sign_in_time", s.time);
        m.put("sign_in_location", s.bssid);
        m.put("photo_id", s.photoId);
        m.put("sign_in_type", s.type);
        m.put("student_user_id", s.userId);
        m.put("record_info", record);
        return m;
    }

    // ---------------------------------------------------------------- lookups

    private Request findRequest(String id) {
        for (Request r : requests) {
            if (String.valueOf(r.id).equals(id)) return r;
        }
        throw new Req.Halt(404, Req.problem(404, "Not Found", "签到不存在"));
    }

    private static int intQuery(Req req, String name) {
        String v = req.query(name);
        if (v == null || !v.matches("\\d+")) throw new Req.Halt(400, Req.problem(400, "Bad Request", "缺少参数: " + name));
        return Integer.parseInt(v);
    }
}
