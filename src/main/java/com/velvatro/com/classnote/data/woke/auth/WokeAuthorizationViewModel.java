/*
 * Runs the login request and exposes its progress as LiveData. The request goes through
 * NetworkResource. When a result comes back, the token is saved to WokeTokenStore, or deleted if
 * none came back, and the shared Retrofit from WokeRetrofitFactory is rebuilt so that it carries
 * the new token. The service used here comes from createV1, so the login call itself sends no
 * authorization header.
 */
package com.velvatro.com.classnote.data.woke.auth;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.data.woke.remote.AuthorizationContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.auth.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Description: 登录与认证事件、逻辑的处理
 */

public class WokeAuthorizationViewModel extends ViewModel {

    private AuthorizationContract mService;

    private List<ResponseMessage> errors = new ArrayList<>();

    public WokeAuthorizationViewModel() {
        this.mService = WokeRetrofitFactory.createV1().build().create(AuthorizationContract.class);
    }

    private LiveData<Resource<Token>> login(final String name, final String password) throws IOException {
        final MediatorLiveData<Resource<Token>> result = new MediatorLiveData<>();
        final LiveData<Resource<Token>> source = new NetworkResource<Token>() {

            @Override
            @NonNull
            protected Call<Token> createCall() {
                return mService.login(name, password);
            }

            @Override
            protected void saveCallResult(@NonNull Token token) {
                // After the token is saved or deleted, reset is what makes getInstance hand out a
                // client with the current token; repositories already holding a service from the
                // old instance are not updated.
                if (token != null) {
                    WokeTokenStore.getInstance().saveUserToken(token);
                } else {
                    WokeTokenStore.getInstance().deleteUserToken();
                }
                WokeRetrofitFactory.reset();
            }

            @Override
            protected void onFetchFailed() {
                // On failure the stored token is deleted; unlike saveCallResult, no reset follows,
                // so the cached shared Retrofit keeps the client it already had.
                WokeTokenStore.getInstance().deleteUserToken();
            }

        }.getAsLiveData();

        // On the first emission switch to loading, then forward every later update
        result.addSource(source, resource -> {
            // The source's first value is not forwarded itself: this listener is swapped for one
            // that copies values straight through, and loading is published in its place.
            errors.clear();
            result.removeSource(source);
            result.setValue(Resource.loading(null));
            result.addSource(source, result::setValue);
        });

        return result;
    }

    public LiveData<Resource<Token>> userLogin(String name, String password) throws IOException {
        return login(name, password);
    }

}
