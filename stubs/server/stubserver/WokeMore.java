package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the parts of the woke REST API that the lists around the woke home need besides
 * the posts of WokeNews: today's ten hottest posts (data/woke/remote/NewsRepository
 * news/get-today-top-ten) and the count of unread replies to the user that the login answer
 * carries (entity.woke.UnreadPushMessage woke_reply, the red dot of 评论我的). Replies to a user
 * count as read once the user lists them (reply/get-my-reply with getType 0 or 2).
 *
 * Admin API (plain Java, for tests and the start):
 * <pre>
 *   int unreadReplies(Account user)   replies to the user (news and talk posts) not listed yet
 * </pre>
 * Posts, replies, likes and favourites are made with WokeNews' admin calls.
 */
public final class WokeMore implements Area {

    /** How many posts get-today-top-ten answers at most. */
    static final int TOP = 10;

    private final WokeNews news;
    /** User id to the id of the last reply to them they have listed. */
    private final Map<Integer, Integer> read = new ConcurrentHashMap<>();

    public WokeMore(WokeServer server, WokeNews news) {
        this.news = news;
        // Today's news and talk posts, the hottest (likes and replies) first, the newer first among
        // equals; deleted ones and the user's "not interested" ones never show.
        server.on("GET", "news/get-today-top-ten", req -> {
            Accounts.Account user = req.requireUser();
            LocalDate today = LocalDate.now();
            synchronized (news) {
                Set<Integer> hidden = news.notInterested(user);
                List<WokeNews.Post> list = new ArrayList<>();
                for (WokeNews.Post p : news.posts()) {
                    if (p.deleted || p.isTalking == 2 || hidden.contains(p.id)) continue;
                    if (day(p.publishTime).equals(today)) list.add(p);
                }
                list.sort(Comparator.comparingInt(this::hot).reversed().thenComparing(p -> -p.id));
                req.json(news.jsonPosts(list.subList(0, Math.min(TOP, list.size())), user));
            }
        });
        server.onLoginMessage((user, message) -> message.put("woke_reply", unreadReplies(user)));
        news.onRepliesRead(user -> read.put(user.id, lastReplyTo(user)));
    }

    // ---------------------------------------------------------------- admin

    /** Admin: the replies to the user not listed yet. */
    public int unreadReplies(Accounts.Account user) {
        int last = read.getOrDefault(user.id, 0);
        int n = 0;
        for (WokeNews.Reply r : repliesTo(user)) {
            if (r.id > last) n++;
        }
        return n;
    }

    @Override
    public void reset() {
        read.clear();
    }

    // ---------------------------------------------------------------- helpers

    /** The replies to the user under news and talk posts, as get-my-reply's getType 0 finds them. */
    private List<WokeNews.Reply> repliesTo(Accounts.Account user) {
        List<WokeNews.Reply> list = new ArrayList<>();
        synchronized (news) {
            for (WokeNews.Post p : news.posts()) {
                if (p.deleted || p.isTalking == 2) continue;
                for (WokeNews.Reply r : news.replies(p)) {
                    if (!r.deleted && r.toId == user.id && r.creator.id != user.id) list.add(r);
                }
            }
        }
        return list;
    }

    private int lastReplyTo(Accounts.Account user) {
        int last = 0;
        for (WokeNews.Reply r : repliesTo(user)) last = Math.max(last, r.id);
        return last;
    }

    private int hot(WokeNews.Post p) {
        int n = p.likes.size();
        for (WokeNews.Reply r : news.replies(p)) {
            if (!r.deleted) n++;
        }
        return n;
    }

    private static LocalDate day(long unixSeconds) {
        return Instant.ofEpochSecond(unixSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
