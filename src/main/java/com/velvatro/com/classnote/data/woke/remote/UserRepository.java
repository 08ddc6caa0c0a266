/*
 * Wraps the `users/` and `unit/` HTTP endpoints behind methods that each return
 * `LiveData<Resource<T>>`. The constructor has Retrofit generate one `API` implementation, and
 * every public method uses it. Each method builds a fresh anonymous `NetworkResource` whose
 * `createCall` returns the matching `API` call and whose `saveCallResult` and `onFetchFailed` are
 * empty. It then returns that resource's `getAsLiveData()`. The class caches nothing, so repeated
 * calls with the same arguments build separate requests.
 */
package com.velvatro.com.classnote.data.woke.remote;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.UnitLocation;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.entity.woke.UserScore;
import com.velvatro.com.classnote.entity.woke.auth.Token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class UserRepository {
    /**
     * Package-private and set once in the constructor; every anonymous `NetworkResource` below
     * reads it through the enclosing instance.
     */
    API api;

    public UserRepository() {
        // Retrofit's `create` turns the annotated `API` interface into a working implementation.
        // Relative paths such as `users/get-user/{id}` resolve against the base URL of the
        // factory's Retrofit instance.
        api = WokeRetrofitFactory.getInstance().create(API.class);
    }

    /**
     * 修改头像
     * */
    public LiveData<Resource<Token>> changePhoto(int id, String path) {
        // The `path` argument is sent unchanged as the form field `base64_photo`. The `id` selects
        // the `users/{id}` resource.
        return new NetworkResource<Token>() {
            // Empty in every method here, so the repository keeps no copy of any response body.
            @Override
            protected void saveCallResult(@NonNull Token item) {
            }

            @Override
            @NonNull
            protected Call<Token> createCall() {
                // The `id` and `path` are captured from the enclosing method, so each
                // `NetworkResource` is bound to the arguments of one call.
                return api.changePhoto(id, path);
            }

            // Left empty throughout, so failures get no handling in this class beyond what
            // `NetworkResource` does.
            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 修改签名
     * */
    public LiveData<Resource<Token>> changeSign(int id, String name) {
        return new NetworkResource<Token>() {
            @Override
            protected void saveCallResult(@NonNull Token item) {
            }

            @Override
            @NonNull
            protected Call<Token> createCall() {
                // Same `PUT users/{id}` endpoint as `changePhoto`, but the form body holds only
                // the `sign` field.
                return api.changeSign(id, name);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 修改昵称
     * */
    public LiveData<Resource<Token>> changeNick(int id, String name) {
        return new NetworkResource<Token>() {
            @Override
            protected void saveCallResult(@NonNull Token item) {
            }

            @Override
            @NonNull
            protected Call<Token> createCall() {
                // Only `nickname` is sent, for example `PUT users/3` with body `nickname=Tom`.
                return api.changeNick(id, name);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 获取用户基本信息
     * */
    public LiveData<Resource<User>> getUserInfo(int id) {
        return new NetworkResource<User>() {
            @Override
            protected void saveCallResult(@NonNull User item){

            }

            @Override
            @NonNull
            protected Call<User> createCall() {
                // The `id` fills the path segment, so `id` 42 requests `users/get-user/42`.
                return api.getUserInfo(id);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 获取用户积分信息
     * */
    public LiveData<Resource<UserScore>> getUserScore(int id) {
        return new NetworkResource<UserScore>() {
            @Override
            protected void saveCallResult(@NonNull UserScore item) {
            }

            @Override
            @NonNull
            protected Call<UserScore> createCall() {
                // Calls `users/get-current-info/{id}`, and its response body is read as a
                // `UserScore`.
                return api.getUserScoreInfo(id);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 设置奖励积分
     * */
    public LiveData<Resource<Integer>> setRewardScore(int id) {
        return new NetworkResource<Integer>() {
            @Override
            protected void saveCallResult(@NonNull Integer item) {
            }

            @Override
            @NonNull
            protected Call<Integer> createCall() {
                // A GET to `users/modify-base-score/{id}` whose response body is read as an
                // `Integer`.
                return api.setRewardScore(id);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 关注用户
     * */
    public LiveData<Resource<String>> changeConcern(int id) {
        return new NetworkResource<String>() {
            @Override
            protected void saveCallResult(@NonNull String item) {
            }

            @Override
            @NonNull
            protected Call<String> createCall() {
                // The `id` travels in the form body as `follow_id`, not in the path, so `id` 7
                // posts `follow_id=7` to `users/follow`.
                return api.changeConcern(id);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * 签到
     * */
    public LiveData<Resource<String>> sign() {
        return new NetworkResource<String>() {
            @Override
            protected void saveCallResult(@NonNull String item) {
            }

            @Override
            @NonNull
            protected Call<String> createCall() {
                // Takes no arguments, so the request built here carries no user id in its path,
                // query or form fields.
                return api.sign();
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    public LiveData<Resource<UnitLocation>> getUnitLocation(int unitId) {
        return new NetworkResource<UnitLocation>() {
            @Override
            protected void saveCallResult(@NonNull UnitLocation item) {
            }

            @Override
            @NonNull
            protected Call<UnitLocation> createCall() {
                // `unitId` becomes a query parameter, so 5 requests `unit/get-location?unitId=5`.
                return api.getUnitLocation(unitId);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    interface API {
        @GET("users/get-user/{id}")
        Call<User> getUserInfo(@Path("id") int id);

        @GET("users/get-current-info/{id}")
        Call<UserScore> getUserScoreInfo(@Path("id") int id);

        @GET("users/modify-base-score/{id}")
        Call<Integer> setRewardScore(@Path("id") int id);

        @FormUrlEncoded
        @POST("users/follow")
        Call<String> changeConcern(@Field("follow_id") int id);

        /**
         * The three PUT methods share `users/{id}` and differ only in the single form field they
         * send.
         */
        @FormUrlEncoded
        @PUT("users/{id}")
        Call<Token> changePhoto(@Path("id") int id, @Field("base64_photo") String base64Photo);

        @FormUrlEncoded
        @PUT("users/{id}")
        Call<Token> changeSign(@Path("id") int id, @Field("sign") String sign);

        @FormUrlEncoded
        @PUT("users/{id}")
        Call<Token> changeNick(@Path("id") int id, @Field("nickname") String nickname);

        /**
         * Not form-encoded and has no parameters, so the POST goes out with no form fields.
         */
        @POST("users/sign-in")
        Call<String> sign();

        @GET("unit/get-location")
        Call<UnitLocation> getUnitLocation(@Query("unitId") int unitId);
    }
}
