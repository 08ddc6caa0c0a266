package stubserver;

/**
 * Stand-in plumbing, no outside counterpart: starts the stub servers once per JVM (or per class
 * loader) on free 127.0.0.1 ports, points the app's BuildConfig endpoint fields at them through
 * system properties, and resets their data between tests. start() must run before BuildConfig is
 * first read.
 */
public final class StubServers {

    private static Accounts accounts;
    private static CnoteServer cnote;
    private static WokeServer woke;
    private static FileServer files;
    private static PushServer push;

    private StubServers() {
    }

    /** Starts the servers and sets the endpoint properties; later calls do nothing. */
    public static synchronized void start() {
        if (cnote != null) return;
        accounts = new Accounts();
        cnote = new CnoteServer(accounts);
        woke = new WokeServer(accounts);
        files = new FileServer(accounts);
        push = new PushServer(cnote, woke);

        // One line per area.
        cnote.add(new CnoteAuth(cnote));
        cnote.add(new CnoteCourses(cnote, files));
        cnote.add(new CnoteRobot(cnote));
        cnote.add(new CnoteSignIn(cnote, cnote.area(CnoteCourses.class)));
        cnote.add(new CnoteExams(cnote, files));
        cnote.add(new CnoteDiscussion(cnote, cnote.area(CnoteCourses.class), files));
        woke.add(new WokeAuth(woke));
        woke.add(new WokeUpdate(woke));
        woke.add(new WokeNews(woke, woke.add(new WokeCategories(woke))));
        woke.add(new WokeSocial(woke, woke.area(WokeNews.class)));
        woke.add(new WokeMore(woke, woke.area(WokeNews.class)));
        cnote.add(new CnoteProfile(cnote, files));
        woke.add(new WokeProfile(woke));

        System.setProperty("API_ENDPOINT", cnote.url());
        System.setProperty("WOKE_API_ENDPOINT", woke.url());
        System.setProperty("WEBSOCKET_ENDPOINT", push.url());
        System.setProperty("WOKE_WEBSOCKET_ENDPOINT", push.url());
        System.setProperty("WOKE_URL", files.uploadUrl());
        System.setProperty("WOKE_UPLOAD_WORK", files.url() + "workUpload/videoUpload");
        System.setProperty("WOKE_DELETE_WORK", files.url() + "workUpload/videoDelete");
        System.setProperty("SIGNINGLE_BASEPOINT", files.faceUrl());
    }

    /** Clears every account, token, stored file, area's data and push connection. */
    public static synchronized void reset() {
        start();
        push.reset();
        cnote.reset();
        woke.reset();
        files.reset();
        accounts.reset();
    }

    /** Stops the servers (the next start() starts new ones on new ports). */
    public static synchronized void stop() {
        if (cnote == null) return;
        cnote.stop();
        woke.stop();
        files.stop();
        try {
            push.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        cnote = null;
    }

    public static Accounts accounts() {
        start();
        return accounts;
    }

    public static CnoteServer cnote() {
        start();
        return cnote;
    }

    public static WokeServer woke() {
        start();
        return woke;
    }

    public static FileServer files() {
        start();
        return files;
    }

    public static PushServer push() {
        start();
        return push;
    }

    /** The area of that class on whichever server has it, e.g. area(CnoteAuth.class). */
    public static <T extends Area> T area(Class<T> type) {
        start();
        T a = cnote.area(type);
        return a != null ? a : woke.area(type);
    }
}
