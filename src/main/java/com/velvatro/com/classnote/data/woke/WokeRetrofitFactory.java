/*
 * Builds the Retrofit clients for the API endpoint set in BuildConfig. getInstance lazily creates
 * one shared Retrofit under the api/ path. That Retrofit has scalar and Gson converters and an
 * OkHttp client whose interceptor carries the stored user access token. reset rebuilds it and
 * replaces the cached copy, so a newly stored token takes effect. The create methods return fresh,
 * unbuilt builders with other path prefixes and converters, which callers finish themselves.
 */
package com.velvatro.com.classnote.data.woke;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Description: 请求工厂
 */
public class WokeRetrofitFactory {

    /**
     * Shared instance returned by getInstance; it stays null until the first getInstance or reset
     * call and is replaced only by reset.
     */
    private static Retrofit retrofit = null;
    private static String API_PATH = "api/";
    private static String API_UPDATE = "client/android/";

    public static final Retrofit getInstance() {

        if (retrofit == null) {
            // Scalars is registered before Gson, and Retrofit asks converter factories in order,
            // so String bodies are read as plain text and other types go to Gson.
            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl(BuildConfig.WOKE_API_ENDPOINT + API_PATH)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create());
            // The token is read once here, so the cached client keeps sending that token until
            // reset builds a new client.
            AuthRestInterceptor interceptor =
                    new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
            OkHttpClient httpClient = new OkHttpClient.Builder().
                    addInterceptor(interceptor).
                    connectTimeout(60, TimeUnit.SECONDS).
                    readTimeout(60, TimeUnit.SECONDS).
                    writeTimeout(60, TimeUnit.SECONDS).
                    build();
            builder.client(httpClient);
            retrofit = builder.build();
        }

        return retrofit;
    }

    /**
     * Rebuilds unconditionally with the same settings as getInstance, picking up whatever token
     * the store holds now; services already created from the old instance keep the old token.
     */
    public static void reset() {
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BuildConfig.WOKE_API_ENDPOINT + API_PATH)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());
        AuthRestInterceptor interceptor =
                new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient httpClient = new OkHttpClient.Builder().
                addInterceptor(interceptor).
                connectTimeout(60, TimeUnit.SECONDS).
                readTimeout(60, TimeUnit.SECONDS).
                writeTimeout(60, TimeUnit.SECONDS).
                build();
        builder.client(httpClient);
        retrofit = builder.build();
    }

    /**
     * No client is set here or in the builders below, so neither the auth interceptor nor the
     * 60-second timeouts apply unless the caller adds them; this base URL has no api/ prefix.
     */
    public static final Retrofit.Builder create(Converter.Factory factory) {

        return new Retrofit.Builder()
                .baseUrl(BuildConfig.WOKE_API_ENDPOINT)
                .addConverterFactory(factory);
    }

    public static final Retrofit.Builder createUpdate(Converter.Factory factory) {

        return new Retrofit.Builder()
                .baseUrl(BuildConfig.WOKE_API_ENDPOINT + API_UPDATE)
                .addConverterFactory(factory);
    }

    /**
     * Rooted at api/ with Gson as the only converter, so String responses also go through Gson.
     */
    public static final Retrofit.Builder createV1() {

        return new Retrofit.Builder()
                .baseUrl(BuildConfig.WOKE_API_ENDPOINT + API_PATH)
                .addConverterFactory(GsonConverterFactory.create());
    }

    public static final Retrofit.Builder createV1(Converter.Factory factory) {

        return new Retrofit.Builder()
                .baseUrl(BuildConfig.WOKE_API_ENDPOINT)
                .addConverterFactory(factory);
    }
}
