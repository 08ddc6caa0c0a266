package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static stubserver.Req.integer;
import static stubserver.Req.number;
import static stubserver.Req.object;
import static stubserver.Req.string;

/**
 * Stands in for the categories of the woke REST API (data/woke/remote/CategoryRepository):
 * categories (entity.woke.Category), their super categories ("labels", entity.woke.SuperCategory)
 * and the categories each user has chosen, with a push switch per choice. A category of kind 1 is
 * an information type (a feed tab and a module of the woke home), kind 0 a tag; state 1 is a
 * category the servers made, state 0 a temporary one a user made. Posts (WokeNews) name their
 * categories by id.
 *
 * Admin API (plain Java, for tests and the start):
 * <pre>
 *   Cat category(String name, int kind)              an active category (state 1)
 *   Cat category(String name, int kind, String desc)  the same with its description
 *   Cat temporaryCategory(String name, int kind)      a user-made one (state 0)
 *   Label label(String name, Cat... tags)             a super category grouping tags
 *   void choose(Account user, Cat... cats)            the user's chosen categories, push on
 *   Cat find(int id) / Cat byName(String name)        look up
 *   List&lt;Cat&gt; chosen(Account user)                    what the user has chosen now
 *   boolean pushOn(Account user, Cat cat)             the push switch of a chosen category
 * </pre>
 * Endpoints: GET user-category/list, GET category/list (kind, state, name, each optional),
 * GET label/list, POST category/create, POST user-category/modify-category.
 */
public final class WokeCategories implements Area {

    /** One category. Tests read the fields; use_num counts the posts filed under it. */
    public static final class Cat {
        public final int id;
        public final String name;
        public final int kind;
        public final int state;
        public volatile String desc = "";
        public volatile int showNickname = 1;
        public volatile int useNum;

        Cat(int id, String name, int kind, int state) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.state = state;
        }
    }

    /** One super category and its tags. */
    public static final class Label {
        public final int id;
        public final String name;
        public final List<Cat> tags;

        Label(int id, String name, List<Cat> tags) {
            this.id = id;
            this.name = name;
            this.tags = tags;
        }
    }

    private final List<Cat> cats = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /** User id to chosen category id to push switch (1 on, 0 off), in the order chosen. */
    private final Map<Integer, Map<Integer, Integer>> choices = new ConcurrentHashMap<>();
    private int nextId = 1;
    private int nextLabelId = 1;

    public WokeCategories(WokeServer server) {
        // Every active category and the temporary ones the user chose, each with the user's
        // selected (1/0) and is_push.
        server.on("GET", "user-category/list", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                Map<Integer, Integer> mine = choicesOf(user);
                for (Cat c : cats) {
                    if (c.state == 1 || mine.containsKey(c.id)) list.add(json(c, mine));
                }
            }
            req.json(list);
        });
        // Query kind, state and name (a part of the name), each only when given and not empty.
        server.on("GET", "category/list", req -> {
            Accounts.Account user = req.requireUser();
            Integer kind = number(req.query("kind"));
            Integer state = number(req.query("state"));
            String name = req.query("name");
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                Map<Integer, Integer> mine = choicesOf(user);
                for (Cat c : cats) {
                    if (kind != null && c.kind != kind) continue;
                    if (state != null && c.state != state) continue;
                    if (name != null && !name.isEmpty() && !c.name.contains(name)) continue;
                    list.add(json(c, mine));
                }
            }
            req.json(list);
        });
        // The super categories, each with its tags as "categoryList".
        server.on("GET", "label/list", req -> {
            Accounts.Account user = req.requireUser();
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                Map<Integer, Integer> mine = choicesOf(user);
                for (Label l : labels) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", l.id);
                    m.put("name", l.name);
                    m.put("selected", 0);
                    List<Map<String, Object>> tags = new ArrayList<>();
                    for (Cat c : l.tags) tags.add(json(c, mine));
                    m.put("categoryList", tags);
                    list.add(m);
                }
            }
            req.json(list);
        });
        // JSON Category {kind, name, is_show_nickname}: a new temporary category; the name must be
        // new. Refusals are [{field, message}] with 422.
        server.on("POST", "category/create", req -> {
            req.requireUser();
            JsonObject body = object(req.json());
            String name = string(body, "name");
            if (name == null || name.trim().isEmpty()) {
                throw new Req.Halt(422, Req.fieldError("name", "分类名称不可为空"));
            }
            Cat c;
            synchronized (this) {
                if (byName(name.trim()) != null) {
                    throw new Req.Halt(422, Req.fieldError("name", "分类名称已存在"));
                }
                c = add(name.trim(), integer(body, "kind", 1), 0);
                c.showNickname = integer(body, "is_show_nickname", 1);
            }
            req.json(json(c, null));
        });
        // JSON CategoryPost {is_receive_hot_news, is_optimize_preference, category_list:
        // [{category_id, is_push}]}: replaces the user's choices and keeps the two switches.
        server.on("POST", "user-category/modify-category", req -> {
            Accounts.Account user = req.requireUser();
            JsonObject body = object(req.json());
            JsonElement listElement = body.get("category_list");
            if (listElement == null || !listElement.isJsonArray() || listElement.getAsJsonArray().size() == 0) {
                throw new Req.Halt(422, Req.fieldError("category_list", "请至少选择一项分类"));
            }
            Map<Integer, Integer> chosen = new LinkedHashMap<>();
            synchronized (this) {
                for (JsonElement e : listElement.getAsJsonArray()) {
                    JsonObject o = object(e);
                    int id = integer(o, "category_id", 0);
                    if (find(id) == null) {
                        throw new Req.Halt(422, Req.fieldError("category_list", "分类不存在"));
                    }
                    chosen.put(id, integer(o, "is_push", 0));
                }
                choices.put(user.id, chosen);
            }
            user.receiveHotNews = integer(body, "is_receive_hot_news", user.receiveHotNews);
            user.optimizePreference = integer(body, "is_optimize_preference", user.optimizePreference);
            req.text(200, "保存成功");
        });
    }

    // ---------------------------------------------------------------- admin

    /** Admin: an active category (state 1) of that kind: 1 an information type, 0 a tag. */
    public Cat category(String name, int kind) {
        return category(name, kind, "");
    }

    /** Admin: an active category with its description (HTML, shown on the preferences screen). */
    public synchronized Cat category(String name, int kind, String desc) {
        Cat c = add(name, kind, 1);
        c.desc = desc;
        return c;
    }

    /** Admin: a temporary category (state 0), as a user makes one. */
    public synchronized Cat temporaryCategory(String name, int kind) {
        return add(name, kind, 0);
    }

    /** Admin: a super category grouping those tags. */
    public synchronized Label label(String name, Cat... tags) {
        List<Cat> list = new ArrayList<>();
        for (Cat c : tags) list.add(c);
        Label l = new Label(nextLabelId++, name, list);
        labels.add(l);
        return l;
    }

    /** Admin: the user's chosen categories (replacing earlier ones), each with push on. */
    public synchronized void choose(Accounts.Account user, Cat... chosen) {
        Map<Integer, Integer> m = new LinkedHashMap<>();
        for (Cat c : chosen) m.put(c.id, 1);
        choices.put(user.id, m);
    }

    public synchronized Cat find(int id) {
        for (Cat c : cats) {
            if (c.id == id) return c;
        }
        return null;
    }

    public synchronized Cat byName(String name) {
        for (Cat c : cats) {
            if (c.name.equals(name)) return c;
        }
        return null;
    }

    /** The categories the user has chosen, in the order chosen. */
    public synchronized List<Cat> chosen(Accounts.Account user) {
        List<Cat> list = new ArrayList<>();
        for (Integer id : choicesOf(user).keySet()) list.add(find(id));
        return list;
    }

    /** Whether push is on for that chosen category. */
    public synchronized boolean pushOn(Accounts.Account user, Cat cat) {
        Integer push = choicesOf(user).get(cat.id);
        return push != null && push == 1;
    }

    @Override
    public synchronized void reset() {
        cats.clear();
        labels.clear();
        choices.clear();
        nextId = 1;
        nextLabelId = 1;
    }

    // ---------------------------------------------------------------- shapes

    /** The category as the app reads it; selected and is_push are the user's (mine may be null). */
    static Map<String, Object> json(Cat c, Map<Integer, Integer> mine) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("selected", mine != null && mine.containsKey(c.id) ? 1 : 0);
        m.put("desc", c.desc);
        m.put("kind", c.kind);
        m.put("state", c.state);
        m.put("use_num", c.useNum);
        m.put("is_show_nickname", c.showNickname);
        m.put("is_push", mine != null && mine.containsKey(c.id) ? mine.get(c.id) : 0);
        return m;
    }

    private Cat add(String name, int kind, int state) {
        Cat c = new Cat(nextId++, name, kind, state);
        cats.add(c);
        return c;
    }

    private Map<Integer, Integer> choicesOf(Accounts.Account user) {
        Map<Integer, Integer> m = choices.get(user.id);
        return m == null ? new LinkedHashMap<>() : m;
    }
}
