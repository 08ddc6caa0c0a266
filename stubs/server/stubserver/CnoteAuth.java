package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the account endpoints of the cnote REST API (data/remote/AuthorizationContract,
 * the user/* password, code and phone calls of data/remote/ActionContract): sign-in, SMS codes,
 * registration, password reset and change, rebinding the account to another phone. The SMS codes
 * are kept instead of sent; tests read them with lastSmsCode.
 */
public final class CnoteAuth implements Area {

    /** The shared secret of the code requests' sign, as comm/Info.SECURE_CODE holds it. */
    static final String SECURE_CODE = "YOUR_SECURE_CODE";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final CnoteServer server;
    /** The last code "sent" to each phone. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    public CnoteAuth(CnoteServer server) {
        this.server = server;
        server.on("POST", "user/login", this::login);
        server.on("GET", "user/get-code", req -> {
            sendCode(req, false);
            req.json("验证码已发送");
        });
        server.on("POST", "user/register", this::register);
        server.on("GET", "user/get-reset-password-code", req -> {
            sendCode(req, true);
            req.json(Collections.singletonList("验证码已发送"));
        });
        server.on("POST", "user/reset-password", this::resetPassword);
        server.on("POST", "user/change-password", this::changePassword);
        // Signed in; the new phone must be free. Answers 1 when the code is kept.
        server.on("GET", "user/get-rebind-mobile-phone-code", req -> {
            req.requireUser();
            if (server.accounts().byPhone(req.query("mobile")) != null) {
                throw new Req.Halt(422, Req.fieldError("mobile", "该手机号已被绑定"));
            }
            sendCode(req, false);
            req.json(1);
        });
        server.on("GET", "user/rebind-mobile-phone", this::rebind);
    }

    /** Admin: the last SMS code sent to that phone, or null. */
    public String lastSmsCode(String phone) {
        return codes.get(phone);
    }

    @Override
    public void reset() {
        codes.clear();
    }

    /** Form login (name or phone), password, clientplatform; answers the token. */
    private void login(Req req) {
        String login = req.form("login");
        String password = req.form("password");
        Accounts.Account a = login == null ? null : server.accounts().byName(login);
        if (a == null) a = server.accounts().byPhone(login);
        if (a == null || !a.password.equals(password)) {
            throw new Req.Halt(422, Req.failure("用户名或密码错误"));
        }
        req.json(server.tokenJson(a));
    }

    /**
     * Query mobile, timestamp, sign = md5(mobile + SECURE_CODE + timestamp); keeps a new 6-digit
     * code for the phone. A reset code goes only to a registered phone.
     */
    private void sendCode(Req req, boolean registered) {
        String mobile = req.query("mobile");
        String timestamp = req.query("timestamp");
        String sign = req.query("sign");
        if (mobile == null || !mobile.matches("\\d{11}")) {
            throw new Req.Halt(422, Req.fieldError("mobile", "手机号格式不正确"));
        }
        if (timestamp == null || sign == null || !sign.equalsIgnoreCase(md5(mobile + SECURE_CODE + timestamp))) {
            throw new Req.Halt(422, Req.fieldError("sign", "签名错误"));
        }
        if (registered && server.accounts().byPhone(mobile) == null) {
            throw new Req.Halt(422, Req.fieldError("mobile", "该手机号未注册"));
        }
        codes.put(mobile, String.format("%06d", RANDOM.nextInt(1000000)));
    }

    /**
     * Multipart username, salary_no, password, nick_name, real_name, unit_id, unit_name,
     * mobile_code, cell_phone and an optional photo "file"; answers the new user.
     */
    private void register(Req req) {
        String username = req.form("username");
        String password = req.form("password");
        String phone = req.form("cell_phone");
        if (username == null || username.isEmpty()) throw new Req.Halt(422, Req.fieldError("username", "用户名不能为空"));
        if (password == null || password.isEmpty()) throw new Req.Halt(422, Req.fieldError("password", "密码不能为空"));
        if (phone == null || phone.isEmpty()) throw new Req.Halt(422, Req.fieldError("cell_phone", "手机号不能为空"));
        String code = codes.get(phone);
        if (code == null || !code.equals(req.form("mobile_code"))) {
            throw new Req.Halt(422, Req.fieldError("mobile_code", "验证码错误"));
        }
        Accounts.Account a;
        synchronized (server.accounts()) {
            if (server.accounts().byName(username) != null) {
                throw new Req.Halt(422, Req.fieldError("username", "用户名已被占用"));
            }
            if (server.accounts().byPhone(phone) != null) {
                throw new Req.Halt(422, Req.fieldError("cell_phone", "手机号已被注册"));
            }
            a = server.accounts().create(username, password, phone);
        }
        codes.remove(phone);
        a.salaryNo = orEmpty(req.form("salary_no"));
        a.nickName = orEmpty(req.form("nick_name"));
        a.realName = orEmpty(req.form("real_name"));
        a.unitName = orEmpty(req.form("unit_name"));
        String unitId = req.form("unit_id");
        a.unitId = unitId == null || unitId.isEmpty() ? 0 : Integer.parseInt(unitId);
        Req.Part file = req.part("file");
        if (file != null && file.data.length > 0) {
            String id = String.valueOf(a.id);
            server.photos.put(id, file.data, Blobs.typeOf(file.filename == null ? "" : file.filename, file.contentType));
            a.photo = id;
        }
        req.json(CnoteServer.userJson(a));
    }

    /** Form mobile, code, new_password. */
    private void resetPassword(Req req) {
        String mobile = req.form("mobile");
        String code = req.form("code");
        String next = req.form("new_password");
        Accounts.Account a = server.accounts().byPhone(mobile);
        if (a == null) throw new Req.Halt(422, Req.fieldError("mobile", "该手机号未注册"));
        if (code == null || !code.equals(codes.get(mobile))) throw new Req.Halt(422, Req.fieldError("code", "验证码错误"));
        if (next == null || next.isEmpty()) throw new Req.Halt(422, Req.fieldError("new_password", "新密码不能为空"));
        codes.remove(mobile);
        a.password = next;
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("success", true);
        ok.put("message", "密码已重置");
        req.json(ok);
    }

    /** Signed in; form old_password, new_password. */
    private void changePassword(Req req) {
        Accounts.Account a = req.requireUser();
        String old = req.form("old_password");
        String next = req.form("new_password");
        if (old == null || !old.equals(a.password)) throw new Req.Halt(422, Req.fieldError("old_password", "原密码错误"));
        if (next == null || next.isEmpty()) throw new Req.Halt(422, Req.fieldError("new_password", "新密码不能为空"));
        a.password = next;
        req.text(200, "修改成功");
    }

    /** Signed in; query mobile, code (sent to that phone). Answers 1 once the account has it. */
    private void rebind(Req req) {
        Accounts.Account a = req.requireUser();
        String mobile = req.query("mobile");
        String code = req.query("code");
        if (code == null || mobile == null || !code.equals(codes.get(mobile))) {
            throw new Req.Halt(422, Req.fieldError("code", "验证码错误"));
        }
        synchronized (server.accounts()) {
            if (server.accounts().byPhone(mobile) != null) {
                throw new Req.Halt(422, Req.fieldError("mobile", "该手机号已被绑定"));
            }
            a.phone = mobile;
        }
        codes.remove(mobile);
        req.json(1);
    }

    static String md5(String s) {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex; also the slides' md5 (CnoteCourses). */
    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
