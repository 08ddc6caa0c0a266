/*
 * Retrofit interface that requests the pushsrv endpoint with fixed app, type and platform queries,
 * appending the user id and token as query parameters.
 */
package com.velvatro.com.classnote.data.remote;

import okhttp3.WebSocket;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SocketContract {
    @GET("pushsrv/?app=cnote&type=client&platform=android")
    Call<WebSocket> getWebSocket(
            @Query("app_user_id") int id ,
            @Query("m_app_token") String token
    );
}
