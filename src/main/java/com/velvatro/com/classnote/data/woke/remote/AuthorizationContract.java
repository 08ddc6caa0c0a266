/*
 * Declares the registration, verification-code and login endpoints for Retrofit. Paths are
 * relative to the base URL of whichever Retrofit creates the service; WokeAuthorizationViewModel
 * uses createV1, so they resolve under api/.
 */
package com.velvatro.com.classnote.data.woke.remote;

import com.velvatro.com.classnote.entity.auth.RegisterBody;
import com.velvatro.com.classnote.entity.woke.auth.Token;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Description: 认证相关请求地址
 */
public interface AuthorizationContract {

    @POST("user/register?role=student")
    Call<List<String>> register(
            @Body RegisterBody record);

    @GET("user/get-code")
    Call<String> getCode(
            @Query("mobile") String mobile,
            @Query("timestamp") String timestamp,
            @Query("sign") String sign);

    /**
     * Sent as form-encoded fields, not as a JSON body.
     */
    @FormUrlEncoded
    @POST("users/login")
    Call<Token> login(
            @Field("username") String username,
            @Field("password") String password);

}
