package stubserver;

import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the profile endpoints of the woke REST API (data/woke/remote/UserRepository): the
 * score (users/get-current-info/{id}), the one-time reward for a completed profile
 * (users/modify-base-score/{id}) and changing the avatar, signature or nickname (PUT users/{id}).
 * The avatar is served under api/avatars/.
 */
public final class WokeProfile implements Area {

    /** Points given once for a profile with nickname, sex, email and signature. */
    public static final int REWARD = 10;

    private static final String AVATARS = "avatars/";

    private final WokeServer server;
    private final Blobs avatars = new Blobs();
    private final Set<Integer> rewarded = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public WokeProfile(WokeServer server) {
        this.server = server;
        // The score block (entity.woke.UserScore) of any user.
        server.on("GET", "users/get-current-info/{id}", req -> {
            req.requireUser();
            req.json(WokeServer.scoreJson(account(req)));
        });
        // The points just given, or 0 when the profile is incomplete or was rewarded before.
        server.on("GET", "users/modify-base-score/{id}", req -> {
            Accounts.Account a = own(req);
            if (empty(a.nickName) || empty(a.sex) || empty(a.email) || empty(a.sign) || !rewarded.add(a.id)) {
                req.json(0);
                return;
            }
            a.score += REWARD;
            a.scoresGet += REWARD;
            req.json(REWARD);
        });
        // Form base64_photo, sign or nickname; answers the user's token (entity.woke.auth.Token).
        server.on("PUT", "users/{id}", req -> {
            Accounts.Account a = own(req);
            String photo = req.form("base64_photo");
            String sign = req.form("sign");
            String nickname = req.form("nickname");
            if (photo != null) {
                byte[] data;
                try {
                    data = Base64.getMimeDecoder().decode(photo);
                } catch (IllegalArgumentException e) {
                    throw new Req.Halt(422, Req.fieldError("base64_photo", "图片格式不正确"));
                }
                if (data.length == 0) throw new Req.Halt(422, Req.fieldError("base64_photo", "图片不能为空"));
                boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
                String path = AVATARS + a.id + "_" + nextId.getAndIncrement() + (png ? ".png" : ".jpg");
                avatars.put(path, data, png ? "image/png" : "image/jpeg");
                a.wokePhoto = path;
            }
            if (sign != null) {
                if (sign.trim().isEmpty()) throw new Req.Halt(422, Req.fieldError("sign", "签名不能为空"));
                a.sign = sign;
            }
            if (nickname != null) {
                if (nickname.trim().isEmpty()) throw new Req.Halt(422, Req.fieldError("nickname", "昵称不能为空"));
                a.nickName = nickname;
            }
            req.json(server.tokenJson(a));
        });
        server.on("GET", AVATARS + "{name}", req -> {
            Blobs.Blob b = avatars.get(AVATARS + req.path("name"));
            if (b == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "No such photo."));
            req.bytes(200, b.contentType, b.data);
        });
    }

    /** Admin: the user's woke avatar (Account.wokePhoto), or null. */
    public Blobs.Blob avatar(Accounts.Account a) {
        return a.wokePhoto.isEmpty() ? null : avatars.get(a.wokePhoto);
    }

    /** Admin: gives the user that woke avatar (JPEG or PNG bytes), as PUT users/{id} does. */
    public void photo(Accounts.Account a, byte[] data) {
        boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        String path = AVATARS + a.id + "_" + nextId.getAndIncrement() + (png ? ".png" : ".jpg");
        avatars.put(path, data, png ? "image/png" : "image/jpeg");
        a.wokePhoto = path;
    }

    /** Admin: whether the user got the reward for a completed profile. */
    public boolean rewarded(int userId) {
        return rewarded.contains(userId);
    }

    @Override
    public void reset() {
        avatars.clear();
        rewarded.clear();
        nextId.set(1);
    }

    private Accounts.Account account(Req req) {
        Accounts.Account a = server.accounts().byId(req.pathInt("id"));
        if (a == null) throw new Req.Halt(404, Req.problem(404, "Not Found", "No such user."));
        return a;
    }

    /** The signed-in user, who must be the {id} of the path. */
    private Accounts.Account own(Req req) {
        Accounts.Account a = req.requireUser();
        if (a.id != req.pathInt("id")) {
            throw new Req.Halt(403, Req.problem(403, "Forbidden", "You are not allowed to perform this action."));
        }
        return a;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
