package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static stubserver.Req.bool;
import static stubserver.Req.decimal;
import static stubserver.Req.intOf;
import static stubserver.Req.notFound;

/**
 * Stands in for the discussion part of the cnote REST API (data/remote/DiscussionContract and
 * ppt/get-ppt-questions of PptContract's server): the questions (topics) of a course's Q&A board
 * and of its slides, their answers (comments), the votes on both, who read which question, and
 * deleting one's own. Courses, chapters, slides and members are CnoteCourses'; a video homework
 * must be on the upload server (FileServer) before it is published.
 *
 * Admin API (questions and answers by other users; tests call these):
 * <pre>
 *   Topic  ask(course, author, content)           a public question on the course's board
 *   Topic  askOnSlide(slide, author, content, x, y)   a public question on a slide (x, y in 0..100)
 *            then set its public fields for the rest: whosee (0 all, 1 only the teacher, 2 one
 *            person: askToId, askTo), anonymous, videoUrl (a file of the course on FileServer)
 *   void   putImage(topic, png)                   the question's picture, served at imageUrl
 *   Answer answer(topic, author, content)          an answer
 *   void   vote(topic or answer, user, value)      1 up, -1 down (answers only), 0 takes it back
 *   void   delete(topic)                          removes it with its answers (author or teacher)
 *   find:  topic(id), topics(), answers(topic), answer(id), isRead(topic, user), upCount(topic),
 *          image(topic)
 * </pre>
 * Who sees a question: its author, the course's teacher, every member when whosee is 0, and the
 * one asked when whosee is 2. A question is unread for a user who may see it, did not write it and
 * has not opened its answers; CnoteCourses counts these as the course's unread_topic_count.
 * Refusals answer {"name", "message", "code", "status"}, whose message the screens show.
 */
public final class CnoteDiscussion implements Area {

    /** Paths of the question pictures on the cnote server (AskQuestion.getImageurl). */
    static final String IMAGES = "uploads/topics/";

    public static final class Topic {
        public final int id;
        public final CnoteCourses.Course course;
        public final int authorId;
        public volatile String author;
        /** 3 the course's teacher, 1 a student. */
        public volatile int authorRole;
        public volatile int whosee;
        public volatile int askToId;
        public volatile String askTo = "";
        public volatile boolean anonymous;
        public volatile String content;
        /** The slide's chapter, null on the board. */
        public volatile CnoteCourses.Chapter chapter;
        /** The slide's id (Ppt_Item._id), "" on the board. */
        public volatile String pptPageId = "";
        public volatile double posX;
        public volatile double posY;
        /** Path of the picture under the cnote server, "" for none. */
        public volatile String imageUrl = "";
        /** Name of the video homework on the upload server, "" for none. */
        public volatile String videoUrl = "";
        public final long pubdate = System.currentTimeMillis();
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        final Set<Integer> readers = new LinkedHashSet<>();

        Topic(int id, CnoteCourses.Course course, Accounts.Account author, int authorRole, String content) {
            this.id = id;
            this.course = course;
            this.authorId = author.id;
            this.author = author.realName;
            this.authorRole = authorRole;
            this.content = content;
        }
    }

    public static final class Answer {
        public final int id;
        public final Topic topic;
        public final int authorId;
        public volatile String author;
        public volatile int authorRole;
        public volatile boolean anonymous;
        public volatile String content;
        /** Withdrawn by its author: it stays, its text replaced. */
        public volatile boolean withdrawn;
        public final long pubdate = System.currentTimeMillis();
        final Map<Integer, Integer> votes = new LinkedHashMap<>();

        Answer(int id, Topic topic, Accounts.Account author, int authorRole, String content) {
            this.id = id;
            this.topic = topic;
            this.authorId = author.id;
            this.author = author.realName;
            this.authorRole = authorRole;
            this.content = content;
        }
    }

    static final String WITHDRAWN = "[内容已删除]";

    private final CnoteServer server;
    private final CnoteCourses courses;
    private final FileServer files;
    private final List<Topic> topics = new ArrayList<>();
    private final List<Answer> answers = new ArrayList<>();
    private final Blobs images = new Blobs();
    private int nextTopic = 1;
    private int nextAnswer = 1;

    public CnoteDiscussion(CnoteServer server, CnoteCourses courses, FileServer files) {
        this.server = server;
        this.courses = courses;
        this.files = files;
        courses.onUnreadTopics(this::unreadCount);
        // Query chapter (the app sends the course id, 0 for every course) and type (always 1).
        server.on("GET", "discussion-android/ask-by-chapter", req -> {
            Accounts.Account user = req.requireUser();
            int course = intQuery(req, "chapter");
            req.json(ids(user, t -> t.course.id == course));
        });
        server.on("GET", "discussion-android/my-ask", req -> {
            Accounts.Account user = req.requireUser();
            int course = intQuery(req, "chapter");
            req.json(ids(user, t -> t.authorId == user.id && (course == 0 || t.course.id == course)));
        });
        server.on("GET", "discussion-android/ask-me", req -> {
            Accounts.Account user = req.requireUser();
            int course = intQuery(req, "chapter");
            req.json(ids(user, t -> t.whosee == 2 && t.askToId == user.id && (course == 0 || t.course.id == course)));
        });
        // Form ids: course ids, comma separated.
        server.on("POST", "discussion-android/ask-by-courseid", req -> {
            Accounts.Account user = req.requireUser();
            Set<Integer> ids = idSet(req.form("ids"));
            req.json(ids(user, t -> ids.contains(t.course.id)));
        });
        // Form ids: question ids, comma separated; answers the questions in that order.
        server.on("POST", "discussion-android/without-comments", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (int id : idSet(req.form("ids"))) {
                    Topic t = topic(id);
                    if (t != null && canSee(t, user)) list.add(topicJson(t, user));
                }
            }
            req.json(list);
        });
        server.on("GET", "ppt/get-ppt-questions", req -> {
            Accounts.Account user = req.requireUser();
            String page = req.query("ppt_page_id");
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Topic t : topics) {
                    if (t.pptPageId.equals(page) && canSee(t, user)) list.add(topicJson(t, user));
                }
            }
            req.json(list);
        });
        // Answers the question's answers, oldest first, and marks the question read.
        server.on("GET", "discussion-android/get-comments", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                Topic t = visibleTopic(intQuery(req, "topic_id"), user);
                t.readers.add(user.id);
                for (Answer a : answers) {
                    if (a.topic == t) list.add(answerJson(a));
                }
            }
            req.json(list);
        });
        server.on("POST", "discussion-android/new-comment", this::newComment);
        server.on("POST", "discussion-android/new-topic", this::newTopic);
        server.on("POST", "discussion-android/add-topic", this::addTopic);
        server.on("POST", "discussion-android/vote-topic", req -> {
            Accounts.Account user = req.requireUser();
            int value = voteValue(req);
            synchronized (this) {
                Topic t = visibleTopic(intQuery(req, "topic_id"), user);
                req.json(applyVote(t.votes, user, value));
            }
        });
        server.on("POST", "discussion-android/vote-comment", req -> {
            Accounts.Account user = req.requireUser();
            int value = voteValue(req);
            synchronized (this) {
                Answer a = answer(intQuery(req, "comment_id"));
                if (a == null || !canSee(a.topic, user)) throw notFound("回答不存在");
                req.json(applyVote(a.votes, user, value));
            }
        });
        server.on("POST", "discussion-android/delete-my-topic", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                Topic t = visibleTopic(intQuery(req, "topic_id"), user);
                if (t.authorId != user.id) throw forbidden("只能删除自己的提问");
                delete(t);
            }
            req.json(success());
        });
        server.on("POST", "discussion-android/delete-my-comment", req -> {
            Accounts.Account user = req.requireUser();
            synchronized (this) {
                Answer a = answer(intQuery(req, "comment_id"));
                if (a == null || !canSee(a.topic, user)) throw notFound("回答不存在");
                if (a.authorId != user.id) throw forbidden("只能撤回自己的回答");
                a.withdrawn = true;
                a.content = WITHDRAWN;
            }
            req.json(success());
        });
        server.onRoot("GET", IMAGES + "{name}", req -> {
            Blobs.Blob b = images.get(IMAGES + req.path("name"));
            if (b == null) {
                req.text(404, "Not Found");
                return;
            }
            req.bytes(200, b.contentType, b.data);
        });
    }

    // ---------------------------------------------------------------- admin

    public synchronized Topic ask(CnoteCourses.Course course, Accounts.Account author, String content) {
        Topic t = new Topic(nextTopic++, course, author, role(course, author), content);
        topics.add(t);
        return t;
    }

    public synchronized Topic askOnSlide(CnoteCourses.Slide slide, Accounts.Account author, String content, double posX, double posY) {
        CnoteCourses.Chapter chapter = courses.chapter(slide.chapterId);
        Topic t = ask(chapter.course, author, content);
        t.chapter = chapter;
        t.pptPageId = slide.id;
        t.posX = posX;
        t.posY = posY;
        return t;
    }

    public synchronized void putImage(Topic topic, byte[] png) {
        topic.imageUrl = IMAGES + topic.id + ".png";
        images.put(topic.imageUrl, png, "image/png");
    }

    public synchronized Answer answer(Topic topic, Accounts.Account author, String content) {
        Answer a = new Answer(nextAnswer++, topic, author, role(topic.course, author), content);
        answers.add(a);
        return a;
    }

    public synchronized void vote(Topic topic, Accounts.Account user, int value) {
        applyVote(topic.votes, user, 0);
        applyVote(topic.votes, user, value);
    }

    public synchronized void vote(Answer answer, Accounts.Account user, int value) {
        applyVote(answer.votes, user, 0);
        applyVote(answer.votes, user, value);
    }

    /** Removes the question with its answers and picture, as its author or the teacher does. */
    public synchronized void delete(Topic topic) {
        topics.remove(topic);
        answers.removeIf(a -> a.topic == topic);
        images.remove(topic.imageUrl);
    }

    public synchronized Topic topic(int id) {
        for (Topic t : topics) {
            if (t.id == id) return t;
        }
        return null;
    }

    public synchronized List<Topic> topics() {
        return new ArrayList<>(topics);
    }

    public synchronized Answer answer(int id) {
        for (Answer a : answers) {
            if (a.id == id) return a;
        }
        return null;
    }

    public synchronized List<Answer> answers(Topic topic) {
        List<Answer> list = new ArrayList<>();
        for (Answer a : answers) {
            if (a.topic == topic) list.add(a);
        }
        return list;
    }

    public synchronized boolean isRead(Topic topic, Accounts.Account user) {
        return topic.readers.contains(user.id);
    }

    public synchronized int upCount(Topic topic) {
        return count(topic.votes, 1);
    }

    /** The stored picture of the question, or null. */
    public synchronized Blobs.Blob image(Topic topic) {
        return images.get(topic.imageUrl);
    }

    @Override
    public synchronized void reset() {
        topics.clear();
        answers.clear();
        images.clear();
        nextTopic = 1;
        nextAnswer = 1;
        // CnoteCourses forgets its counters on reset; this area is added after it.
        courses.onUnreadTopics(this::unreadCount);
    }

    // ---------------------------------------------------------------- endpoints

    /** JSON {"comment": Comment JSON}: questionid, content, anonymous; answers the new id. */
    private void newComment(Req req) {
        Accounts.Account user = req.requireUser();
        JsonObject c = inner(req, "comment");
        String content = str(c, "content");
        if (content.trim().isEmpty()) throw new Req.Halt(422, Req.fieldError("content", "回答内容不能为空"));
        synchronized (this) {
            Topic t = visibleTopic(intOf(c, "questionid"), user);
            Answer a = answer(t, user, content);
            a.anonymous = intOf(c, "anonymous") == 1;
            req.json(a.id);
        }
    }

    /**
     * JSON {"topic": AskQuestionBase JSON}: a question on a slide (ppt_page_id, posX, posY, the
     * screenshot as Base64 PNG in imageurl); answers the new id, or -1 for an empty question.
     */
    private void newTopic(Req req) {
        Accounts.Account user = req.requireUser();
        JsonObject q = inner(req, "topic");
        String content = str(q, "content");
        if (content.trim().isEmpty()) {
            req.json(-1);
            return;
        }
        CnoteCourses.Slide slide = courses.slide(str(q, "ppt_page_id"));
        if (slide == null) throw notFound("课件页不存在");
        CnoteCourses.Chapter chapter = courses.chapter(slide.chapterId);
        if (!mayAsk(chapter.course, user)) throw forbidden("您不是该课程的成员");
        int whosee = intOf(q, "whosee");
        Accounts.Account to = askTo(chapter.course, whosee, intOf(q, "asktoid"));
        synchronized (this) {
            Topic t = askOnSlide(slide, user, content, decimal(q, "posX"), decimal(q, "posY"));
            whoSees(t, whosee, to, str(q, "askto"));
            t.anonymous = intOf(q, "anonymous") == 1;
            String image = str(q, "imageurl");
            if (!image.isEmpty()) putImage(t, Base64.getMimeDecoder().decode(image));
            req.json(t.id);
        }
    }

    /**
     * A question on the board: JSON {"topic": QuestionToPost JSON} or the multipart part "topic"
     * (a video homework, whose videourl names a file of the course on the upload server); answers
     * the new question.
     */
    private void addTopic(Req req) {
        Accounts.Account user = req.requireUser();
        JsonObject q = req.header("Content-Type") != null && req.header("Content-Type").startsWith("multipart/")
                ? new JsonParser().parse(req.form("topic")).getAsJsonObject() : inner(req, "topic");
        String content = str(q, "content");
        if (content.trim().isEmpty()) throw new Req.Halt(422, Req.fieldError("content", "提问内容不能为空"));
        CnoteCourses.Course course = courses.findCourse(intOf(q, "course_id"));
        if (!mayAsk(course, user)) throw forbidden("您不是该课程的成员");
        String video = str(q, "videourl");
        if (!video.isEmpty() && files.upload(course.id, video) == null) {
            throw new Req.Halt(422, Req.fieldError("videourl", "视频文件不存在"));
        }
        int whosee = intOf(q, "whosee");
        Accounts.Account to = askTo(course, whosee, intOf(q, "asktoid"));
        synchronized (this) {
            Topic t = ask(course, user, content);
            whoSees(t, whosee, to, str(q, "askto"));
            t.anonymous = bool(q, "is_anonymous");
            t.videoUrl = video;
            String image = str(q, "imageurl");
            if (!image.isEmpty()) putImage(t, Base64.getMimeDecoder().decode(image));
            req.json(topicJson(t, user));
        }
    }

    // ---------------------------------------------------------------- rules

    /** The one asked by a question to one person (whosee 2), who must be of the course. */
    private Accounts.Account askTo(CnoteCourses.Course course, int whosee, int askToId) {
        if (whosee != 2) return null;
        Accounts.Account to = server.accounts().byId(askToId);
        if (to == null || !mayAsk(course, to)) {
            throw new Req.Halt(422, Req.fieldError("asktoid", "提问对象不是该课程的成员"));
        }
        return to;
    }

    private static void whoSees(Topic t, int whosee, Accounts.Account to, String askTo) {
        t.whosee = whosee;
        if (to != null) {
            t.askToId = to.id;
            t.askTo = askTo.isEmpty() ? to.realName : askTo;
        }
    }

    private boolean mayAsk(CnoteCourses.Course course, Accounts.Account user) {
        return course.teacherUserId == user.id || courses.isMember(course, user);
    }

    private boolean canSee(Topic t, Accounts.Account user) {
        if (t.authorId == user.id || t.course.teacherUserId == user.id) return true;
        if (!courses.isMember(t.course, user)) return false;
        return t.whosee == 0 || (t.whosee == 2 && t.askToId == user.id);
    }

    private boolean unread(Topic t, Accounts.Account user) {
        return t.authorId != user.id && !t.readers.contains(user.id);
    }

    private synchronized int unreadCount(CnoteCourses.Course course, Accounts.Account user) {
        int n = 0;
        for (Topic t : topics) {
            if (t.course == course && canSee(t, user) && unread(t, user)) n++;
        }
        return n;
    }

    private int role(CnoteCourses.Course course, Accounts.Account user) {
        return course.teacherUserId == user.id ? 3 : 1;
    }

    private Topic visibleTopic(int id, Accounts.Account user) {
        Topic t = topic(id);
        if (t == null || !canSee(t, user)) throw notFound("提问不存在或已删除");
        return t;
    }

    /**
     * A vote of value (1 up, -1 down, 0 take back): [applied, the user's vote now, value, ups,
     * downs]. A new vote over an existing one is not applied (0): the app then sends 0.
     */
    private static Integer[] applyVote(Map<Integer, Integer> votes, Accounts.Account user, int value) {
        Integer mine = votes.get(user.id);
        int applied = 1;
        if (value == 0) {
            votes.remove(user.id);
        } else if (mine != null) {
            applied = 0;
        } else {
            votes.put(user.id, value);
        }
        Integer now = votes.get(user.id);
        return new Integer[]{applied, now == null ? 0 : now, value, count(votes, 1), count(votes, -1)};
    }

    private static int count(Map<Integer, Integer> votes, int value) {
        int n = 0;
        for (int v : votes.values()) {
            if (v == value) n++;
        }
        return n;
    }

    /** The ids ([{"id"}]) of the questions the user may see that match, newest first. */
    private synchronized List<Map<String, Object>> ids(Accounts.Account user, Predicate<Topic> match) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = topics.size() - 1; i >= 0; i--) {
            Topic t = topics.get(i);
            if (match.test(t) && canSee(t, user)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", t.id);
                list.add(m);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- shapes

    /** entity/chapter/AskQuestion, as the user sees it. */
    private Map<String, Object> topicJson(Topic t, Accounts.Account user) {
        int comments = 0;
        for (Answer a : answers) {
            if (a.topic == t) comments++;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("courseid", t.course.id);
        m.put("course_name", t.course.name);
        m.put("chapter_name", t.chapter == null ? "" : t.chapter.name);
        m.put("content", t.content);
        m.put("author", t.anonymous ? "匿名" : t.author);
        m.put("authorid", t.authorId);
        m.put("author_role", t.authorRole);
        m.put("pubdate", CnoteServer.dateTime(t.pubdate));
        m.put("upcount", count(t.votes, 1));
        m.put("commentcount", comments);
        m.put("whosee", t.whosee);
        m.put("unread", unread(t, user));
        m.put("imageurl", t.imageUrl);
        m.put("video_url", t.videoUrl);
        m.put("posX", t.posX);
        m.put("posY", t.posY);
        return m;
    }

    /** entity/chapter/Comment. */
    private static Map<String, Object> answerJson(Answer a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("questionid", a.topic.id);
        m.put("content", a.content);
        m.put("author", a.anonymous ? "匿名" : a.author);
        m.put("authorid", a.authorId);
        m.put("author_role", a.authorRole);
        m.put("anonymous", a.anonymous ? 1 : 0);
        m.put("pubdate", CnoteServer.dateTime(a.pubdate));
        m.put("vote_up_count", count(a.votes, 1));
        m.put("vote_down_count", count(a.votes, -1));
        return m;
    }

    private static Map<String, Object> success() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        return m;
    }

    private static Req.Halt forbidden(String message) {
        return new Req.Halt(403, Req.problem(403, "Forbidden", message));
    }

    // ---------------------------------------------------------------- reading

    /** The JSON text held as a string under key of the JSON body, as an object. */
    private static JsonObject inner(Req req, String key) {
        JsonElement body = req.json();
        JsonElement v = body == null || !body.isJsonObject() ? null : body.getAsJsonObject().get(key);
        if (v == null || !v.isJsonPrimitive()) throw new Req.Halt(422, Req.fieldError(key, key + "不能为空"));
        return new JsonParser().parse(v.getAsString()).getAsJsonObject();
    }

    private static int voteValue(Req req) {
        JsonElement body = req.json();
        JsonElement v = body == null || !body.isJsonObject() ? null : body.getAsJsonObject().get("vote_value");
        int value = v == null ? 2 : v.getAsInt();
        if (value < -1 || value > 1) throw new Req.Halt(422, Req.fieldError("vote_value", "投票值无效"));
        return value;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static int intQuery(Req req, String name) {
        String v = req.query(name);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Req.Halt(400, Req.problem(400, "Bad Request", "缺少参数: " + name));
        }
    }

    private static Set<Integer> idSet(String ids) {
        Set<Integer> set = new LinkedHashSet<>();
        if (ids == null) return set;
        for (String s : ids.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) set.add(Integer.parseInt(s));
        }
        return set;
    }
}
