/*
 * Fetches a video list and a single video's details through a service built from
 * WokeRetrofitFactory rather than RetrofitFactory, so these calls use that factory's base URL and
 * client. Both methods are one-shot NetworkResources that store nothing locally.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.VideoEntity;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Responsible for video-related functions.
 */
public class VideoRepository {
  private final API api = WokeRetrofitFactory.getInstance().create(API.class);

  public LiveData<Resource<List<VideoEntity>>> getVideoList(final int id){
    // No saving happens, so observers receive the list exactly as it arrived.
    return new NetworkResource<List<VideoEntity>>(){

      @NonNull
      @Override
      protected Call<List<VideoEntity>> createCall() {
        return api.getVideoList(id);
      }

      @Override
      protected void onFetchFailed() {

      }

      @Override
      protected void saveCallResult(@NonNull List<VideoEntity> item) {

      }
    }.getAsLiveData();
  }

  public LiveData<Resource<VideoEntity>> getVideoDeTailsInfo(final int id){
    return new NetworkResource<VideoEntity>(){

      @NonNull
      @Override
      protected Call<VideoEntity> createCall() {
        return api.getVideoDeTailsInfo(id);
      }

      @Override
      protected void onFetchFailed() {

      }

      @Override
      protected void saveCallResult(@NonNull VideoEntity item) {

      }
    }.getAsLiveData();
  }
  
  interface API {
    /**
     * The id is substituted into the path, so id 7 requests video/video-list/7 relative to that
     * factory's base URL.
     */
    @GET("video/video-list/{id}")
    Call<List<VideoEntity>> getVideoList(@Path("id")int id);

    @GET("video/video-info/{id}")
    Call<VideoEntity> getVideoDeTailsInfo(@Path("id")int id);
  }
}
