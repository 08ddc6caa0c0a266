/*
 * Hosts PublishQuestionFragment for posting a new topic and sets up the title bar, whose back icon
 * finishes the activity and whose AI text opens ChatActivity. The static instance field points to
 * the most recently created activity. initView reuses a fragment already in the container or adds
 * a new one, and in both cases sets this activity as its listener, so onTopicAdded can finish the
 * screen. Activity results are forwarded to the fragment, and back always finishes the activity.
 */
package com.velvatro.com.classnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.BaseActivity;

/**
 * 发布问题
 */
public class PublishQuestionActivity extends BaseActivity implements PublishQuestionFragment.OnAddTopicSuccessListener {
    RelativeLayout layoutTitle;
    TextView textTitleContent;
    ImageView imgBack, imgHomeMenu;
    PublishQuestionFragment publishQuestionFragment;
    FragmentManager fragmentManager = getSupportFragmentManager();
    public ImageView imgTitleRight;
    public TextView try_ai_text;
    /**
     * Set in onCreate to the latest created activity; the shown code never resets it.
     */
    public static PublishQuestionActivity instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_publish_question);

        initView();
    }

    private void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_my_hot_areas_title);
        imgTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        try_ai_text = (TextView) layoutTitle.findViewById(R.id.try_ai_text);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgHomeMenu = (ImageView) layoutTitle.findViewById(R.id.img_home_menu);
        textTitleContent.setText("发布交流");
        // The right title icon is hidden and the AI text shown in its place.
        imgTitleRight.setVisibility(View.GONE);
        //显示ai按钮
        try_ai_text.setVisibility(View.VISIBLE);
        try_ai_text.setOnClickListener(view -> {
            Intent intent = new Intent(PublishQuestionActivity.this, ChatActivity.class);

            startActivity(intent);
        });
        imgBack.setVisibility(View.VISIBLE);
        imgHomeMenu.setVisibility(View.GONE);

        imgBack.setImageResource(R.drawable.back_course);

        imgBack.setOnClickListener(v -> PublishQuestionActivity.this.finish());

        // A fragment recreated by the system is already in the container, so a second one is added
        // only when none is found.
        publishQuestionFragment = (PublishQuestionFragment) fragmentManager.findFragmentById(R.id.container);
        if (publishQuestionFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            publishQuestionFragment = new PublishQuestionFragment();

            // The transaction is put on the back stack, but onBackPressed finishes the activity
            // instead of popping it.
            transaction.add(R.id.container, publishQuestionFragment).addToBackStack(null).commit();
        }
        // Set directly rather than through onAttach, on both a new fragment and one restored by the
        // system.
        publishQuestionFragment.aListener = this;
    }

    @Override
    public void onTopicAdded() {
        // Called by the fragment once the topic is added; closing the activity ends the publish
        // flow.
        finish();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first, then the same result goes to the fragment, which initView
        // always assigns.
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment starts its video picker through this activity (request 1000).
        publishQuestionFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Finishing directly avoids popping the back stack entry added in initView, which would
        // remove the fragment and leave an empty container.
        finish();
    }
}
