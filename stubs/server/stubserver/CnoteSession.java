package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static stubserver.Req.intOf;

/**
 * Stands in for the class-session endpoints of the cnote REST API (data/remote/NoteContract,
 * QuizContract and the hand-up, notes, key-area and feedback calls of ActionContract): a user's
 * notes on a chapter's slides, the teacher's key areas ("hot areas") with each user's status,
 * raised hands, chapter ratings and the chapter quizzes with each user's answers. What a teacher
 * does (key areas, quizzes) is an admin call here. Chapters and slides are CnoteCourses'.
 *
 * Admin API (tests call these):
 * <pre>
 *   int  addKeyArea(chapterId, page, slideId, left, top, right, bottom, label)   a key area on a
 *          slide, in the slide image's pixels; its id
 *   int  keyAreaStatus(userId, keyAreaId)        0 none, 1 未懂, 2 理解, 3 重要
 *   List notesOf(userId, chapterId)              the saved notes: {id, user_id, chapter_id,
 *          page_num, page_id, definition}
 *   int  addQuiz(chapterId, type, content, choice...)   a question (type 1 single choice); its id
 *   List choiceIds(questionId), answerOf(userId, questionId)   the choices, A first; an answer
 *   boolean handRaised(userId, chapterId)
 *   Map  feedbackOf(userId, chapterId), int feedbackCount(chapterId)   the ratings
 * </pre>
 * Refusals answer the Yii error shapes of Req (fieldError, problem); hand-up and hand-down
 * answer true when they changed the hand, as the app expects the text "true".
 */
public final class CnoteSession implements Area {

    /** One drawn note or key area as the app reads it (model.ClassNote.Note). */
    static final class Note {
        int id;
        int user_id;
        int chapter_id;
        int page_num;
        String page_id;
        /** The shape as XML (PropertiesGraphics...). */
        String definition;
    }

    /** A teacher's key area: a Note with a label, and each user's status 1 未懂, 2 理解, 3 重要. */
    static final class KeyArea {
        final Note note = new Note();
        String label;
        final Map<Integer, Integer> status = new ConcurrentHashMap<>();
    }

    /** A quiz question with its choices and each user's chosen choice ids. */
    static final class Quiz {
        int id;
        int chapterId;
        int type;
        String content;
        final List<int[]> choices = new ArrayList<>(); // {id, seq}
        final List<String> choiceTexts = new ArrayList<>();
        final Map<Integer, List<Integer>> answers = new ConcurrentHashMap<>();
    }

    /** A user's rating of a chapter (entity.chapter.FeedBackString). */
    static final class Feedback {
        int id;
        int user_id;
        int chapter_id;
        int star;
        String content;
    }

    private final CnoteServer server;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Notes by "userId/chapterId", in the order the user saved them. */
    private final Map<String, List<Note>> notes = new ConcurrentHashMap<>();
    private final Map<Integer, KeyArea> keyAreas = new ConcurrentHashMap<>();
    private final List<Quiz> quizzes = new CopyOnWriteArrayList<>();
    private final Map<Integer, Feedback> feedbacks = new ConcurrentHashMap<>();
    /** Raised hands as "userId/chapterId". */
    private final Map<String, Long> hands = new ConcurrentHashMap<>();

    public CnoteSession(CnoteServer server) {
        this.server = server;
        server.on("GET", "notes", this::getNotes);
        server.on("POST", "action/update-notes", this::updateNotes);
        server.on("GET", "key-areas", this::getKeyAreas);
        server.on("GET", "action/change-key-area-status", this::changeKeyAreaStatus);
        server.on("GET", "key-area/my-key-areas", this::myKeyAreas);
        server.on("GET", "action/hand-up", req -> req.json(hand(req, true)));
        server.on("GET", "action/hand-down", req -> req.json(hand(req, false)));
        server.on("GET", "feedback/get-by-chapter", this::getFeedback);
        server.on("POST", "feedbacks", req -> saveFeedback(req, null));
        server.on("PUT", "feedbacks/{id}", req -> saveFeedback(req, req.pathInt("id")));
        server.on("GET", "quiz/get-quizzes", this::getQuizzes);
        server.on("POST", "quiz/submit-quiz-selections", this::submitSelections);
    }

    @Override
    public void reset() {
        notes.clear();
        keyAreas.clear();
        quizzes.clear();
        feedbacks.clear();
        hands.clear();
        nextId.set(1);
    }

    // ---------------------------------------------------------------- admin

    /**
     * Admin (the teacher): a key area on a slide, in the slide's pixels, with its label; answers
     * its id.
     */
    public int addKeyArea(int chapterId, int pageNum, String pageId, int left, int top, int right, int bottom, String label) {
        KeyArea k = new KeyArea();
        k.note.id = nextId.getAndIncrement();
        k.note.chapter_id = chapterId;
        k.note.page_num = pageNum;
        k.note.page_id = pageId;
        k.label = label;
        k.note.definition = "<PropertiesGraphicsKeyArea xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><Left>" + left + "</Left><Top>" + top
                + "</Top><Right>" + right + "</Right><Bottom>" + bottom + "</Bottom><Label>" + escape(label)
                + "</Label></PropertiesGraphicsKeyArea>";
        keyAreas.put(k.note.id, k);
        return k.note.id;
    }

    /** Admin: the status the user gave the key area, 0 for none. */
    public int keyAreaStatus(int userId, int keyAreaId) {
        Integer s = keyAreas.get(keyAreaId).status.get(userId);
        return s == null ? 0 : s;
    }

    /** Admin: the notes the user saved on the chapter: {page_num, page_id, definition} each. */
    public List<Map<String, Object>> notesOf(int userId, int chapterId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Note n : notes.getOrDefault(userId + "/" + chapterId, Collections.emptyList())) list.add(noteJson(n));
        return list;
    }

    /**
     * Admin (the teacher): a quiz question on the chapter, type 1 single choice and anything else
     * multiple choice, with its choices A, B, ...; answers its id.
     */
    public int addQuiz(int chapterId, int type, String content, String... choices) {
        Quiz q = new Quiz();
        q.id = nextId.getAndIncrement();
        q.chapterId = chapterId;
        q.type = type;
        q.content = content;
        for (int i = 0; i < choices.length; i++) {
            q.choices.add(new int[]{nextId.getAndIncrement(), i});
            q.choiceTexts.add(choices[i]);
        }
        quizzes.add(q);
        return q.id;
    }

    /** Admin: the choice ids of a question, A first. */
    public List<Integer> choiceIds(int questionId) {
        List<Integer> ids = new ArrayList<>();
        for (int[] c : quiz(questionId).choices) ids.add(c[0]);
        return ids;
    }

    /** Admin: the choice ids the user submitted for the question, or null. */
    public List<Integer> answerOf(int userId, int questionId) {
        return quiz(questionId).answers.get(userId);
    }

    /** Admin: whether the user's hand is raised in the chapter. */
    public boolean handRaised(int userId, int chapterId) {
        return hands.containsKey(userId + "/" + chapterId);
    }

    /** Admin: the user's rating of the chapter ({id, star, content}), or null. */
    public Map<String, Object> feedbackOf(int userId, int chapterId) {
        Feedback f = feedbackOfUser(userId, chapterId);
        return f == null ? null : feedbackJson(f);
    }

    /** Admin: how many ratings the chapter has. */
    public int feedbackCount(int chapterId) {
        int n = 0;
        for (Feedback f : feedbacks.values()) if (f.chapter_id == chapterId) n++;
        return n;
    }

    // ---------------------------------------------------------------- notes

    /** Query chapter_id: the user's notes on the chapter. */
    private void getNotes(Req req) {
        Accounts.Account user = req.requireUser();
        int chapterId = intQuery(req, "chapter_id");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Note n : notes.getOrDefault(user.id + "/" + chapterId, Collections.emptyList())) list.add(noteJson(n));
        req.json(list);
    }

    /**
     * Query user_id, chapter_id; form notes, the JSON list of the user's notes on the chapter. The
     * list replaces what the user had: a note with the id of one of theirs keeps it, others get a
     * new id.
     */
    private void updateNotes(Req req) {
        Accounts.Account user = req.requireUser();
        int chapterId = intQuery(req, "chapter_id");
        if (intQuery(req, "user_id") != user.id) {
            throw new Req.Halt(403, Req.problem(403, "Forbidden", "您只能保存自己的笔记"));
        }
        String json = req.form("notes");
        if (json == null || json.isEmpty()) throw new Req.Halt(422, Req.fieldError("notes", "笔记不能为空"));
        String key = user.id + "/" + chapterId;
        List<Note> old = notes.getOrDefault(key, Collections.emptyList());
        List<Note> saved = new ArrayList<>();
        for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Note n = new Note();
            n.id = intOf(o, "id");
            boolean mine = false;
            for (Note m : old) mine |= m.id == n.id;
            if (!mine) n.id = nextId.getAndIncrement();
            n.user_id = user.id;
            n.chapter_id = chapterId;
            n.page_num = intOf(o, "page_num");
            n.page_id = o.has("page_id") && !o.get("page_id").isJsonNull() ? o.get("page_id").getAsString() : null;
            n.definition = o.has("definition") && !o.get("definition").isJsonNull() ? o.get("definition").getAsString() : "";
            if (n.definition.isEmpty()) throw new Req.Halt(422, Req.fieldError("definition", "笔记内容不能为空"));
            saved.add(n);
        }
        notes.put(key, saved);
        req.json(true);
    }

    // ---------------------------------------------------------------- key areas

    /** Query chapter_id (expand=my_status): the chapter's key areas with the user's status. */
    private void getKeyAreas(Req req) {
        Accounts.Account user = req.requireUser();
        int chapterId = intQuery(req, "chapter_id");
        List<Map<String, Object>> list = new ArrayList<>();
        for (KeyArea k : sorted()) {
            if (k.note.chapter_id != chapterId) continue;
            Map<String, Object> m = noteJson(k.note);
            Integer s = k.status.get(user.id);
            if (s != null && "my_status".equals(req.query("expand"))) {
                Map<String, Object> st = new LinkedHashMap<>();
                st.put("id", k.note.id * 1000 + user.id);
                st.put("key_area_id", k.note.id);
                st.put("user_id", user.id);
                st.put("status", s);
                m.put("my_status", st);
            }
            list.add(m);
        }
        req.json(list);
    }

    /** Query key_area_id, button_id (0 clears, 1 未懂, 2 理解, 3 重要). */
    private void changeKeyAreaStatus(Req req) {
        Accounts.Account user = req.requireUser();
        KeyArea k = keyAreas.get(intQuery(req, "key_area_id"));
        if (k == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "热区不存在"));
        int status = intQuery(req, "button_id");
        if (status < 0 || status > 3) throw new Req.Halt(422, Req.fieldError("button_id", "状态无效"));
        if (status == 0) k.status.remove(user.id);
        else k.status.put(user.id, status);
        req.json(true);
    }

    /**
     * Query course_id, status: the user's key areas of that status in the course, by chapter as
     * entity.chapter.MyHotArea reads them.
     */
    private void myKeyAreas(Req req) {
        Accounts.Account user = req.requireUser();
        int courseId = intQuery(req, "course_id");
        int status = intQuery(req, "status");
        Map<Integer, Map<String, Object>> byChapter = new LinkedHashMap<>();
        for (KeyArea k : sorted()) {
            Integer s = k.status.get(user.id);
            if (s == null || s != status) continue;
            CnoteCourses.Chapter chapter = courses().chapter(k.note.chapter_id);
            if (chapter == null || chapter.course.id != courseId) continue;
            Map<String, Object> group = byChapter.computeIfAbsent(chapter.id, id -> {
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("id", chapter.id);
                g.put("name", chapter.name);
                g.put("key_areas", new ArrayList<Map<String, Object>>());
                return g;
            });
            Map<String, Object> area = new LinkedHashMap<>();
            area.put("id", k.note.id);
            area.put("page_num", k.note.page_num);
            area.put("label", k.label);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> areas = (List<Map<String, Object>>) group.get("key_areas");
            areas.add(area);
        }
        req.json(new ArrayList<>(byChapter.values()));
    }

    // ---------------------------------------------------------------- hands

    /** Query chapter_id: raises (or lowers) the user's hand; true when that changed it. */
    private boolean hand(Req req, boolean up) {
        Accounts.Account user = req.requireUser();
        String key = user.id + "/" + intQuery(req, "chapter_id");
        if (up) return hands.put(key, System.currentTimeMillis()) == null;
        return hands.remove(key) != null;
    }

    // ---------------------------------------------------------------- feedback

    /** Query chapter_id: the user's rating of the chapter; 404 before the first one. */
    private void getFeedback(Req req) {
        Accounts.Account user = req.requireUser();
        Feedback f = feedbackOfUser(user.id, intQuery(req, "chapter_id"));
        if (f == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "尚未评价"));
        req.json(feedbackJson(f));
    }

    /** JSON body {chapter_id, star, content}: a new rating (id null) or a change to the user's own. */
    private void saveFeedback(Req req, Integer id) {
        Accounts.Account user = req.requireUser();
        JsonObject o = req.json().getAsJsonObject();
        Feedback f;
        if (id == null) {
            int chapterId = intOf(o, "chapter_id");
            if (chapterId == 0) throw new Req.Halt(422, Req.fieldError("chapter_id", "章节不能为空"));
            if (feedbackOfUser(user.id, chapterId) != null) {
                throw new Req.Halt(422, Req.fieldError("chapter_id", "您已评价过该章节"));
            }
            f = new Feedback();
            f.id = nextId.getAndIncrement();
            f.user_id = user.id;
            f.chapter_id = chapterId;
        } else {
            f = feedbacks.get(id);
            if (f == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "评价不存在"));
            if (f.user_id != user.id) throw new Req.Halt(403, Req.problem(403, "Forbidden", "只能修改自己的评价"));
        }
        int star = intOf(o, "star");
        if (star < 0 || star > 5) throw new Req.Halt(422, Req.fieldError("star", "评分无效"));
        String content = o.has("content") && !o.get("content").isJsonNull() ? o.get("content").getAsString() : null;
        if (content == null || !new JsonParser().parse(content).isJsonObject()) {
            throw new Req.Halt(422, Req.fieldError("content", "评价内容无效"));
        }
        f.star = star;
        f.content = content;
        feedbacks.put(f.id, f);
        req.json(id == null ? 201 : 200, feedbackJson(f));
    }

    // ---------------------------------------------------------------- quizzes

    /** Query chapter_id: the chapter's questions, with the user's answer in selections. */
    private void getQuizzes(Req req) {
        Accounts.Account user = req.requireUser();
        int chapterId = intQuery(req, "chapter_id");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Quiz q : quizzes) {
            if (q.chapterId != chapterId) continue;
            Map<String, Object> question = new LinkedHashMap<>();
            question.put("id", q.id);
            question.put("chapter_id", q.chapterId);
            question.put("type", q.type);
            question.put("content", q.content);
            List<Map<String, Object>> choices = new ArrayList<>();
            for (int i = 0; i < q.choices.size(); i++) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", q.choices.get(i)[0]);
                c.put("seq", q.choices.get(i)[1]);
                c.put("content", q.choiceTexts.get(i));
                choices.add(c);
            }
            List<Map<String, Object>> selections = new ArrayList<>();
            List<Integer> answer = q.answers.get(user.id);
            if (answer != null) selections.add(selectionJson(q, answer));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Question", question);
            m.put("Choices", choices);
            m.put("selections", selections);
            list.add(m);
        }
        req.json(list);
    }

    /**
     * Form selections, the JSON list of {chapter_id, quiz_question_id, quiz_choice_ids}. Each
     * question must exist, not be answered yet, and get choices of its own: one for single
     * choice, at least one otherwise. Nothing is stored unless all pass.
     */
    private void submitSelections(Req req) {
        Accounts.Account user = req.requireUser();
        String json = req.form("selections");
        if (json == null || json.isEmpty()) throw new Req.Halt(422, Req.fieldError("selections", "答案不能为空"));
        JsonArray array = new JsonParser().parse(json).getAsJsonArray();
        Map<Quiz, List<Integer>> answers = new LinkedHashMap<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            Quiz q = quizOrNull(intOf(o, "quiz_question_id"));
            if (q == null) throw new Req.Halt(422, Req.fieldError("quiz_question_id", "题目不存在"));
            if (q.answers.containsKey(user.id) || answers.containsKey(q)) {
                throw new Req.Halt(422, Req.fieldError("quiz_question_id", "该题已作答"));
            }
            List<Integer> chosen = new ArrayList<>();
            if (o.has("quiz_choice_ids")) for (JsonElement c : o.getAsJsonArray("quiz_choice_ids")) chosen.add(c.getAsInt());
            if (chosen.isEmpty() || (q.type == 1 && chosen.size() != 1)) {
                throw new Req.Halt(422, Req.fieldError("quiz_choice_ids", "选项数目不正确"));
            }
            for (int c : chosen) {
                boolean own = false;
                for (int[] choice : q.choices) own |= choice[0] == c;
                if (!own) throw new Req.Halt(422, Req.fieldError("quiz_choice_ids", "选项不属于该题"));
            }
            answers.put(q, chosen);
        }
        for (Map.Entry<Quiz, List<Integer>> a : answers.entrySet()) a.getKey().answers.put(user.id, a.getValue());
        req.json(true);
    }

    // ---------------------------------------------------------------- helpers

    private CnoteCourses courses() {
        return server.area(CnoteCourses.class);
    }

    private List<KeyArea> sorted() {
        List<KeyArea> list = new ArrayList<>(keyAreas.values());
        list.sort((a, b) -> a.note.id - b.note.id);
        return list;
    }

    private Quiz quiz(int id) {
        Quiz q = quizOrNull(id);
        if (q == null) throw new IllegalArgumentException("no quiz " + id);
        return q;
    }

    private Quiz quizOrNull(int id) {
        for (Quiz q : quizzes) if (q.id == id) return q;
        return null;
    }

    private Feedback feedbackOfUser(int userId, int chapterId) {
        for (Feedback f : feedbacks.values()) if (f.user_id == userId && f.chapter_id == chapterId) return f;
        return null;
    }

    private static Map<String, Object> noteJson(Note n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("user_id", n.user_id);
        m.put("chapter_id", n.chapter_id);
        m.put("page_num", n.page_num);
        m.put("page_id", n.page_id);
        m.put("definition", n.definition);
        return m;
    }

    private static Map<String, Object> feedbackJson(Feedback f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("chapter_id", f.chapter_id);
        m.put("star", f.star);
        m.put("content", f.content);
        return m;
    }

    private static Map<String, Object> selectionJson(Quiz q, List<Integer> answer) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("chapter_id", q.chapterId);
        s.put("quiz_question_id", q.id);
        s.put("quiz_choice_ids", answer);
        return s;
    }

    private static int intQuery(Req req, String name) {
        String v = req.query(name);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Req.Halt(400, Req.problem(400, "Bad Request", "Missing required parameters: " + name));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
