/*
 * Supplies chapter lists and MyHotArea lists for a course screen. Each method wraps the repository
 * LiveData in a new MediatorLiveData per call that forwards every emission unchanged, so every
 * caller gets its own LiveData and the ViewModel keeps no list state.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.ChapterRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.data.remote.ChapterContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.MyHotArea;

import java.util.List;

public class MyHotAreaViewModel extends ViewModel {

    /**
     * Both repositories are built per instance from the Retrofit and database singletons.
     */
    private ChapterRepository chapterRepository = new ChapterRepository(RetrofitFactory.getInstance().create(ChapterContract.class), AppDataBase.getInstance().chapterDao());
    private ActionRepository actionRepository = new ActionRepository(RetrofitFactory.getInstance().create(ActionContract.class), AppDataBase.getInstance().courseDao());


    /**
     * 获取章节
     */
    public MediatorLiveData<Resource<List<Chapter>>> getChapters(int courseId) {
        MediatorLiveData<Resource<List<Chapter>>> data = new MediatorLiveData<>();
        LiveData<Resource<List<Chapter>>> chapterSource = chapterRepository.getChapters(courseId);
        data.addSource(chapterSource, resource -> {
            data.setValue(resource);
        });
        return data;
    }

    /**
     * 获取MyHotArea
     */
    public MediatorLiveData<Resource<List<MyHotArea>>> getMyHotAreas(int chapter_id, int type) {
        MediatorLiveData<Resource<List<MyHotArea>>> data = new MediatorLiveData<>();
        // chapter_id and type go to the repository unchanged; no filtering or merging happens
        // here.
        LiveData<Resource<List<MyHotArea>>> myHotAreaSource = actionRepository.getMyHotAreas(chapter_id, type);
        data.addSource(myHotAreaSource, resource -> {
            data.setValue(resource);
        });
        return data;
    }

}
