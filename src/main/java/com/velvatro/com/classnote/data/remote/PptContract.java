/*
 * Retrofit interface for slides of a chapter: listing slide image info, downloading one image by
 * id, and sending or checking a reminder to the teacher.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.entity.chapter.ReMindState;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PptContract {


    @GET("ppt/get-ppt-image-info")
    Call<List<Ppt_Item>> getPptItem(@Query("chapter_id") int chapterId);


    /**
     * Returns the raw ResponseBody so the caller can stream or save the image bytes directly.
     */
    @GET("file/download-ppt-image")
    Call<ResponseBody> downloadPPT(@Query("id") String id);

    /**
     * anonymous is sent as a string form field, so the caller picks its textual value.
     */
    @FormUrlEncoded
    @POST("ppt/remind-teacher")
    Call<ReMindState> remind(@Field("chapter_id") int chapter_id,@Field("anonymous") String anonymous);

    @GET("ppt/query-reminder-status")
    Call<ReMindState> getReMindState(@Query("chapter_id") int chapter_id);

}
