/*
 * Forwards password changes to an ActionRepository built in the constructor from the shared
 * Retrofit client and database, and returns its LiveData result unchanged.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.entity.Resource;

public class ResetPassViewModel extends ViewModel {
    private ActionRepository actionRepository;

    public ResetPassViewModel(){
        actionRepository = new ActionRepository(RetrofitFactory.getInstance().create(ActionContract.class), AppDataBase.getInstance().courseDao());
    }

    /**
     * 修改密码
     */
    public LiveData<Resource<String>> changePassword(String oldPassword,String newPassword){
        // Both passwords are passed on as given; no checks happen here.
        return actionRepository.changePassword(oldPassword,newPassword);
    }

}
