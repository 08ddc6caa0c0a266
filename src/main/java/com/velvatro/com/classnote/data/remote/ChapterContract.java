/*
 * Fetches a course's chapters with course, has_ppt and thumbnail expanded. The query fixes page 1
 * with 100 per page, so only that single page is requested.
 */
package com.velvatro.com.classnote.data.remote;

import com.velvatro.com.classnote.entity.chapter.Chapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ChapterContract {

    @GET("chapters?expand=course,has_ppt,thumbnail&page=1&per-page=100")
    Call<List<Chapter>> getChapters(@Query("course_id") int courseId);

}
