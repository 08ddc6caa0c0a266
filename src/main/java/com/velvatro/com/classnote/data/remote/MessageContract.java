/*
 * Retrofit interface that reads the user's notices, either all at once or one page at a time by
 * page number.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.Notice;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MessageContract {

    //获取通知
    @GET("message/get-message")
    Call<List<Notice>> getMessage();
    //获取分页数据
    @GET("message/get-user-messages")
    Call<List<Notice>> getUserMessages(@Query("page") int page);


}
