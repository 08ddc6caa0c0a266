/*
 * Fetches a chapter's notes and key areas through NoteContract, each wrapped in a NetworkResource
 * whose hooks do nothing. Nothing is stored locally, and the LiveData carries the server's reply
 * as is.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.remote.NoteContract;
import com.velvatro.com.classnote.entity.Resource;

import retrofit2.Call;

public class NoteRepository {
    private NoteContract nc;

    public NoteRepository(NoteContract nc) {
        this.nc = nc;
    }

    public LiveData<Resource<String>> getNotes(final int chapter) {
        // The request is sent as soon as this object is built, not when the LiveData gains an
        // observer, so calling getNotes twice sends two requests.
        return new NetworkResource<String>() {
            @Override
            protected void saveCallResult(@NonNull String str) {

            }

            @NonNull
            @Override
            protected Call<String> createCall() {
                return nc.getNotes(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<String>> getKeyAreas(final int chapter) {
        return new NetworkResource<String>() {
            @Override
            protected void saveCallResult(@NonNull String str) {

            }

            @NonNull
            @Override
            protected Call<String> createCall() {
                return nc.getKeyAreas(chapter);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }
}
