package com.velvatro.com.classnote.woke;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.NewsPost;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;

import java.io.UnsupportedEncodingException;

//发布说说
/**
 * One-step composer for a talk (说说) post: the text and an anonymous switch, sent as a news item
 * with is_talking 1.
 */
public class WokePublishConversationActivity extends BaseActivity {

    ImageView imgBack;
    TextView submit;
    EditText editContent;
    CheckBox hidden;
    WokePostViewModel wokePostViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window shrinks above the soft keyboard, so the text box and the submit button stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.woke_publish_conversation);
        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);
        initView();
    }

    private void initView() {
        imgBack = findViewById(R.id.img_search_back);
        submit = findViewById(R.id.submit);
        editContent = findViewById(R.id.edit_content);
        hidden = findViewById(R.id.hidden);

        imgBack.setOnClickListener(v -> finish());

        // Anonymous posting follows the rule of the reply screens: level 3 or above, otherwise the
        // box is forced back to unchecked.
        hidden.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The level is read from the stored token at each check, so a user token must be
            // present.
            if (isChecked && wTokenStore.getUserToken().current_info.level < 3) {
                Toast.makeText(this, "Level3用户才可以匿名发布！", Toast.LENGTH_SHORT).show();
                // This fires the listener again with isChecked false, which passes the check, so
                // there is no loop.
                hidden.setChecked(false);
            }
        });

        submit.setOnClickListener(v -> {
            // A positive value is the number of days the user still cannot post; nothing else is
            // checked then.
            int forbidden = getForbiddenState();
            if (forbidden > 0) {
                Toast.makeText(this, FORBIDDEN_TIP + forbidden + "天", Toast.LENGTH_SHORT).show();
                return;
            }
            String content = editContent.getText().toString();
            // Text made only of spaces and line breaks counts as empty.
            if (content.replace(" ", "").replace("\n", "").replace("\r", "").length() == 0) {
                Toast.makeText(this, "内容不可为空", Toast.LENGTH_SHORT).show();
                return;
            }
            // As in the news composer, spaces become &nbsp; so the spacing survives when the feed
            // shows the text as HTML, and emoji are encoded for the server.
            content = content.replace(" ", "&nbsp;");
            // If the encoding fails, the text goes on with only the &nbsp; change.
            try {
                content = CommonUtils.emojiEncode(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            NewsPost newsPost = new NewsPost();
            newsPost.content = content;
            // A talk post has no title, categories or pictures.
            newsPost.is_talking = 1;
            // creator_type 1 is how the feed marks an anonymous post.
            newsPost.creator_type = hidden.isChecked() ? 1 : 0;
            newsPost.publish_type = 1;
            // Disabled while the request runs, so a second tap cannot post twice; enabled again
            // once the result arrives.
            submit.setEnabled(false);
            showWaitingDialog();
            wokePostViewModel.createNews(newsPost).observe(this, resource -> {
                dismissWaitingDialog();
                submit.setEnabled(true);
                if (resource.status == Status.SUCCESS) {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, CommonUtils.errorMessage(resource.message, "发布失败，请稍后重试"), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
