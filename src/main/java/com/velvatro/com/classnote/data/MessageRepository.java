/*
 * Turns the two notice requests of a MessageContract into LiveData of Resource lists. Each goes
 * through an anonymous NetworkResource whose createCall forwards to the contract and whose
 * saveCallResult keeps nothing locally.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.remote.MessageContract;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.Resource;

import java.util.List;

import retrofit2.Call;

public class MessageRepository {

    private MessageContract cc;

    public MessageRepository(MessageContract cc){
        this.cc = cc;
    }

    /**
     * Takes no arguments and calls the contract's getMessage, unlike getAllNotices, which calls
     * getUserMessages.
     */
    public LiveData<Resource<List<Notice>>> getNotices() {
        return new NetworkResource<List<Notice>>(){

            @NonNull
            @Override
            protected Call<List<Notice>> createCall() {
                return cc.getMessage();
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Notice> body) {

            }
        }.getAsLiveData();
    }

    /**
     * page goes to getUserMessages unchanged; no paging total is read from the response here,
     * unlike the course listings.
     */
    public LiveData<Resource<List<Notice>>> getAllNotices(int page){
        return new NetworkResource<List<Notice>>(){

            @NonNull
            @Override
            protected Call<List<Notice>> createCall() {
                return cc.getUserMessages(page);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Notice> body) {

            }
        }.getAsLiveData();
    }


}
