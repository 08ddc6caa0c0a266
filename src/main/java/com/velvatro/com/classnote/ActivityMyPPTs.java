package com.velvatro.com.classnote;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.model.SpinerAdapter;

/**
 * Screen that lists the user's courseware under a course selector; the spinner methods currently
 * have empty bodies.
 */
public class ActivityMyPPTs extends BaseActivity implements SpinerAdapter.IOnItemSelectListener {
    private RelativeLayout layoutTitle;
    ImageView imgSetupTitleLeft, imgSetTitleRight;
    TextView textTitleMiddle;

    ListView listChapters;

    TextView textCourseName;

    RelativeLayout layoutSpinner, layoutSpinnerTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_my_ppts);

        iniView();


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, not once, so any setup added here must be safe to repeat.
        initSpinner();
    }

    private void iniView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_my_ppts_title);
        imgSetupTitleLeft = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgSetTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = (TextView) layoutTitle.findViewById(R.id.text_title_title);

        listChapters = findViewById(R.id.list_my_ppts);

        layoutSpinner = findViewById(R.id.rela_my_ppts_spinner);

        layoutSpinnerTitle = findViewById(R.id.include_my_ppts_spinner);
        layoutSpinnerTitle.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
        textCourseName = layoutSpinnerTitle.findViewById(R.id.text_spiner_select);
        // The anchor is added in code, so it depends on the title's id existing in the same
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSpinnerTitle.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.include_my_ppts_title);
        layoutSpinnerTitle.setLayoutParams(params);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) listChapters.getLayoutParams();
        // The list is anchored below the outer spinner container, not below the included selector
        // header.
        params2.addRule(RelativeLayout.BELOW, R.id.rela_my_ppts_spinner);
        listChapters.setLayoutParams(params2);

        imgSetTitleRight.setVisibility(View.GONE);
        textTitleMiddle.setText("我的课件");
        imgSetupTitleLeft.setImageResource(R.drawable.img_title_back);
        imgSetupTitleLeft.setOnClickListener(v -> finish());

        layoutSpinnerTitle.setOnClickListener(v -> showSpinnerPopWindow());
    }

    private void initSpinner() {
    }

    private void showSpinnerPopWindow() {
    }

    @Override
    public void onItemClick(int pos) {

    }
}
