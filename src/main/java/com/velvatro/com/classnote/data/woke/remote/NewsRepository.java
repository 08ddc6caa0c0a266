/*
 * Exposes the news service's HTTP endpoints to the app as LiveData streams of Resource values. A
 * nested Retrofit interface, API, declares each endpoint with its path, HTTP verb and query, form
 * or body parameters. The constructor builds one proxy for that interface and keeps it in a final
 * field. Every public method wraps a single proxy call in an anonymous NetworkResource and returns
 * getAsLiveData(). In that NetworkResource, createCall returns the call, and saveCallResult and
 * onFetchFailed do nothing. This class stores nothing between calls, so each method call produces
 * a separate request stream.
 */
package com.velvatro.com.classnote.data.woke.remote;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.NewsPost;
import com.velvatro.com.classnote.entity.woke.NewsResponse;
import com.velvatro.com.classnote.entity.woke.ServerMessage;
import com.velvatro.com.classnote.entity.woke.SocialNewsPost;
import com.velvatro.com.classnote.entity.woke.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Several endpoints share a path and differ only in which query keys are sent.
 * news/get-search-news serves both title search and category lookup, and news/get-match-up-news
 * serves three variants. news/get-publish-news serves both the current user's posts and a given
 * user's posts. news/create accepts both NewsPost and SocialNewsPost bodies. Callers choose the
 * behavior by choosing the method, so when adding a parameter, the wrapper and the interface
 * signature must be changed together.
 */
public class NewsRepository implements WokeRepository{
    /**
     * Shared by every wrapper method below; each createCall asks it for a fresh Call, which
     * matters because a Retrofit Call can be executed only once.
     */
    private final API api;

    public NewsRepository() {
        // The nested API interface is handed to the object from WokeRetrofitFactory.getInstance(),
        // so every path declared there resolves against that object's base URL.
        this.api = WokeRetrofitFactory.getInstance().create(API.class);
    }
///////////////////////////////////////////////////////////////////////////
    // api interface
    ///////////////////////////////////////////////////////////////////////////
     interface API {
        // 根据title的search结果 best matching
        @GET("news/get-search-news")
        Call<List<News>> getSearchNews(@Query("titleKey") String titleKey,
                                       @Query("page") int page,
                                       @Query("pageSize") int pageSize);

        // 根据title和type的search结果
        @GET("news/get-search-help-news")
        Call<List<News>> getSearchNews(@Query("type") int type,
                                       @Query("titleKey") String titleKey,
                                       @Query("page") int page,
                                       @Query("pageSize") int pageSize);

        // 根据分类号的search结果
        @GET("news/get-search-news")
        Call<List<News>> getCategoryNews(@Query("category") int id,
                                         @Query("page") int page,
                                         @Query("pageSize") int pageSize);

        // 匹配推送
        @GET("news/get-match-up-news")
        Call<NewsResponse> getMatchUpNews(@Query("type") int type,
                                          @Query("cid") int cid);
        // 匹配推送，按geo推送
        @GET("news/get-match-up-news")
        Call<NewsResponse> getMatchUpNews(@Query("num") int num,
                                          @Query("type") int type,
                                          @Query("cid") int cid,
                                          @Query("longitudes") String longitudes,
                                          @Query("latitudes") String latitudes);
        // 按数量匹配推送
        @GET("news/get-match-up-news")
        Call<NewsResponse> getMatchUpNewsByNum(@Query("num") int num,
                                          @Query("type") int type,
                                          @Query("cid") int cid);

        // 匹配下滑请求数据
        @GET("news/get-match-down-news")
        Call<List<News>> getMatchDownNews(@Query("type") int type,
                                          @Query("cid") int cid,
                                          @Query("page") int page,
                                          @Query("pageSize") int pageSize,
                                          @Query("newsId") int newsId);

        // 匹配下滑请求数据，按geo推送
        @GET("news/get-match-down-news")
        Call<List<News>> getMatchDownNews(@Query("type") int type,
                                          @Query("cid") int cid,
                                          @Query("page") int page,
                                          @Query("pageSize") int pageSize,
                                          @Query("newsId") int newsId,
                                          @Query("longitudes") String longitudes,
                                          @Query("latitudes") String latitudes);

        // 获取热点资讯
        @GET("news/get-top-news")
        Call<List<News>> getTopNews();

        // 获取已收藏到文章
        @GET("news/get-fav-news")
        Call<List<News>> getFavNews();

        // 删除已收藏的文章
        @DELETE("news/del-fav-news")
        Call<ServerMessage> delFavNews(@Query("newsId") int newsId);

        // 根据用户id获取该用户发布到文章
        @GET("news/get-publish-news")
        Call<List<News>> getPublishNews(@Query("userId") int userId,
                                        @Query("page") int page,
                                        @Query("pageSize") int pageSize,
                                        @Query("type") int type);
        // 获取当前用户发布到文章
        @GET("news/get-publish-news")
        Call<List<News>> getPublishNews(@Query("page") int page,
                                        @Query("pageSize") int pageSize,
                                        @Query("type") int type);
        // 删除指定到发布新闻
        @DELETE("news/delete")
        Call<Integer> delPublishNews(@Query("id") int newsId);

        // 获取今日最热点十篇文章
        @GET("news/get-today-top-ten")
        Call<List<News>> getTenHot();

        // 根据新闻id获取文章详情
        @GET("news/get-news-detail")
        Call<News> getNewsDetail(@Query("newsId") int newsId);

        // 加入收藏列表
        @GET("news/add-news-fav")
        Call<Integer> addNewsFav(@Query("newsId") int id);

        // 加入点赞列表
        @GET("support/add-news-support")
        Call<Integer> addNewsSupport(@Query("newsId") int id);

        // 加入发布新闻
        @POST("news/create")
        Call<News> createNews(@Body NewsPost newsPost);

        // 加入发布求助
        @POST("news/create")
        Call<News> createHelp(@Body SocialNewsPost socialNewsPost);

        // 查询有哪些人支持过
        @GET("support/get-support-list")
        Call<List<User>> GetSupportList(@Query("page") int page,
                                        @Query("pageSize") int pageSize,
                                        @Query("newsId") int newsId);

        // 不感兴趣
        @GET("news/add-uninterested")
        Call<String> uninterested(@Query("newsId") int id);

        // 提交反馈
        @FormUrlEncoded
        @POST("news/add-feedback")
        Call<String> feedback(@Field("news_id") int id,
                              @Field("type") int type);

        // 获取指定url的新闻抓取结果
        @GET("news/get-url-content")
        Call<News> getUrlContent(@Query("url") String url);
    }
///////////////////////////////////////////////////////////////////////////
    // api 调用
    ///////////////////////////////////////////////////////////////////////////
    public LiveData<Resource<List<News>>> getSearchNews(String titleKey, int page, int pageSize) {
        // Title search; the arguments are captured by the anonymous class, so they must stay
        // effectively final. For example, getSearchNews("abc", 2, 20) issues GET
        // news/get-search-news?titleKey=abc&page=2&pageSize=20. A null titleKey is left out of the
        // query entirely, because Retrofit skips null @Query values.
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                // A new Call is requested each time createCall runs rather than kept in a field,
                // since reusing one executed Call would fail on a second execution.
                return api.getSearchNews(titleKey, page, pageSize);
            }

            // Empty, so search results pass straight through to the LiveData and are not persisted
            // anywhere by this repository.
            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            // Empty, so this repository adds no handling of its own when the request fails.
            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Java selects this overload when an int comes first. It targets a different path,
     * news/get-search-help-news, and adds the type key. For example, getSearchNews(3, "abc", 1,
     * 10) sends type=3&titleKey=abc&page=1&pageSize=10.
     */
    public LiveData<Resource<List<News>>> getSearchNews(int type, String titleKey, int page, int pageSize) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getSearchNews(type, titleKey, page, pageSize);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Uses the same path as the title search but sends category instead of titleKey, so only the
     * key present distinguishes the two requests. For example, getCategoryNews(5, 1, 20) sends
     * category=5&page=1&pageSize=20 with no titleKey.
     */
    public LiveData<Resource<List<News>>> getCategoryNews(int id,
                                                          int page,
                                                          int pageSize) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getCategoryNews(id, page, pageSize);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The shortest match-up request: only type and cid are sent, and num, longitudes and latitudes
     * are absent from the query.
     */
    public LiveData<Resource<NewsResponse>> getMatchUpNews(int type,
                                                           int cid) {
        return new NetworkResource<NewsResponse>() {
            @NonNull
            @Override
            protected Call<NewsResponse> createCall() {
                return api.getMatchUpNews(type, cid);
            }

            @Override
            protected void saveCallResult(@NonNull NewsResponse data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Geo variant of match-up; longitudes and latitudes are sent as the given strings, with no
     * formatting or validation here. If both are null, Retrofit omits them, and the request
     * matches getMatchUpNewsByNum(num, type, cid). For example, (10, 1, 4, null, null) sends
     * num=10&type=1&cid=4.
     */
    public LiveData<Resource<NewsResponse>> getMatchUpNews(int num, int type,
                                                           int cid,
                                                           String longitudes,
                                                           String latitudes) {
        return new NetworkResource<NewsResponse>() {
            @NonNull
            @Override
            protected Call<NewsResponse> createCall() {
                return api.getMatchUpNews(num, type, cid, longitudes, latitudes);
            }

            @Override
            protected void saveCallResult(@NonNull NewsResponse data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Sends num, type and cid in that order to the same match-up path, with no coordinate keys.
     */
    public LiveData<Resource<NewsResponse>> getMatchUpNewsByNum(int num, int type,
                                                           int cid) {
        return new NetworkResource<NewsResponse>() {
            @NonNull
            @Override
            protected Call<NewsResponse> createCall() {
                return api.getMatchUpNewsByNum(num, type, cid);
            }

            @Override
            protected void saveCallResult(@NonNull NewsResponse data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Paged continuation of the match feed with coordinates; pageIndex is sent under the key page,
     * and newsId goes along with it. Unlike the match-up geo method, there is no num here, and
     * type and cid come first. For example, (1, 4, 2, 20, 99, null, null) sends
     * type=1&cid=4&page=2&pageSize=20&newsId=99, the same query the five-argument overload builds.
     */
    public LiveData<Resource<List<News>>> getMatchDownNews(int type,
                                                           int cid,
                                                           int pageIndex,
                                                           int pageSize,
                                                           int newsId,
                                                           String longitudes, String latitudes) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getMatchDownNews(type, cid, pageIndex, pageSize, newsId, longitudes, latitudes);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Java picks this overload by arity: five ints, against five ints plus two Strings for the geo
     * version.
     */
    public LiveData<Resource<List<News>>> getMatchDownNews(int type,
                                                           int cid,
                                                           int pageIndex,
                                                           int pageSize,
                                                           int newsId) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getMatchDownNews(type, cid, pageIndex, pageSize, newsId);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Takes no parameters, so every call requests the same resource, yet each invocation still
     * builds its own NetworkResource and request.
     */
    public LiveData<Resource<List<News>>> getTopNews() {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getTopNews();
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The request carries no user id or paging keys in its query.
     */
    public LiveData<Resource<List<News>>> getFavNews() {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getFavNews();
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Uses HTTP DELETE with newsId in the query string and no body, and the reply is parsed into
     * ServerMessage, whereas delPublishNews reads an Integer.
     */
    public LiveData<Resource<ServerMessage>> delFavNews(int newsId) {
        return new NetworkResource<ServerMessage>() {
            @NonNull
            @Override
            protected Call<ServerMessage> createCall() {
                return api.delFavNews(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull ServerMessage data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Same path as the four-argument overload but without userId, so the query carries only page,
     * pageSize and type.
     */
    public LiveData<Resource<List<News>>> getPublishNews(int page,
                                                         int pageSize,
                                                         int type) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getPublishNews(page, pageSize, type);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Builds the same request as the three-argument getPublishNews, passing page, pageSize and
     * type in the same order.
     */
    public LiveData<Resource<List<News>>> getPublishNews1(int page,
                                                         int pageSize,
                                                         int type) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getPublishNews(page, pageSize, type);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * userId is sent as a query key ahead of the paging keys. For example, (12, 1, 20, 0) gives
     * userId=12&page=1&pageSize=20&type=0.
     */
    public LiveData<Resource<List<News>>> getPublishNews(int userId,
                                                         int page,
                                                         int pageSize,
                                                         int type) {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getPublishNews(userId, page, pageSize, type);
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The caller's newsId goes out under the query key id, not newsId, on DELETE news/delete, and
     * the response is read as an Integer.
     */
    public LiveData<Resource<Integer>> delPublishNews(int newsId) {
        return new NetworkResource<Integer>() {
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return api.delPublishNews(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull Integer data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Parameterless GET; the list is returned as the server sends it, with no trimming to ten
     * here.
     */
    public LiveData<Resource<List<News>>> getTenHot() {
        return new NetworkResource<List<News>>() {
            @NonNull
            @Override
            protected Call<List<News>> createCall() {
                return api.getTenHot();
            }

            @Override
            protected void saveCallResult(@NonNull List<News> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Single-article fetch, so the Resource wraps one News rather than a list.
     */
    public LiveData<Resource<News>> getNewsDetail(int newsId) {
        return new NetworkResource<News>() {
            @NonNull
            @Override
            protected Call<News> createCall() {
                return api.getNewsDetail(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull News data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Sends a GET with newsId in the query, and each call builds a fresh request. Nothing in this
     * class prevents repeating the call for the same id.
     */
    public LiveData<Resource<Integer>> addNewsFav(int newsId) {
        return new NetworkResource<Integer>() {
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return api.addNewsFav(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull Integer data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Its path lives under support/ rather than news/, yet it goes through the same proxy as the
     * other methods.
     */
    public LiveData<Resource<Integer>> addNewsSupport(int newsId) {
        return new NetworkResource<Integer>() {
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return api.addNewsSupport(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull Integer data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The NewsPost becomes the request body through the Retrofit instance's converter, and the
     * News the server returns is what the Resource carries.
     */
    public LiveData<Resource<News>> createNews(NewsPost news) {
        return new NetworkResource<News>() {
            @NonNull
            @Override
            protected Call<News> createCall() {
                return api.createNews(news);
            }

            @Override
            protected void saveCallResult(@NonNull News data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * Posts to the same news/create path as createNews, differing only in the body type,
     * SocialNewsPost instead of NewsPost.
     */
    public LiveData<Resource<News>> createHelp(SocialNewsPost news) {
        return new NetworkResource<News>() {
            @NonNull
            @Override
            protected Call<News> createCall() {
                return api.createHelp(news);
            }

            @Override
            protected void saveCallResult(@NonNull News data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The capitalized name matches the interface method. It pages through the users recorded as
     * supporters of newsId, sending page first and newsId last in the query.
     */
    public LiveData<Resource<List<User>>> GetSupportList(int page, int pageSize, int newsId) {
        return new NetworkResource<List<User>>() {
            @NonNull
            @Override
            protected Call<List<User>> createCall() {
                return api.GetSupportList(page, pageSize, newsId);
            }

            @Override
            protected void saveCallResult(@NonNull List<User> data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The response body is read as a plain String rather than an entity.
     */
    public LiveData<Resource<String>> uninterested(int newsId) {
        return new NetworkResource<String>() {
            @NonNull
            @Override
            protected Call<String> createCall() {
                return api.uninterested(newsId);
            }

            @Override
            protected void saveCallResult(@NonNull String data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The only form-encoded call here: the values go in the request body, not the URL. For
     * example, feedback(7, 2) posts news_id=7&type=2. The key is snake_case news_id, unlike the
     * newsId query keys elsewhere.
     */
    public LiveData<Resource<String>> feedback(int id, int type) {
        return new NetworkResource<String>() {
            @NonNull
            @Override
            protected Call<String> createCall() {
                return api.feedback(id, type);
            }

            @Override
            protected void saveCallResult(@NonNull String data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }

    /**
     * The url is sent as a query value, so Retrofit percent-encodes characters such as '&' and '='
     * that would otherwise split the query string. The server's fetched result comes back as a
     * News.
     */
    public LiveData<Resource<News>> getUrlContent(String url) {
        return new NetworkResource<News>() {
            @NonNull
            @Override
            protected Call<News> createCall() {
                return api.getUrlContent(url);
            }

            @Override
            protected void saveCallResult(@NonNull News data) {}

            @Override
            protected void onFetchFailed() {}
        }.getAsLiveData();
    }
}
