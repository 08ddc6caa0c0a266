/*
 * Keeps the user's token as Gson JSON in private SharedPreferences, with a copy held in memory.
 * init must run once with the Application before getInstance, which returns null until then. The
 * read, save and delete methods all lock on the instance, so the cached copy and the stored value
 * change together.
 */
package com.velvatro.com.classnote.data.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvatro.com.classnote.entity.auth.Token;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TokenStore {
    public static final String TOKEN_NAME = "token";
    private static TokenStore ts = null;
    private SharedPreferences mySecureTokenPref;
    private Token token;

    //parse the token
    private Gson gson = new GsonBuilder()
            .serializeNulls()
            .create();

    private TokenStore(Context context) {
        mySecureTokenPref = context.getSharedPreferences(TOKEN_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Application app) {
        if (ts == null) {
            ts = new TokenStore(app.getApplicationContext());
        }
    }

    public static TokenStore getInstance() {
        return ts;
    }

    public Token getUserToken() {
        synchronized (this) {
            // The cache is loaded from preferences only while it is empty; if parsing gives null,
            // the next call reads the preferences again.
            if (token == null) {
                String credit = mySecureTokenPref.getString(TOKEN_NAME, "");
                token = gson.fromJson(credit, Token.class);
            }
            return token;
        }
    }

    public void saveUserToken(Token token) {
        synchronized (this) {
            this.token = token;
            // apply() writes in the background, but the cache is set first, so later reads see the
            // new token at once.
            mySecureTokenPref.edit().putString(TOKEN_NAME, gson.toJson(token)).apply();
        }
    }

    public void deleteUserToken() {
        synchronized (this) {
            // clear() empties the whole file. The in-memory token is dropped as well, so
            // getUserToken() no longer returns it after deletion.
            this.token = null;
            mySecureTokenPref.edit().putString(TOKEN_NAME, "").clear().apply();
        }
    }
}
