package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * Stands in for the course part of the cnote REST API: units and terms, courses with their join
 * rules, members and join requests, the chapters of a course, each chapter's slides (PPT items and
 * their images), the reminders to upload slides, the chapter videos and the course notices. The
 * app reaches it through data/remote/CourseContract, ChapterContract, PptContract, MessageContract
 * and the course calls of ActionContract (my-courses, join, quit, cancel, units).
 *
 * Admin API (what teachers and the server do; tests and other areas call these):
 * <pre>
 *   Unit    unit(name)                          a unit (school); listed by GET units
 *   Term    term(name)                          a term
 *   Course  course(unit, term, name, teacher)   an open course; set its public fields for the rest:
 *             ustcId, content, schedule, startWeek, endWeek, credit, teacherUserId,
 *             join (Join.OPEN, Join.REQUEST, Join.CODE), authCode (for Join.CODE),
 *             joinCode (the number of the course with the same slides: the app then sends no join)
 *   void    join(course, account)               makes the user a member (drops a pending request)
 *   void    request(course, account)            a waiting join request of the user
 *   boolean approve(course, account)            the teacher accepts a waiting request
 *   Chapter chapter(course, name, teacher)      a chapter; the last made one is the course's current
 *                                               chapter unless course.currentChapter is set
 *   List&lt;Slide&gt; addSlides(chapter, png...)       slides appended as the next pages; each image is
 *                                               served at v1/file/download-ppt-image?id=slide.id
 *   Video   addVideo(chapter, name, owner, mp4, jpg)   a chapter video, stored on the file server
 *   Reminder remind(chapter, account, anonymous) the user asks the teacher to upload slides
 *   Notice  notice(course, sender, content)     a course notice, unread for every member: it is
 *                                               pushed to those connected (PushServer), else rides
 *                                               once on the next login answer or message/get-message
 *   void    setUnreadTopics(course, account, n) the unread discussion count of a member
 *   void    onUnreadTopics(counter)             lets another area count them too (added to it)
 *   find:   course(id), courseByName(name), chapter(id), slide(id), currentChapter(course),
 *           isMember(course, account), requestOf(course, account), members(course),
 *           chapters(course), slides(chapter), reminders(chapter), notices(course)
 * </pre>
 * Shapes: the course JSON of entity/course/Course (status is the caller's: 0 not joined, 1 member,
 * 2 request waiting, 3 waiting for the code), Chapter of entity/chapter/Chapter, Ppt_Item (_id,
 * page_num, md5), ReMindState, ChapterVideo, Notice (created_at in seconds, as the app formats it).
 */
public final class CnoteCourses implements Area {

    /** How a user may join a course. */
    public enum Join { OPEN, REQUEST, CODE }

    public static final class Unit {
        public final int id;
        public final String name;

        Unit(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Term {
        public final int id;
        public final String name;

        Term(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Course {
        public final int id;
        public volatile String name;
        /** Teacher names, space separated. */
        public volatile String teacher;
        public volatile Unit unit;
        public volatile Term term;
        public volatile String ustcId;
        public volatile String content = "";
        public volatile String schedule = "";
        public volatile int startWeek = 1;
        public volatile int endWeek = 16;
        public volatile float credit = 2;
        /** The teacher's account id, 0 when the teacher has none here. */
        public volatile int teacherUserId;
        public volatile Join join = Join.OPEN;
        /** The code the teacher hands out, for Join.CODE. */
        public volatile String authCode = "";
        /** Number of the course with the same slides, "" for none. */
        public volatile String joinCode = "";
        /** The current chapter; null for the last one made. */
        public volatile Chapter currentChapter;
        final Set<Integer> members = new LinkedHashSet<>();
        /** User id to request status, 2 waiting or 3 waiting for the code. */
        final Map<Integer, Integer> requests = new LinkedHashMap<>();
        final Map<Integer, Integer> unread = new HashMap<>();

        Course(int id, String name, String teacher, Unit unit, Term term) {
            this.id = id;
            this.name = name;
            this.teacher = teacher;
            this.unit = unit;
            this.term = term;
            this.ustcId = String.format("CN%05d", id);
        }
    }

    public static final class Chapter {
        public final int id;
        public final Course course;
        public volatile String name;
        public volatile String teacher;
        final List<Slide> slides = new CopyOnWriteArrayList<>();
        final List<Video> videos = new CopyOnWriteArrayList<>();
        /** User id to reminder, in the order they came. */
        final Map<Integer, Reminder> reminders = new LinkedHashMap<>();

        Chapter(int id, Course course, String name, String teacher) {
            this.id = id;
            this.course = course;
            this.name = name;
            this.teacher = teacher;
        }
    }

    public static final class Slide {
        public final String id;
        public final int chapterId;
        public final int page;
        public final byte[] png;
        public final String md5;

        Slide(String id, int chapterId, int page, byte[] png) {
            this.id = id;
            this.chapterId = chapterId;
            this.page = page;
            this.png = png;
            this.md5 = CnoteAuth.md5(png);
        }
    }

    public static final class Reminder {
        public final int userId;
        public final int seq;
        public final boolean anonymous;

        Reminder(int userId, int seq, boolean anonymous) {
            this.userId = userId;
            this.seq = seq;
            this.anonymous = anonymous;
        }
    }

    public static final class Video {
        public final String name;
        public final String owner;
        public final long uploadDate;
        /** Paths on the file server (FileServer.get). */
        public final String videoPath;
        public final String coverPath;

        Video(String name, String owner, long uploadDate, String videoPath, String coverPath) {
            this.name = name;
            this.owner = owner;
            this.uploadDate = uploadDate;
            this.videoPath = videoPath;
            this.coverPath = coverPath;
        }
    }

    public static final class Notice {
        public final int id;
        public final Course course;
        public final String sender;
        public final String content;
        /** Unix seconds. */
        public final long createdAt;
        final Set<Integer> delivered = new LinkedHashSet<>();

        Notice(int id, Course course, String sender, String content, long createdAt) {
            this.id = id;
            this.course = course;
            this.sender = sender;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    /** Counts a member's unread discussions of a course (the Q&A area). */
    public interface UnreadTopics {
        int count(Course course, Accounts.Account user);
    }

    /** Notices a page of message/get-user-messages holds. */
    static final int NOTICES_PER_PAGE = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final CnoteServer server;
    private final FileServer files;
    private final List<Unit> units = new ArrayList<>();
    private final List<Term> terms = new ArrayList<>();
    private final List<Course> courses = new ArrayList<>();
    private final List<Chapter> chapters = new ArrayList<>();
    private final Map<String, Slide> slides = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<UnreadTopics> unreadCounters = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    public CnoteCourses(CnoteServer server, FileServer files) {
        this.server = server;
        this.files = files;
        server.on("GET", "units", req -> {
            req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Unit u : units) list.add(idName(u.id, u.name));
            }
            req.json(list);
        });
        server.on("GET", "courses", this::listCourses);
        server.on("GET", "courses/{id}", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                req.json(courseJson(findCourse(req.pathInt("id")), user, expand(req)));
            }
        });
        server.on("GET", "action/my-courses", this::myCourses);
        server.on("GET", "action/join-course", req -> join(req, false));
        server.on("GET", "action/join-course-with-auth-code", req -> join(req, true));
        server.on("GET", "action/quit-course", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                req.text(200, String.valueOf(findCourse(intQuery(req, "course_id")).members.remove(user.id)));
            }
        });
        server.on("GET", "action/cancel-join-request", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                req.text(200, String.valueOf(findCourse(intQuery(req, "course_id")).requests.remove(user.id) != null));
            }
        });
        server.on("GET", "course/get-students", req -> {
            req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (int id : findCourse(intQuery(req, "course_id")).members) {
                    Accounts.Account a = server.accounts().byId(id);
                    if (a == null) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", a.id);
                    m.put("realName", a.realName);
                    m.put("salaryNo", a.salaryNo);
                    m.put("unitName", a.unitName);
                    list.add(m);
                }
            }
            req.json(list);
        });
        server.on("GET", "chapters", this::listChapters);
        server.on("GET", "ppt/get-ppt-image-info", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                Chapter ch = memberChapter(req, user);
                for (Slide s : ch.slides) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("_id", s.id);
                    m.put("page_num", s.page);
                    m.put("md5", s.md5);
                    list.add(m);
                }
            }
            req.json(list);
        });
        // Images are loaded by image loaders that send no token, so this one asks for none.
        server.on("GET", "file/download-ppt-image", req -> {
            Slide s;
            synchronized (this) {
                s = slides.get(String.valueOf(req.query("id")));
            }
            if (s == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "文件不存在"));
            req.bytes(200, "image/png", s.png);
        });
        server.on("GET", "ppt/query-reminder-status", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                Chapter ch = memberChapter(req, user);
                req.json(reminderJson(ch, ch.reminders.get(user.id)));
            }
        });
        server.on("POST", "ppt/remind-teacher", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                Chapter ch = findChapter(chapterOf(req.form("chapter_id")));
                requireMember(ch.course, user);
                req.json(reminderJson(ch, remind(ch, user, "True".equalsIgnoreCase(req.form("anonymous")))));
            }
        });
        server.on("GET", "file/get-chapter-video-info", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Video v : memberChapter(req, user).videos) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("video_name", v.name);
                    m.put("owner_name", v.owner);
                    m.put("uploadDate", v.uploadDate);
                    m.put("cover_url", files.url() + v.coverPath);
                    m.put("video_url", files.url() + v.videoPath);
                    list.add(m);
                }
            }
            req.json(list);
        });
        server.on("GET", "message/get-message", req -> {
            Accounts.Account user = req.requireUser();
            req.json(takeUnread(user));
        });
        server.on("GET", "message/get-user-messages", req -> {
            Accounts.Account user = req.requireUser();
            String p = req.query("page");
            int page = p == null || p.isEmpty() ? 1 : Integer.parseInt(p);
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                List<Notice> mine = new ArrayList<>();
                for (Notice n : notices) {
                    if (n.course.members.contains(user.id)) mine.add(0, n);
                }
                for (int i = (page - 1) * NOTICES_PER_PAGE; i >= 0 && i < mine.size() && i < page * NOTICES_PER_PAGE; i++) {
                    list.add(noticeJson(mine.get(i)));
                }
            }
            req.json(list);
        });
        // The notices that came while the user was away ride on the login answer.
        server.onLoginMessage((user, message) -> message.put("course_notices", takeUnread(user)));
    }

    // ---------------------------------------------------------------- admin

    public synchronized Unit unit(String name) {
        Unit u = new Unit(nextId++, name);
        units.add(u);
        return u;
    }

    public synchronized Term term(String name) {
        Term t = new Term(nextId++, name);
        terms.add(t);
        return t;
    }

    /** An open course; unit or term may be null. */
    public synchronized Course course(Unit unit, Term term, String name, String teacher) {
        Course c = new Course(nextId++, name, teacher, unit, term);
        courses.add(c);
        return c;
    }

    public synchronized void join(Course course, Accounts.Account user) {
        course.requests.remove(user.id);
        course.members.add(user.id);
    }

    /** Records a waiting join request of the user, as a join of a Join.REQUEST course does. */
    public synchronized void request(Course course, Accounts.Account user) {
        if (!course.members.contains(user.id)) course.requests.put(user.id, 2);
    }

    /** The teacher accepts the user's waiting request; false if there was none. */
    public synchronized boolean approve(Course course, Accounts.Account user) {
        if (course.requests.remove(user.id) == null) return false;
        course.members.add(user.id);
        return true;
    }

    public synchronized Chapter chapter(Course course, String name, String teacher) {
        Chapter ch = new Chapter(nextId++, course, name, teacher);
        chapters.add(ch);
        return ch;
    }

    /** Appends the images as the chapter's next pages (page numbers from 1). */
    public synchronized List<Slide> addSlides(Chapter chapter, byte[]... pngs) {
        List<Slide> added = new ArrayList<>();
        for (byte[] png : pngs) {
            byte[] b = new byte[12];
            RANDOM.nextBytes(b);
            StringBuilder id = new StringBuilder();
            for (byte x : b) id.append(String.format("%02x", x));
            Slide s = new Slide(id.toString(), chapter.id, chapter.slides.size() + 1, png);
            chapter.slides.add(s);
            slides.put(s.id, s);
            added.add(s);
        }
        return added;
    }

    /** The user reminds the teacher to upload the chapter's slides (once); returns the reminder. */
    public synchronized Reminder remind(Chapter chapter, Accounts.Account user, boolean anonymous) {
        Reminder r = chapter.reminders.get(user.id);
        if (r == null) {
            r = new Reminder(user.id, chapter.reminders.size() + 1, anonymous);
            chapter.reminders.put(user.id, r);
        }
        return r;
    }

    /** A video of the chapter, stored with its cover on the file server under the course. */
    public synchronized Video addVideo(Chapter chapter, String name, String owner, byte[] mp4, byte[] jpg) {
        String base = FileServer.UPLOAD + chapter.course.id + "/chapter" + chapter.id + "_" + (chapter.videos.size() + 1);
        files.put(base + ".mp4", mp4, "video/mp4");
        files.put(base + ".jpg", jpg, "image/jpeg");
        Video v = new Video(name, owner, System.currentTimeMillis() / 1000, base + ".mp4", base + ".jpg");
        chapter.videos.add(v);
        return v;
    }

    public synchronized Notice notice(Course course, String sender, String content) {
        Notice n = new Notice(nextId++, course, sender, content, System.currentTimeMillis() / 1000);
        notices.add(n);
        // Members connected to the push server have it now, the others at their next sign-in.
        for (int id : course.members) {
            if (StubServers.push().event("cnote", id, "course-notice", noticeJson(n)) > 0) n.delivered.add(id);
        }
        return n;
    }

    public synchronized void setUnreadTopics(Course course, Accounts.Account user, int count) {
        course.unread.put(user.id, count);
    }

    public void onUnreadTopics(UnreadTopics counter) {
        unreadCounters.add(counter);
    }

    public synchronized Course course(int id) {
        for (Course c : courses) {
            if (c.id == id) return c;
        }
        return null;
    }

    public synchronized Course courseByName(String name) {
        for (Course c : courses) {
            if (c.name.equals(name)) return c;
        }
        return null;
    }

    public synchronized Chapter chapter(int id) {
        for (Chapter ch : chapters) {
            if (ch.id == id) return ch;
        }
        return null;
    }

    public synchronized Slide slide(String id) {
        return slides.get(id);
    }

    public synchronized boolean isMember(Course course, Accounts.Account user) {
        return course.members.contains(user.id);
    }

    /** The user's waiting request: 2 waiting, 3 waiting for the code, 0 none. */
    public synchronized int requestOf(Course course, Accounts.Account user) {
        Integer s = course.requests.get(user.id);
        return s == null ? 0 : s;
    }

    public synchronized List<Accounts.Account> members(Course course) {
        List<Accounts.Account> list = new ArrayList<>();
        for (int id : course.members) {
            Accounts.Account a = server.accounts().byId(id);
            if (a != null) list.add(a);
        }
        return list;
    }

    public synchronized List<Chapter> chapters(Course course) {
        List<Chapter> list = new ArrayList<>();
        for (Chapter ch : chapters) {
            if (ch.course == course) list.add(ch);
        }
        return list;
    }

    public synchronized List<Slide> slides(Chapter chapter) {
        return new ArrayList<>(chapter.slides);
    }

    public synchronized List<Reminder> reminders(Chapter chapter) {
        return new ArrayList<>(chapter.reminders.values());
    }

    public synchronized List<Notice> notices(Course course) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) {
            if (n.course == course) list.add(n);
        }
        return list;
    }

    /** The current chapter of the course: the one set, else the last made, else null. */
    public synchronized Chapter currentChapter(Course course) {
        if (course.currentChapter != null) return course.currentChapter;
        Chapter last = null;
        for (Chapter ch : chapters) {
            if (ch.course == course) last = ch;
        }
        return last;
    }

    @Override
    public synchronized void reset() {
        units.clear();
        terms.clear();
        courses.clear();
        chapters.clear();
        slides.clear();
        notices.clear();
        unreadCounters.clear();
        nextId = 1;
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * Query page, per-page, CourseSearch[unit_id|name|teacher|ustc_id] (names, teachers and
     * numbers match by part), sort=term_id,name; answers the page and the X-Pagination-* headers.
     * A page past the last is empty.
     */
    private void listCourses(Req req) {
        Accounts.Account user = req.requireUser();
        String unit = req.query("CourseSearch[unit_id]");
        String name = req.query("CourseSearch[name]");
        String teacher = req.query("CourseSearch[teacher]");
        String number = req.query("CourseSearch[ustc_id]");
        List<Map<String, Object>> page = new ArrayList<>();
        synchronized (this) {
            List<Course> found = new ArrayList<>();
            for (Course c : courses) {
                if (unit != null && !unit.isEmpty() && (c.unit == null || c.unit.id != Integer.parseInt(unit))) continue;
                if (!matches(c.name, name) || !matches(c.teacher, teacher) || !matches(c.ustcId, number)) continue;
                found.add(c);
            }
            if ("term_id,name".equals(req.query("sort"))) {
                found.sort(Comparator.<Course>comparingInt(c -> c.term == null ? 0 : c.term.id).thenComparing(c -> c.name));
            }
            page(req, found, (c, expand) -> courseJson(c, user, expand), page);
        }
        req.json(page);
    }

    /** The courses the user is in or asked to join, paged as listCourses. */
    private void myCourses(Req req) {
        Accounts.Account user = req.requireUser();
        List<Map<String, Object>> page = new ArrayList<>();
        synchronized (this) {
            List<Course> mine = new ArrayList<>();
            for (Course c : courses) {
                if (c.members.contains(user.id) || c.requests.containsKey(user.id)) mine.add(c);
            }
            page(req, mine, (c, expand) -> courseJson(c, user, expand), page);
        }
        req.json(page);
    }

    /**
     * Query page (from 1), per-page (20 by default) and expand: that page of all, each as json
     * makes it, into out, with the X-Pagination-* headers.
     */
    private static <T> void page(Req req, List<T> all, BiFunction<T, Set<String>, Map<String, Object>> json,
                                 List<Map<String, Object>> out) {
        String p = req.query("page");
        String pp = req.query("per-page");
        int page = p == null || p.isEmpty() ? 1 : Integer.parseInt(p);
        int perPage = pp == null || pp.isEmpty() ? 20 : Integer.parseInt(pp);
        Set<String> expand = expand(req);
        for (int i = (page - 1) * perPage; i >= 0 && i < all.size() && i < page * perPage; i++) {
            out.add(json.apply(all.get(i), expand));
        }
        req.header("X-Pagination-Total-Count", String.valueOf(all.size()));
        req.header("X-Pagination-Page-Count", String.valueOf((all.size() + perPage - 1) / perPage));
        req.header("X-Pagination-Current-Page", String.valueOf(page));
        req.header("X-Pagination-Per-Page", String.valueOf(perPage));
    }

    /**
     * Query course_id (and auth_code). Answers {"status": s, "course": ...}: 1 joined, 2 a request
     * is waiting for the teacher, 3 the course wants the teacher's code (or the code was wrong; the
     * request waits for the right one), 0 refused (the course shares its slides with the joinCode course, which is the one to join).
     */
    private void join(Req req, boolean withCode) {
        Accounts.Account user = req.requireUser();
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (this) {
            Course c = findCourse(intQuery(req, "course_id"));
            int status;
            if (c.members.contains(user.id)) {
                status = 1;
            } else if (c.joinCode != null && !c.joinCode.isEmpty()) {
                status = 0;
            } else if (c.join == Join.OPEN) {
                status = 1;
            } else if (c.join == Join.REQUEST) {
                status = 2;
                c.requests.put(user.id, 2);
            } else if (withCode && c.authCode.equals(req.query("auth_code"))) {
                status = 1;
            } else {
                status = 3;
                c.requests.put(user.id, 3);
            }
            if (status == 1) join(c, user);
            answer.put("status", status);
            answer.put("course", courseJson(c, user, expand(req)));
        }
        req.text(200, Req.GSON.toJson(answer));
    }

    /** Query course_id (and page, per-page); a member's chapters, with pagination headers. */
    private void listChapters(Req req) {
        Accounts.Account user = req.requireUser();
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (this) {
            Course c = findCourse(intQuery(req, "course_id"));
            requireMember(c, user);
            page(req, chapters(c), this::chapterJson, list);
        }
        req.json(list);
    }

    /** The user's undelivered notices of the courses they are in, marked delivered. */
    private synchronized List<Map<String, Object>> takeUnread(Accounts.Account user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Notice n : notices) {
            if (n.course.members.contains(user.id) && n.delivered.add(user.id)) list.add(noticeJson(n));
        }
        return list;
    }

    // ---------------------------------------------------------------- shapes

    private Map<String, Object> courseJson(Course c, Accounts.Account user, Set<String> expand) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("teacher", c.teacher);
        m.put("student_count", c.members.size());
        m.put("content", c.content);
        m.put("start_week", c.startWeek);
        m.put("end_week", c.endWeek);
        m.put("ustc_id", c.ustcId);
        m.put("schedule", c.schedule);
        Integer request = c.requests.get(user.id);
        m.put("status", c.members.contains(user.id) ? 1 : request == null ? 0 : request);
        m.put("join_code", c.joinCode);
        m.put("credit", c.credit);
        if (expand.contains("term")) m.put("term", c.term == null ? null : idName(c.term.id, c.term.name));
        if (expand.contains("unit")) m.put("unit", c.unit == null ? null : idName(c.unit.id, c.unit.name));
        if (expand.contains("unread_topic_count")) {
            Integer n = c.unread.get(user.id);
            int count = n == null ? 0 : n;
            for (UnreadTopics counter : unreadCounters) count += counter.count(c, user);
            m.put("unread_topic_count", count);
        }
        if (expand.contains("current_chapter")) {
            Chapter ch = currentChapter(c);
            if (ch != null) {
                Map<String, Object> cur = new LinkedHashMap<>();
                cur.put("id", ch.id);
                cur.put("name", ch.name);
                cur.put("teacher", ch.teacher);
                cur.put("first_image_id", ch.slides.isEmpty() ? null : ch.slides.get(0).id);
                m.put("current_chapter", cur);
            }
        }
        return m;
    }

    private Map<String, Object> chapterJson(Chapter ch, Set<String> expand) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ch.id);
        m.put("name", ch.name);
        m.put("course_id", ch.course.id);
        m.put("teacher", ch.teacher);
        m.put("ppt_count", ch.slides.size());
        m.put("video_num", ch.videos.size());
        if (expand.contains("has_ppt")) m.put("has_ppt", !ch.slides.isEmpty());
        if (expand.contains("thumbnail")) m.put("thumbnail", ch.slides.isEmpty() ? null : ch.slides.get(0).id);
        if (expand.contains("course")) m.put("course", idName(ch.course.id, ch.course.name));
        return m;
    }

    /** seq is the user's place among the reminders (0 if none), count how many reminded. */
    private static Map<String, Object> reminderJson(Chapter ch, Reminder r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("seq", r == null ? 0 : r.seq);
        m.put("count", ch.reminders.size());
        m.put("anonymous", r != null && r.anonymous);
        return m;
    }

    private static Map<String, Object> noticeJson(Notice n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("course_name", n.course.name);
        m.put("content", n.content);
        m.put("sender", n.sender);
        m.put("created_at", n.createdAt);
        return m;
    }

    private static Map<String, Object> idName(int id, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private static Set<String> expand(Req req) {
        Set<String> s = new LinkedHashSet<>();
        String e = req.query("expand");
        if (e != null) {
            for (String part : e.split(",")) s.add(part.trim());
        }
        return s;
    }

    private static boolean matches(String value, String key) {
        return key == null || key.isEmpty() || (value != null && value.contains(key));
    }

    private static int intQuery(Req req, String name) {
        String v = req.query(name);
        if (v == null || !v.matches("-?\\d+")) {
            throw new Req.Halt(400, Req.problem(400, "Bad Request", "Missing required parameters: " + name));
        }
        return Integer.parseInt(v);
    }

    private static int chapterOf(String v) {
        if (v == null || !v.matches("-?\\d+")) {
            throw new Req.Halt(400, Req.problem(400, "Bad Request", "Missing required parameters: chapter_id"));
        }
        return Integer.parseInt(v);
    }

    /** The course of that id, or the refusal Not Found; for the other cnote areas too. */
    Course findCourse(int id) {
        Course c = course(id);
        if (c == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "课程不存在"));
        return c;
    }

    private Chapter findChapter(int chapterId) {
        Chapter ch = chapter(chapterId);
        if (ch == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "章节不存在"));
        return ch;
    }

    /** The chapter of the query's chapter_id, whose course the user is in. */
    private Chapter memberChapter(Req req, Accounts.Account user) {
        Chapter ch = findChapter(intQuery(req, "chapter_id"));
        requireMember(ch.course, user);
        return ch;
    }

    /** Refuses (Forbidden) a user who is not in the course; for the other cnote areas too. */
    void requireMember(Course c, Accounts.Account user) {
        if (!isMember(c, user)) {
            throw new Req.Halt(403, Req.problem(403, "Forbidden", "您不是该课程的学生"));
        }
    }
}
