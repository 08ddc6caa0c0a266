package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the woke REST API (the campus news/talk server the app reaches through
 * data/woke/WokeRetrofitFactory, BuildConfig.WOKE_API_ENDPOINT): its paths are under api/, as
 * data/woke/remote/*.java declare them; the update files are under client/android/ (onRoot).
 * Areas (WokeAuth, WokeUpdate, ...) add the endpoints.
 */
public final class WokeServer extends StubServer {

    /** Token lifetime in seconds, for expire_at. */
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    /** The push events kept for a user who is away (keep). */
    private static final List<String> KEPT = Arrays.asList("woke-forbidden", "woke-notice", "woke-help-reply");

    /** User id to the kept push events, by type. */
    private final Map<Integer, Map<String, List<Object>>> away = new ConcurrentHashMap<>();

    WokeServer(Accounts accounts) {
        super(accounts, "api/");
    }

    /** The score block (entity.woke.UserScore). */
    public static Map<String, Object> scoreJson(Accounts.Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("level", a.level);
        m.put("score", a.score);
        m.put("scores_get", a.scoresGet);
        m.put("scores_used", a.scoresUsed);
        return m;
    }

    /**
     * The score not got from help posts: a user card's currentScore + scores_get - scores_used then
     * reads as 我的信息's score - scores_used.
     */
    static int currentScore(Accounts.Account a) {
        return a.score - a.scoresGet;
    }

    /**
     * Keeps a ban notice, a notice or a reply to the user's help post that the push server could
     * not deliver, the user not being connected: the user's next login answer hands it, once.
     */
    void keep(int userId, String type, Object entity) {
        if (KEPT.contains(type)) {
            away.computeIfAbsent(userId, id -> new ConcurrentHashMap<>())
                    .computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(entity);
        }
    }

    /** The login answer: the token, its message with what was kept for the user (keep). */
    public Map<String, Object> loginJson(Accounts.Account a) {
        Map<String, Object> m = tokenJson(a);
        Map<String, List<Object>> kept = away.remove(a.id);
        if (kept != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> message = (Map<String, Object>) m.get("message");
            message.put("woke_help_reply", kept.getOrDefault("woke-help-reply", new ArrayList<>()).size());
            message.put("woke_forbidden", kept.getOrDefault("woke-forbidden", new ArrayList<>()));
            message.put("woke_notification", kept.getOrDefault("woke-notice", new ArrayList<>()));
        }
        return m;
    }

    @Override
    void reset() {
        super.reset();
        away.clear();
    }

    /**
     * The user's token as the app reads it (entity.woke.auth.Token), with the unread "message"
     * (entity.woke.UnreadPushMessage) the areas fill.
     */
    public Map<String, Object> tokenJson(Accounts.Account a) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("woke_help_reply", 0);
        message.put("woke_reply", 0);
        message.put("woke_news", new ArrayList<>());
        message.put("woke_notification", new ArrayList<>());
        message.put("woke_forbidden", new ArrayList<>());
        fillLoginMessage(a, message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", tokenFor(a));
        m.put("expire_at", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        m.put("id", a.id);
        m.put("name", a.name);
        m.put("nickname", a.nickName);
        m.put("email", a.email);
        m.put("mobile", a.phone);
        m.put("sex", a.sex);
        m.put("photo", a.wokePhoto);
        m.put("sign", a.sign);
        m.put("stuNo", a.salaryNo);
        m.put("message", message);
        m.put("forbidden_time", a.forbiddenTime);
        m.put("scores_get", a.scoresGet);
        m.put("scores_used", a.scoresUsed);
        m.put("score", a.score);
        m.put("is_sign_in", a.signedInToday);
        m.put("currentScore", currentScore(a));
        m.put("current_info", scoreJson(a));
        m.put("is_receive_hot_news", a.receiveHotNews);
        m.put("is_optimize_preference", a.optimizePreference);
        return m;
    }
}
