/*
 * Gives subclasses shared broadcast handling, class sign-in by photo, runtime permission checks
 * and common dialogs. While resumed it listens for app broadcasts, plays the notification sound
 * and vibrates, then either lights unread badges on whichever other screens hold a static instance
 * or opens a notice dialog. Sign-in runs as a chain: a pending CnoteApplication.signRequest opens
 * the attendance dialog, its button launches the front camera with code SIGN, the shot goes to the
 * system crop under SIGN_ZOOMED, is shrunk to about 31 KB and posted through SignInRepository. The
 * static signing flag keeps that chain from being restarted while it runs, and the camera target
 * is kept in fields saved across recreation. Permission requests reuse the same integer codes, so
 * each answer returns to the branch that asked.
 */
package com.velvatro.com.classnote.comm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.ActivityHome;
import com.velvatro.com.classnote.ActivityMyAskQuestion;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.data.SignInRepository;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.entity.woke.ForbiddenMessage;
import com.velvatro.com.classnote.entity.woke.Inform;
import com.velvatro.com.classnote.entity.woke.auth.Token;
import com.velvatro.com.classnote.services.MessagingService;
import com.velvatro.com.classnote.services.woke.WokeMessager;
import com.velvatro.com.classnote.ui.dialog.AttendanceDialog;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.woke.SocialHomeActivity;
import com.velvatro.com.classnote.woke.SocialRewardActivity;
import com.velvatro.com.classnote.woke.WokeMyReplyActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class BaseActivity extends AppCompatActivity {

    /**
     * Held statically, so one reference is shared by every instance of this class and its
     * subclasses.
     */
    public static Toolbar tool;
    /**
     * These codes serve both startActivityForResult and requestPermissions; checkPermissionsNeeded
     * maps each one to a permission group, and onRequestPermissionsResult and onActivityResult
     * branch on the same values, so each value must stay distinct.
     */
    public static final int SELECT_PICTURE_ACTIVITY_RESULT_CODE = 0;
    public static final int TAKE_PICTURE_ACTIVITY_RESULT_CODE = 1;
    public static final int SELECT_PICTURE_FOR_NEWS = 10;
    public static final int SELECT_PICTURE_FOR_TALKING = 9;
    public static final int SIGN = 11;  //take pic for sign
    /**
     * Request code of the system crop step that follows a SIGN capture; its OK result triggers
     * compression and upload.
     */
    public static final int SIGN_ZOOMED = 12;
    /**
     * Static, so a flag set while one activity runs the capture and crop also blocks the sign-in
     * re-check in every other activity's onResume.
     */
    public static boolean signing = false;
    /**
     * Request code whose OK result makes onActivityResult copy the stored nickname into any open
     * screen that shows it.
     */
    public static final int SELF_INfO = 4;
    public static final int QUESTION_READED_CODE = 2; //已读消息
    /**
     * Static; reset to false in every onCreate and set to true only when a woke-news broadcast
     * carries type 1.
     */
    public static boolean isTalkRed;
    /**
     * Optional badge a subclass may assign; the woke-news branch shows it only when it is not
     * null.
     */
    public TextView tabRed;
    private TextView take;
    /**
     * Created on the first showTakePhoto call and reused, so its sign callback is attached once.
     */
    protected AttendanceDialog takePicDialog;
    /**
     * Created lazily by showWaitingDialog and reused afterwards.
     */
    public ProgressDialog waitingDialog;
    public final static int REQ_STORAGE_PERMISSION_CODE = 19;    //SD读取权限
    public final static int REQ_LOCATION_PERMISSION_CODE = 20;  //定位权限
    /**
     * The FROM_SERVICE codes are raised by the location and Wi-Fi broadcast dialogs and their
     * grants continue the sign-in chain; the plain location, Wi-Fi and camera codes end in
     * onRequestPermissionsResult with no follow-up in this class.
     */
    public final static int REQ_LOCATION_FROM_SERVICE = 21;
    public final static int REQ_CAMERA_PERMISSION_CODE = 22;
    public final static int REQ_WIFI_PERMISSION_CODE = 23;
    public final static int REQ_WIFI_FROM_SERVICE = 24;
    /**
     * Only checked, never requested: checkPermissionsNeeded returns the grant state for it without
     * a dialog or prompt.
     */
    public final static int REQ_LOCATION_FROM_SOCIAL = 25;
    public final static String FORBIDDEN_TIP = "因违规积分扣除至0以下，禁言";

    /**
     * One receiver per activity, registered in onResume and unregistered in onPause, so broadcasts
     * reach only resumed instances.
     */
    CnoteBroadcastReceiver receiver = new CnoteBroadcastReceiver();
    public FragmentManager baseFragmentManager;
    /**
     * Both stores are filled in onCreate from their getInstance calls and read later for user data
     * and tokens.
     */
    public TokenStore mTokenStore;
    public WokeTokenStore wTokenStore;

    /**
     * Camera target set by takePhoto: the file on disk, the URI handed to the camera and crop
     * apps, and its path; all three stay null until a photo is requested.
     */
    protected File newfile = null;
    protected Uri outputFileUri = null;
    protected String newFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears the talk badge flag, grabs the token stores and fragment manager, and restores
        // the camera target so a result arriving after recreation still finds the photo file.
        super.onCreate(savedInstanceState);
        isTalkRed = false;
        mTokenStore = TokenStore.getInstance();
        wTokenStore = WokeTokenStore.getInstance();
        baseFragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            newfile = (File) savedInstanceState.getSerializable("newfile");
            outputFileUri = savedInstanceState.getParcelable("outputFileUri");
            newFilePath = savedInstanceState.getString("newFilePath");
        }
    }

    /**
     * The camera or crop app may outlive this activity, so the photo's target comes back with the
     * rebuilt one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("newfile", newfile);
        outState.putParcelable("outputFileUri", outputFileUri);
        outState.putString("newFilePath", newFilePath);
    }

    @Override
    protected void onResume() {
        // Registers for the ten app actions first, then re-checks a pending sign-in. The check
        // asks SignInRepository for the course's latest sign-in and opens the attendance dialog
        // only on success with a record whose have_signed_in is false; a null record, a signed-in
        // record or a failed call clears the shared request so it is not offered again.
        IntentFilter filter = new IntentFilter();
        filter.addAction("course-notice");
        filter.addAction("location-permission");
        filter.addAction("wifi-permission");
        filter.addAction("class-sign-in");
        filter.addAction("woke-news");
        filter.addAction("woke-reply");
        filter.addAction("woke-help-reply");
        filter.addAction("woke-forbidden");
        filter.addAction("woke-notice");
        filter.addAction("location-not-open");
        this.registerReceiver(receiver, filter);
        super.onResume();
        if (CnoteApplication.signRequest != null && signing == false) {
            new SignInRepository()
                    .getLast(CnoteApplication.signRequest.course_id)
                    .observe(this, resource -> {
                        if (resource.status == Status.SUCCESS) {
                            if (resource.data != null && resource.data.have_signed_in == false) showTakePhoto(CnoteApplication.signRequest);
                            else
                                CnoteApplication.signRequest = null;
                        } else {
                            CnoteApplication.signRequest = null;
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Reports the stop to CnoteApplication before asking isInBackground, so the check reflects
        // this activity having stopped.
        CnoteApplication.onActivityStop();
        if (CnoteApplication.isInBackground()) {
            Log.i("进入后台", "现在状态后台运行");
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // The background state is read before reporting the start, so comparing it with the state
        // afterwards detects the move to the foreground; swapping the two calls would hide that
        // transition.
        boolean inBack = CnoteApplication.isInBackground();
        CnoteApplication.onActivityStart();
        if (inBack && !CnoteApplication.isInBackground()) {
            Log.i("进入前台", "现在状态前台运行");
        }
        super.onStart();
    }

    /**
     * Inner class so it can call the enclosing activity's dialog methods. The first three actions
     * are matched by separate ifs and the rest form one else-if chain; every branch in that chain
     * except class-sign-in plays the default notification sound and vibrates for one second before
     * its own work.
     */
    public class CnoteBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("location-permission"))
                showLocationDialog();
            if (intent.getAction().equals("wifi-permission"))
                showWifiDialog();
            if (intent.getAction().equals("location-not-open"))
                showLocationNotOpenDialog();
            if (intent.getAction().equals("class-sign-in")){
                // Hides any waiting spinner, then opens the attendance dialog for the request
                // already stored in CnoteApplication.signRequest; the intent itself supplies no
                // request data here.
                dismissWaitingDialog();
                showTakePhoto(CnoteApplication.signRequest);
            } else if (intent.getAction().equals("woke-news")) {//新news
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);

                // Badges change only when that screen's static instance exists. The type extra
                // defaults to 0 and picks the badge at index type + 1: type 0 lights index 1, type
                // 1 lights index 2 and also sets isTalkRed.
                if (WokeActivity.instance != null) {
                    int type = intent.getIntExtra("type", 0);
                    if (type == 1)
                        isTalkRed = true;
                    WokeActivity.instance.reds.get(type + 1).setVisibility(View.VISIBLE);
                }
                if (tabRed != null)
                    tabRed.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals("woke-reply")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                //震动
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);

                // If the reply screen is open on tab 1 the new reply is appended there; on any
                // other tab only its badge is shown; if that screen is absent but the main woke
                // screen exists, its two badges are shown instead.
                if (WokeMyReplyActivity.instance != null) {
                    if (WokeMyReplyActivity.instance.getCurrentTabIndex() == 1) {
                        WokeMyReplyActivity.instance.atMe.addNewReply(Info.RECEIVE_REPLY);
                    } else {
                        WokeMyReplyActivity.instance.tabRed.setVisibility(View.VISIBLE);
                    }
                } else if (WokeActivity.instance != null) { //提醒主页有新回复
                    WokeActivity.instance.atRed.setVisibility(View.VISIBLE);
                    WokeActivity.instance.menuRed.setVisibility(View.VISIBLE);
                }

            } else if (intent.getAction().equals("woke-help-reply")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                //震动
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                // Same routing for help replies across three screens in order; the last only sets
                // its hasSocialReply flag without touching a view.
                if (SocialRewardActivity.instance != null) {
                    if (SocialRewardActivity.instance.getCurrentTabIndex() == 2) {
                        SocialRewardActivity.instance.replyMe.addNewReply(Info.RECEIVE_REPLY);
                    } else {
                        SocialRewardActivity.instance.tabRedAtMe.setVisibility(View.VISIBLE);
                    }
                } else if (SocialHomeActivity.instance != null) {
                    SocialHomeActivity.instance.hasReply = true;
                    SocialHomeActivity.instance.btn_red.setVisibility(View.VISIBLE);
                } else if (WokeActivity.instance != null) { //提醒主页有新回复
                    WokeActivity.instance.hasSocialReply = true;
                }
            } else if (intent.getAction().equals("woke-forbidden")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                // The dialog content comes from the static Info.FORBIDDEN rather than the intent;
                // the branches below read Info.INFORM and Info.NOTICE the same way.
                showForbiddenDialog(Info.FORBIDDEN);
            } else if (intent.getAction().equals("woke-notice")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                showNoticeDialog(Info.INFORM);
            } else if (intent.getAction().equals("course-notice")) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(1000);
                showCourseNoticeDialog(Info.NOTICE);
            }
        }
    }

    public void showTakePhoto(MessagingService.SignRequest signRequest) {
        // Shows the attendance dialog and fills its chapter and teacher after show(). Its sign
        // action launches the front camera under SIGN, starting the capture, crop and upload chain
        // handled in onActivityResult. signRequest must not be null, since its fields are read
        // directly.
        if (takePicDialog == null) {
            takePicDialog = new AttendanceDialog(this);
            takePicDialog.setSign(() -> {
                takePhoto(SIGN);
            });
        }

        takePicDialog.show();
        takePicDialog.setChapter(signRequest.chapter_name);
        takePicDialog.setTeacher(signRequest.teacher_name);
    }

    public void autoShowSignDialog() {
        new SignInRepository()
                .getLastString()
                .observe(this, resource -> {
                });
    }

    public String getFilePath() {
        // Returns only a file name, not a path; takePhoto prepends Info.HOME_PATH. The stamp has
        // second resolution, IMG_ then eight date digits, an underscore, six time digits and .jpg,
        // so two calls in the same second yield the same name.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String picName = "IMG_" + sdf.format(date) + ".jpg";
        return picName;
    }

    protected void takePhoto() {
        // Plain capture whose result returns under TAKE_PICTURE_ACTIVITY_RESULT_CODE.
        takePhoto(TAKE_PICTURE_ACTIVITY_RESULT_CODE);
    }

    protected void takePhoto(int type) {
        // Creates an empty file under Info.HOME_PATH, points the camera at it and starts the
        // capture with type as the request code. newfile and outputFileUri are set even if
        // creating the file fails; that error is only logged and newFilePath keeps its previous
        // value.
        String picPath = Info.HOME_PATH + getFilePath();
        newfile = new File(picPath);

        try {
            // The folder is created on demand so createNewFile has a parent to write into.
            File file = new File(Info.HOME_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }

            newfile.createNewFile();
            newFilePath = picPath;
        } catch (IOException e) {
            Log.i("文件", e.toString());
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // For SIGN the front camera is asked for through several extras at once, since camera apps
        // differ in which one, if any, they read.
        if (type == SIGN) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 2);
            //前置摄像头
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            outputFileUri = FileProvider.getUriForFile(
                    BaseActivity.this, getString(R.string.file_authority), newfile);
        } else {
            outputFileUri = Uri.fromFile(newfile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, type);
    }

    protected void choosePhoto() {
        // Opens a picker for any image type; the pick returns under
        // SELECT_PICTURE_ACTIVITY_RESULT_CODE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*");

        startActivityForResult(Intent.createChooser(intent, "选择图片"),
                SELECT_PICTURE_ACTIVITY_RESULT_CODE);
    }

    public boolean checkPermissionsNeeded(int flag) {
        // Returns true only when every permission of the group tied to flag is granted. Otherwise
        // it returns false after one of two actions: if no rationale is due for any permission in
        // the group, a dialog tells the user to enable it in settings; if a rationale is due, the
        // group is requested with flag as the request code, so onRequestPermissionsResult handles
        // the answer under the same value. Unknown flags return false and do nothing.
        switch (flag) {
            case TAKE_PICTURE_ACTIVITY_RESULT_CODE:
            case SIGN:
            case REQ_CAMERA_PERMISSION_CODE:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_GRANTED)
                    return true;
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统相机，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        // This check repeats the one above, so in this branch the request goes
                        // ahead.
                        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.CAMERA}, flag);
                        }
                    }
                }
                return false;

            case SELECT_PICTURE_ACTIVITY_RESULT_CODE:
            case SELECT_PICTURE_FOR_TALKING:
            case SELECT_PICTURE_FOR_NEWS:
            case REQ_STORAGE_PERMISSION_CODE:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED)
                    return true;
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)&&!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统存储，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        // WRITE is listed before READ, so grantResults[0] and [1] in the result
                        // handler follow that order.
                        if (PermissionChecker.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED
                                ||PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PermissionChecker.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE}, flag);
                    }
                }
                return false;

            case REQ_LOCATION_FROM_SERVICE:
            case REQ_LOCATION_PERMISSION_CODE:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED)
                    return true;
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统定位，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                != PermissionChecker.PERMISSION_GRANTED
                                ||PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PermissionChecker.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION}, flag);
                    }
                    // Returns from inside the else, so with the true return above neither path
                    // falls into the next case.
                    return false;
                }

            case REQ_LOCATION_FROM_SOCIAL:
                return PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PermissionChecker.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            case REQ_WIFI_FROM_SERVICE:
            case REQ_WIFI_PERMISSION_CODE:
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) == PermissionChecker.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) == PermissionChecker.PERMISSION_GRANTED)
                    return true;
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.ACCESS_WIFI_STATE) && !ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.CHANGE_WIFI_STATE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统wifi，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                                != PermissionChecker.PERMISSION_GRANTED
                                ||PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE)
                                != PermissionChecker.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.ACCESS_WIFI_STATE,
                                            Manifest.permission.CHANGE_WIFI_STATE}, flag);
                    }
                }
                return false;
            default:
                return false;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Groups of two permissions need both results granted, which also requires at least two
        // entries; an empty array, as sent when the request is interrupted, counts as a denial.
        // Denials show the settings dialog only when no rationale is due, except under SIGN.
        switch (requestCode) {
            case TAKE_PICTURE_ACTIVITY_RESULT_CODE:
                // A camera grant retries the plain capture at once.
                if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统相机，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    }
                }
                break;
            case SELECT_PICTURE_ACTIVITY_RESULT_CODE:
                // A storage grant continues straight into the picker.
                if (grantResults.length > 1 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED && grantResults[1] == PermissionChecker.PERMISSION_GRANTED) {
                    choosePhoto();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)&&!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您已禁用蜗壳访问系统存储，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                }
                break;
            case REQ_LOCATION_FROM_SERVICE:
                // A location grant from the broadcast flow moves on to the Wi-Fi permission check
                // under REQ_WIFI_FROM_SERVICE.
                if (grantResults.length > 1 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED && grantResults[1] == PermissionChecker.PERMISSION_GRANTED)
                    checkPermissionsNeeded(REQ_WIFI_FROM_SERVICE);
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(
                            BaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统定位，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    }
                }
                break;
            // These codes need no follow-up in this class.
            case REQ_LOCATION_PERMISSION_CODE:
                break;

            case REQ_CAMERA_PERMISSION_CODE:
                break;

            case REQ_WIFI_FROM_SERVICE:
                // A Wi-Fi grant ends the broadcast chain by repeating the pending sign-in check
                // from onResume: the attendance dialog opens only for a successful lookup showing
                // the course not yet signed in.
                if (grantResults.length > 1 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED && grantResults[1] == PermissionChecker.PERMISSION_GRANTED) {
                    if (CnoteApplication.signRequest != null && signing == false) {
                        new SignInRepository()
                                .getLast(CnoteApplication.signRequest.course_id)
                                .observe(this, resource -> {
                                    if (resource.status == Status.SUCCESS) {
                                        if (resource.data != null && resource.data.have_signed_in == false) showTakePhoto(CnoteApplication.signRequest);
                                        else
                                            CnoteApplication.signRequest = null;
                                    } else {
                                        CnoteApplication.signRequest = null;
                                    }
                                });
                    }
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                        Manifest.permission.ACCESS_WIFI_STATE) && !ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                        Manifest.permission.CHANGE_WIFI_STATE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您已禁用蜗壳访问系统wifi，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                }
                break;
            case REQ_WIFI_PERMISSION_CODE:
                break;

            case SIGN: {
                // Unlike the other cases, a denial here shows the dialog without checking the
                // rationale state.
                if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
                    takePhoto(SIGN);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("您已禁用蜗壳访问系统相机，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                }
            }
            break;

            case REQ_STORAGE_PERMISSION_CODE:
                // A grant needs no follow-up; only a denial with no rationale due shows the
                // dialog.
                if (grantResults.length > 1 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED && grantResults[1] == PermissionChecker.PERMISSION_GRANTED) {
                    break;
                } else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)&&!ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统存储，相关功能将无法正常使用。请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    }
                    break;
                }


        }
    }

    private void startPhotoZoom(Uri uri) {
        //调用系统的裁剪功能
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        //下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");

        // aspectX , aspectY :宽高的比例
        intent.putExtra("aspectX", 501);
        intent.putExtra("aspectY", 500);
        //输出的大小
        intent.putExtra("outputX", 501);
        intent.putExtra("outputY", 500);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);//输出路径
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//返回格式
        startActivityForResult(intent, SIGN_ZOOMED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK continues a step. For SIGN_ZOOMED the photo is compressed in place and
        // posted as multipart parts: the file under the name photo,
        // CnoteApplication.signRequest.id, and a BSSID string. signRequest must still be set when
        // the crop returns, as its fields are read without a null check.
        if (resultCode == RESULT_OK) {
            if (requestCode == SIGN) {
                // This flag stays true while the crop and upload are in progress, so onResume and
                // the Wi-Fi permission callback do not show the sign-in dialog again on top of
                // them. It is cleared when the upload responds or the crop is cancelled.
                signing = true;
                startPhotoZoom(outputFileUri);
            } else if (requestCode == SIGN_ZOOMED) {
                // Compression rewrites newfile itself, so the upload sends the reduced JPEG rather
                // than the crop output.
                compressImage(newfile.getAbsolutePath());

                File imgFile = new File(newfile.getAbsolutePath());
                RequestBody requestFile =
                        RequestBody.create(MediaType.parse(FileUtils.getMimeType(imgFile.getAbsolutePath())), imgFile);
                RequestBody course_id = RequestBody.create(MultipartBody.FORM, String.valueOf(CnoteApplication.signRequest.id));
                // The BSSID is sent empty when the request has no location info or no checked
                // BSSID; otherwise its colons are removed, so aa:bb:cc:dd:ee:ff is sent as
                // aabbccddeeff.
                String bssid = "";
                if (CnoteApplication.signRequest.location_info == null) {
                    bssid = "";
                } else {
                    bssid = CnoteApplication.signRequest.checkedBssid;
                }
                if (bssid != null) {
                    bssid = bssid.replace(":", "");
                } else bssid = "";
                RequestBody bssidBody = RequestBody.create(MultipartBody.FORM, bssid);

                // MultipartBody.Part is used to send also the actual file name
                MultipartBody.Part body =
                        MultipartBody.Part.createFormData("photo", imgFile.getName(), requestFile);

                // Success clears the shared request and confirms. A failure message is parsed as
                // Forbidden JSON: code 4 shows the server message and clears the request, while
                // any other code, a null or empty message that Gson parses to null, or text that
                // is not JSON reopens the attendance dialog with the request kept for another try.
                new SignInRepository()
                        .postSign(course_id, bssidBody, body)
                        .observe(this, resource -> {
                            signing = false;
                            if (resource.status == Status.SUCCESS) {
                                CnoteApplication.signRequest = null;
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage("签到成功！");
                                builder.setTitle("提示");
                                builder.setPositiveButton("知道了", (dialog, which) -> {
                                });
                                builder.create().show();
                            } else {

                                try {
                                    Forbidden err = new Gson().fromJson(resource.message, Forbidden.class);
                                    if (err != null && err.code == 4) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setMessage(err.message);
                                        builder.setTitle("提示");
                                        builder.setPositiveButton("知道了", (dialog, which) -> {
                                        });
                                        builder.create().show();
                                        CnoteApplication.signRequest = null;
                                    } else {
                                        showTakePhoto(CnoteApplication.signRequest);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                        builder.setMessage("签到失败！");
                                        builder.setTitle("提示");
                                        builder.setPositiveButton("知道了", (dialog, which) -> {
                                        });
                                        builder.create().show();
                                    }
                                } catch (JsonSyntaxException e) {
                                    showTakePhoto(CnoteApplication.signRequest);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setMessage("签到失败！");
                                    builder.setTitle("提示");
                                    builder.setPositiveButton("知道了", (dialog, which) -> {
                                    });
                                    builder.create().show();
                                }

                            }

                        });
            }
            else if (requestCode == SELF_INfO) {
                // Each screen is updated only if its static instance exists; the nickname is read
                // from mTokenStore, so it must already hold the edited user.
                if (WokeActivity.instance != null) {
                    WokeActivity.instance.textUsername.setText(mTokenStore.getUserToken().user.nickName);
                }
                if (ActivityHome.instance != null) {
                    ActivityHome.instance.textUsername.setText(mTokenStore.getUserToken().user.nickName);
                }
                if (ActivityMyAskQuestion.instance != null) {
                    ActivityMyAskQuestion.instance.textUsername.setText(mTokenStore.getUserToken().user.nickName);
                }
            }

        } else if (requestCode == SIGN || requestCode == SIGN_ZOOMED) {
            // A cancelled or failed SIGN capture or crop releases the flag so the pending sign
            // request can be offered again on the next resume.
            signing = false;
        }
    }

    /**
     * 质量压缩图片函数
     */
    private void compressImage(String picPath) {
        // Shrinks the JPEG on disk toward 31 * 1024 = 31744 bytes at quality 85. A first encode
        // measures the size, and since JPEG size roughly tracks pixel area, both sides are scaled
        // by the square root of target over size: a 126976-byte first encode gives sqrt(0.25) =
        // 0.5, halving width and height. A first encode below the target gives a scale above 1 and
        // enlarges the image.
        Bitmap image = BitmapFactory.decodeFile(picPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        int serLength = baos.toByteArray().length;
        int expectSize = 31  *1024;
        float scale = (float) Math.sqrt(expectSize / (float)serLength);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap bitmap1 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        baos.reset();
        bitmap1.compress(Bitmap.CompressFormat.JPEG, 85, baos);

        float scale2 = 1;
        // Each pass rescales the previous bitmap to 90% per side, about 81% of the area, and
        // re-encodes into the reset stream, so baos always holds the latest encode when the loop
        // ends.
        while (baos.toByteArray().length > expectSize) {
            System.out.println(baos.toByteArray().length);
            scale2 = 0.90f;
            matrix.setScale(scale2, scale2);
            bitmap1 = Bitmap.createBitmap(
                    bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
            baos.reset();
            bitmap1.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        }

        // The JPEG measured above overwrites the photo at the same path.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(picPath);
            baos.writeTo(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发起服务
     */
    protected void startMessageService() {
        // Construct our Intent specifying the Service
        Intent i = new Intent(getApplicationContext(), MessagingService.class);
        // Add extras to the bundle
        i.putExtra("user_id", TokenStore.getInstance().getUserToken().user.id);
        i.putExtra("token", TokenStore.getInstance().getUserToken().accessToken);
        // Start the service
        startService(i);
        // The second service is started the same way from WokeTokenStore; both stores must hold a
        // token, since each getUserToken() result is dereferenced directly.
        Intent intent = new Intent(getApplicationContext(), WokeMessager.class);
        // Add extras to the bundle
        intent.putExtra("user_id", WokeTokenStore.getInstance().getUserToken().id);
        intent.putExtra("token", WokeTokenStore.getInstance().getUserToken().accessToken);
        // Start the service
        startService(intent);
    }

    /**
     * 获取禁言的状态（剩余禁言天数，向上取整）
     */
    public int getForbiddenState() {
        // forbidden_time is compared with the current time in seconds and the gap is turned into
        // days rounded up: 90000 seconds left gives 90000 / 86400 = 1.04, reported as 2; an end
        // one hour past gives -0.04, which rounds up to 0.
        Token token = WokeTokenStore.getInstance().getUserToken();
        long current = new Date().getTime() / 1000;
        return (int) Math.ceil((double) (token.forbidden_time - current) / (3600 * 24));
    }

    /**
     * 新用户判断
     */
    public boolean isFreshman() {
        // Counts the user as new when the nickname is null or empty, or the email, the woke
        // token's sign or the sex is empty; only the nickname is tested for null, so the other
        // three must be non-null.
        User user = mTokenStore.getUserToken().user;
        Token wtoken = wTokenStore.getUserToken();
        return (user.nickName == null || user.nickName.equals("") || user.email.equals("") || wtoken.sign.equals("") || user.sex.equals(""));
    }

    /**
     * 弹出被禁言通知
     */
    public void showForbiddenDialog(ForbiddenMessage forbiddenMessage) {
        // is_talking 1 hides the title row and names one kind of post, any other value shows the
        // title and names the other kind; delete_user 0 picks the report-count reason and any
        // other value the administrator reason; punish_time 0 hides the punishment time row.
        // Outside touches do not dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = View.inflate(this, R.layout.dialog_forbidden_notice, null);
        TextView forbiddenText = (TextView) view.findViewById(R.id.forbidden_text);
        LinearLayout titleContentLayout = (LinearLayout) view.findViewById(R.id.title_content_layout);
        TextView titleContent = (TextView) view.findViewById(R.id.title_content);
        TextView publishTime = (TextView) view.findViewById(R.id.publish_time);
        TextView forbiddenReason = (TextView) view.findViewById(R.id.forbidden_reason);
        TextView punishScore = (TextView) view.findViewById(R.id.punish_score);
        LinearLayout punishTimeLayout = (LinearLayout) view.findViewById(R.id.punish_time_layout);
        TextView punishTime = (TextView) view.findViewById(R.id.punish_time);

        String text = "您发布的";
        if (forbiddenMessage.is_talking == 1) {
            titleContentLayout.setVisibility(View.GONE);
            text += "说说，";
        } else {
            titleContentLayout.setVisibility(View.VISIBLE);
            text += "资讯，";
        }
        text += "已被屏蔽！\n详情如下：";
        forbiddenText.setText(text);
        titleContent.setText(forbiddenMessage.title);
        publishTime.setText(CommonUtils.stampToMD(forbiddenMessage.publish_time));
        if (forbiddenMessage.delete_user == 0) {
            forbiddenReason.setText("被举报超过3次");
        } else {
            forbiddenReason.setText("管理员屏蔽");
        }
        punishScore.setText(forbiddenMessage.punish_score);
        punishTime.setText(Integer.toString(forbiddenMessage.punish_time));

        if (forbiddenMessage.punish_time == 0) {
            punishTimeLayout.setVisibility(View.GONE);
        } else {
            punishTimeLayout.setVisibility(View.VISIBLE);
        }

        AlertDialog alertDialog = builder.setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * 弹出定位权限说明
     */
    public void showLocationDialog() {
        // Not cancelable, so the only way out is the button, which starts the location request
        // chain under REQ_LOCATION_FROM_SERVICE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您已禁用蜗壳访问系统定位，签到功能将无法正常使用，请同意定位权限申请，并点击课程右上角签到雷达进行签到。");
        builder.setTitle("提示");
        builder.setCancelable(false);
        builder.setPositiveButton("知道了", (dialog, which) -> {
            checkPermissionsNeeded(REQ_LOCATION_FROM_SERVICE);
        });
        builder.create().show();
    }

    /**
     * 弹出wifi权限说明
     */
    public void showWifiDialog() {
        // Same pattern for Wi-Fi under REQ_WIFI_FROM_SERVICE, whose grant re-runs the pending
        // sign-in check.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您已禁用蜗壳访问系统wifi，签到功能将无法正常使用，请通过wifi权限申请，并点击课程右上角签到雷达进行签到。");
        builder.setTitle("提示");
        builder.setCancelable(false);
        builder.setPositiveButton("知道了", (dialog, which) -> {
            checkPermissionsNeeded(REQ_WIFI_FROM_SERVICE);
        });
        builder.create().show();
    }

    /**
     * 弹出定位未开启提示
     */
    public void showLocationNotOpenDialog() {
        // The button opens the system location settings; this class makes no retry afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("有老师发起点名，当前无法签到，现在打开系统定位功能。");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        });
        builder.create().show();
    }

    /**
     * 弹出通知
     */
    public void showNoticeDialog(Inform inform) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_inform, null);
        TextView title = view.findViewById(R.id.inform_title);
        TextView time = view.findViewById(R.id.inform_time);
        TextView content = view.findViewById(R.id.inform_content);

        title.setText(inform.title);
        // publish_time is formatted by CommonUtils.stampToDate and shown after a time label.
        time.setText("时间：" + CommonUtils.stampToDate(inform.publish_time));
        content.setText(inform.content);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * 弹出课程通知
     */
    public void showCourseNoticeDialog(Notice notice) {
        // Uses the support-library AlertDialog and is not cancelable, so only the button closes
        // it. The course name is drawn with fake bold through its TextPaint, and the content is
        // indented with two full-width spaces.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_notice, null);
        TextView courseName = view.findViewById(R.id.tvCourseName);
        TextView teacherName = view.findViewById(R.id.tvTeacherName);
        TextView noticeTime = view.findViewById(R.id.tvNoticeTime);
        TextView content = view.findViewById(R.id.tvContent);

        // 获取课程名画笔
        TextPaint paint = courseName.getPaint();
        paint.setFakeBoldText(true); // 加粗

        courseName.setText(" " + notice.course_name);
        teacherName.setText(notice.sender);
        // A created_at of zero or less leaves the time view with whatever the layout sets.
        if (notice.created_at > 0) {
            noticeTime.setText(ActivityHome.timeStampToStr(notice.created_at));
        }
        content.setText("　　" + notice.content);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("通知").setView(view)
                .setPositiveButton("确定", (dialog, which) -> {
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    //正在加载
    public void showWaitingDialog() {
        // Reuses one ProgressDialog and shows it only when hidden, so repeated calls do not stack
        // dialogs.
        if (waitingDialog == null)
            waitingDialog = new ProgressDialog(this);
        waitingDialog.setTitle("正在处理");
        waitingDialog.setMessage("请稍后···");
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (!waitingDialog.isShowing())
            waitingDialog.show();
    }

    public void dismissWaitingDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (waitingDialog != null && waitingDialog.isShowing())
            waitingDialog.dismiss();
    }

    /*
     * 下面这段代码是处理点击空白处键盘消失的代码
     * */
    /**
     * 点击空白位置 隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined, and the event always goes on to super, so hiding the
        // keyboard never consumes the touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken(), v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // True only when the focused view is an EditText and the touch lies outside its window
        // bounds; the test is strict, so a touch exactly on an edge counts as outside. Example: an
        // EditText at (100, 200) sized 300 by 50 spans x 100 to 400 and y 200 to 250; a touch at
        // (150, 220) keeps the keyboard, one at (150, 300) hides it.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideKeyboard(IBinder token, View v) {
        // getWindowToken is null when the view is not attached, and then nothing is done; clearing
        // focus afterwards stops the EditText keeping focus.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();
        }
    }
}
