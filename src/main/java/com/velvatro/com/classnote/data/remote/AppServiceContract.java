/*
 * Retrofit interface for app updates: it reads the published version, the APK URL and release
 * notes as plain strings, then downloads a file by absolute URL.
 */
package com.velvatro.com.classnote.data.remote;

import android.support.annotation.WorkerThread;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AppServiceContract {

    @GET("apk.version")
    @WorkerThread
    Call<String> getVersionCode();

    @GET("apk.url")
    @WorkerThread
    Call<String> getApkUrl();

    @GET("apk.note")
    @WorkerThread
    Call<String> getVersionProperty();

    @GET
    @WorkerThread
    Call<ResponseBody> download(@Url String url);
}
