/*
 * Collects the data a screen shows for one chapter. loadData binds six long-lived mediators
 * (slides, students, quizzes, feedback, notes and key areas) to fresh repository sources, and the
 * getters hand those mediators to observers. Notes and key areas arrive as raw strings and are
 * parsed into Note lists by NoteFactory. The single actions (hand up, saving notes, questions,
 * quiz answers) each wrap one repository call in a new mediator. downloadPPT and updateFeedBack
 * read the cached slides and feedback, so they need loadData to have delivered data first.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.CourseRepository;
import com.velvatro.com.classnote.data.DiscussionRepository;
import com.velvatro.com.classnote.data.NoteRepository;
import com.velvatro.com.classnote.data.PptRepository;
import com.velvatro.com.classnote.data.QuizRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.data.remote.CourseContract;
import com.velvatro.com.classnote.data.remote.DiscussionContract;
import com.velvatro.com.classnote.data.remote.NoteContract;
import com.velvatro.com.classnote.data.remote.PptContract;
import com.velvatro.com.classnote.data.remote.QuizContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.FeedBackString;
import com.velvatro.com.classnote.entity.chapter.NewTopic;
import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.entity.chapter.Quiz;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.model.ClassNote.Note;
import com.velvatro.com.classnote.model.ClassNote.NoteFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HavingClassViewModel extends ViewModel {
    /**
     * These mediators outlive chapter changes. Observers stay attached to them while loadData
     * re-points their sources.
     */
    private MediatorLiveData<Resource<List<Ppt_Item>>> ppts = new MediatorLiveData<>();
    private MediatorLiveData<Resource<List<Quiz>>> quizes = new MediatorLiveData<>();
    private MediatorLiveData<Resource<List<Student>>> students = new MediatorLiveData<>();
    private MediatorLiveData<Resource<List<Note>>> hotareas = new MediatorLiveData<>();
    private MediatorLiveData<Resource<List<Note>>> notes = new MediatorLiveData<>();
    private MediatorLiveData<Resource<FeedBackString>> feedback = new MediatorLiveData<>();
    /**
     * Holds the source currently attached to each mediator, so the next loadData can detach it.
     */
    private LiveData<Resource<List<Ppt_Item>>> pptSource;
    private LiveData<Resource<List<Student>>> studentSource;
    private LiveData<Resource<List<Quiz>>> quizesSource;
    private LiveData<Resource<FeedBackString>> feedbackSource;
    private LiveData<Resource<String>> notesSource;
    private LiveData<Resource<String>> hotSource;
    private ActionRepository actionRepository;
    private DiscussionRepository discussionRepository;
    private QuizRepository quizRepository;
    private PptRepository pptRepository;
    private NoteRepository noteRepository;
    private CourseRepository courseRepository;

    public HavingClassViewModel() {
        actionRepository = new ActionRepository(RetrofitFactory.getInstance().create(ActionContract.class)
                , AppDataBase.getInstance().courseDao());
        discussionRepository = new DiscussionRepository(RetrofitFactory.getInstance().create(DiscussionContract.class));
        quizRepository = new QuizRepository(RetrofitFactory.getInstance().create(QuizContract.class));
        pptRepository = new PptRepository(RetrofitFactory.getInstance().create(PptContract.class),
                AppDataBase.getInstance().pptDao());
        noteRepository = new NoteRepository(RetrofitFactory.getInstance().create(NoteContract.class));
        courseRepository = new CourseRepository(RetrofitFactory.getInstance().create(CourseContract.class),
                AppDataBase.getInstance().courseDao());
    }

    public MediatorLiveData<Resource<List<Ppt_Item>>> getPpts() {
        return ppts;
    }

    /**
     * Returns the repository LiveData directly, separate from the students mediator that loadData
     * fills.
     */
    public LiveData<Resource<List<Student>>> loadStudentsData(int course_id) {
        return courseRepository.getStudent(course_id);
    }


    /**
     * Every call replaces the sources it attached before on the shared mediators, so only the
     * latest chapter's data is delivered.
     */
    public void loadData(Chapter chapter) {
        // Removing the old source first stops a late response for the previous chapter from
        // overwriting the new chapter's data.
        if (pptSource != null) {
            ppts.removeSource(pptSource);
        }
        pptSource = pptRepository.getPptItem(chapter.id);
        ppts.addSource(pptSource, response -> {
            ppts.setValue(response);
        });

        if (studentSource != null) {
            students.removeSource(studentSource);
        }
        // Students are fetched by the chapter's course_id; every other source is fetched by
        // chapter id.
        studentSource = courseRepository.getStudent(chapter.course_id);
        students.addSource(studentSource, response -> {
            students.setValue(response);
        });
        if (quizesSource != null) {
            quizes.removeSource(quizesSource);
        }
        quizesSource = quizRepository.getQuizs(chapter.id);
        quizes.addSource(quizesSource, response -> {
            quizes.setValue(response);
        });
        if (feedbackSource != null) {
            feedback.removeSource(feedbackSource);
        }
        feedbackSource = actionRepository.getFeedBack(chapter.id);
        feedback.addSource(feedbackSource, response -> {
            feedback.setValue(response);
        });

        if (notesSource != null) {
            notes.removeSource(notesSource);
        }
        notesSource = noteRepository.getNotes(chapter.id);
        // Raw string data is parsed into Notes only on SUCCESS. ERROR keeps the message, and
        // UNAUTHORIZATION carries no data. Any other status leaves the previous notes value in
        // place.
        notes.addSource(notesSource, response -> {
            switch (response.status) {
                case SUCCESS:
                    notes.setValue(Resource.success(NoteFactory.parse(response.data)));
                    break;
                case ERROR:
                    notes.setValue(Resource.error(response.message, null));
                    break;
                case UNAUTHORIZATION:
                    notes.setValue(Resource.unauthorized(null));
                    break;
            }
        });
        if (hotSource != null) {
            hotareas.removeSource(hotSource);
        }
        hotSource = noteRepository.getKeyAreas(chapter.id);
        // Same conversion as for notes, applied to the key-area data.
        hotareas.addSource(hotSource, response -> {
            switch (response.status) {
                case SUCCESS:
                    hotareas.setValue(Resource.success(NoteFactory.parse(response.data)));
                    break;
                case ERROR:
                    hotareas.setValue(Resource.error(response.message, null));
                    break;
                case UNAUTHORIZATION:
                    hotareas.setValue(Resource.unauthorized(null));
                    break;
            }
        });
    }

    public MediatorLiveData<Resource<List<Student>>> getStudents() {
        return students;
    }

    public MediatorLiveData<Resource<List<Quiz>>> getQuizes() {
        return quizes;
    }

    public MediatorLiveData<Resource<FeedBackString>> getFeedback() {
        return feedback;
    }

    public MediatorLiveData<Resource<FeedBackString>> updateFeedBack() {
        // Sends the feedback currently cached in the mediator, so loadData must already have
        // delivered a value with data; otherwise this throws. The update source is not stored in
        // feedbackSource, so loadData does not detach it, and each call adds another one. The
        // shared mediator itself is returned.
        final LiveData<Resource<FeedBackString>> source = actionRepository.updateFeedBack(feedback.getValue().data);
        feedback.addSource(source, response -> {
            feedback.postValue(response);
        });
        return feedback;
    }

    public MediatorLiveData<Resource<String>> handup(int chapter_id) {
        // A fresh mediator is made for each call, and the repository result flows only while the
        // caller observes the returned object.
        MediatorLiveData<Resource<String>> source = new MediatorLiveData<>();
        source.addSource(actionRepository.handup(chapter_id), response -> {
            source.setValue(response);
        });
        return source;
    }

    public MediatorLiveData<Resource<String>> cancelHandup(int chapter_id) {
        MediatorLiveData<Resource<String>> source = new MediatorLiveData<>();
        source.addSource(actionRepository.cancelhandup(chapter_id), response -> {
            source.setValue(response);
        });
        return source;
    }

    public MediatorLiveData<Resource<List<Note>>> getNotes() {
        return notes;
    }

    public MediatorLiveData<Resource<String>> saveNotes(int chapter_id, int page_id, String content) {
        MediatorLiveData<Resource<String>> source = new MediatorLiveData<>();
        source.addSource(actionRepository.updateNotes(chapter_id, page_id, content), response -> {
            source.setValue(response);
        });
        return source;
    }

    public MediatorLiveData<Resource<List<Note>>> getHotareas() {
        return hotareas;
    }

    public MediatorLiveData<Resource<String>> changeStatus(int id, int i) {
        MediatorLiveData<Resource<String>> source = new MediatorLiveData<>();
        source.addSource(actionRepository.changeKeyAreaState(id, i), response -> {
            source.setValue(response);
        });
        return source;
    }

    /**
     * askQuestion sends only params through newTopic and yields an Integer. AddQuestion below also
     * uploads an audio File through addTopic and yields a NewTopic.
     */
    public MediatorLiveData<Resource<Integer>> askQuestion(Map<String, String> params) {
        MediatorLiveData<Resource<Integer>> source = new MediatorLiveData<>();
        source.addSource(discussionRepository.newTopic(params), response -> {
            source.setValue(response);
        });
        return source;
    }

    public MediatorLiveData<Resource<NewTopic>> AddQuestion(Map<String, String> params, File audio) {
        MediatorLiveData<Resource<NewTopic>> source = new MediatorLiveData<>();
        source.addSource(discussionRepository.addTopic(params, audio), response -> {
            source.setValue(response);
        });
        return source;
    }

    public MediatorLiveData<Resource<NewTopic>> addVideoWork(String url) {
        MediatorLiveData<Resource<NewTopic>> source = new MediatorLiveData<>();
        source.addSource(discussionRepository.addVideoWork(url), response -> {
            source.setValue(response);
        });
        return source;
    }


    /**
     * Requires ppts to already hold a loaded list, because a success walks it.
     */
    public MediatorLiveData<Resource<Ppt_Item>> downloadPPT(Ppt_Item ppt_item) {
        MediatorLiveData<Resource<Ppt_Item>> source = new MediatorLiveData<>();
        source.addSource(pptRepository.downloadPPT(ppt_item), response -> {
            // On SUCCESS, the slide with the same _id in the cached list takes the downloaded
            // width, height, file_name and downloaded flag. The response is posted only when such
            // a slide is found, so a slide no longer in the list posts nothing. ERROR is posted as
            // is, and any other status is dropped.
            switch (response.status) {
                case SUCCESS:
                    for (Ppt_Item ppt : ppts.getValue().data) {
                        if (ppt._id == ppt_item._id) {
                            // The cached Ppt_Item is edited in place without giving ppts a new
                            // value, so ppts observers are not notified.
                            ppt.width = response.data.width;
                            ppt.height = response.data.height;
                            ppt.file_name = response.data.file_name;
                            ppt.downloaded = response.data.downloaded;

                            source.postValue(response);
                            break;
                        }
                    }
                    break;
                case ERROR:
                    source.postValue(response);
                    break;
                default:
                    break;
            }

        });
        return source;
    }

    /**
     * The answer goes to the repository as a single string, with no quiz or chapter id alongside
     * it.
     */
    public MediatorLiveData<Resource<String>> answering(String answer) {
        MediatorLiveData<Resource<String>> source = new MediatorLiveData<>();
        source.addSource(quizRepository.answering(answer), response -> {
            source.setValue(response);
        });
        return source;
    }


}
