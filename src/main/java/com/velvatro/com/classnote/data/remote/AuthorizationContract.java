/*
 * Retrofit interface for authentication: form login returning a Token, student registration from a
 * raw body, and requesting a mobile verification code.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.auth.Token;
import com.velvatro.com.classnote.entity.auth.User;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthorizationContract {

    @FormUrlEncoded
    @POST("user/login")
    Call<Token> login(@Field("login") String name, @Field("password") String password,
                      @Field("clientplatform") String platform);

    /**
     * role=student is fixed in the path. The caller builds the RequestBody, including its content
     * type.
     */
    @POST("user/register?role=student")
    Call<User> register(@Body RequestBody req);

    /**
     * Argument order is mobile, timestamp, then sign, and the parameter named MD5 fills the sign
     * query.
     */
    @GET("user/get-code")
    Call<String> getCode(@Query("mobile") String mobile,@Query("timestamp")String timeStamp,@Query("sign") String MD5);
}
