/*
 * Forwards profile actions to a single ActionRepository and returns its LiveData of Resource
 * unchanged. These actions include changing properties, uploading and checking face photos, and
 * rebinding a phone with a verification code.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.auth.User;

import java.util.Map;

import okhttp3.MultipartBody;

public class SelfInfoViewModel extends ViewModel {
    /**
     * Built at construction from the ActionContract service and the course DAO, so both
     * getInstance calls run when the view model is created.
     */
    private ActionRepository actionRepository = new ActionRepository(RetrofitFactory.getInstance().create(ActionContract.class),AppDataBase.getInstance().courseDao());

    public LiveData<Resource<User>> changeProperty(Map<String, String> body){
        return actionRepository.changeProperty(body);
    }

    public LiveData<Resource<FaceEntity>> getStutentsPhotoStatus() {
        return actionRepository.getStutentsPhotoStatus();
    }

    /**
     * Sends the student id together with the multipart image, whereas uploadFacePicture below
     * sends only the image.
     */
    public LiveData<Resource<Object>> checkFacePhoto(int stuID, MultipartBody.Part file) {
        return actionRepository.checkFacePhoto(stuID, file);
    }

    public LiveData<Resource<Object>> uploadFacePicture(MultipartBody.Part file) {
        return actionRepository.uploadFacePicture(file);
    }

    /**
     * The three strings are passed on in the given order, and rebind then takes the phone together
     * with a code.
     */
    public LiveData<Resource<Integer>> sendCode(String registerForVerify, String phone, String token){
        return actionRepository.sendCode(registerForVerify, phone, token);
    }

    public LiveData<Resource<Integer>> rebind(String phone, String code){
        return actionRepository.rebind(phone, code);
    }
}
