/*
 * Retrofit interface for course data: browsing course lists by page, searching, fetching one
 * course, chapter video info, student lists, and a form POST returning TulingResult entries. Every
 * list query fixes type=student.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.TulingResult;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.entity.chapter.StudentType;
import com.velvatro.com.classnote.entity.course.Course;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CourseContract {

    /**
     * This overload and the next share the same base query sorted by term and name. The second one
     * adds a unit filter.
     */
    @GET("courses?sort=term_id,name&expand=term,unit&type=student")
    Call<List<Course>> getCourses(
            @Query("page") int page,
            @Query("per-page") int perPage
    );

    /**
     * CourseSearch[unit_id] restricts the page to one unit, so unit 4, page 1, perPage 10 asks for
     * that unit's first ten courses.
     */
    @GET("courses?sort=term_id,name&expand=term,unit&type=student")
    Call<List<Course>> getCourses(
            @Query("CourseSearch[unit_id]") int id,
            @Query("page") int page,
            @Query("per-page") int perPage
    );

    /**
     * The three searches share one fixed query with page 1 and per-page 100. They differ only in
     * which CourseSearch key carries the text.
     */
    @GET("courses?expand=unread_topic_count,term,unit,current_chapter&type=student&page=1&per-page=100")
    Call<List<Course>> searchCoursesByName(
            @Query("CourseSearch[name]")
            String name
    );

    @GET("courses?expand=unread_topic_count,term,unit,current_chapter&type=student&page=1&per-page=100")
    Call<List<Course>> searchCoursesByTeacher(
            @Query("CourseSearch[teacher]")
            String name
    );

    @GET("courses?expand=unread_topic_count,term,unit,current_chapter&type=student&page=1&per-page=100")
    Call<List<Course>> searchCoursesByUstc(
            @Query("CourseSearch[ustc_id]")
            String name
    );

    /**
     * The course id fills the {courseid} path segment, and the fixed expand list follows it.
     */
    @GET("courses/{courseid}?expand=unread_topic_count,term,unit,current_chapter&type=student")
    Call<Course> getMyCourse(@Path("courseid") int courseId);

    @GET("file/get-chapter-video-info")
    Call<Object> getChapterVideo(@Query("chapter_id") int id);

    @GET("course/get-students")
    Call<List<Student>> getStudent(@Query("course_id") int id);


    /**
     * type goes as a form field in the POST body rather than in the URL.
     */
    @FormUrlEncoded
    @POST("tulingdata/tuling-list")
    Call<List<TulingResult>> getTulingList(@Field("type") int type);

    @GET("course/get-course-students")
    Call<StudentType> getCourseStudent(@Query("course_id") int id);
}
