package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the cnote REST API (the class-notes server the app reaches through
 * data/RetrofitFactory, BuildConfig.API_ENDPOINT): its paths are under v1/, as
 * data/remote/*Contract.java declare them. Areas (CnoteAuth, ...) add the endpoints.
 */
public final class CnoteServer extends StubServer {

    /** Avatars by id (Account.photo). */
    public final Blobs photos = new Blobs();

    CnoteServer(Accounts accounts) {
        super(accounts, "v1/");
    }

    /** The user as the app reads it (entity.auth.User). */
    public static Map<String, Object> userJson(Accounts.Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("realName", a.realName);
        m.put("nickName", a.nickName);
        m.put("salaryNo", a.salaryNo);
        m.put("sex", a.sex);
        m.put("email", a.email);
        m.put("phone", a.phone);
        m.put("photo", a.photo);
        m.put("unitId", a.unitId);
        m.put("unitName", a.unitName);
        return m;
    }

    /** The login answer (entity.auth.Token): accessToken, user and message (course_notices). */
    public Map<String, Object> tokenJson(Accounts.Account a) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("course_notices", new ArrayList<>());
        fillLoginMessage(a, message);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accessToken", tokenFor(a));
        m.put("user", userJson(a));
        m.put("message", message);
        return m;
    }

    /** Date and time as the cnote API writes them. */
    static String dateTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    @Override
    void reset() {
        super.reset();
        photos.clear();
    }
}
