/*
 * Custom view that paints a question marker for each question in the list it is given. The
 * constructor scales the question drawable to 45% once and records the scaled size in iconX and
 * iconY. onDraw places a marker at each question's posX and posY, while questions without an image
 * are moved to a fixed spot where a single marker is drawn for all of them. setQuestionList
 * replaces the list, and nothing is drawn until a list has been set.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;

import java.util.List;

public class DrawerQuestion extends View {

    private List<AskQuestion> questionList;
    Bitmap noPositionMarker;
    Bitmap hasPostionMarker;
    Paint paint;
    public float iconX;
    public float iconY;

    private boolean questionFlag;

    public DrawerQuestion(Context context) {
        this(context, null);
    }

    public DrawerQuestion(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        Matrix matrix = new Matrix();
        matrix.postScale(0.45f,0.45f);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.question);
        Bitmap hasBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.question);
        // The matrix scales both bitmaps to 45% of the decoded size, with filtering.
        noPositionMarker = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        hasPostionMarker = Bitmap.createBitmap(hasBmp,0,0,hasBmp.getWidth(),hasBmp.getHeight(),matrix,true);

        // Holds the scaled marker size; for a 100 by 80 drawable, iconX is 45 and iconY is 36.
        iconX = bmp.getWidth() * 0.45f;
        iconY = bmp.getHeight() * 0.45f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(questionList == null) return;
        // Reset on each draw so that one imageless marker is painted again every frame.
        questionFlag = false;

            for (AskQuestion question : questionList) {
                // Questions with no image are moved to (50, 50). Only the first of them is drawn,
                // once per drawing.
                if (question.imageurl == null || "".equals(question.imageurl)) {
                    // This writes into the question objects themselves, so the caller's list sees
                    // posX and posY changed to 50.
                    question.posX = 50;
                    question.posY = 50;
                    // 画像のない質問は既定位置に一度だけ描画する
                    if (!questionFlag) {
                        canvas.drawBitmap(noPositionMarker, (float) question.posX, (float) question.posY, paint);
                        questionFlag = true;
                    }
                } else {
                    // アップロードされているか
                    canvas.drawBitmap(noPositionMarker, (float) question.posX, (float) question.posY, paint);
                }
            }
    }


    public void setQuestionList(List<AskQuestion> askQuestionList) {
        this.questionList = askQuestionList;
        questionFlag = false;
    }

}
