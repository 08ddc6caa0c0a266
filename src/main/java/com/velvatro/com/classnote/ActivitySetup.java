/*
 * Settings screen. The activity itself is the single click listener: taps on the title back arrow
 * and five rows are routed by view id to password reset, parameter setup, about, an invite share
 * or quitting. The invite shares a plain-text message through a chooser. Each shareDrawable
 * overload decodes a drawable resource into cnote_qr.png in the cache directory and offers that
 * file as a stream through a share chooser; the second overload also adds an sms_body text extra.
 */
package com.velvatro.com.classnote;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.comm.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

public class ActivitySetup extends BaseActivity implements View.OnClickListener{
    ImageView imgSetupTitleLeft;
    ImageView imgSetTitleRight;
    TextView textTitleMiddle;
    RelativeLayout layoutPwd;
    RelativeLayout layoutAbout;
    RelativeLayout layoutInvite;
    RelativeLayout layoutQuit;

    RelativeLayout layoutPara;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_setup);
        initView();
    }

    private RelativeLayout layoutTitle;

    private void initView() {
        // The title views are looked up inside the included title layout, so the lookup is limited
        // to that include.
        layoutTitle = this.findViewById(R.id.include_setup_title);
        imgSetupTitleLeft = layoutTitle.findViewById(R.id.img_title_left);
        imgSetTitleRight = layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = layoutTitle.findViewById(R.id.text_title_title);
        layoutPwd = this.findViewById(R.id.layout_setup_pwd);
        layoutAbout = this.findViewById(R.id.layout_setup_about);
        layoutInvite = this.findViewById(R.id.layout_setup_invite);
        layoutQuit = this.findViewById(R.id.layout_setup_quit);
        layoutPara = this.findViewById(R.id.layout_setup_para);
        imgSetTitleRight.setVisibility(View.GONE);
        textTitleMiddle.setText("设置");
        // The title arrow and the row layouts all go to onClick, which picks the action by view
        // id.
        imgSetupTitleLeft.setOnClickListener(this);
        imgSetupTitleLeft.setImageResource(R.drawable.img_title_back);
        layoutPwd.setOnClickListener(this);
        layoutPara.setOnClickListener(this);
        layoutInvite.setOnClickListener(this);
        layoutQuit.setOnClickListener(this);
        layoutAbout.setOnClickListener(this);
    }

    /**
     * 分享功能
     */
    private void invite() {
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the app that sends the
        // invite.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "推荐使用全新的蜗壳！ 体验下吧：)  下载地址：http://download.app.example");
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "邀请好友使用蜗壳"));
    }

    /**
     * 分享功能
     *
     * @param context 上下文
     */
    public void shareDrawable(Context context, int id) {
        try {
            // The PNG is written to a fixed file name in the cache directory, so each call
            // overwrites the previous image. Any failure, including decoding or writing, only
            // shows an "error" toast.
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
            File file = new File(context.getCacheDir(), "cnote_qr.png");
            FileOutputStream fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            file.setReadable(true, false);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setType("image/png");
            context.startActivity(Intent.createChooser(shareIntent, "邀请好友使用蜗壳"));
        } catch (Exception e) {
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 分享功能
     *
     * @param context 上下文
     */
    public void shareDrawable(Context context, int id, String sms_body) {
        try {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
            // Same steps as the two-argument overload, writing the same cache file.
            File file = new File(context.getCacheDir(), "cnote_qr.png");
            FileOutputStream fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            file.setReadable(true, false);
            ComponentName callingActivity = new ComponentName("com.velvatro.com.classnote", "com.velvatro.com.classnote.ActivitySetup");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            shareIntent.setType("image/*");
            // Adds the text under the "sms_body" extra; the image itself is shared through
            // EXTRA_STREAM.
            shareIntent.putExtra("sms_body", sms_body); // sms_body是String类型
            context.startActivity(Intent.createChooser(shareIntent, "邀请好友使用蜗壳"));
        } catch (Exception e) {
            Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
        }
    }


    private void quit() {
        // Above API 7 it sends the user to the home screen in a new task and then ends the process
        // with System.exit(0). Otherwise it calls ActivityManager.restartPackage for this package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            System.exit(0);
        } else {// android2.1
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(getPackageName());
        }

    }

    @Override
    public void onClick(View v) {
        // Views whose ids are not listed here are ignored.
        switch (v.getId()) {
            case R.id.layout_setup_pwd:
                startActivity(new Intent(this, ActivityResetPwd.class));
                break;
            case R.id.layout_setup_invite:
                invite();
                break;
            case R.id.layout_setup_quit:
                quit();
                break;
            case R.id.layout_setup_about:
                startActivity(new Intent(this, ActivityAbout.class));
                break;
            case R.id.layout_setup_para:
                startActivity(new Intent(this, ActivityParaSetup.class));
                break;
            case R.id.img_title_left:
                finish();
                break;
        }
    }
}
