/*
 * Exposes a course's chapter list and a chapter's reminder state. These come from
 * ChapterRepository (network plus local chapter dao) and PptRepository (network plus local ppt
 * dao). Each method wraps one repository LiveData in a new MediatorLiveData and forwards every
 * emission unchanged. Each call therefore starts an independent stream that the class does not
 * keep.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ChapterRepository;
import com.velvatro.com.classnote.data.PptRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ChapterContract;
import com.velvatro.com.classnote.data.remote.PptContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.ReMindState;

import java.util.List;

public class CourseInfoViewModel extends ViewModel {
    private ChapterRepository chapterRepository;
    private PptRepository pptRepository;

    public CourseInfoViewModel() {
        chapterRepository = new ChapterRepository(RetrofitFactory.getInstance().create(ChapterContract.class),
                AppDataBase.getInstance().chapterDao());
        pptRepository = new PptRepository(RetrofitFactory.getInstance().create(PptContract.class),
                AppDataBase.getInstance().pptDao());
    }

    /**
     * The repository source forwards only once the returned mediator has an active observer.
     * postValue hands values to the main thread, so if two arrive before it runs, only the last
     * one is delivered.
     */
    public MediatorLiveData<Resource<List<Chapter>>> loadChapters(int course_id) {
        MediatorLiveData<Resource<List<Chapter>>> result = new MediatorLiveData<>();
        result.addSource(chapterRepository.getChapters(course_id),
                response -> {
                    result.postValue(response);
                });
        return result;
    }

    public MediatorLiveData<Resource<ReMindState>> getMyRemind(int chapterId) {
        MediatorLiveData<Resource<ReMindState>> result = new MediatorLiveData<>();
        result.addSource(pptRepository.getReMindState(chapterId),
                response -> {
                    result.postValue(response);
                });
        return result;
    }


    /**
     * password is passed straight to PptRepository.remind. The result has the same ReMindState
     * type that getMyRemind returns, so one observer shape serves both.
     */
    public MediatorLiveData<Resource<ReMindState>> remind(int chapterId, String password) {
        MediatorLiveData<Resource<ReMindState>> remind = new MediatorLiveData<>();
        remind.addSource(pptRepository.remind(chapterId, password),
                reminded -> {
                    remind.postValue(reminded);
                });
        return remind;
    }
}
