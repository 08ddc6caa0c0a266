/*
 * Runs a single network request when a subclass is constructed and publishes the outcome in a
 * MediatorLiveData of Resource values. Subclasses receive the response headers alongside the body.
 * On a 200 the headers and body go straight to saveCallResult, and a success value is set
 * afterwards. A 401 becomes unauthorized, and other failures call onFetchFailed and set an error.
 * No database is read or written here.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.entity.Resource;

import okhttp3.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class NetworkAllCourseResource<T> {
    private final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();

    @MainThread
    NetworkAllCourseResource(){
        // createCall is invoked from here, during superclass construction, so the request starts
        // before the subclass constructor finishes.
        fetchFromNetwork();
    }

    public final LiveData<Resource<T>> getAsLiveData(){
        return result;
    }

    @MainThread
    private void saveResultAndReInit(Headers headers, T body){
        // Runs synchronously on the callback thread, unlike the AsyncTask used by the other
        // resources, so whatever it stores is in place before success is published.
        saveCallResult(headers, body);
    }

    private void fetchFromNetwork(){
        createCall().enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if(response.isSuccessful() || response.code() == 401) {
                    // Only 200 produces a value and 401 is reported as unauthorized; other
                    // non-2xx responses are reported as errors.
                    switch (response.code()) {
                        case 200:
                            saveResultAndReInit(response.headers(), response.body());
                            // Set after saveCallResult, so an observer reacting to this value
                            // already sees what saveCallResult stored, such as a page count.
                            result.setValue(Resource.success(response.body()));
                            break;
                        case 401:
                            result.setValue(Resource.unauthorized(response.body()));
                            break;
                    }
                } else {
                    onFetchFailed();
                    // For example, a 404 lands here and produces an error holding its status
                    // message, such as "Not Found", with no data.
                    result.setValue(Resource.error(response.message(), null));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                onFetchFailed();
                // Transport failures such as a timeout also call onFetchFailed first, then post an
                // error carrying the exception message.
                result.postValue(Resource.error(t.getMessage(), null));
            }
        });
    }

    @MainThread
    protected abstract void onFetchFailed();

    @MainThread
    protected abstract void saveCallResult(@NonNull Headers headers, @NonNull T body);

    @MainThread
    @NonNull
    protected abstract Call<T> createCall();
}
