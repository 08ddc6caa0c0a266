/*
 * Overlays question icons on a shown PPT page and opens a question when its icon is touched. The
 * overlay view and its DrawerQuestion box are created in onCreate, so drawQuestionPicture can only
 * be called after that. drawQuestionPicture stores the page's questions, ppt id, chapter and page
 * index, and hands the list to the box to redraw. The touch listener tests each touch against each
 * question's icon rectangle and, on the first hit, opens QuestionDetailsActivity with the stored
 * values, then saves notes in ActivityHavingClass and finishes it.
 */
package com.velvatro.com.classnote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.model.ClassNote.DrawerQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示PPT页面的时候处理绘制问题图标
 */

public class PptQuestionFragment extends Fragment {
    View contentView;
    DrawerQuestion box;
    Context context;
    /**
     * Empty until drawQuestionPicture runs, so touches before then match no question.
     */
    private List<AskQuestion> questionList = new ArrayList<>();

    private String pptId;
    Chapter chapter;
    private int pageIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent and returned unchanged by onCreateView.
        contentView = getLayoutInflater().inflate(R.layout.ppt_show_question, null);
        box = contentView.findViewById(R.id.question_box);
        initView();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        box.setOnTouchListener((view, motionEvent) -> {
            //处理ppt图片点击跳转到问题详情
            for (AskQuestion question : questionList) {
                // A touch hits a question when it falls inside the icon rectangle starting at the
                // question's position, sized by the box's icon width and height.
                if (isBelongQuestionArea(motionEvent.getX(), motionEvent.getY(), question.posX, question.posY, box.iconX, box.iconY)) {
                    Bundle args = new Bundle();
                    args.putSerializable("chapter_name", chapter);
                    args.putInt("page_index", pageIndex);
                    args.putString("pptId", pptId);
                    args.putInt("questionId", question.id);
                    Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                    // This screen is finished after launching details, so back does not return to
                    // it; its notes are saved first, as 退出 does.
                    ((ActivityHavingClass) getActivity()).saveNotes();
                    getActivity().finish();
                    // Only the first matching question is opened, even where icons overlap.
                    break;
                }
            }
            // Always returns false, so the event is never consumed here and goes on to the box's
            // own handling.
            return false;
        });
    }

    /**
     * 画问题图标
     */
    public void drawQuestionPicture(List<AskQuestion> questionList, String pptId, Chapter chapter, int pageIndex) {
        this.questionList = questionList;
        this.pptId = pptId;
        this.chapter = chapter;
        this.pageIndex = pageIndex;
        box.setQuestionList(this.questionList);
        box.invalidate();
    }

    private void initView() {
    }

    //判断坐标所在区域
    private boolean isBelongQuestionArea(float eventX, float eventY, double posX, double posY, float iconX, float iconY) {
        // Both edges count as hits; with posX 100 and an icon width of 40, touches at x from 100
        // to 140 match.
        if (eventX >= posX && eventX <= (posX + iconX) && eventY >= posY && eventY <= (posY + iconY)) {
            return true;
        } else {
            return false;
        }
    }
}
