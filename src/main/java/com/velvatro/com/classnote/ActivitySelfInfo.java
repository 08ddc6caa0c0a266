/*
 * Shows and edits the signed-in user's profile screen: name, nickname, student number, sex, email,
 * phone, signature, scores, avatar and a face photo. Profile values come from two token stores
 * inherited from BaseActivity: mTokenStore holds the User record, and wTokenStore holds a token
 * with the id, signature and score info. Each edit writes the server's reply back into these
 * stores and saves it. Avatar changes go from camera or gallery to the system crop activity, then
 * compressImage shrinks the file to about 31 KB, and then it is uploaded twice. Face photos skip
 * cropping and are uploaded as picked. After nickname, sex, email or signature edits, a reward
 * score may be requested.
 */
package com.velvatro.com.classnote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.data.woke.remote.UserRepository;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.entity.woke.auth.Token;
import com.velvatro.com.classnote.model.ClassNote.HeaderImageDialog;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.utils.RealPathFromUriUtils;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.velvatro.com.classnote.viewmodel.SelfInfoViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.woke.UpdatePhotoDialog;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two dialog callbacks. HeaderImageDialog reports the avatar menu choice through
 * OnSelected. UpdatePhotoDialog calls camera, gallery, showPhoto or cancel for the face photo.
 */
public class ActivitySelfInfo extends BaseActivity implements HeaderImageDialog.OnMenuSelection, UpdatePhotoDialog.OnButtonClickListener {

    /**
     * 头部
     */
    private RelativeLayout layoutTitle;
    /**
     * 标题
     */
    private TextView textTitle;
    /**
     * 左图标
     */
    private ImageView imgTitleLeft;
    /**
     * 右图标
     */
    private ImageView imgTitleRight;

    /**
     * Round avatar, drawn by ImageLoader with the circle options in options. Tapping it opens the
     * avatar menu handled in OnSelected.
     */
    private ImageView avatar;
    /**
     * 姓名
     */
    private TextView textUserName;
    /**
     * 用户昵称
     */
    private TextView textNickName;
    /**
     * 学号
     */
    private TextView textStudentNo;
    /**
     * 性别
     */
    private TextView textSex;
    /**
     * 邮箱
     */
    private TextView textEmail;
    /**
     * 手机号
     */
    private TextView textPhone;
    /**
     * 签名
     */
    private TextView textSign;

    /**
     * 分数
     */
    private TextView textScore;

     /**
     * 悬赏分
     */
    private TextView usableScore;

    /**
     * 人脸
     */
    private TextView facePhoto;

    /**
     * 进度条
     */
    private ProgressDialog progressDialog;

    /**
     * Shared ImageLoader options: memory and disk cache, EXIF rotation, RGB_565 bitmaps and a
     * circular displayer. uploadCnote reuses them so the avatars on other screens get the same
     * look.
     */
    private DisplayImageOptions options;

    /**
     * Source of score data and the reward call; also sends signature changes.
     */
    private NewsListViewModel newsListViewModel;

    /**
     * Built once in watchPhoto and reused on later taps.
     */
    Dialog imageDialog;//查看头像大图对话框

    /**
     * Request code for a face photo picked from the gallery; onActivityResult resolves it to a
     * file path and uploads it.
     */
    private final int FACE_IMAGE_OPEN = 32;//相册

    /**
     * Request code for a face photo taken with the camera; the result is read from newFilePath
     * rather than from the Intent.
     */
    private final int FACE_CAMERA_OPEN = 33;//照相

    /**
     * Sends profile field changes, reads the face photo status and uploads face photos.
     */
    private SelfInfoViewModel selfInfoViewModel;

    /**
     * Face photo menu, created once in initView. Its callbacks each cancel it first.
     */
    private UpdatePhotoDialog dialog;

    /**
     * Request code handled in onActivityResult by cropping the inherited outputFileUri.
     */
    public static final int PHOTOHRAPH = 1; // 拍照

    /**
     * Taken from the "show_email" extra; when true, initView opens the email dialog as soon as
     * setup ends.
     */
    boolean show_email;

    /**
     * Used only for the avatar upload in uploadCnote.
     */
    HomeViewModel  homeViewModel;

    /**
     * Where the crop activity writes its output. startPhotoZoom sets it before launching the crop,
     * and request code 3 reads it back. It stays null until the first crop.
     */
    Uri uritempFile = null;

    /**
     * Hidden until the first face status reply arrives; getFaceStatus makes it visible whether the
     * reply succeeded or not.
     */
    private LinearLayout face_photo_area;

    /**
     * Large face photo viewer, built once in showPhoto.
     */
    Dialog faceImageDialog;

    /**
     * Full URL of the uploaded face image. It is empty when no photo is known, which showPhoto
     * treats as nothing to show.
     */
    String face_photo_url = "";

    /**
     * Local path of the face photo to upload, set just before uploadFacePicture runs.
     */
    String imagePath = "";

    /**
     * Face review state from getFaceStatus: 1 reviewed, 0 awaiting review, 2 not uploaded. With 1,
     * camera and gallery refuse a new upload.
     */
    int photoStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_self_info);
        // The three view models are scoped to this activity, so LiveData observed with this stops
        // delivering once the activity is destroyed.
        selfInfoViewModel = ViewModelProviders.of(this).get(SelfInfoViewModel.class);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        // Read before initView because the last step of initView depends on it.
        show_email = getIntent().getBooleanExtra("show_email",false);
        initView();
    }

    /**
     * Binds every view, fills the fields from the token stores and starts the score and face
     * status requests. It also attaches one edit dialog to each editable field. Everything runs
     * once, from onCreate.
     */
    private void initView() {

        dialog = new UpdatePhotoDialog(this);
        dialog.setOnButtonClickListener(this);

        layoutTitle = findViewById(R.id.include_self_info_title);
        face_photo_area = findViewById(R.id.face_photo_area);
        imgTitleLeft = layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = layoutTitle.findViewById(R.id.img_title_right);
        textTitle = layoutTitle.findViewById(R.id.text_title_title);
        avatar = findViewById(R.id.avatar);
        imgTitleRight.setVisibility(View.GONE);
        imgTitleLeft.setImageResource(R.drawable.img_title_back);
        // Both the back icon and onBackPressed set RESULT_OK, so the caller always sees OK however
        // the screen is left.
        imgTitleLeft.setOnClickListener(v -> {
            ActivitySelfInfo.this.setResult(RESULT_OK);
            ActivitySelfInfo.this.finish();
        });
        textTitle.setText("我的信息");
        textUserName = findViewById(R.id.text_self_info_username);
        textNickName = findViewById(R.id.text_self_info_nickname);
        textStudentNo = findViewById(R.id.text_self_info_stu_no);
        textSex = findViewById(R.id.text_self_info_sex);
        textEmail = findViewById(R.id.text_self_info_email);
        textPhone = findViewById(R.id.text_self_info_phone);
        textSign = findViewById(R.id.text_self_info_sign);
        textScore = findViewById(R.id.text_self_info_score);
        usableScore = findViewById(R.id.usable_score);

        facePhoto = findViewById(R.id.face_photo);
        // The basic fields are shown from the cached User, with no network call. The signature
        // alone comes from the wTokenStore token.
        User user = mTokenStore.getUserToken().user;
        textUserName.setText(user.realName);
        textNickName.setText(user.nickName);
        textStudentNo.setText(user.salaryNo);
        textSex.setText(user.sex);
        textEmail.setText(user.email);
        textPhone.setText(user.phone);
        textSign.setText(wTokenStore.getUserToken().sign);

        // Refreshes the four score fields of the cached token in memory only; this observer does
        // not save the token. Usable reward points are shown as score minus scores_used, for
        // example 120 - 30 shows 90. The score line shows the level too, for example "120 (level
        // 3)".
        newsListViewModel.getUserScore(wTokenStore.getUserToken().id).observe(this,resource -> {
            if(resource.status == Status.SUCCESS && resource.data != null){
                wTokenStore.getUserToken().current_info.score = resource.data.score;
                wTokenStore.getUserToken().current_info.level = resource.data.level;
                wTokenStore.getUserToken().current_info.scores_used = resource.data.scores_used;
                wTokenStore.getUserToken().current_info.scores_get =resource.data.scores_get;
                textScore.setText(resource.data.score + " (level "+resource.data.level+")");
                usableScore.setText(String.valueOf(resource.data.score - resource.data.scores_used));
            }else{
                Toast.makeText(ActivitySelfInfo.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

        // Started here so the face row fills in while the rest of setup continues. Its reply also
        // sets photoStatus and face_photo_url.
        getFaceStatus();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // The stored photo value is an id on the API, not a URL; the image URL is built by
        // appending it to "v1/user/get-photo?id=". With no id, the avatar view keeps whatever its
        // layout shows.
        String photo = mTokenStore.getUserToken().user.photo;
        if (photo != null && !TextUtils.isEmpty(photo)) {
            ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + photo, avatar, options);
        }

        avatar.setOnClickListener(v -> {
            HeaderImageDialog headerImageDialog = new HeaderImageDialog(this);
            headerImageDialog.setOnMenuSelection(this);
            headerImageDialog.show();
        });

        // The score text and the usable score text each open a read-only explanation dialog and
        // change nothing.
        textScore.setOnClickListener(view -> {
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setMessage("发布有价值讯息话题和回复评论，可以获得积分奖励；发布违法、不实信息言论等将扣除积分；扣除积分至0以下时将被禁言一周。\n累积积分可以升级获得更高等级权限和兑换礼品:)");
            builder.setTitle("提示");
            builder.setPositiveButton("知道了", (dialog, which) -> {});
            builder.create().show();
        });

        // Opens the face photo menu. The checks on photoStatus and face_photo_url happen in the
        // callbacks, not here.
        facePhoto.setOnClickListener(view -> {
            dialog.show();
        });

        usableScore.setOnClickListener(view -> {
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setMessage("悬赏分是一种新的奖励分类型，发布求助讯息时，可以加入一定的悬赏分作为奖励，鼓励小伙伴们积极回答问题，或给出有意义的意见。" +
                    "发布者发布求助后，可以自由分配和调整给回答的哪些小伙伴奖励分，7天后，系统将不允许再调整。除了发布者的悬赏分，系统也会按照点赞数排名高的回复，给予这些小伙伴一定的悬赏分。");
            builder.setTitle("悬赏分机制");
            builder.setPositiveButton("知道了", (dialog, which) -> {});
            builder.create().show();
        });

        // The nickname update has two steps. changeProperty updates the main profile, and only if
        // that succeeds does UserRepository.changeNick send the same name to the second service
        // keyed by the wTokenStore id.
        textNickName.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View dialogView = inflater.inflate(R.layout.dialog_edit, null);
            final EditText editText = dialogView.findViewById(R.id.text);
            String oldNickName = textNickName.getText().toString();
            editText.setText(oldNickName);
            editText.setSelection(oldNickName.length());
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setTitle("请输入昵称").setView(dialogView)
                    .setPositiveButton("确定", (dialog, which) -> {
                        String newNickName = editText.getText().toString();
                        // Only ASCII spaces are removed, both inside and at the ends. For example
                        // " Tom Lee " becomes "TomLee"; full-width spaces stay.
                        newNickName = newNickName.replace(" ", "");
                        // The builder's buttons dismiss the dialog after this listener returns, so
                        // a rejected entry also closes the dialog, and the user must tap the field
                        // again.
                        if (newNickName.equals("")) {
                            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(newNickName.startsWith("(") || newNickName.startsWith("（") || newNickName.startsWith("[")){
                            Toast.makeText(this, "昵称首字符不能为 ( 和 [ ", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Counts UTF-16 units, so ten Chinese characters pass and eleven fail.
                        if (newNickName.length() > 10) {
                            Toast.makeText(this, "昵称不可超过十个字", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("nick_name", newNickName);

                        // Copied to a final local so the nested observers can use the cleaned name
                        // after newNickName changes scope.
                        final String nick = newNickName;
                        selfInfoViewModel.changeProperty(map).observe(this, userResource -> {
                            if (userResource.status == Status.SUCCESS) {
                                // isFreshman is read before the stored user is replaced, so it
                                // reflects the state before this edit. The reward check below
                                // depends on that order.
                                boolean isFreshMan = ActivitySelfInfo.this.isFreshman();
                                // The stored User is replaced by the server's reply and saved. The
                                // view then shows the server's nickname, not the typed one.
                                mTokenStore.getUserToken().user = userResource.data;
                                mTokenStore.saveUserToken(mTokenStore.getUserToken());
                                textNickName.setText(userResource.data.nickName);
                                new UserRepository().changeNick(wTokenStore.getUserToken().id, nick).observe(ActivitySelfInfo.this, resource -> {
                                    if(resource.status == Status.SUCCESS){
                                        // A reward is requested only when the user was a freshman
                                        // before the edit and all four editable fields are
                                        // non-empty after it. With a positive reward,
                                        // current_info.score grows by it, the token's score field
                                        // is set to the reward itself, and a notice is shown. A
                                        // zero reward or a failure shows the connection error
                                        // toast.
                                        if(isFreshMan && isCompleteInfo()){
                                            newsListViewModel.setRewardScore(wTokenStore.getUserToken().id).observe(ActivitySelfInfo.this,resource1 -> {
                                                if(resource1.status == Status.SUCCESS && resource1.data > 0){
                                                    wTokenStore.getUserToken().current_info.score += resource1.data;
                                                    wTokenStore.getUserToken().score = resource1.data;
                                                    textScore.setText(wTokenStore.getUserToken().current_info.score + "");
                                                    Builder builder1 = new Builder(ActivitySelfInfo.this);
                                                    builder1.setMessage("恭喜您获得奖励积分" + String.valueOf(resource1.data)+"，现在您可以在蜗壳中自由发布和回复信息了！\n发布有价值讯息话题和回复评论，可以持续获得积分奖励，累积积分可以升级获得更高等级权限和兑换礼品喔:)");
                                                    builder1.setTitle("提示");
                                                    builder1.setPositiveButton("知道了", (dialog1, which1) -> {});
                                                    builder1.create().show();
                                                }else{
                                                    Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }else{
                                            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                                        }
                                        // Runs after any successful changeNick, reward or not, and
                                        // sets the in-memory nickname to the cleaned text. This is
                                        // not saved to disk here.
                                        mTokenStore.getUserToken().user.nickName = nick;
                                    }else{
                                        Toast.makeText(this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                // On failure the server message is parsed as JSON, and its
                                // "nick_name" text is shown to the user. A non-JSON message or a
                                // missing key falls back to the generic failure toast.
                                try{
                                    JSONObject jsonObject = new JSONObject(userResource.message);
                                    String nick_name = jsonObject.getString("nick_name");
                                    Toast.makeText(this, nick_name, Toast.LENGTH_SHORT).show();
                                }catch (Exception e){
                                    Toast.makeText(this, "修改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // Runs right after the request starts, so the dialog closes without
                        // waiting for the reply.
                        dialog.cancel();
                    }).setNegativeButton("取消", (dialog, which) -> dialog.cancel());
            builder.create().show();
        });


        // The sex dialog shows a radio choice and sends the checked button's label as the new
        // value.
        textSex.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View dialogView = inflater.inflate(R.layout.sex_radio, null);
            Builder builder = new Builder(this);
            RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);
            RadioButton male = dialogView.findViewById(R.id.male);
            RadioButton female = dialogView.findViewById(R.id.female);
            TextView tip = dialogView.findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            String oldSex = textSex.getText().toString().trim();
            // A value other than the two labels, including an empty one, preselects male.
            if ("男".equals(oldSex)) {
                male.setChecked(true);
            } else if ("女".equals(oldSex)) {
                female.setChecked(true);
            } else {
                male.setChecked(true);
            }
            builder.setTitle("请选择性别").setView(dialogView)
                    .setPositiveButton("确定", (dialog, which) -> {
                        // Because one button is always preselected, a checked id always exists
                        // here.
                        RadioButton radioButton = dialogView.findViewById(radioGroup.getCheckedRadioButtonId());
                        // Picking the current value shows success without any request.
                        if (oldSex.equals(radioButton.getText().toString())) {
                            Toast.makeText(ActivitySelfInfo.this, "修改成功", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("sex", String.valueOf(radioButton.getText().toString()));
                        selfInfoViewModel.changeProperty(map).observe(this, userResource -> {
                            if (userResource.status == Status.SUCCESS) {
                                boolean isFreshMan = isFreshman();
                                mTokenStore.getUserToken().user = userResource.data;
                                mTokenStore.saveUserToken(mTokenStore.getUserToken());
                                textSex.setText(userResource.data.sex);
                                // Same reward rule as the nickname edit, with isFreshman read
                                // before the stored user changes.
                                if(isFreshMan && isCompleteInfo()){
                                    newsListViewModel.setRewardScore(wTokenStore.getUserToken().id).observe(ActivitySelfInfo.this,resource -> {
                                        if(resource.status == Status.SUCCESS && resource.data > 0){
                                            wTokenStore.getUserToken().current_info.score += resource.data;
                                            wTokenStore.getUserToken().score = resource.data;
                                            textScore.setText(wTokenStore.getUserToken().current_info.score + "");
                                            Builder builder1 = new Builder(ActivitySelfInfo.this);
                                            builder1.setMessage("恭喜您获得奖励积分" + String.valueOf(resource.data)+"，现在您可以在蜗壳中自由发布和回复信息了！\n发布有价值讯息话题和回复评论，可以持续获得积分奖励，累积积分可以升级获得更高等级权限和兑换礼品喔:)");
                                            builder1.setTitle("提示");
                                            builder1.setPositiveButton("知道了", (dialog1, which1) -> {});
                                            builder1.create().show();
                                        }else{
                                            Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else{
                                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(ActivitySelfInfo.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                        dialog.cancel();
                    }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        // The email dialog is also opened automatically when show_email is set.
        textEmail.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View dialogView = inflater.inflate(R.layout.dialog_edit, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.text);
            final TextView textTip = (TextView) dialogView.findViewById(R.id.tip);
            String oldEmail = textEmail.getText().toString().trim();
            editText.setText(oldEmail);
            editText.setSelection(oldEmail.length());
            textTip.setText("管理员将答复信息发送到您的邮箱");
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setTitle("请完善您的邮箱地址").setView(dialogView)
                    .setPositiveButton("确定", (dialog, which) -> {
                        final String newEmail = editText.getText().toString();
                        // Only empty input is rejected here; the email format is left to the
                        // server.
                        if (newEmail.equals("")) {
                            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("email", newEmail);
                        selfInfoViewModel.changeProperty(map).observe(this, userResource -> {
                            if (userResource.status == Status.SUCCESS) {
                                boolean isFreshMan = ActivitySelfInfo.this.isFreshman();
                                mTokenStore.getUserToken().user = userResource.data;
                                mTokenStore.saveUserToken(mTokenStore.getUserToken());
                                textEmail.setText(userResource.data.email);
                                if(isFreshMan && isCompleteInfo()){
                                    newsListViewModel.setRewardScore(wTokenStore.getUserToken().id).observe(ActivitySelfInfo.this,resource -> {
                                        if(resource.status == Status.SUCCESS && resource.data > 0){
                                            wTokenStore.getUserToken().current_info.score += resource.data;
                                            wTokenStore.getUserToken().score = resource.data;
                                            textScore.setText(wTokenStore.getUserToken().current_info.score + "");
                                            Builder builder1 = new Builder(ActivitySelfInfo.this);
                                            builder1.setMessage("恭喜您获得奖励积分" + String.valueOf(resource.data)+"，现在您可以在蜗壳中自由发布和回复信息了！\n发布有价值讯息话题和回复评论，可以持续获得积分奖励，累积积分可以升级获得更高等级权限和兑换礼品喔:)");
                                            builder1.setTitle("提示");
                                            builder1.setPositiveButton("知道了", (dialog1, which1) -> {});
                                            builder1.create().show();
                                        }else{
                                            Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }else{
                                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A JSON error message is treated as a rejected address and asks
                                // the user to check it. A message that is not JSON is treated as a
                                // connection failure.
                                try{
                                    JSONObject jsonObject = new JSONObject(userResource.message);
                                    Toast.makeText(this, "请检查邮箱是否填写正确", Toast.LENGTH_SHORT).show();
                                }catch (Exception e){
                                    Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        dialog.cancel();
                    }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        // Changing the phone needs the login password first. The text is compared with the one
        // held by ParaUtils, and no request is made for this check.
        textPhone.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            final View dialogView = inflater.inflate(R.layout.dialog_edit, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.text);
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setTitle("请输入登录密码验证").setView(dialogView)
                    .setPositiveButton("确定", (dialog, which) -> {
                        String newPassword = editText.getText().toString();
                        if (newPassword.equals("")) {
                            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // On a mismatch nothing is shown and the dialog simply closes. On a match,
                        // a non-cancelable dialog hosts ChangePhoneView, and its confirm button
                        // calls commit().
                        if(newPassword.equals(ParaUtils.getInstance().getPassword())){
                            dialog.dismiss();
                            Builder urpBuilder = new Builder(ActivitySelfInfo.this);
                            final ChangePhoneView changePhoneView = new ChangePhoneView(v.getContext());
                            urpBuilder.setCancelable(false).setView(changePhoneView)
                                    .setPositiveButton("确定", (dialog1, which1) -> changePhoneView.commit())
                                    .setNegativeButton("取消", (dialog12, which12) -> dialog12.dismiss());
                            urpBuilder.create().show();
                        }
                    }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        });

        // The signature lives only in the wTokenStore token and is sent through
        // newsListViewModel.changeSign, not changeProperty.
        textSign.setOnClickListener(v -> {
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View dialogView = inflater.inflate(R.layout.dialog_edit, null);
            final EditText editText = dialogView.findViewById(R.id.text);
            String oldSign = textSign.getText().toString();
            editText.setText(oldSign);
            editText.setSelection(oldSign.length());
            Builder builder = new Builder(ActivitySelfInfo.this);
            builder.setTitle("请输入签名").setView(dialogView)
                    .setPositiveButton("确定", (dialog, which) -> {
                        final String newSign = editText.getText().toString();
                        if (newSign.equals("")) {
                            Toast.makeText(this, "输入不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // WokeTokenStore.getInstance() is used here while the other dialogs use
                        // the inherited wTokenStore.
                        int userId = WokeTokenStore.getInstance().getUserToken().id;
                        newsListViewModel.changeSign(userId, newSign)
                                .observe(this, resource -> {
                                    if (resource.status == Status.SUCCESS) {
                                        boolean isFreshMan = ActivitySelfInfo.this.isFreshman();
                                        Token token = WokeTokenStore.getInstance().getUserToken();
                                        // The signature is saved locally only after the server
                                        // accepts it, and the typed text is shown, since the reply
                                        // carries no value.
                                        token.sign = newSign;
                                        WokeTokenStore.getInstance().saveUserToken(token);
                                        textSign.setText(newSign);
                                        if(isFreshMan && isCompleteInfo()){
                                            newsListViewModel.setRewardScore(wTokenStore.getUserToken().id).observe(ActivitySelfInfo.this,res -> {
                                                if(res.status == Status.SUCCESS && res.data > 0){
                                                    wTokenStore.getUserToken().current_info.score += res.data;
                                                    wTokenStore.getUserToken().score = res.data;
                                                    textScore.setText(wTokenStore.getUserToken().current_info.score + "");
                                                    Builder builder1 = new Builder(ActivitySelfInfo.this);
                                                    builder1.setMessage("恭喜您获得奖励积分" + String.valueOf(res.data)+"，现在您可以在蜗壳中自由发布和回复信息了！\n发布有价值讯息话题和回复评论，可以持续获得积分奖励，累积积分可以升级获得更高等级权限和兑换礼品喔:)");
                                                    builder1.setTitle("提示");
                                                    builder1.setPositiveButton("知道了", (dialog1, which1) -> {});
                                                    builder1.create().show();
                                                }else{
                                                    Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }else{
                                            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(ActivitySelfInfo.this, "修改失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                        dialog.cancel();
                    }).setNegativeButton("取消", (dialog, which) -> dialog.cancel());
            builder.create().show();
        });

        // callOnClick runs the email listener directly, so the dialog opens over the screen
        // without a tap.
        if(show_email){
            textEmail.callOnClick();
        }
    }

    /**
     * True when the nickname, email, signature and sex views all hold text. It reads the views,
     * not the stores, so it must run after the success handler has set the new value.
     */
    private boolean isCompleteInfo() {
        return !textNickName.getText().equals("") && !textEmail.getText().equals("") && !textSign.getText().equals("") && !textSex.getText().equals("");
    }

    @Override
    public void onBackPressed() {
        ActivitySelfInfo.this.setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void OnSelected(int position) {
        switch (position) {
            case 0:
                if (checkPermissionsNeeded(TAKE_PICTURE_ACTIVITY_RESULT_CODE)) {
                    takePhoto();
                }
                break;
            case 1:
                if (checkPermissionsNeeded(SELECT_PICTURE_ACTIVITY_RESULT_CODE)) {
                    choosePhoto();
                }
                break;
            case 2:
                watchPhoto();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog and its layout are made on first use and reused. Each call reloads the image from
     * the current photo id, so a new avatar shows after an upload.
     */
    private void watchPhoto() {
        if (imageDialog == null) {
            imageDialog = new Dialog(ActivitySelfInfo.this);
            imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            imageDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_image_view,null));
        }
        ImageView big = imageDialog.findViewById(R.id.limage);
        String photo = BuildConfig.API_ENDPOINT + "v1/user/get-photo?id="+mTokenStore.getUserToken().user.photo;
        ImageLoader.getInstance().displayImage(photo, big);
        imageDialog.show();
    }

    /**
     * Maps the server's face status to photoStatus, face_photo_url and the row text. A statu of
     * "1" means reviewed and "0" awaiting review; both build the URL from SIGNINGLE_BASEPOINT plus
     * userImage with backslashes turned into slashes. Any other statu value leaves the previous
     * state untouched. A failed request or empty data means not uploaded: status 2 and an empty
     * URL.
     */
    private void getFaceStatus() {
        selfInfoViewModel.getStutentsPhotoStatus().observe(ActivitySelfInfo.this, resource -> {
            face_photo_area.setVisibility(View.VISIBLE);
            if (resource.status == Status.SUCCESS && resource.data != null) {
                FaceEntity  faceEntity = resource.data;
                if(faceEntity == null){
                    facePhoto.setText("未上传");
                    face_photo_url = "";
                    photoStatus = 2;
                    return;
                }
                switch (faceEntity.statu){
                    case "1" :
                        facePhoto.setText("已审核");
                        photoStatus = 1;
                        face_photo_url = BuildConfig.SIGNINGLE_BASEPOINT+faceEntity.userImage.replace("\\","/");
                        break;
                    case "0":
                        facePhoto.setText("未审核");
                        photoStatus = 0;
                        face_photo_url = BuildConfig.SIGNINGLE_BASEPOINT+faceEntity.userImage.replace("\\","/");
                        break;
                }


            }else{
                facePhoto.setText("未上传");
                face_photo_url = "";
                photoStatus = 2;
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PHOTOHRAPH:
                startPhotoZoom(outputFileUri);
                break;
            case 0:
                Uri uri = data.getData();
                startPhotoZoom(uri);
                break;
            case 3:
                // Copies the crop output into cacheFileAppeal.jpg in the app cache, 4 KB at a
                // time. uploadCnote then compresses and sends that copy. An IOException hides the
                // progress dialog and shows an update failure. A null uritempFile skips
                // everything.
                if (uritempFile != null) {
                    showDialog("正在上传");
                    InputStream in = null;
                    try {
                        in = this.getContentResolver().openInputStream(uritempFile);
                        newfile = new File(this.getCacheDir(),"cacheFileAppeal.jpg");
                        OutputStream os = new FileOutputStream(newfile);
                        byte[] buff = new byte[1024 * 4];
                        int len;
                        while((len = in.read(buff)) != -1) {
                            os.write(buff, 0, len);
                        }
                        os.flush();
                        os.close();
                        uploadCnote();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dismissDialog();
                        Toast.makeText(ActivitySelfInfo.this, "更新失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case FACE_IMAGE_OPEN:
                // A Uri without a resolvable file path gives null, and nothing is uploaded.
                imagePath = getRealFilePath(this,data.getData());
                if (imagePath == null) {
                    break;
                }
                uploadFacePicture();
                break;
            case FACE_CAMERA_OPEN:
                // The camera path trusts newFilePath, set by the base class when it started the
                // capture.
                imagePath = newFilePath;
                uploadFacePicture();

        }
    }


    /**
     * 实现Content方式Uri至文件路径的转换
     */

    public static String getRealFilePath(final Context context, final Uri uri  ) {

        // Null Uri gives null. A Uri with no scheme or a file scheme gives its path. A content Uri
        // gives the DATA column of the first row when present. Any other scheme, an empty cursor
        // or a missing column gives null.
        if ( null == uri ) return null;

        final String scheme = uri.getScheme();

        String data = null;

        if ( scheme == null ) data = uri.getPath();

        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {

            data = uri.getPath();

        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {

            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );

            if ( null != cursor ) {

                if ( cursor.moveToFirst() ) {

                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );

                    if ( index > -1 ) {

                        data = cursor.getString( index );

                    }

                }

                cursor.close();

            }

        }
        return data;
    }


    /**
     * Sends the file at imagePath as multipart part "file", with the MIME type taken from its
     * path. The reply is turned back into JSON through Gson and read for "msg", shown as a toast,
     * and "status". A status of 0 reloads the face status so the row and photoStatus update.
     * Non-JSON data shows a data error, and a failed request shows an interface error.
     */
    private void uploadFacePicture(){
        showDialog("正在上传");
        File file = new File(imagePath);
        RequestBody requestBody = RequestBody.create(MediaType.parse(FileUtils.getMimeType(file.getAbsolutePath())),file);
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("file",file.getName(),requestBody);
        selfInfoViewModel.uploadFacePicture(imgPart).observe(ActivitySelfInfo.this,resource -> {
            dismissDialog();
            if (resource.status == Status.SUCCESS && resource.data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(new Gson().toJson(resource.data));
                    String msg = jsonObject.getString("msg");
                    int status = Integer.parseInt(jsonObject.getString("status"));
                    Toast.makeText(ActivitySelfInfo.this, msg, Toast.LENGTH_SHORT).show();
                    if(status == 0){
                        getFaceStatus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ActivitySelfInfo.this, "数据异常！", Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(ActivitySelfInfo.this, "接口异常！", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Rewrites newfile in place with compressImage, then uploads it twice. First the multipart
     * part goes through homeViewModel, and its reply gives the new photo id. Then the same bytes
     * go as Base64 text through UserRepository.changePhoto for the wTokenStore id. The second
     * upload starts without waiting for the first.
     */
    private void uploadCnote() {
        compressImage(newfile.getAbsolutePath());

        RequestBody requestBody = RequestBody.create(MediaType.parse(FileUtils.getMimeType(newfile.getAbsolutePath())),newfile);
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("file",newfile.getName(),requestBody);
        homeViewModel.uploadAvatar(imgPart).observe(ActivitySelfInfo.this,resource -> {
            dismissDialog();
            if(resource.status == Status.SUCCESS){
                try {
                    // The reply data is a JSON string whose "photo" field is the new avatar id. It
                    // is saved in mTokenStore, then the avatars here and on WokeActivity and
                    // ActivityHome reload, if those activities have live instances.
                    JSONObject jsonObject = new JSONObject(resource.data);
                    String photo = jsonObject.getString("photo");
                    mTokenStore.getUserToken().user.photo = photo;
                    mTokenStore.saveUserToken(mTokenStore.getUserToken());
                    ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + mTokenStore.getUserToken().user.photo, avatar, options);
                    if(WokeActivity.instance != null){
                        ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + mTokenStore.getUserToken().user.photo, WokeActivity.instance.head,options);
                    }

                    if(ActivityHome.instance != null){
                        ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + mTokenStore.getUserToken().user.photo, ActivityHome.instance.head,options);
                    }
                    Toast.makeText(ActivitySelfInfo.this, "更新成功", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else{
                Toast.makeText(ActivitySelfInfo.this, "更新失败", Toast.LENGTH_SHORT).show();
            }
        });

        // Reads the whole compressed file into one array sized from its length, for the Base64
        // copy. Base64.DEFAULT inserts line breaks into the encoded text.
        byte[] buffer = new byte[(int) newfile.length()];
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(newfile));
            bis.read(buffer, 0, buffer.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String encodedString = Base64.encodeToString(buffer,
                Base64.DEFAULT);

        // Only success is logged; a failed second upload shows nothing to the user.
        new UserRepository().changePhoto(wTokenStore.getUserToken().id,encodedString).observe(this,resource -> {
            if(resource.status == Status.SUCCESS){
                Log.i("更新头像","成功");
            }
        });

    }

    /**
     * Shrinks the image at path until its JPEG at quality 85 is at most 31 * 1024 = 31744 bytes,
     * then writes it back over the same path. The first scale is the square root of target over
     * current size, applied to both sides. For example, 126976 bytes gives sqrt(0.25) = 0.5, so
     * each side halves and the area drops to a quarter. An image already under the target scales
     * up instead, for example half the target gives about 1.41.
     */
    private void compressImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);//通过路径得到Bitmap对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        float sqrt = (float) Math.sqrt(31 * 1024F / baos.toByteArray().length);
        Matrix matrix = new Matrix();
        matrix.setScale(sqrt, sqrt);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        // The area-based guess can still miss, so each pass shrinks both sides to 90 percent and
        // encodes again until the size fits.
        while (baos.toByteArray().length > 31 * 1024) {
            System.out.println(baos.toByteArray().length);
            matrix.setScale(0.9F, 0.9F);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            // The file on disk is rewritten as JPEG at quality 85, the same encoding the size
            // checks above measure. The uploads below read this rewritten file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One ProgressDialog is made and reused; it cannot be cancelled by back or outside touches, so
     * it stays until dismissDialog runs. Calling it while it is shown only updates the message.
     */
    private void showDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ActivitySelfInfo.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never made or is already hidden, so every upload outcome
     * can call it.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Launches the system crop activity for uri. Its result arrives as request code 3 and is
     * written to small.jpg at the external storage root. On API 24 and above, the Uri is first
     * resolved to a real path and wrapped by FileProvider under the file_authority string, so the
     * crop app is handed a content Uri. setFlags there replaces any flags, and addFlags then adds
     * read and write grants.
     */
    public void startPhotoZoom (Uri uri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(RealPathFromUriUtils.getRealPathFromUri(this, uri));
            uri = FileProvider.getUriForFile(this, getString(R.string.file_authority), file);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        //设置宽高比例
        intent.putExtra("aspectX", 800);
        intent.putExtra("aspectY", 801);
        //设置裁剪图片宽高
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 801);

        uritempFile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra("output", uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    @Override
    public void camera() {
        dialog.cancel();
        if(photoStatus == 1){
            Toast.makeText(ActivitySelfInfo.this, "照片已审核，无需重新上传",Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkPermissionsNeeded(TAKE_PICTURE_ACTIVITY_RESULT_CODE)) {
            takePhoto(FACE_CAMERA_OPEN);
        }
    }

    @Override
    public void showPhoto() {
        dialog.cancel();
        if(face_photo_url.isEmpty()){
            Toast.makeText(ActivitySelfInfo.this, "未上传照片",Toast.LENGTH_SHORT).show();
            return;
        }
        if(faceImageDialog == null){
            faceImageDialog = new Dialog(ActivitySelfInfo.this);
            faceImageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            faceImageDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_image_view,null));
        }
        ImageView big = (ImageView) faceImageDialog.findViewById(R.id.limage);
        Glide.with(this).load(face_photo_url).into(big);
        faceImageDialog.show();
    }

    @Override
    public void gallery() {
        dialog.cancel();
        if(photoStatus == 1){
            Toast.makeText(ActivitySelfInfo.this, "照片已审核，无需重新上传",Toast.LENGTH_SHORT).show();
            return;
        }

        if (checkPermissionsNeeded(9)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, FACE_IMAGE_OPEN);
        }
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

}
