/*
 * Forwards the two password-reset requests to ActionRepository and returns its LiveData unchanged.
 * getResetPasswordCode takes the email and the new password pair, and resetPassword takes a code
 * with the same pair.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.entity.Resource;

import java.util.List;

public class ForgetPasswordViewModel extends ViewModel {
    private ActionRepository actionRepository;

    public ForgetPasswordViewModel() {
        // Builds its own Retrofit service from RetrofitFactory.createV1() instead of the shared
        // getInstance() used by the other view models.
        actionRepository = new ActionRepository(RetrofitFactory.createV1().build().create(ActionContract.class)
                , AppDataBase.getInstance().courseDao());
    }

    public LiveData<Resource<List<String>>> getResetPasswordCode(String email, String password, String repassword) {
        return actionRepository.getResetPasswordCode(email, password, repassword);
    }

    public LiveData<Resource<Object>> resetPassword(String code, String password, String repassword) {
        return actionRepository.resetPassword(code, password, repassword);
    }
}
