/*
 * Fetches one course's chapters through ChapterContract and returns them as
 * LiveData<Resource<List<Chapter>>>. The save step rewrites the ChapterDao rows for that courseid.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.local.dao.chapter.ChapterDao;
import com.velvatro.com.classnote.data.remote.ChapterContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Chapter;

import java.util.List;

import retrofit2.Call;

public class ChapterRepository {

    private ChapterContract cc;
    private ChapterDao cd;

    public ChapterRepository(ChapterContract cc, ChapterDao cd) {
        this.cc = cc;
        this.cd = cd;
    }

    public LiveData<Resource<List<Chapter>>> getChapters(int courseid) {
        return new NetworkResource<List<Chapter>>() {

            @Override
            protected void saveCallResult(@NonNull List<Chapter> item) {
                // truncate(courseid) runs before any insert, and the chapters are then inserted
                // one at a time. With an empty list, only the truncate runs.
                cd.truncate(courseid);
                for (Chapter c : item) {
                    cd.insert(c);
                }
            }

            @Override
            @NonNull
            protected Call<List<Chapter>> createCall() {
                return cc.getChapters(courseid);
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }
}
