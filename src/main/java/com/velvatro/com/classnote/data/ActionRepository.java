/*
 * Wraps remote actions from ActionContract in anonymous NetworkResource objects and returns each
 * one's LiveData<Resource<...>> for the caller to observe. Each method supplies createCall, which
 * builds the Retrofit Call from the method's arguments, together with an empty onFetchFailed. Only
 * getMyCourse and quitCourse write anything to CourseDao in saveCallResult: the first replaces the
 * course table and the second deletes one course. Every other method leaves saveCallResult empty,
 * so this class stores nothing locally for them.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.auth.ResponseMessage;
import com.velvatro.com.classnote.data.local.dao.course.CourseDao;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.entity.chapter.FeedBackString;
import com.velvatro.com.classnote.entity.chapter.MyHotArea;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Keeps no state beyond its two collaborators. Every method call builds a new NetworkResource and
 * a new Call rather than reusing an earlier one.
 */
public class ActionRepository {

    /**
     * Remote interface whose methods create the Retrofit Calls used in each createCall.
     */
    private ActionContract ac;
    /**
     * Course table access, used only by getMyCourse and quitCourse.
     */
    private CourseDao cd;

    /**
     * Both dependencies are stored as passed in, with no null check here.
     */
    public ActionRepository(ActionContract ac, CourseDao cd) {
        this.ac = ac;
        this.cd = cd;
    }

    /**
     * Sends the content string unchanged. The ResponseMessage reply is not saved, so callers read
     * it only from the returned LiveData.
     */
    public LiveData<Resource<ResponseMessage>> advice(String content) {
        return new NetworkResource<ResponseMessage>() {

            @Override
            @NonNull
            protected Call<ResponseMessage> createCall() {
                return ac.advice(content);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull ResponseMessage item) {

            }
        }.getAsLiveData();
    }

    /**
     * Fetches the course list and, in saveCallResult, makes the local course table match the
     * returned list.
     */
    public LiveData<Resource<List<Course>>> getMyCourse() {
        return new NetworkResource<List<Course>>() {
            @Override
            protected void saveCallResult(@NonNull List<Course> item) {
                // Truncating before inserting means courses missing from the new list disappear
                // locally. An empty list leaves the table empty.
                cd.truncate();
                cd.insert(item);
            }

            @Override
            @NonNull
            protected Call<List<Course>> createCall() {
                // The field list, the role string and both numeric arguments are fixed, so every
                // call sends the same request shape.
                return ac.getMyCourses("unread_topic_count,term,unit,current_chapter", "student", 1, 1000);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * Quits a course remotely and, on save, deletes it locally by the same id, keeping the course
     * table in step.
     */
    public LiveData<Resource<String>> quitCourse(int id) {
        return new NetworkResource<String>() {

            @Override
            public Call<String> createCall() {
                return ac.quitCourse(id);
            }

            @Override
            protected void saveCallResult(@NonNull String item) {
                cd.delete(id);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * Cancelling a join leaves the local course table unchanged, because saveCallResult is empty.
     */
    public LiveData<Resource<String>> cancelJoinCourse(int id) {
        return new NetworkResource<String>() {

            @Override
            public Call<String> createCall() {
                return ac.cancelJoinCourse(id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * Joining also leaves the course table unchanged. Within this class, only getMyCourse writes
     * courses into it.
     */
    public LiveData<Resource<String>> joinCourse(int id) {
        return new NetworkResource<String>() {

            @Override
            public Call<String> createCall() {
                return ac.joinCourse(id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * Same as joinCourse, except the code is sent along with the id. The reply string is not
     * stored.
     */
    public LiveData<Resource<String>> joinCourseWithCode(int id, String code) {
        return new NetworkResource<String>() {

            @Override
            public Call<String> createCall() {
                return ac.joinCourseWithCode(id, code);
            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * The map is forwarded unchanged. The updated User comes back only through the LiveData and is
     * not written locally.
     */
    public LiveData<Resource<User>> changeProperty(Map<String, String> property) {
        return new NetworkResource<User>() {

            @Override
            @NonNull
            protected Call<User> createCall() {
                return ac.changeProperty(property);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull User item) {

            }
        }.getAsLiveData();
    }

    /**
     * Sends the multipart file together with examId. The result is typed Object, so the caller has
     * to inspect or cast it.
     */
    public LiveData<Resource<Object>> checkFacePhoto(int examId, MultipartBody.Part file) {
        return new NetworkResource<Object>() {

            @Override
            @NonNull
            protected Call<Object> createCall() {
                return ac.checkFacePhoto(examId, file);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Object item) {

            }
        }.getAsLiveData();
    }

    /**
     * Unlike checkFacePhoto, this sends only the multipart file, with no exam id.
     */
    public LiveData<Resource<Object>> uploadFacePicture(MultipartBody.Part file) {
        return new NetworkResource<Object>() {

            @Override
            @NonNull
            protected Call<Object> createCall() {
                return ac.uploadFacePicture(file);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Object item) {

            }
        }.getAsLiveData();
    }

    /**
     * Fetches the photo status as a FaceEntity; nothing is kept locally.
     */
    public LiveData<Resource<FaceEntity>> getStutentsPhotoStatus() {
        return new NetworkResource<FaceEntity>() {

            @Override
            @NonNull
            protected Call<FaceEntity> createCall() {
                return ac.getStutentsPhotoStatus();
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull FaceEntity item) {

            }
        }.getAsLiveData();
    }

    /**
     * Reads the feedback for one chapter id without caching it.
     */
    public LiveData<Resource<FeedBackString>> getFeedBack(int chapter) {
        return new NetworkResource<FeedBackString>() {

            @Override
            @NonNull
            protected Call<FeedBackString> createCall() {
                return ac.getFeedBack(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull FeedBackString item) {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<FeedBackString>> updateFeedBack(FeedBackString fb) {
        return new NetworkResource<FeedBackString>() {

            @Override
            @NonNull
            protected Call<FeedBackString> createCall() {
                // An id of 0 takes the create path, newFeedBack(fb). Any other id, for example 12,
                // goes to updateFeedBack(12, fb) with the same object as the body.
                return fb.id == 0 ? ac.newFeedBack(fb) : ac.updateFeedBack(fb.id, fb);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull FeedBackString item) {

            }
        }.getAsLiveData();
    }

    /**
     * Pairs with cancelhandup below, which takes the same chapter id.
     */
    public LiveData<Resource<String>> handup(int chapter) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.handUp(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<String>> cancelhandup(int chapter) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.cancelHandUp(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * user, chapter and notes all go into the one call; this class keeps no local copy of the
     * notes.
     */
    public LiveData<Resource<String>> updateNotes(int user, int chapter, String notes) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.updateNotes(user, chapter, notes);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * The key areas arrive as a raw String for the chapter, and parsing is left to the caller.
     */
    public LiveData<Resource<String>> getKeyAreas(int chapter) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.getKeyAreas(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * hotarea and state are passed straight through, with no range check on state here.
     */
    public LiveData<Resource<String>> changeKeyAreaState(int hotarea, int state) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.changeKeyAreaState(hotarea, state);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * Unlike getKeyAreas, the reply is a typed List<MyHotArea>, built from the id and state passed
     * to geMytKeyAreas.
     */
    public LiveData<Resource<List<MyHotArea>>> getMyHotAreas(int id, int state) {
        return new NetworkResource<List<MyHotArea>>() {

            @Override
            @NonNull
            protected Call<List<MyHotArea>> createCall() {
                return ac.geMytKeyAreas(id, state);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<MyHotArea> item) {

            }
        }.getAsLiveData();
    }

    /**
     * mobile, sign and timestamp are forwarded as received. No signing happens here; the caller
     * supplies sign and timestamp.
     */
    public LiveData<Resource<Integer>> sendCode(String mobile, String sign, String timestamp) {
        return new NetworkResource<Integer>() {

            @Override
            @NonNull
            protected Call<Integer> createCall() {
                return ac.sendCode(mobile, sign, timestamp);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer item) {

            }
        }.getAsLiveData();
    }

    /**
     * Forwards the mobile number and code. The Integer reply is not stored.
     */
    public LiveData<Resource<Integer>> rebind(String mobile, String code) {
        return new NetworkResource<Integer>() {

            @Override
            @NonNull
            protected Call<Integer> createCall() {
                return ac.rebind(mobile, code);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer item) {

            }
        }.getAsLiveData();
    }

    /**
     * Arguments keep their order (old, then next). Swapping them at a call site would send the new
     * password as the current one.
     */
    public LiveData<Resource<String>> changePassword(String old, String next) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.changePassword(old, next);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * Takes the same mobile, sign and timestamp arguments as sendCode, but the reply is a
     * List<String>.
     */
    public LiveData<Resource<List<String>>> getResetPasswordCode(String mobile, String sign, String timestamp) {
        return new NetworkResource<List<String>>() {

            @Override
            @NonNull
            protected Call<List<String>> createCall() {
                return ac.getResetPasswordCode(mobile, sign, timestamp);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<String> item) {

            }
        }.getAsLiveData();
    }

    /**
     * Sends mobile, code and new_password in one call. The reply is typed Object and is not
     * stored.
     */
    public LiveData<Resource<Object>> resetPassword(String mobile, String code, String new_password) {
        return new NetworkResource<Object>() {

            @Override
            @NonNull
            protected Call<Object> createCall() {
                return ac.resetPassword(mobile, code, new_password);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Object item) {

            }
        }.getAsLiveData();
    }

    /**
     * Uploads the given multipart part. The String reply is returned only through the LiveData.
     */
    public LiveData<Resource<String>> uploadAvatar(MultipartBody.Part part) {
        return new NetworkResource<String>() {

            @Override
            @NonNull
            protected Call<String> createCall() {
                return ac.uploadAvatar(part);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull String item) {

            }
        }.getAsLiveData();
    }

    /**
     * Takes no arguments and stores nothing, so each call builds a fresh request.
     */
    public LiveData<Resource<List<Unit>>> getUnits() {
        return new NetworkResource<List<Unit>>() {

            @Override
            @NonNull
            protected Call<List<Unit>> createCall() {
                return ac.getUnits();
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Unit> item) {

            }
        }.getAsLiveData();
    }
}
