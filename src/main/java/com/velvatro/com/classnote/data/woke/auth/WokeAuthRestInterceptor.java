/*
 * Adds a Bearer AUTHORIZATION header, built from the token given at construction, to each request
 * that passes through the OkHttp chain.
 */
package com.velvatro.com.classnote.data.woke.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Description: 请求认证统一处理
 */
public class WokeAuthRestInterceptor implements Interceptor {
    private String accessToken;

    public WokeAuthRestInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // A null chain yields null and no request is sent.
        if (chain == null) {
            return null;
        }

        Request newRequest = chain.request().newBuilder()
                .header("AUTHORIZATION", "Bearer " + this.accessToken).build();

        return chain.proceed(newRequest);
    }
}
