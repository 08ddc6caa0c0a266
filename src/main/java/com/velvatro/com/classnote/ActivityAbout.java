/*
 * Shows a static about screen: a title bar with only a back arrow, the app name from resources and
 * the version name compiled into BuildConfig. initView runs once from onCreate after
 * setContentView, because each lookup needs the inflated layout.
 */
package com.velvatro.com.classnote;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.BaseActivity;

/**
 * 关于：应用名称与版本号
 */
public class ActivityAbout extends BaseActivity {
    private RelativeLayout layoutTitle;
    private ImageView imgTitleLeft;
    private ImageView imgTitleRight;
    private TextView textTitleMiddle;
    private TextView textName;
    private TextView textVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        layoutTitle = findViewById(R.id.include_about_title);
        // The title views are looked up inside the included bar, whose ids the other screens'
        // title bars share.
        imgTitleLeft = layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = layoutTitle.findViewById(R.id.text_title_title);
        textName = findViewById(R.id.text_about_name);
        textVersion = findViewById(R.id.text_about_version);
        imgTitleRight.setVisibility(View.GONE);
        textTitleMiddle.setText("关于");
        imgTitleLeft.setImageResource(R.drawable.img_title_back);
        imgTitleLeft.setOnClickListener(view -> finish());
        textName.setText(R.string.app_name);
        // The version shown is the version name fixed at build time.
        textVersion.setText("版本 " + BuildConfig.VERSION_NAME);
    }
}
