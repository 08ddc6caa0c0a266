/*
 * Runs one Retrofit request whose raw reply type differs from the type it publishes. A subclass
 * saves the reply in saveCallResult on a background AsyncTask and then supplies the published
 * value from loadFromDb on the main thread. The constructor starts the request immediately, and
 * getAsLiveData exposes the single Resource it eventually emits.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.velvatro.com.classnote.entity.Resource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RemoteResource<ResultType, RequestType> {
    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();

    @MainThread
    RemoteResource() {
        fetchFromNetwork();
    }

    private void fetchFromNetwork() {
        Call<RequestType> call = createCall();
        call.enqueue(new Callback<RequestType>() {
            @Override
            public void onResponse(Call<RequestType> call, Response<RequestType> response) {
                // Error responses and empty bodies are reported as errors and are not saved.
                RequestType apiResponse = response.body();
                if (!response.isSuccessful() || apiResponse == null) {
                    onFetchFailed();
                    // Uses the HTTP status message, not the error body, as the error text;
                    // onFetchFailed runs first.
                    result.setValue(Resource.<ResultType>error(response.message(), null));
                    return;
                }
                saveResultAndReInit(apiResponse);
            }

            @Override
            public void onFailure(Call<RequestType> call, Throwable t) {
                onFetchFailed();
                result.setValue(Resource.<ResultType>error(t.getMessage(), null));
            }
        });
    }

    @MainThread
    private void saveResultAndReInit(RequestType response) {
        final RequestType res = response;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Unlike in NetworkResource, the body here is never null, since empty bodies were
                // turned into errors before this point.
                saveCallResult(res);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // loadFromDb is called only after saveCallResult has returned, so it can read what
                // the save wrote.
                result.setValue(Resource.success(loadFromDb()));
            }
        }.execute();
    }

    public final LiveData<Resource<ResultType>> getAsLiveData() {
        return result;
    }

    @MainThread
    protected boolean shouldFetch(@Nullable ResultType data) {
        return true;
    }

    @WorkerThread
    protected abstract void saveCallResult(@NonNull RequestType item);

    @NonNull
    @MainThread
    protected abstract ResultType loadFromDb();

    @MainThread
    @NonNull
    protected abstract Call<RequestType> createCall();

    @MainThread
    protected void onFetchFailed() {
    }
}
