package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the help robot's list of the cnote REST API (tulingdata/tuling-list of
 * data/remote/CourseContract): the questions and answers of one type that the robot screen
 * (ChatActivity) searches, as entity/TulingResult reads them (id, name = the question, intro,
 * type, content = the answer, createDate).
 *
 * Admin API: Entry answer(type, question, answer) adds an entry; entries() lists them.
 */
public final class CnoteRobot implements Area {

    public static final class Entry {
        public final int id;
        public final int type;
        public final String question;
        public final String answer;
        public final String createDate;

        Entry(int id, int type, String question, String answer, String createDate) {
            this.id = id;
            this.type = type;
            this.question = question;
            this.answer = answer;
            this.createDate = createDate;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public CnoteRobot(CnoteServer server) {
        // Form type; the entries of that type, oldest first.
        server.on("POST", "tulingdata/tuling-list", req -> {
            req.requireUser();
            String type = req.form("type");
            if (type == null || !type.matches("\\d+")) {
                throw new Req.Halt(400, Req.problem(400, "Bad Request", "Missing required parameters: type"));
            }
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Entry e : entries) {
                    if (e.type != Integer.parseInt(type)) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", e.id);
                    m.put("name", e.question);
                    m.put("intro", "");
                    m.put("type", e.type);
                    m.put("content", e.answer);
                    m.put("createDate", e.createDate);
                    list.add(m);
                }
            }
            req.json(list);
        });
    }

    /** Admin: adds a question and its answer to the list of that type. */
    public synchronized Entry answer(int type, String question, String answer) {
        Entry e = new Entry(entries.size() + 1, type, question, answer,
                CnoteServer.dateTime(System.currentTimeMillis()));
        entries.add(e);
        return e;
    }

    public synchronized List<Entry> entries() {
        return new ArrayList<>(entries);
    }

    @Override
    public synchronized void reset() {
        entries.clear();
    }
}
