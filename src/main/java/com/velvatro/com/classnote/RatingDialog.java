/*
 * Shows a rating form for one chapter, filled from and written back into the feedback LiveData of
 * the activity's HavingClassViewModel. onCreate binds the views and then starts observing. Each
 * emission refills the form on success and enables the post button. A post click writes the
 * sub-ratings, text and anonymity flag into the feedback's content JSON, then sets its star and
 * chapter id, and only then calls the listener.
 */
package com.velvatro.com.classnote;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.FeedBack;
import com.velvatro.com.classnote.entity.chapter.FeedBackString;
import com.velvatro.com.classnote.viewmodel.HavingClassViewModel;
import com.google.gson.Gson;

public class RatingDialog extends Dialog implements View.OnClickListener {
    private Context _context;
    private RatingBar r1, r2, r3, r4, r5;
    private CheckBox isN;
    private EditText content;
    private Button bPost;
    private int chapterId;


    public interface OnFeedBackClick {
        void onClick();
    }

    OnFeedBackClick onFeedBackClickListener;
    private HavingClassViewModel havingClassViewModel;

    public RatingDialog(Context context, int chapterId) {
        super(context);
        _context = context;
        this.chapterId = chapterId;
        // The context must be a BaseActivity, and the view model is scoped to it, so the dialog
        // shares the activity's feedback state.
        havingClassViewModel = ViewModelProviders.of((BaseActivity) context).get(HavingClassViewModel.class);
    }

    private void initMyFeedBack() {
        havingClassViewModel.getFeedback().observe(((BaseActivity) _context), feedBackStringResource -> {
            if (feedBackStringResource.status == Status.SUCCESS) {
                // The stored content must hold at least four items, which map in order to r2
                // through r5, the same order onClick writes them.
                FeedBack.Content c = new Gson().fromJson(feedBackStringResource.data.content, FeedBack.Content.class);
                // Trimming removes the leading space that onClick adds before the detail text.
                content.setText(c.detail.trim());
                r1.setRating(feedBackStringResource.data.star);
                r2.setRating(c.items.get(0));
                r3.setRating(c.items.get(1));
                r4.setRating(c.items.get(2));
                r5.setRating(c.items.get(3));
                isN.setChecked(c.anonymous);

            }
            // The listener is attached on every emission, whatever its status, so the post button
            // does nothing until the LiveData has emitted once.
            bPost.setOnClickListener(RatingDialog.this);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rating);
        r1 = (RatingBar) findViewById(R.id.r1);
        r2 = (RatingBar) findViewById(R.id.r2);
        r3 = (RatingBar) findViewById(R.id.r3);
        r4 = (RatingBar) findViewById(R.id.r4);
        r5 = (RatingBar) findViewById(R.id.r5);
        isN = (CheckBox) findViewById(R.id.isN);
        bPost = (Button) findViewById(R.id.bPost);
        content = (EditText) findViewById(R.id.content);
        initMyFeedBack();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.bPost) {
            // With no listener, nothing is written back, and the form's edits stay out of the view
            // model.
            if (onFeedBackClickListener == null)
                return;
            // When no feedback was loaded, a new loading-state record is created so the fields
            // below have an object to write into.
            if (havingClassViewModel.getFeedback().getValue().data == null) {
                Resource<FeedBackString> td = Resource.loading(new FeedBackString());
                havingClassViewModel.getFeedback().setValue(td);
            }
            // the detail text is escaped so quotes in user input keep the JSON valid
            havingClassViewModel.getFeedback().getValue().data.content = "{" +
                    "\"items\":[" + r2.getRating() +
                    "," + r3.getRating() +
                    "," + r4.getRating() +
                    "," + r5.getRating() +
                    "]," +
                    "\"detail\":" + new Gson().toJson(" " + content.getText().toString()) +
                    ",\"anonymous\":" + isN.isChecked() + "}";

            // The overall star is truncated, so 3.5 becomes 3, while the sub-ratings keep their
            // fractions, giving content such as {"items":[4.0,3.5,5.0,2.0],"detail":"
            // Good","anonymous":false}.
            havingClassViewModel.getFeedback().getValue().data.star = (int) r1.getRating();
            // A nonzero chapter id from loaded feedback is kept, and only a new record takes the
            // id passed to the constructor.
            if (havingClassViewModel.getFeedback().getValue().data.chapter_id == 0)
                havingClassViewModel.getFeedback().getValue().data.chapter_id = chapterId;
            onFeedBackClickListener.onClick();
        }
    }
}
