package com.velvatro.com.classnote.woke;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.SocialNewsPost;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

//发布求助
/**
 * Composer for a help post on the help map: the question, the reward points and the place, which
 * is where the help map last located the user (or the user's unit when there is no fix). The post
 * is a news item with is_talking 2.
 */
public class SocialPublishAskHelpActivity extends BaseActivity {

    ImageView imgBack;
    TextView submit;
    EditText editContent;
    EditText editScore;
    TextView location;
    WokePostViewModel wokePostViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window shrinks above the soft keyboard, so the fields and the submit button stay
        // reachable while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.social_publish_ask_help);
        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);
        initView();
    }

    private void initView() {
        imgBack = findViewById(R.id.img_search_back);
        submit = findViewById(R.id.submit);
        editContent = findViewById(R.id.edit_content);
        editScore = findViewById(R.id.edit_score);
        location = findViewById(R.id.location);

        imgBack.setOnClickListener(v -> finish());
        // Shows the place at once, or the waiting text while there is no place yet.
        showLocation(currentLocation());

        submit.setOnClickListener(v -> {
            // A positive value is the number of days left; the post is refused before any other
            // check.
            int forbidden = getForbiddenState();
            if (forbidden > 0) {
                Toast.makeText(this, FORBIDDEN_TIP + forbidden + "天", Toast.LENGTH_SHORT).show();
                return;
            }
            String content = editContent.getText().toString();
            // Only spaces and line breaks are stripped, so text of just those counts as empty; a
            // tab still counts as content.
            if (content.replace(" ", "").replace("\n", "").replace("\r", "").length() == 0) {
                Toast.makeText(this, "内容不可为空", Toast.LENGTH_SHORT).show();
                return;
            }
            int score = 0;
            // Empty text, letters or a number too large for an int become 0. For example "12 "
            // gives 12 after trim, and "abc" gives 0, which the next check refuses like a negative
            // number.
            try {
                score = Integer.parseInt(editScore.getText().toString().trim());
            } catch (NumberFormatException e) {
                score = 0;
            }
            if (score <= 0) {
                Toast.makeText(this, "请输入悬赏积分", Toast.LENGTH_SHORT).show();
                return;
            }
            // The place is read again here, so a fix that arrived while the user typed is used.
            LatLng position = currentLocation();
            showLocation(position);
            if (position == null) {
                Toast.makeText(this, "未能获取到您的位置，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Spaces become &nbsp; because the map and the lists show the text as HTML.
            content = content.replace(" ", "&nbsp;");
            // If the encoding fails, the text goes on with only the &nbsp; change.
            try {
                content = CommonUtils.emojiEncode(content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            SocialNewsPost post = new SocialNewsPost();
            post.content = content;
            post.help_score = score;
            post.latitude = position.latitude;
            post.longitude = position.longitude;
            post.is_talking = 2;
            post.publish_type = 1;
            // Disabled while the request runs, so a second tap cannot send a second post; enabled
            // again once the result arrives.
            submit.setEnabled(false);
            showWaitingDialog();
            wokePostViewModel.createHelp(post).observe(this, resource -> {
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

    /**
     * The help map keeps the last location fix, or the unit's place until one arrives; null when
     * the map is gone or has neither yet.
     */
    private LatLng currentLocation() {
        return SocialHomeActivity.instance == null ? null : SocialHomeActivity.instance.CurrentLocation();
    }

    private void showLocation(LatLng position) {
        if (position == null) {
            location.setText("位置：正在获取…");
        } else {
            // Six decimals in the device's locale, so a latitude of 31.2304161 shows as 31.230416.
            location.setText(String.format(Locale.getDefault(), "位置：%.6f, %.6f", position.latitude, position.longitude));
        }
    }
}
