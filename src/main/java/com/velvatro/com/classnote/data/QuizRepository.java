/*
 * Fetches a chapter's quizzes and submits answers through QuizContract, each as a one-shot
 * NetworkResource that stores nothing locally and publishes the parsed reply.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.remote.QuizContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Quiz;

import java.util.List;

import retrofit2.Call;

public class QuizRepository {
    private QuizContract qc;

    public QuizRepository(QuizContract qc) {
        this.qc = qc;
    }

    /**
     * The quiz list reaches observers exactly as the converter produced it; the empty
     * saveCallResult means no copy is kept.
     */
    public LiveData<Resource<List<Quiz>>> getQuizs(final int id){
        return new NetworkResource<List<Quiz>>() {
            @Override
            protected void saveCallResult(@NonNull List<Quiz> item) {

            }

            @NonNull
            @Override
            protected Call<List<Quiz>> createCall() {
                return qc.getQuizs(id);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    /**
     * entity is passed to QuizContract.answering unchanged, and the reply String or an error
     * Resource is the only outcome.
     */
    public LiveData<Resource<String>> answering(final String entity){
        return new NetworkResource<String>() {
            @Override
            protected void saveCallResult(@NonNull String item) {

            }

            @NonNull
            @Override
            protected Call<String> createCall() {
                return qc.answering(entity);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }
}
