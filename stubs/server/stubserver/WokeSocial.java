package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.Req.array;
import static stubserver.Req.integer;
import static stubserver.Req.object;

/**
 * Stands in for the social part of the woke REST API (the help map, the activity map and the
 * rewards of help posts, data/woke/remote/UserRepository and ReplyRepository): the daily check-in
 * of the maps (users/sign-in) and closing a help post with its reward points given to the helpers
 * (reply/update-score). The help posts, the activities and their feeds by area (get-match-up-news
 * and get-match-down-news with longitudes and latitudes, type 3 help, 4 activities), the posts of
 * a user, the replies and the units' places the maps fall back to (unit/get-location) are
 * WokeNews's; this area reads and changes its posts and replies.
 *
 * Closing: only the creator of a help post that is still open may close it. The points given to
 * the replies of others must not exceed the reward, must be all of it when the creator is
 * satisfied and more than half of it when not. Each helper gets the points given to their reply
 * (score and scores_get), the creator pays them (score less, scores_used more), and the post keeps
 * the time it was closed (help_end_time) and whether the creator was satisfied.
 *
 * Admin API (plain Java, for tests and the start):
 * <pre>
 *   boolean signedIn(Account user)   checked in today
 * </pre>
 */
public final class WokeSocial implements Area {

    /** The points the daily check-in gives. */
    public static final int SIGN_IN_SCORE = 1;

    private final WokeNews news;
    /** User id to the last day the user checked in. */
    private final Map<Integer, LocalDate> signed = new HashMap<>();

    public WokeSocial(WokeServer server, WokeNews news) {
        this.news = news;

        // Once a day: SIGN_IN_SCORE added to the user's score; a second time the same day is refused.
        server.on("POST", "users/sign-in", req -> {
            Accounts.Account user = req.requireUser();
            LocalDate today = LocalDate.now();
            synchronized (this) {
                if (today.equals(signed.get(user.id))) {
                    throw new Req.Halt(422, Req.problem(422, "Data Validation Failed.", "今天已经签到过了"));
                }
                signed.put(user.id, today);
            }
            user.signedInToday = true;
            user.score += SIGN_IN_SCORE;
            user.scoresGet += SIGN_IN_SCORE;
            req.text(200, "签到成功");
        });
        // JSON SocialPostResult {newsId, isSatisfied 1|0, replies: [Reply {id, help_seeking_score}]}.
        server.on("POST", "reply/update-score", this::close);
    }

    // ---------------------------------------------------------------- admin

    /** Whether the user checked in today. */
    public synchronized boolean signedIn(Accounts.Account user) {
        return LocalDate.now().equals(signed.get(user.id));
    }

    @Override
    public synchronized void reset() {
        signed.clear();
    }

    // ---------------------------------------------------------------- closing a help post

    private void close(Req req) {
        Accounts.Account user = req.requireUser();
        JsonObject body = object(req.json());
        int satisfied = integer(body, "isSatisfied", -1);
        if (satisfied != 0 && satisfied != 1) throw refused("isSatisfied", "参数错误");
        synchronized (news) {
            WokeNews.Post p = news.post(integer(body, "newsId", 0));
            if (p == null || p.deleted) throw new Req.Halt(404, Req.problem(404, "Not Found", "该信息已被删除"));
            if (p.isTalking != 2) throw refused("newsId", "该信息不是求助");
            if (p.creator.id != user.id) {
                throw new Req.Halt(403, Req.problem(403, "Forbidden", "只能为自己的求助结贴"));
            }
            if (p.helpEndTime != 0) throw refused("newsId", "求助已结贴");
            Map<WokeNews.Reply, Integer> given = new LinkedHashMap<>();
            int sum = 0;
            for (JsonElement e : array(body, "replies")) {
                JsonObject r = object(e);
                WokeNews.Reply reply = news.reply(integer(r, "id", 0));
                int score = integer(r, "help_seeking_score", 0);
                if (reply == null || reply.post != p || reply.deleted) throw refused("replies", "回复不存在");
                if (reply.creator.id == user.id) throw refused("replies", "不能给自己的回复分配悬赏分");
                if (score <= 0 || given.containsKey(reply)) throw refused("replies", "悬赏分分配错误");
                given.put(reply, score);
                sum += score;
            }
            if (sum > p.helpScore) throw refused("replies", "分配积分超过悬赏积分");
            if (satisfied == 1 && sum != p.helpScore) throw refused("replies", "尚未分配全部悬赏分");
            if (satisfied == 0 && sum <= p.helpScore / 2) throw refused("replies", "请分配至少一半的悬赏分");
            for (Map.Entry<WokeNews.Reply, Integer> g : given.entrySet()) {
                g.getKey().helpSeekingScore = g.getValue();
                g.getKey().creator.score += g.getValue();
                g.getKey().creator.scoresGet += g.getValue();
            }
            user.score -= sum;
            user.scoresUsed += sum;
            p.helpEndTime = System.currentTimeMillis() / 1000;
            p.isSatisfied = satisfied;
        }
        req.text(200, "结贴成功");
    }

    private static Req.Halt refused(String field, String message) {
        return new Req.Halt(422, Req.fieldError(field, message));
    }

}
