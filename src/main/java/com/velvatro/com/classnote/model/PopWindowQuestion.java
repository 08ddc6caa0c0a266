/*
 * Popup quiz panel that pages through the quiz list held by the activity's HavingClassViewModel,
 * showing one question at a time with its choices as check boxes in the selections container.
 * Answers that already came from the server (a quiz's selections) are shown checked and locked.
 * For any other question, the checked boxes are saved as a local draft in questionMap whenever the
 * user leaves it by previous, next or the index strip. On the last question, next submits every
 * draft as one JSON list through answering(), and on success copies the drafts into the quizzes so
 * they read as answered. The caller's handler gets an empty message on back, on completion and on
 * closing.
 */
package com.velvatro.com.classnote.model;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.QuizAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Quiz;
import com.velvatro.com.classnote.viewmodel.HavingClassViewModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopWindowQuestion extends PopupWindow{
    private ImageView imgBack;
    private TextView textQuestionQuantity;
    private TextView textQuestionTitle;
    private TextView btnNext;
    private TextView btnPrevious;
    private LinearLayout selections;
    private OnQuizAnsweredListener listener;
    /**
     * Index into the view model's quiz list of the question on screen; each navigation path
     * changes it and then calls showQuestion with it.
     */
    private int position = 0;
    private Gson gson = new Gson();
    /**
     * Local drafts keyed by question index. Each value holds exactly one Selection, and entries
     * are only made for questions with no server answer, so its size can be compared with
     * getUnansweredCount.
     */
    private Map<Integer, List<Quiz.Selection>> questionMap = new HashMap<>();
    private LinearLayout scroll_tips_layout;
    private TextView scroll_tips;
    private QuizAdapter quizAdapter;
    RecyclerView listQuestionIndex;
    Context context;
    HavingClassViewModel havingClassViewModel;
    Handler handler;
    /**
     * One params object shared by every option check box: MATCH_PARENT in both directions, with
     * 10px right and 6px bottom margins.
     */
    private LinearLayout.LayoutParams layoutParams;

    public PopWindowQuestion(Context context, Handler handler, int width, int height){
        super(width, height);
        this.context = context;
        // On API 22 and lower the window gets a background whose colour has zero alpha, so nothing
        // is drawn behind the content.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
            PaintDrawable dw = new PaintDrawable(Color.parseColor("#00FFFFFF"));
            this.setBackgroundDrawable(dw);
        }
        // The view model is scoped to the hosting activity, so context must be a BaseActivity and
        // the quiz list is the same one the activity sees. Its quiz LiveData must already hold
        // data, since initView and showQuestion read it at once.
        havingClassViewModel = ViewModelProviders.of((BaseActivity)context).get(HavingClassViewModel.class);
        this.handler = handler;
        layoutParams = new LinearLayout.LayoutParams(-1,-1);
        layoutParams.setMargins(0, 0, 10, 6);
        // initView has to run first because showQuestion writes into the views it looks up.
        initView();
        showQuestion(position);
    }

    public interface OnQuizAnsweredListener{
        void answered(int position);
    }

    /**
     * Rebuilds the panel for the quiz at position: header counter, title with a type tag, one
     * inflated check box per choice, then the previous and next buttons. Type 1 gets the
     * single-choice item layout and mutual exclusion; any other type lets several boxes stay
     * checked. position must lie within the loaded quiz list.
     */
    private void showQuestion(int position){
        Quiz quiz = ((List<Quiz>)havingClassViewModel.getQuizes().getValue().data).get(position);
        String total = String.valueOf(((List<Quiz>)havingClassViewModel.getQuizes().getValue().data).size());
        String index = String.valueOf(position+1);
        // The counter is 1-based: position 2 in a list of 5 shows (3/5).
        textQuestionQuantity.setText("答题区("+index+"/"+total+")");
        if(quiz.Question.type == 1){
            textQuestionTitle.setText(index+". (单选)"+quiz.Question.content);
        }else{
            textQuestionTitle.setText(index+". (不定项)"+quiz.Question.content);
        }
        // The old boxes are dropped here, so any checked state not yet copied into questionMap is
        // lost; the navigation handlers save it before they call this method.
        selections.removeAllViews();
        Log.i("选择题选项个数：",quiz.Choices.size()+"");
        for (Quiz.Choice choice : quiz.Choices){
            CheckBox checkBox;
            if(quiz.Question.type == 1){
                checkBox = (CheckBox)LayoutInflater.from(context).inflate(R.layout.layout_question_item,null);
            }else{
                checkBox = (CheckBox)LayoutInflater.from(context).inflate(R.layout.layout_question_checkbox_item,null);
            }
            if(checkBox == null )return;
            // The option letter comes from seq: seq 0 gives 'A' and seq 2 gives 'C'. The box id is
            // set to the choice id, and that is how the handlers turn checked boxes back into
            // quiz_choice_ids.
            checkBox.setText((char)(choice.seq+'A')+". "+choice.content);
            checkBox.setId(choice.id);
            checkBox.setLayoutParams(layoutParams);
            // Server answers are applied before the exclusion listener is attached, so restoring
            // them does not uncheck other boxes.
            for (Quiz.Selection itemSelection : quiz.selections){
                for (int i = 0; i < itemSelection.quiz_choice_ids.size(); i++){
                    if(itemSelection.quiz_choice_ids.get(i) == choice.id){
                        checkBox.setChecked(true);
                    }
                }
            }
            if(quiz.Question.type == 1){
                // single choice: checking one box unchecks the others
                checkBox.setOnCheckedChangeListener((buttonView, isChecked)->{
                    if(isChecked){
                        for(int i = 0; i<selections.getChildCount();i++){
                            CheckBox itemCheckBox = (CheckBox) selections.getChildAt(i);
                            if(itemCheckBox != null
                                    && itemCheckBox.getId() != buttonView.getId()
                                    && itemCheckBox.isChecked()){
                                itemCheckBox.setChecked(false);
                            }
                        }
                    }
                });
            }
            // A quiz with a server answer is read-only. Otherwise its local draft, if there is
            // one, is restored by matching choice ids.
            if(quiz.selections.size()>0){
                checkBox.setEnabled(false);
            }else{
                if(questionMap.get(position)!= null){
                    for(Quiz.Selection itemSelection:questionMap.get(position)){
                        for (int i = 0; i<itemSelection.quiz_choice_ids.size();i++){
                            if(itemSelection.quiz_choice_ids.get(i) == choice.id){
                                checkBox.setChecked(true);
                            }
                        }
                    }
                }
            }
            selections.addView(checkBox);
        }
        // Previous is hidden on the first question and shown from the second on. Next reads "next"
        // everywhere except the last question, where it reads close if that quiz is answered and
        // submit if not.
        if(position == 0){
            btnPrevious.setVisibility(View.GONE);
        }
        if(position != ((List<Quiz>)havingClassViewModel.getQuizes().getValue().data).size()-1){
            btnNext.setText("下一题");
        }
        if(position==((List<Quiz>)havingClassViewModel.getQuizes().getValue().data).size()-1){
            if(quiz.selections.size()>0){
                btnNext.setText("关  闭");
            }else {
                btnNext.setText("提  交");
            }
        }
        if(position>0){
            btnPrevious.setVisibility(View.VISIBLE);
        }
    }
    View contentView;
    private void initView(){
        // Inflates the panel layout, binds its views, and wires the index strip, previous, back
        // and next controls.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_pop_window_question, null);
        imgBack = (ImageView)contentView.findViewById(R.id.img_pop_question_back);
        textQuestionQuantity = (TextView)contentView.findViewById(R.id.text_pop_question_title);
        textQuestionTitle = (TextView)contentView.findViewById(R.id.text_pop_question_question_title);
        btnPrevious = (TextView)contentView.findViewById(R.id.text_pop_question_confirm);
        btnNext = (TextView)contentView.findViewById(R.id.text_pop_question_next);
        selections = (LinearLayout) contentView.findViewById(R.id.radio_group_pop_question_selections);
        scroll_tips_layout = (LinearLayout)contentView.findViewById(R.id.scroll_tips_layout);
        listQuestionIndex = (RecyclerView)contentView.findViewById(R.id.list_question_index);
        scroll_tips = (TextView)contentView.findViewById(R.id.scroll_tips);
        // Horizontal strip of question indexes, given the same quiz list object the view model
        // holds, so it can be refreshed per item after submission.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false);
        listQuestionIndex.setLayoutManager(linearLayoutManager);
        quizAdapter = new QuizAdapter(context, havingClassViewModel.getQuizes().getValue().data);
        // Jumping by index first saves the current question's checked boxes as a draft, unless
        // that question already has a server answer, and then shows the chosen question.
        quizAdapter.setOnIndexChangedListener((index)->{
            if(havingClassViewModel.getQuizes().getValue().data.get(position).selections.size() == 0){
                List<Quiz.Selection> selectionList = new ArrayList<>();
                Quiz.Selection selection = new Quiz.Selection();
                // chapter_id and quiz_question_id are carried in the draft so the submitted JSON
                // names the question each answer belongs to.
                selection.chapter_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.chapter_id;
                selection.quiz_question_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.id;
                for(int i = 0; i<selections.getChildCount();i++){
                    CheckBox checkBox=(CheckBox) selections.getChildAt(i);
                    if(checkBox != null){
                        if(checkBox.isChecked()){
                            selection.quiz_choice_ids.add(checkBox.getId());
                        }
                    }
                }
                selectionList.add(selection);
                // When no box is checked, any earlier draft is removed, so unchecking everything
                // also clears the question's draft.
                if(selectionList.get(0).quiz_choice_ids.size() == 0){
                    questionMap.remove(position);
                    this.position = index;
                    showQuestion(this.position);
                }else{
                    questionMap.remove(position);
                    questionMap.put(position,selectionList);
                    this.position = index;
                    showQuestion(this.position);
                }
            }else{
                this.position = index;
                showQuestion(this.position);
            }
        });
        listQuestionIndex.setAdapter(quizAdapter);
        // Uses the same save-then-move steps as the index strip, moving one question back. On the
        // first question the draft is still saved but the view stays where it is.
        btnPrevious.setOnClickListener(v->{
            if(havingClassViewModel.getQuizes().getValue().data.get(position).selections.size() == 0){
                List<Quiz.Selection> selectionList = new ArrayList<>();
                Quiz.Selection selection = new Quiz.Selection();
                selection.chapter_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.chapter_id;
                selection.quiz_question_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.id;
                for(int i = 0; i<selections.getChildCount();i++){
                    CheckBox checkBox=(CheckBox) selections.getChildAt(i);
                    if(checkBox != null){
                        if(checkBox.isChecked()){
                            selection.quiz_choice_ids.add(checkBox.getId());
                        }
                    }
                }
                selectionList.add(selection);
                if(selectionList.get(0).quiz_choice_ids.size() == 0){
                    questionMap.remove(position);
                    if(0<position){
                        this.position = this.position - 1;
                        showQuestion(this.position);
                    }
                }else{
                    questionMap.remove(position);
                    questionMap.put(position,selectionList);
                    if(0<position){
                        this.position = this.position - 1;
                        showQuestion(this.position);
                    }
                }
            }else{
                if(0<position){
                    this.position = this.position - 1;
                    showQuestion(this.position);
                }
            }
        });
        // Back only notifies the caller's handler; the window is not dismissed here.
        imgBack.setOnClickListener(v->{
            handler.sendEmptyMessage(99);
        });
        // Next saves the draft the same way as the other paths. It then either advances, or on the
        // last question tries to submit.
        btnNext.setOnClickListener(v->{
            if(havingClassViewModel.getQuizes().getValue().data.get(position).selections.size() == 0){
                List<Quiz.Selection> selectionList = new ArrayList<>();
                Quiz.Selection selection = new Quiz.Selection();
                selection.chapter_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.chapter_id;
                selection.quiz_question_id = havingClassViewModel.getQuizes().getValue().data.get(position).Question.id;
                for(int i = 0; i<selections.getChildCount();i++){
                    CheckBox checkBox=(CheckBox) selections.getChildAt(i);
                    if(checkBox != null){
                        if(checkBox.isChecked()){
                            selection.quiz_choice_ids.add(checkBox.getId());
                        }
                    }
                }
                selectionList.add(selection);
                if(selectionList.get(0).quiz_choice_ids.size() == 0){
                    questionMap.remove(position);
                    // An empty answer on the last question does not submit; a toast says some
                    // questions are still unselected.
                    if(position<havingClassViewModel.getQuizes().getValue().data.size()-1){
                        this.position = this.position + 1;
                        showQuestion(this.position);
                    }else if(position == havingClassViewModel.getQuizes().getValue().data.size()-1){
                        Toast.makeText(context, "您还存在未选择的题目喔~", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    questionMap.remove(position);
                    questionMap.put(position,selectionList);
                    if(position == havingClassViewModel.getQuizes().getValue().data.size()-1){
                        // Every question without a server answer must have a local draft.
                        if(questionMap.size() == getUnansweredCount()){
                            // Example: with 5 quizzes of which 2 have server answers,
                            // getUnansweredCount is 3, so drafts must exist at all 3 remaining
                            // indexes. The list then holds each draft's single Selection in
                            // HashMap iteration order.
                            List<Quiz.Selection> list = new ArrayList<>();
                            for (List<Quiz.Selection> list1: questionMap.values()) {
                                list.add(list1.get(0));
                            }
                            // All drafts go out in one request as a JSON array of Selection
                            // objects.
                            String param = gson.toJson(list);
                            showDialog("正在提交");
                            // The observer runs for each emission of the returned LiveData and
                            // dismisses the dialog every time; only SUCCESS and ERROR act further.
                            havingClassViewModel.answering(param).observe((BaseActivity)context, resource -> {
                                dismissDialog();
                                switch (resource.status){
                                    case SUCCESS:
                                        for(int i : questionMap.keySet()){
                                            // Each draft goes to the question at its own index.
                                            havingClassViewModel.getQuizes().getValue().data.get(i).selections.add(questionMap.get(i).get(0));
                                            quizAdapter.notifyItemChanged(i);
                                        }
                                        // After success the current question's boxes are locked
                                        // too, matching how showQuestion treats answered quizzes,
                                        // and next now reads close.
                                        for(int i = 0; i<selections.getChildCount();i++){
                                            CheckBox checkBox=(CheckBox) selections.getChildAt(i);
                                            if(checkBox != null){
                                                checkBox.setEnabled(false);
                                            }
                                        }
                                        btnNext.setText("关  闭");
                                        Toast.makeText(context, "答题完成~",Toast.LENGTH_SHORT).show();
                                        handler.sendEmptyMessage(19);
                                        break;
                                    case ERROR:
                                        // On error the drafts stay in questionMap, so pressing
                                        // submit again resends them.
                                        Toast.makeText(context, resource.message,Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            });
                        }else {
                            Toast.makeText(context, "您还存在未选择的题目喔~", Toast.LENGTH_SHORT).show();
                        }
                    }else if(position<havingClassViewModel.getQuizes().getValue().data.size()-1){
                        this.position = this.position + 1;
                        showQuestion(this.position);
                    }
                }
            }else{
                // Answered questions skip saving. From the last one, next acts as close and only
                // messages the handler.
                if(position<havingClassViewModel.getQuizes().getValue().data.size()-1){
                    this.position = this.position + 1;
                    showQuestion(this.position);
                }else{
                    handler.sendEmptyMessage(19);
                }
            }
        });
        this.setContentView(contentView);
    }

    /**
     * Creates the progress dialog on first use and shows it again on later calls. An exception
     * while showing is caught and ignored, so submission carries on without the dialog.
     */
    private void showDialog(String title) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this.context, title, "请稍后");
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }
    private ProgressDialog progressDialog;

    /**
     * Dismisses only while the dialog is showing; exceptions are ignored in the same way.
     */
    private void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void setOnQuizAnsweredListener(OnQuizAnsweredListener listener){
        this.listener = listener;
    }

    /**
     * True only when the scroll view's first child is taller than the scroll view. It is false
     * with no child, and false before layout because both heights are then 0.
     */
    public boolean canScroll(){
        ScrollView scrollView = contentView.findViewById(R.id.question_content_scrollview);
        View childView = scrollView.getChildAt(0);
        if(childView != null){
            int childHeight = childView.getHeight();
            return scrollView.getHeight()<childHeight? true:false;
        }
        return false;
    }

    /**
     * Counts quizzes whose server selections list is empty, which are the ones that need a draft
     * before submit is allowed.
     */
    public int getUnansweredCount(){
        int unanswered = 0;
        for(Quiz item : havingClassViewModel.getQuizes().getValue().data){
            if(item.selections.size() == 0){
                unanswered++;
            }
        }
        return unanswered;
    }
}
