/*
 * Collects a question about a point (posX, posY) on the page pptId and posts it through
 * HavingClassViewModel. The user types text and chooses one of three radio options (whosee 0, 1 or
 * 2). An anonymous box applies only to the first option, and the third option needs a student
 * chosen from a pop-up list. An attached bitmap is sent as Base64 PNG, and all fields go into an
 * AskQuestionBase that Gson serializes under the "topic" key. On success the form resets, the
 * dialog closes and the host reloads its questions, so the context must be a BaseActivity and an
 * ActivityHavingClass.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.StudentAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.AskQuestionBase;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.ui.pop.PopWindowStudents;
import com.velvatro.com.classnote.viewmodel.HavingClassViewModel;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AskQuestionDialog extends Dialog implements android.view.View.OnClickListener,StudentAdapter.OnStudentChangedListener{
    /**
     * Host context; different methods cast it to Activity, BaseActivity and ActivityHavingClass.
     */
    protected Context _context;
    protected int userId;
    protected String userName;
    protected int AskToId;
    protected String AskToName;
    protected int chapterId;
    /**
     * Position on the page, copied unchanged into the posted question.
     */
    public double posX,posY;
    public int termId;
    public int courseId;

    private RadioButton r1;
    private RadioButton r2;
    private RadioButton r3;
    private Button bPost;
    private EditText content;
    private Gson gson=new Gson();
    public String pptId;
    private PopWindowStudents popStudents;
    ImageView image;
    Dialog imageDialog;
    Bitmap bitmap;
    RadioGroup rgp;
    CheckBox ckA;
    RelativeLayout layoutTitle;
    ImageView imgBack,imgTitleRight;
    TextView textTitleContent;

    int location=0;

    HavingClassViewModel havingClassViewModel;
    LiveData<Resource<List<Student>>> students;

    public AskQuestionDialog(Context context, int userId, String userName, int termId, int courseId, int chapterId,
                             LiveData<Resource<List<Student>>> studentsLiveData,String ppdId,
                             double posX,double posY) {
        super(context);
        _context = context;
        this.posX = posX;
        this.posY = posY;
        // Casting the context to BaseActivity scopes the view model to that activity, so a context
        // that is not one throws here.
        this.havingClassViewModel=ViewModelProviders.of((BaseActivity)_context).get(HavingClassViewModel.class);
        this.userId = userId;
        this.termId = termId;
        this.courseId = courseId;
        this.userName = userName;
        this.chapterId = chapterId;
        this.students = studentsLiveData;
        this.pptId=ppdId;
    }

    private View getRootView() {
        // First child of the activity's content frame; its size sets the size of the student
        // pop-up.
        return ((ViewGroup) ((Activity) _context).findViewById(android.R.id.content)).getChildAt(0);
    }

    public void showStudents() {
        // popStudents is only created when the students LiveData emits. On the very first call it
        // is shown by the observer as soon as it has been created. Each further call made before
        // creation adds another observer.
        if (popStudents == null) {
            students.observe((BaseActivity)_context, studentListResource -> {
                boolean first = popStudents == null;
                View rootView = getRootView();
                int width = rootView.getWidth();
                int height = rootView.getHeight();

                // Each emission builds a new pop-up from the new list; later emissions replace
                // popStudents without showing it.
                popStudents = new PopWindowStudents(_context, studentListResource.data);
                Window window = popStudents.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // No dimming behind it, right-aligned and filling the height, sized to the root
                // view and drawn at 0.8 alpha over a white background.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);
                window.setBackgroundDrawableResource(android.R.color.white);

                lp.width = width;
                lp.height = height;
                lp.alpha = .8f;

                window.setAttributes(lp);

                // Students picked in the pop-up arrive in Selected.
                popStudents.setOnSelectedListener(this);
                if (first)
                    popStudents.show();
            });
        } else {
            popStudents.show();
        }
    }

    /**
     * May be called before onCreate; then image is still null, only the bitmap is stored, and
     * onCreate shows it.
     */
    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (image == null)
            return;
        if (bitmap == null) {
            // A null bitmap clears and hides the preview; a non-null one makes it visible and
            // shows it.
            image.setImageBitmap(null);
            if (image.getVisibility() == View.VISIBLE)
                image.setVisibility(View.GONE);
        } else {
            if (image.getVisibility() == View.GONE)
                image.setVisibility(View.VISIBLE);
            image.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_askquestion);

        layoutTitle=(RelativeLayout)findViewById(R.id.include_my_hot_areas_title);
        imgBack=(ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight=(ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleContent=(TextView)layoutTitle.findViewById(R.id.text_title_title);
        imgTitleRight.setVisibility(View.GONE);
        textTitleContent.setText("提    问");
        imgBack.setImageResource(R.drawable.img_title_back);

        imgBack.setOnClickListener(view -> dismiss());

        r1 = (RadioButton) this.findViewById(R.id.rbA);
        r2 = (RadioButton) this.findViewById(R.id.rbB);
        r3 = (RadioButton) this.findViewById(R.id.rbC);
        r3.setOnClickListener(this);
        bPost = (Button) this.findViewById(R.id.bPost);
        content = (EditText) this.findViewById(R.id.content);
        ckA = (CheckBox) this.findViewById(R.id.ckA);
        rgp = (RadioGroup) this.findViewById(R.id.rgp);
        // The anonymous box is visible only while the first option is checked; the post step also
        // requires that option, so a ticked box counts for nothing after switching.
        rgp.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rbA:
                    ckA.setVisibility(View.VISIBLE);
                    break;
                default:
                    ckA.setVisibility(View.GONE);
                    break;
            }
        });
        image = (ImageView) this.findViewById(R.id.image);
        // Only a bitmap present at creation gets the click listener that opens the full-size view.
        if (bitmap == null) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageBitmap(bitmap);
            image.setOnClickListener(this);
        }

        bPost.setOnClickListener(this);
    }

    private void showImage() {
        if (imageDialog == null) {
            // The image dialog is built once and reused; each call loads the current bitmap into
            // it.
            imageDialog = new Dialog(_context);
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            imageDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_image, null));
        }

        ((SubsamplingScaleImageView) imageDialog.findViewById(R.id.limage)).setImage(ImageSource.bitmap(bitmap));
        imageDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                showImage();
                break;
            case R.id.bPost:
                // Text that is empty after trimming stops the post and moves focus to the input.
                if (content.getText().toString().trim().isEmpty()) {
                    content.requestFocus();
                    return;
                }
                // First option gives 0, second 1, third 2; when both later checks are true the
                // third wins.
                int whosee = 0;
                if (r2.isChecked())
                    whosee = 1;
                if (r3.isChecked())
                    whosee = 2;
                // popStudents stays null until showStudents has received the student list, which
                // counts as no selection.
                Student asktoWho = popStudents == null ? null : popStudents.getSelected();

                if (whosee == 2 && asktoWho == null) {
                    Toast.makeText(_context, "请选择提问指定的人", Toast.LENGTH_SHORT).show();
                    return;
                }

                AskQuestionBase base = new AskQuestionBase();
                base.authorid = userId;
                base.author = userName;
                base.whosee = whosee;
                base.termid = termId;
                base.courseid = courseId;
                base.ppt_page_id = pptId;
                base.posX = posX;
                base.posY = posY;
                // 1 only when the first option and the box are both checked, else 0.
                base.anonymous = (r1.isChecked() && ckA.isChecked()) ? 1 : 0;
                base.content = content.getText().toString().trim();
                base.chapterid = chapterId;

                // asktoWho is non-null here, because the check above returns when whosee is 2
                // without a pick.
                if (whosee == 2) {
                    base.asktoid = asktoWho.id;
                    base.askto = asktoWho.realName;
                }

                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect;
                    // Base64.DEFAULT wraps the encoded text into lines.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] bytes = stream.toByteArray();
                    base.imageurl = Base64.encodeToString(bytes, Base64.DEFAULT);
                }
                String JSON = gson.toJson(base);

                // Disabled while the request runs so a second tap cannot post twice; each outcome
                // below makes it clickable again.
                bPost.setClickable(false);
                Map<String, String> params = new HashMap<>();
                params.put("topic", JSON);
                // Each post calls askQuestion again and observes the LiveData it returns, on the
                // activity's lifecycle.
                havingClassViewModel.askQuestion(params).observe((BaseActivity)_context, new Observer<Resource<Integer>>() {
                    @Override
                    public void onChanged(@Nullable Resource<Integer> res) {
                        if (res != null && res.status == Status.SUCCESS) {
                            // A data value of -1 is reported as a missing description and leaves
                            // the dialog open with its text.
                            if (res.data == -1) {
                                Toast.makeText(_context, "请描述问题", Toast.LENGTH_SHORT).show();
                                bPost.setClickable(true);
                            } else {
                                // Clears the text and checks the first option again before
                                // closing.
                                content.setText("");
                                dismiss();
                                r1.setChecked(true);
                                bPost.setClickable(true);
                                Toast.makeText(_context, "新增成功", Toast.LENGTH_SHORT).show();

                                ((ActivityHavingClass) _context).queryQuestionByPptId();
                            }
                        } else {
                            // A null resource or any status other than SUCCESS is shown as a
                            // failure.
                            bPost.setClickable(true);
                            Toast.makeText(_context, "新增失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.rbC:
                // Tapping the third option opens the student picker.
                showStudents();
                break;
        }
    }

    @Override
    public void Selected(Student student) {
        // Shows the picked student's name on the third option, so the chosen target is visible
        // before posting.
        r3.setText(student.realName);

        popStudents.dismiss();
    }
}
