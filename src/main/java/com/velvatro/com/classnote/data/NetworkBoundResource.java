/*
 * Serves database data while deciding, on its first emission, whether to refresh it from the
 * network, and publishes every stage as a Resource in one MediatorLiveData. The constructor emits
 * loading and reads the database once. It then either keeps forwarding database values as success
 * or starts the request while re-emitting those values as loading. A successful response is saved
 * through saveCallResult on a background thread and the database is re-observed as success; a
 * failed one leaves the old database values shown as an error. RequestType is what the server
 * returns, ResultType what loadFromDb yields.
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

public abstract class NetworkBoundResource<ResultType, RequestType>{
    final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();

    @MainThread
    NetworkBoundResource(){
        result. setValue(Resource.loading(null));

        // The first db emission decides whether to fetch from the network
        // or to keep serving the db data.
        final LiveData<ResultType> data = loadFromDb();
        result.addSource(data, body -> {
            // The source must be removed before it is re-added with a new observer, because
            // MediatorLiveData rejects adding the same source with a different observer;
            // fetchFromNetwork repeats this pattern.
            result.removeSource(data);
            // With the default shouldFetch, which returns true, every construction issues a
            // request.
            if(shouldFetch(body)){
                fetchFromNetwork(data);
            }else{
                result.addSource(data, body1 -> result.setValue(Resource.success(body1)));
            }
        });
    }

    private void fetchFromNetwork(LiveData<ResultType> data){
        // Re-attaching data delivers its current value again, so cached rows show as loading while
        // the request is in flight.
        result.addSource(data, body -> result.setValue(Resource.loading(body)));
        createCall().enqueue(new Callback<RequestType>() {
            @Override
            public void onResponse(Call<RequestType> call, Response<RequestType> response) {
                result.removeSource(data);
                // Only a successful response with a body is saved; otherwise the local data stays
                // visible, marked as an error with the status message.
                if (response.isSuccessful() && response.body() != null) {
                    // For example, a 200 with a body is saved, while a 204 has a null body and
                    // takes the error branch even though its status counts as a success.
                    saveResultAndReInit(response.body());
                } else {
                    onFetchFailed();
                    String message = response.message();
                    result.addSource(data, body -> result.setValue(Resource.error(message, body)));
                }
            }

            @Override
            public void onFailure(Call<RequestType> call, Throwable t) {
                onFetchFailed();
                result.removeSource(data);
                result.addSource(data, body -> result.setValue(Resource.error(t.getMessage(), body)));
            }
        });
    }

    @MainThread
    final void saveResultAndReInit(RequestType body){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                saveCallResult(body);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A fresh loadFromDb result is observed here instead of the earlier data, so
                // callers see the query made after the save.
                result.addSource(loadFromDb(), body -> result.setValue(Resource.success(body)));
            }
        }.execute();
    }

    public final LiveData<Resource<ResultType>> getAsLiveData(){
        return result;
    }

    @MainThread
    protected boolean shouldFetch(@Nullable ResultType body){
        return true;
    }

    @MainThread
    protected void onFetchFailed(){}

    @WorkerThread
    protected abstract void saveCallResult(@NonNull RequestType body);

    @MainThread
    @NonNull
    protected abstract LiveData<ResultType> loadFromDb();

    @MainThread
    @NonNull
    protected abstract Call<RequestType> createCall();
}
