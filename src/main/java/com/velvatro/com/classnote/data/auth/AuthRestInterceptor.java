/*
 * Adds a bearer Authorization header, built from the token passed to the constructor, to each
 * request that goes through the OkHttp chain.
 */
package com.velvatro.com.classnote.data.auth;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthRestInterceptor implements Interceptor {
    private String accessToken = null;

    public AuthRestInterceptor(String access_token) {
        this.accessToken = access_token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (chain == null) return null;
        Request originRequest = chain.request();
        // header() replaces any earlier value of that name, and the token is fixed at
        // construction, so a changed token needs a new interceptor.
        Request.Builder builder = originRequest.newBuilder()
                .header("AUTHORIZATION", "Bearer " + accessToken);
        Request newRequest = builder.build();
        return chain.proceed(newRequest);
    }
}
