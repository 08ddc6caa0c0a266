/*
 * Issues one network request as soon as a subclass is constructed and reports the outcome through
 * a MediatorLiveData of Resource values. A 200 response is saved on a background thread through
 * saveCallResult. The LiveData from loadFromDb is then attached, so each later database emission
 * becomes a success value. Error statuses become error or unauthorized values and transport
 * failures become errors. No loading value is emitted, so observers see nothing until the request
 * completes.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.velvatro.com.classnote.entity.Resource;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class LocalBoundResource<T> {
    final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();

    @MainThread
    LocalBoundResource(){
        // Runs the subclass's createCall before the subclass constructor body has run, so
        // createCall must not depend on state that constructor sets up.
        fetchFromNetwork();
    }

    public final LiveData<Resource<T>> getAsLiveData(){
        return result;
    }

    @MainThread
    private void saveResultAndReInit(T body){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                saveCallResult(body);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Attached only after the background save has finished, so the database is read
                // after the saved body is in place.
                result.addSource(loadFromDb(), body -> result.setValue(Resource.success(body)));
            }
        }.execute();
    }

    private void fetchFromNetwork(){
        createCall().enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    if (response.code() == 200) {
                        // A successful status other than 200, such as 204, passes the outer check
                        // but emits nothing.
                        saveResultAndReInit(response.body());
                    }
                }else if(response.code()!=401) {
                    try {
                        // If reading the error body throws, the exception is only printed and
                        // result receives no value.
                        result.postValue(Resource.error(response.errorBody().string(), null));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    result.postValue(Resource.unauthorized(response.body()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // onFetchFailed is called only here, for transport failures; the HTTP error
                // branches above do not call it.
                onFetchFailed();
                result.postValue(Resource.error(t.getMessage(), null));
            }
        });
    }

    @MainThread
    protected abstract void onFetchFailed();

    @WorkerThread
    protected abstract void saveCallResult(@NonNull T body);

    @MainThread
    @NonNull
    protected abstract LiveData<T> loadFromDb();

    @MainThread
    @NonNull
    protected abstract Call<T> createCall();
}
