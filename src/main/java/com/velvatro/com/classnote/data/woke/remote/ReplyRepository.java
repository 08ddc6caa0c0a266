/*
 * Wraps the reply service endpoints as LiveData streams of Resource values. A nested Retrofit
 * interface declares each endpoint, and the constructor builds one proxy for it. Each public
 * method hands a single proxy call to an anonymous NetworkResource and returns getAsLiveData(). In
 * that NetworkResource, createCall issues the call, and saveCallResult and onFetchFailed are
 * empty. Nothing is stored between calls, so every invocation is an independent request.
 */
package com.velvatro.com.classnote.data.woke.remote;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.entity.woke.SocialPostResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ReplyRepository implements WokeRepository{
    /**
     * Built once in the constructor and shared by all methods; each createCall asks it for a fresh
     * Call, because a Retrofit Call runs only once.
     */
    private final API api;

    public ReplyRepository() {
        this.api = WokeRetrofitFactory.getInstance().create(API.class);
    }
    /**
     * Reply listing comes in three shapes: by reply id without paging, by news id with paging, and
     * all replies by news id with paging on a separate path. getMyReply is the only endpoint with
     * a String query parameter. createReply and updateScore are the two POSTs, carrying a Reply
     * body and a SocialPostResult body.
     */
    interface API {
        // 获取评论详情
        @GET("reply/get-reply-content")
        Call<Reply> getReplyContent(@Query("replyId") int reply_id);

        // 获取回复列表
        @GET("reply/get-reply-list-by-rid")
        Call<List<Reply>> getReplyListByRid(@Query("replyId") int reply_id);

        // 获取回复列表
        @GET("reply/get-reply-list-by-nid")
        Call<List<Reply>> getReplyListByNewsId(@Query("newsId") int news_id,
                                               @Query("page") int page,
                                               @Query("pageSize") int pageSize);

        // 获取全部回复列表
        @GET("reply/get-all-reply-list-by-nid")
        Call<List<Reply>> getAllReplyListByNid(@Query("newsId") int news_id,
                                               @Query("page") int page,
                                               @Query("pageSize") int pageSize);
        // 发布回复
        @POST("reply/create")
        Call<Reply> createReply(@Body Reply reply);

        // 添加支持
        @GET("support/add-reply-support")
        Call<Integer> addReplySupport(@Query("replyId") int replyId);

        // 根据类型返回评论列表
        @GET("reply/get-my-reply")
        Call<List<Reply>> getMyReply(@Query("getType") int getType,
                                     @Query("newsType") int type,
                                     @Query("page") int page,
                                     @Query("pageSize") int pageSize,
                                     @Query("expand") String expand);

        // 更新评分
        @POST("reply/update-score")
        Call<String> updateScore(@Body SocialPostResult socialPostResult);

        // 删除reply
        @DELETE("reply/delete")
        Call<Integer> delReply(@Query("id") int id);
    }


    /**
     * Sends newsId, page and pageSize to the all-replies path. For example, (42, 1, 20) sends
     * newsId=42&page=1&pageSize=20 to reply/get-all-reply-list-by-nid. getReplyListByNewsId sends
     * the same keys to reply/get-reply-list-by-nid.
     */
    public LiveData<Resource<List<Reply>>> getAllReplyListByNid(int newsId,
                                                            int pageIndex,
                                                            int pageSize) {
        return new NetworkResource<List<Reply>>() {
            @NonNull
            @Override
            protected Call<List<Reply>> createCall() {
                return api.getAllReplyListByNid(newsId, pageIndex, pageSize);
            }

            // Empty, so fetched replies pass through without being persisted by this repository.
            @Override
            protected void saveCallResult(@NonNull List<Reply> data) {

            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<List<Reply>>> getReplyListByNewsId(int newsId,
                                                            int pageIndex,
                                                            int pageSize) {
        return new NetworkResource<List<Reply>>() {
            @NonNull
            @Override
            protected Call<List<Reply>> createCall() {
                return api.getReplyListByNewsId(newsId, pageIndex, pageSize);
            }

            @Override
            protected void saveCallResult(@NonNull List<Reply> data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * The SocialPostResult travels as the request body through the Retrofit instance's converter,
     * and the reply is read as a String.
     */
    public LiveData<Resource<String>> updateScore(SocialPostResult postResult) {
        return new NetworkResource<String>() {
            @NonNull
            @Override
            protected Call<String> createCall() {
                return api.updateScore(postResult);
            }

            @Override
            protected void saveCallResult(@NonNull String data) {

            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * Mind the key mapping: the parameter type is sent as getType, and newsType as newsType. For
     * example, (1, 3, 2, 10, null) gives getType=1&newsType=3&page=2&pageSize=10. expand is
     * dropped because Retrofit skips null query values.
     */
    public LiveData<Resource<List<Reply>>> getMyReply(int type,
                                                 int newsType,
                                                 int pageIndex,
                                                 int pageSize,
                                                 String expand) {
        return new NetworkResource<List<Reply>>() {
            @NonNull
            @Override
            protected Call<List<Reply>> createCall() {
                return api.getMyReply(type, newsType, pageIndex, pageSize, expand);
            }

            @Override
            protected void saveCallResult(@NonNull List<Reply> data) {

            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * Not paged: only replyId is sent, with no page or pageSize keys.
     */
    public LiveData<Resource<List<Reply>>> getReplyListByRid(int reoly_id) {
        return new NetworkResource<List<Reply>>() {
            @NonNull
            @Override
            protected Call<List<Reply>> createCall() {
                return api.getReplyListByRid(reoly_id);
            }

            @Override
            protected void saveCallResult(@NonNull List<Reply> data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }
    /**
     * Returns one Reply for the given id rather than a list.
     */
    public LiveData<Resource<Reply>> getReplyContent(int reoly_id) {
        return new NetworkResource<Reply>() {
            @NonNull
            @Override
            protected Call<Reply> createCall() {
                return api.getReplyContent(reoly_id);
            }

            @Override
            protected void saveCallResult(@NonNull Reply data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * Sends the Reply object as the POST body, and the Resource carries the Reply the server
     * returns.
     */
    public LiveData<Resource<Reply>> createReply(Reply reply) {
        return new NetworkResource<Reply>() {
            @NonNull
            @Override
            protected Call<Reply> createCall() {
                return api.createReply(reply);
            }

            @Override
            protected void saveCallResult(@NonNull Reply data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * DELETE with the id in the query string and no body, and the response is read as an Integer.
     */
    public LiveData<Resource<Integer>> delReply(int id) {
        return new NetworkResource<Integer>() {
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return api.delReply(id);
            }

            @Override
            protected void saveCallResult(@NonNull Integer data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * Its path lives under support/ rather than reply/, and the id is sent as replyId.
     */
    public LiveData<Resource<Integer>> addReplySupport(int id) {
        return new NetworkResource<Integer>() {
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return api.addReplySupport(id);
            }

            @Override
            protected void saveCallResult(@NonNull Integer data) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

}
