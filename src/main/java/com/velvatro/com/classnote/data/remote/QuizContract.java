/*
 * Retrofit interface for chapter quizzes: fetch a chapter's quiz list and submit answers.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.chapter.Quiz;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface QuizContract {

    /**
     * The selections travel as one JSON string in a single form field, so the caller must
     * serialize them first.
     */
    @FormUrlEncoded
    @POST("quiz/submit-quiz-selections")
    Call<String> answering(@Field("selections") String jsonString);


    @GET("quiz/get-quizzes")
    Call<List<Quiz>> getQuizs(@Query("chapter_id") int chapterId);

}
