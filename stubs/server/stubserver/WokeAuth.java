package stubserver;

/**
 * Stands in for the sign-in endpoint of the woke REST API (data/woke/remote/AuthorizationContract
 * users/login). The accounts are the same people as on the cnote server.
 */
public final class WokeAuth implements Area {

    public WokeAuth(WokeServer server) {
        // Form username, password; answers the token with what was kept for the user (loginJson),
        // or [{success:false, message}] with 422.
        server.on("POST", "users/login", req -> {
            String name = req.form("username");
            Accounts.Account a = name == null ? null : server.accounts().byName(name);
            if (a == null || !a.password.equals(req.form("password"))) {
                throw new Req.Halt(422, Req.failure("用户名或密码错误"));
            }
            req.json(server.loginJson(a));
        });
    }

    @Override
    public void reset() {
    }
}
