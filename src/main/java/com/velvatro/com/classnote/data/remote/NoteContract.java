/*
 * Reads a chapter's notes and key areas as raw strings. Key areas expand my_status and request up
 * to 1000 per page.
 */
package com.velvatro.com.classnote.data.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NoteContract {

    @GET("notes")
    Call<String> getNotes(@Query("chapter_id") int chapter_id);

    @GET("key-areas?expand=my_status&per-page=1000")
    Call<String> getKeyAreas(@Query("chapter_id") int chapter_id);
}
