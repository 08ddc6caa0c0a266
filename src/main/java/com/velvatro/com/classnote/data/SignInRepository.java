/*
 * Wraps the class sign-in endpoints: photo and automatic sign-in uploads, the signed-in student
 * list, the last active sign-in request, a course's sign-in history and a single record. Each
 * public method except callAutoSign returns a one-shot NetworkResource that stores nothing, so the
 * LiveData carries the server reply directly. All calls go through one API proxy made from
 * RetrofitFactory's shared instance.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.SingleSignInfo;
import com.velvatro.com.classnote.entity.StudentignInfo;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.services.MessagingService;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Responsible for sign-in.
 */
public class SignInRepository {
  /**
   * Created with the Retrofit instance current when this repository is built. A later
   * RetrofitFactory.reset does not change it, so the repository keeps the token it started with.
   */
  private final API api = RetrofitFactory.getInstance().create(API.class);

  /**
   * Post sign-in.
   *
   * @return the LiveData with the server's response text
   */
  public LiveData<Resource<String>> postSign(RequestBody sign_in_record_id,RequestBody bssid, MultipartBody.Part file) {
    // The request is sent as soon as this method runs, and the three parts go out as one multipart
    // POST.
    return new NetworkResource<String>(){

      @Override
      protected void saveCallResult(@NonNull String item) {

      }

      @NonNull
      @Override
      protected Call<String> createCall() {
        return api.upload(sign_in_record_id,bssid,file);
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }

  /**
   * Same multipart shape as postSign minus the photo part; only the record id and the Wi-Fi BSSID
   * are sent.
   */
  public LiveData<Resource<String>> autoSign(RequestBody sign_in_record_id,RequestBody wifi_bssid){
    return new NetworkResource<String>() {
      @Override
      protected void saveCallResult(@NonNull String item) {

      }

      @NonNull
      @Override
      protected Call<String> createCall() {
        return api.autoupload(sign_in_record_id,wifi_bssid);
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }

  /**
   * Returns the unsent Call, which the caller must enqueue or execute; no Resource wrapping or
   * error handling is applied.
   */
  public Call<String> callAutoSign(RequestBody sign_in_record_id,RequestBody wifi_bssid){
    return api.autoupload(sign_in_record_id,wifi_bssid);
  }

  public LiveData<Resource<List<Student>>> getSignedStudents(final int id){
    return new NetworkResource<List<Student>>() {
      @Override
      protected void saveCallResult(@NonNull List<Student> item) {

      }

      @NonNull
      @Override
      protected Call<List<Student>> createCall() {
        return api.getSignedStudents(id);
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }

  /**
   * The reply is parsed into a SignRequest by the Gson converter, since the Scalars converter
   * applies only to String replies.
   */
  public LiveData<Resource<MessagingService.SignRequest>> getLast(final int course_id){
    return new NetworkResource<MessagingService.SignRequest>() {

      @NonNull
      @Override
      protected Call<MessagingService.SignRequest> createCall() {
        return api.getLast(course_id);
      }

      @Override
      protected void onFetchFailed() {

      }

      @Override
      protected void saveCallResult(@NonNull MessagingService.SignRequest item) {

      }
    }.getAsLiveData();
  }

  /**
   * Hits the same endpoint as getLast but without course_id, and keeps the reply as unparsed text.
   */
  public LiveData<Resource<String>> getLastString(){
    return new NetworkResource<String>() {
      @Override
      protected void saveCallResult(@NonNull String item) {

      }

      @NonNull
      @Override
      protected Call<String> createCall() {
        return api.getLastString();
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }

  public LiveData<Resource<List<StudentignInfo.TheInfo>>> getSignedinHistory(final int course){
    return new NetworkResource<List<StudentignInfo.TheInfo>>() {
      @Override
      protected void saveCallResult(@NonNull List<StudentignInfo.TheInfo> item) {

      }

      @NonNull
      @Override
      protected Call<List<StudentignInfo.TheInfo>> createCall() {
        return api.getSignedinHistory(course);
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }

  public LiveData<Resource<SingleSignInfo>> getSignInRecord(final int id){
    return new NetworkResource<SingleSignInfo>() {
      @Override
      protected void saveCallResult(@NonNull SingleSignInfo item) {

      }

      @NonNull
      @Override
      protected Call<SingleSignInfo> createCall() {
        return api.getSignInRecord(id);
      }

      @Override
      protected void onFetchFailed() {

      }
    }.getAsLiveData();
  }
  /**
   * The interface Sign in api.
   */
  interface API {
    @FormUrlEncoded
    @POST("class-sign-in/sign-in-with-photo")
    Call<String> postSign();

    @Multipart
    @POST("class-sign-in/sign-in-with-photo")
    Call<String> upload(@Part("sign_in_record_id") RequestBody sign_in_record_id, @Part("wifi_bssid") RequestBody wifi_bssid,@Part MultipartBody.Part file);

    @Multipart
    @POST("class-sign-in/auto-sign-in")
    Call<String> autoupload(@Part("sign_in_record_id") RequestBody sign_in_record_id,@Part("wifi_bssid")RequestBody wifi_bssid);

    @GET("class-sign-in/get-active-sign-in-request")
    Call<String> getSignInfo();

    /**
     * Query parameters are appended to the relative path, so id 12 requests
     * class-sign-in/get-signed-in-students?sign_in_record_id=12 under the base URL.
     */
    @GET("class-sign-in/get-signed-in-students")
    Call<List<Student>> getSignedStudents(@Query("sign_in_record_id") int id);

    @GET("class-sign-in/get-last-active-sign-in-request")
    Call<MessagingService.SignRequest> getLast(@Query("course_id")int course_id);

    @GET("class-sign-in/get-last-active-sign-in-request")
    Call<String> getLastString();

    @GET("class-sign-in/get-sign-in-record")
    Call<SingleSignInfo> getSignInRecord(@Query("sign_in_record_id")int id);

    @GET("class-sign-in/get-sign-in-history")
    Call<List<StudentignInfo.TheInfo>> getSignedinHistory(@Query("course_id")int course);
  }
}
