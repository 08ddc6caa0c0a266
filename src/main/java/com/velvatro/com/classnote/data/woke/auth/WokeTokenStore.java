package com.velvatro.com.classnote.data.woke.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvatro.com.classnote.entity.woke.auth.Token;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Process-wide holder of the woke user token, cached in memory and persisted as JSON in private
 * SharedPreferences, beside the cnote one in TokenStore.
 */
public class WokeTokenStore {
    public static final String TOKEN_NAME = "woke_token";
    private static WokeTokenStore ts = null;
    /**
     * The file is named TOKEN_NAME, and the token is stored under that same key.
     */
    private SharedPreferences mySecureTokenPref;
    private Token token;

    //parse the token
    private Gson gson = new GsonBuilder()
            .serializeNulls()
            .create();

    private WokeTokenStore(Context context) {
        mySecureTokenPref = context.getSharedPreferences(TOKEN_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Must run before getInstance(), which returns null until then; later calls keep the first
     * instance.
     */
    public static void init(Application app) {
        if (ts == null) {
            ts = new WokeTokenStore(app.getApplicationContext());
        }
    }

    public static WokeTokenStore getInstance() {
        return ts;
    }

    /**
     * Returns the same cached object on every call, so callers may change its fields in place.
     */
    public Token getUserToken() {
        // Synchronized on the store, so a load cannot interleave with a save or delete.
        synchronized (this) {
            if (token == null) {
                String credit = mySecureTokenPref.getString(TOKEN_NAME, "");
                // When the parse yields null, token stays null and the next call reads the
                // preferences again.
                token = gson.fromJson(credit, Token.class);
            }
            return token;
        }
    }

    public void saveUserToken(Token token) {
        synchronized (this) {
            // Memory is set first, so getUserToken sees the new token before apply() finishes
            // writing.
            this.token = token;
            mySecureTokenPref.edit().putString(TOKEN_NAME, gson.toJson(token)).apply();
        }
    }

    public void deleteUserToken() {
        synchronized (this) {
            // Both the stored copy and the in-memory token are cleared.
            this.token = null;
            // clear() takes effect in the same commit and empties the whole file, not just this
            // key.
            mySecureTokenPref.edit().putString(TOKEN_NAME, "").clear().apply();
        }
    }
}
