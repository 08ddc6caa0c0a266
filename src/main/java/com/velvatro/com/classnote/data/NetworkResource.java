/*
 * Wraps one Retrofit call in LiveData of Resource values: the constructor starts the request
 * immediately, subclasses supply createCall, and callers observe getAsLiveData. A 200, 201 or 204
 * reply goes to saveCallResult on a background AsyncTask and is then published as success on the
 * main thread. A 401 becomes unauthorized, and other error codes and transport failures become
 * error. Each instance sends one request and emits at most one value.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.os.AsyncTask;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.widget.Toast;

import com.velvatro.com.classnote.ActivityLogin;
import com.velvatro.com.classnote.entity.Resource;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class NetworkResource<T> {
    private final MediatorLiveData<Resource<T>> result = new MediatorLiveData<>();

    @MainThread
    public NetworkResource(){
        // Runs during super-construction, so createCall can use values the anonymous subclass
        // captured but not fields it initializes itself.
        fetchFromNetwork();
    }

    public final LiveData<Resource<T>> getAsLiveData(){
        return result;
    }

    @WorkerThread
    protected abstract void saveCallResult(@NonNull T item);

    @MainThread
    @NonNull protected abstract Call<T> createCall();

    @MainThread
    protected abstract void onFetchFailed();


    @MainThread
    private void saveResultAndReInit(T response){
        final T res=response;
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // A 204 or any empty body arrives as null; saving is skipped, but success(null) is
                // still published.
                if (res != null) {
                    saveCallResult(res);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Published only after saveCallResult returns. It is the response object itself,
                // so changes the save made to it reach observers.
                result.setValue(Resource.success(res));
            }
        }.execute();
    }

    private void fetchFromNetwork() {
            createCall().enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    if(response.isSuccessful()) {
                        // Another 2xx code such as 202 matches no case and leaves the LiveData
                        // without a value.
                        switch (response.code()) {
                            case 200:
                            case 201:
                            case 204:
                                saveResultAndReInit(response.body());
                                break;
                        }
                    }else if(response.code()== 401){
                        // Retrofit's body() is null for non-2xx replies, so this Resource carries
                        // no data; the error text only goes to the log.
                        result.setValue(Resource.<T>unauthorized(response.body()));
                        try {
                            Log.i("",response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            // If the error body cannot be read, no Resource is set, and a toast is
                            // shown only when ActivityLogin.instance exists.
                            result.setValue(Resource.<T>error(response.errorBody().string(),null));
                        }catch (Exception e){
                            if(ActivityLogin.instance!=null) {
                                Toast.makeText(ActivityLogin.instance, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                            e.printStackTrace();

                        }
                    }
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    onFetchFailed();
                    try {
                        result.postValue(Resource.<T>error(t.getMessage(), null));
                    }catch (Exception e){
                        Toast.makeText(ActivityLogin.instance, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
}
