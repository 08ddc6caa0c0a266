package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the user table behind both servers: one account is one person, known to the cnote
 * REST API and the woke REST API under the same id, name and password (the app signs into both
 * with what the user types once). Each server issues its own token for it (StubServer.tokenFor).
 */
public final class Accounts {

    /** One user. Tests set the public fields directly. */
    public static final class Account {
        public final int id;
        public volatile String name;
        public volatile String password;
        public volatile String phone;
        // cnote profile (entity.auth.User)
        public volatile String realName;
        public volatile String nickName;
        public volatile String salaryNo = "";
        public volatile String sex = "";
        public volatile String email = "";
        /** Id of the cnote avatar (CnoteServer.photos), "" for none. */
        public volatile String photo = "";
        public volatile int unitId;
        public volatile String unitName = "";
        // woke profile (entity.woke.auth.Token)
        public volatile String sign = "";
        /** Path of the woke avatar under api/, "" for none. */
        public volatile String wokePhoto = "";
        public volatile int score;
        public volatile int scoresGet;
        public volatile int scoresUsed;
        public volatile int level = 1;
        /** End of a posting ban, Unix seconds; 0 for none. */
        public volatile long forbiddenTime;
        /** Whether the daily woke check-in was done. */
        public volatile boolean signedInToday;
        public volatile int receiveHotNews = 1;
        public volatile int optimizePreference;
        /** Year of entry and degree, the grade a woke user card shows (entity.woke.User year, degree). */
        public volatile String year = "";
        public volatile String degree = "";

        Account(int id, String name, String password, String phone) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.phone = phone;
            this.realName = name;
            this.nickName = name;
        }
    }

    private final Map<Integer, Account> byId = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** Admin: makes an account; the name must be free. */
    public synchronized Account create(String name, String password, String phone) {
        if (byName(name) != null) throw new IllegalArgumentException("name taken: " + name);
        Account a = new Account(nextId.getAndIncrement(), name, password, phone == null ? "" : phone);
        byId.put(a.id, a);
        return a;
    }

    public Account byId(int id) {
        return byId.get(id);
    }

    public Account byName(String name) {
        for (Account a : byId.values()) {
            if (a.name.equals(name)) return a;
        }
        return null;
    }

    public Account byPhone(String phone) {
        if (phone == null || phone.isEmpty()) return null;
        for (Account a : byId.values()) {
            if (phone.equals(a.phone)) return a;
        }
        return null;
    }

    public List<Account> all() {
        return new ArrayList<>(byId.values());
    }

    synchronized void reset() {
        byId.clear();
        nextId.set(1);
    }
}
