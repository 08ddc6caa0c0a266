/*
 * Retrofit service interface for student actions on the server: joining, quitting and leaving
 * courses, raising and lowering a hand, notes, feedback, key areas, password and phone changes,
 * and face and avatar uploads. Each method only builds a Call, and nothing is sent until the
 * caller executes or enqueues it. Paths are relative, so they resolve against the base URL of the
 * Retrofit instance that creates the implementation. That instance needs converters able to build
 * every declared return type, including raw String, Integer and Object.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.data.auth.ResponseMessage;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.entity.chapter.FeedBackString;
import com.velvatro.com.classnote.entity.chapter.MyHotArea;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ActionContract {


    /**
     * Both ids travel as query parameters on a GET, so ids 12 and 3 produce
     * action/change-key-area-status?key_area_id=12&button_id=3.
     */
    @GET("action/change-key-area-status")
    Call<String> changeKeyAreaState(@Query("key_area_id") int id,
                                    @Query("button_id") int buttonId);

    @GET("action/join-course")
    Call<String> joinCourse(@Query("course_id") int id);

    /**
     * Retrofit URL-encodes the auth code. It drops the auth_code parameter entirely when the value
     * is null.
     */
    @GET("action/join-course-with-auth-code")
    Call<String> joinCourseWithCode(@Query("course_id") int courseId,
                                    @Query("auth_code") String code);

    @GET("action/quit-course")
    Call<String> quitCourse(@Query("course_id") int course);

    @GET("action/hand-up")
    Call<String> handUp(@Query("chapter_id") int id);

    @GET("action/hand-down")
    Call<String> cancelHandUp(@Query("chapter_id") int id);

    @FormUrlEncoded
    @POST("action/update-notes")
    Call<String> updateNotes(@Query("user_id") int userId,
                             @Query("chapter_id") int chapterId,
                             @Field("notes") String notes);

    /**
     * The caller chooses expand, type and paging, so page 2 with perPage 20 asks for items 21 to
     * 40 of the list.
     */
    @GET("action/my-courses")
    Call<List<Course>> getMyCourses(@Query("expand") String expand,
                                    @Query("type") String type,
                                    @Query("page") int page,
                                    @Query("per-page") int perPage);

    @GET("action/cancel-join-request")
    Call<String> cancelJoinCourse(@Query("course_id") int id);

    @FormUrlEncoded
    @POST("action/give-advice")
    Call<ResponseMessage> advice(@Field("content") String content);

    @GET("feedback/get-by-chapter")
    Call<FeedBackString> getFeedBack(@Query("chapter_id") int id);

    /**
     * The converter serializes the whole FeedBackString as the request body. That creates the
     * record, and updateFeedBack below PUTs to the same resource by id.
     */
    @POST("feedbacks")
    Call<FeedBackString> newFeedBack(@Body FeedBackString p);

    /**
     * The id fills the {id} path segment, so id 7 targets feedbacks/7.
     */
    @PUT("feedbacks/{id}")
    Call<FeedBackString> updateFeedBack(@Path("id") int id,@Body FeedBackString p);

    /**
     * The fixed expand=my_status stays in the path, and chapter_id is appended after it, as in
     * key-areas?expand=my_status&chapter_id=5.
     */
    @GET("key-areas?expand=my_status")
    Call<String> getKeyAreas(@Query("chapter_id") int chapter_id);

    @GET("key-area/my-key-areas")
    Call<List<MyHotArea>> geMytKeyAreas(@Query("course_id") int course_id,
                                        @Query("status") int status);

    /**
     * Returning Object leaves the shape of the reply to the converter, so callers must inspect it
     * at run time.
     */
    @FormUrlEncoded
    @POST("user/reset-password")
    Call<Object> resetPassword(@Field("mobile") String mobile,
                             @Field("code") String code,
                             @Field("new_password") String newPass);

    /**
     * The caller computes sign and timestamp and passes both as strings. Retrofit sends them
     * unchanged apart from URL encoding.
     */
    @GET("user/get-reset-password-code")
    Call<List<String>> getResetPasswordCode(@Query("mobile") String mobile,
                                          @Query("sign")String sign,
                                          @Query("timestamp") String timestamp
    );

    @FormUrlEncoded
    @POST("user/change-password")
    Call<String> changePassword(@Field("old_password") String oldPass,
                @Field("new_password") String newPass);


    /**
     * POST with no parameters or body, so the server works out whose images to return from the
     * session or credentials on the client.
     */
    @POST("user/get-user-image")
    Call<FaceEntity> getStutentsPhotoStatus();//获取学生考勤状况

    /**
     * The mobile and code pair confirms the new number, and the reply is read as a single Integer.
     */
    @GET("user/rebind-mobile-phone")
    Call<Integer> rebind(@Query("mobile") String mobile,@Query("code") String code);

    @Multipart
    @POST("user/upload-face-photo")
    Call<Object> uploadFacePicture(@Part MultipartBody.Part file);       //人脸识别

    /**
     * Checks a photo taken now against the user's face photo for the exam whose code was scanned.
     */
    @Multipart
    @POST("user/check-face-photo")
    Call<Object> checkFacePhoto(@Part("exam_id") int examId,
                                @Part MultipartBody.Part file);      //机考人脸验证

    /**
     * The parameter named MD5 fills the sign query. Together with timeStamp it accompanies the
     * mobile number when a rebind code is requested.
     */
    @GET("user/get-rebind-mobile-phone-code")
    Call<Integer> sendCode(@Query("mobile") String mobile,
                           @Query("sign") String MD5,
                           @Query("timestamp") String timeStamp);

    @Multipart
    @POST("user/upload-photo")
    Call<String> uploadAvatar(@Part MultipartBody.Part file);

    /**
     * The map is serialized by the converter as the request body, and the server replies with the
     * updated User.
     */
    @POST("user/change-user-property")
    Call<User> changeProperty(@Body Map<String,String> reqBody);

    @GET("units")
    Call<List<Unit>> getUnits();
}
