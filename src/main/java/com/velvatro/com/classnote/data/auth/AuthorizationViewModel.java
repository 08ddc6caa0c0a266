/*
 * Runs a login request through a NetworkResource and exposes its progress as LiveData, keeping the
 * server's error messages apart for the caller. login builds the resource, and its saveCallResult
 * stores or clears the token in TokenStore. A MediatorLiveData passes the resource's values on,
 * and turns the message of an ERROR into a list of ResponseMessage entries before it republishes
 * the value. Callers observe the result of userLogin and read getErrors once they see an ERROR.
 */
package com.velvatro.com.classnote.data.auth;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.remote.AuthorizationContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.auth.Token;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class AuthorizationViewModel extends ViewModel {
    private AuthorizationContract mService;
    /**
     * The list is replaced on a parsed error and cleared on the first value of each login, so
     * callers should read it again through getErrors rather than keep a reference.
     */
    private List<ResponseMessage> errors = new ArrayList<>();

    public AuthorizationViewModel() {
        mService = RetrofitFactory.createV1().build().create(AuthorizationContract.class);
    }

    private LiveData<Resource<Token>> login(final String name, final String password) throws IOException {
        final MediatorLiveData<Resource<Token>> data = new MediatorLiveData<>();
        final AuthorizationViewModel model = this;
        final LiveData<Resource<Token>> source = new NetworkResource<Token>() {

            @Override
            protected void saveCallResult(@NonNull Token token) {
                // A non-null token is persisted and a null one removes the stored token; in both
                // cases the Retrofit factory is reset afterwards.
                if (token != null) {
                    TokenStore.getInstance().saveUserToken(token);
                } else TokenStore.getInstance().deleteUserToken();
                RetrofitFactory.reset();
            }

            @NonNull
            @Override
            protected Call<Token> createCall() {
                return mService.login(name, password, "android");
            }

            @Override
            protected void onFetchFailed() {

            }

        }.getAsLiveData();

        // The first value from the source clears old errors, posts a loading state and adds the
        // source again with the observer below, so later values pass through the error handling.
        data.addSource(source, (Observer<Resource<Token>>) tokenResource -> {
            model.errors.clear();
            data.removeSource(source);
            data.setValue(Resource.loading(null));
            data.addSource(source, loginResource -> {
                if (loginResource.status == Status.ERROR) {
                    Type ty = new TypeToken<List<ResponseMessage>>() {
                    }.getType();
                    try {
                        // The message is parsed as a JSON array of ResponseMessage. A null result
                        // gives an empty list, and any parse failure appends one entry that holds
                        // the raw message with success false.
                        List<ResponseMessage> parsed = new Gson().fromJson(loginResource.message, ty);
                        model.errors = parsed != null ? parsed : new ArrayList<>();
                    } catch (Exception e) {
                        ResponseMessage m = new ResponseMessage();
                        m.message = loginResource.message;
                        m.success = false;
                        model.errors.add(m);
                    }
                }
                // Published after the errors are filled, so an observer of the ERROR reads them.
                data.setValue(loginResource);
            });
        });
        return data;
    }


    public LiveData<Resource<Token>> userLogin(String name, String password) throws IOException {
        return login(name, password);
    }

    public List<ResponseMessage> getErrors() {
        return errors;
    }
}
