/*
 * Loads a course's video list from VideoRepository and mirrors every loaded list into one shared
 * MediatorLiveData, which screens read through getVideos.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.VideoRepository;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.VideoEntity;

import java.util.List;

public class VideoViewModel extends ViewModel {
    private VideoRepository videoRepository = new VideoRepository();
    private MediatorLiveData<Resource<List<VideoEntity>>> videos = new MediatorLiveData<>();

    public MediatorLiveData<Resource<List<VideoEntity>>> getVideos() {
        return videos;
    }

    public LiveData<Resource<List<VideoEntity>>> getVideoList(int courseId) {
        LiveData<Resource<List<VideoEntity>>> data = videoRepository.getVideoList(courseId);
        // Each call adds another source to videos, so lists requested earlier keep reaching it
        // too.
        videos.addSource(data, value -> {
            // Clears the list held so far; on the first emission getValue() is null and
            // there is nothing to clear.
            Resource<List<VideoEntity>> current = videos.getValue();
            if (current != null) {
                current.data.clear();
            }
            videos.setValue(value);
        });

        // Returns the repository's LiveData rather than videos. videos only follows its sources
        // while it has an active observer.
        return data;
    }

    public LiveData<Resource<VideoEntity>> getVideoDeTailsInfo(int videoId) {
        return videoRepository.getVideoDeTailsInfo(videoId);
    }
}
