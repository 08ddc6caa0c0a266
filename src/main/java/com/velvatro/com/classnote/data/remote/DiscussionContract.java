/*
 * Retrofit interface for course discussion: questions grouped by chapter or course, questions
 * asked by or to the user, adding topics, and comments. Approval, voting and deleting one's own
 * topics and comments are here too. Several calls post a Map body serialized by the converter. Id
 * lists go as one string in a form field, so the caller must join them beforehand.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.entity.chapter.DeleteReturn;
import com.velvatro.com.classnote.entity.chapter.NewTopic;
import com.velvatro.com.classnote.entity.chapter.QuestionSort;

import java.io.File;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Most methods pair a chapter id with a type code sent as plain integers. The meaning of type is
 * left to the server.
 */
public interface DiscussionContract {

    /** 根据节的id获取该节以及子节的提问*/
    @GET("discussion-android/ask-by-chapter")
    Call<List<QuestionSort>> getAskByChapter(@Query("chapter") int chapter
            , @Query("type") int type);


    /** 获取我的提问属性*/
    @GET("discussion-android/my-ask")
    Call<List<QuestionSort>> getMyAsk(@Query("chapter") int chapter
            , @Query("type") int type);

    /**
     * Takes the same chapter and type parameters as getMyAsk but reads questions addressed to the
     * user.
     */
    @GET("discussion-android/ask-me")
    Call<List<QuestionSort>> getAskMe(@Query("chapter") int chapter
    , @Query("type") int type);

    /** 添加提问*/
    @POST("discussion-android/add-topic")
    Call<NewTopic> addTopic(@Body Map<String, String> reqbody);

    @POST("discussion-android/add-topic")
    Call<NewTopic> addTopic(@Body Map<String, String> reqbody, File patient);

    /**
     * The topic is sent as a multipart part named topic that holds a JSON string the caller
     * builds.
     */
    @Multipart
    @POST("discussion-android/add-topic")
    Call<NewTopic> addVideoTopic(@Part("topic") String json);

    /** 课程提问*/
    @FormUrlEncoded
    @POST("discussion-android/ask-by-courseid")
    Call<List<QuestionSort>> getCoursesAsk(@Field("ids") String ids);

    /** ppt截屏针对于某一个问题进行提问*/
    @GET("ppt/get-ppt-questions")
    Call<List<AskQuestion>> getQuestionByPptId(@Query("ppt_page_id") String id);

    /** 取出那些没有评论数据的提问*/
    @FormUrlEncoded
    @POST("discussion-android/without-comments")
    Call<List<AskQuestion>> getAskQuestion(@Field("ids") String ids);

    /** 针对某一个提问取出该提问的详细信息*/
    @GET("discussion-android/get-comments")
    Call<List<Comment>> getComments(@Query("topic_id") int topicId);


    /** 新评论*/
    @POST("discussion-android/new-comment")
    Call<Integer> newComment(@Body Map<String, String> reqbody);

    /** 新提问*/
    @POST("discussion-android/new-topic")
    Call<Integer> newTopic(@Body Map<String, String> reqbody);



    /** 问题赞一踩*/
    @GET("discussion-android/approve-topic")
    Call<Integer> approveTopic(@Query("question") int questionId);

    /** 评论赞一踩*/
    @GET("discussion-android/approve-comment")
    Call<Integer> approveComment(@Query("comment") int questionId, @Query("agree") int tag);

    /** 问题投票*/
    @POST("discussion-android/vote-topic")
    Call<Integer[]> voteTopic(@Query("topic_id") int questionId, @Body Map<String, Integer> param);

    /** 评论投票*/
    @POST("discussion-android/vote-comment")
    Call<Integer[]> voteComment(@Query("comment_id") int commentId, @Body Map<String, Integer> param);

    /**
     * POST with the topic id in the query and no body, and the reply reports the deletion result
     * as a DeleteReturn.
     */
    @POST("discussion-android/delete-my-topic")
    Call<DeleteReturn> removeTopic(@Query("topic_id") int id);

    /**
     * Same pattern as removeTopic, keyed by comment_id instead.
     */
    @POST("discussion-android/delete-my-comment")
    Call<DeleteReturn> removeComment(@Query("comment_id") int commentId);
}
