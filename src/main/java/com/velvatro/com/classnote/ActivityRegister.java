/*
 * Registers a new student account by checking a form of text fields in a fixed order, then posting
 * them as a multipart form through the AuthorizationContract register call, with an optional
 * profile photo attached as a "file" part. The photo comes from the HeaderImageDialog menu:
 * OnSelected starts the camera or the gallery, and onActivityResult stores the chosen file path in
 * imagePath, resets its EXIF orientation and shows it in the header image. The SMS code button
 * sends the phone number with a timestamp and an MD5 signature to getCode. It also starts a
 * 60-second TimeCount that keeps the button unclickable until it finishes. One shared
 * ProgressDialog stays up while the register call is in flight, and both callbacks dismiss it.
 */
package com.velvatro.com.classnote;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.remote.AuthorizationContract;
import com.velvatro.com.classnote.entity.auth.RegisterBody;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.model.ClassNote.HeaderImageDialog;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.utils.MD5Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityRegister extends BaseActivity implements HeaderImageDialog.OnMenuSelection {
    private TextView textLogin;
    private EditText editUserName;
    private EditText editSalaryNo;
    private EditText editPwd;
    private EditText editConfirmPwd;
    private Button btnRegister;
    private EditText editPhone;
    private TextView textCode;
    private EditText editCode;
    private TextView registerTxt;
    AuthorizationContract ac;
    private ImageView text_take_photo;
    /**
     * Request code for the gallery pick started in OnSelected and checked again in
     * onActivityResult.
     */
    public static final int SELECTPHOTO = 0;
    /**
     * Compared against requestCode in onActivityResult to recognise a camera result.
     */
    public static final int PHOTOHRAPH = 1;
    /**
     * An empty string means no photo has been chosen yet: register then sends no file part, and
     * watchPhoto only shows a toast.
     */
    String imagePath = "";
    private TimeCount time;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_register);
        // Built once per activity and shared by the register and getCode calls below.
        ac = RetrofitFactory.createV1().build().create(AuthorizationContract.class);
        // Counts down 60 seconds in 1-second ticks. It is created here, before initView, because
        // the code button's listener starts it.
        time = new TimeCount(60000, 1000);
        initView();
    }

    private void initView() {
        textLogin = findViewById(R.id.text_reg_login);
        editUserName = findViewById(R.id.edit_register_username);
        editSalaryNo = findViewById(R.id.edit_register_salary);
        editPwd = findViewById(R.id.edit_register_pwd);
        editConfirmPwd = findViewById(R.id.edit_register_pwd_confirm);
        btnRegister = findViewById(R.id.btn_register_reg);
        editPhone = findViewById(R.id.edit_register_phone);
        textCode = findViewById(R.id.text_register_phone);
        editCode = findViewById(R.id.edit_register_mobile_code);
        registerTxt = findViewById(R.id.btn_register_txt);
        text_take_photo = findViewById(R.id.text_take_photo);
        registerTxt.setText(Html.fromHtml("·注册异常时，请联系support@app.example<br />" +
                "·本App为学生专版，教师专版请通过 <font color=\'#01A5A6\'>http://download.app.example</font> 下载，谢谢支持！"));
        // Lambdas and the anonymous Callback classes use this local instead of "this", because
        // inside an anonymous class "this" would mean the callback itself.
        ActivityRegister activityRegister = this;
        // Opens the login screen with the extra "code" set to 1.
        textLogin.setOnClickListener(
                view -> startActivity(new Intent(activityRegister, ActivityLogin.class).putExtra("code", 1)));

        text_take_photo.setOnClickListener(view -> {
            HeaderImageDialog dialog = new HeaderImageDialog(activityRegister);
            // The dialog reports the chosen menu index back to this activity through OnSelected.
            dialog.setOnMenuSelection(activityRegister);
            dialog.show();
        });

        btnRegister.setOnClickListener(view -> {
            // Becomes true when a check fails. Every failing branch also sets focusView, so the
            // requestFocus call below never sees null.
            boolean isChecked;
            View focusView = null;
            // Only the first failing check is reported. For example, an empty student number
            // together with a 3-character password shows only "学号不能为空". A password of six spaces
            // passes the empty check, but it trims to length 0, so it fails the under-6 length
            // check.
            if (editUserName.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
                focusView = editUserName;
                isChecked = true;
            } else if (editSalaryNo.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "学号不能为空", Toast.LENGTH_SHORT).show();
                focusView = editSalaryNo;
                isChecked = true;
            } else if (editPhone.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
                focusView = editPhone;
                isChecked = true;
            } else if (editPwd.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
                focusView = editPwd;
                isChecked = true;
            } else if (this.editPwd.getText().toString().trim().length() < 6) {
                Toast.makeText(getApplicationContext(), "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
                focusView = editPwd;
                isChecked = true;
            } else if (!editPwd.getText().toString().equals(editConfirmPwd.getText().toString())) {
                Toast.makeText(getApplicationContext(), "密码不匹配", Toast.LENGTH_SHORT).show();
                focusView = editPwd;
                isChecked = true;
            } else if (editCode.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                focusView = editCode;
                isChecked = true;
            } else {
                isChecked = false;
            }
            if (isChecked) {
                focusView.requestFocus();
            } else {
                RegisterBody body = new RegisterBody();
                body.username = editUserName.getText().toString();
                // Real name and nick name are both filled with the username; the unit id and unit
                // name below are fixed values.
                body.realName = body.username;
                body.nickName = body.username;
                body.password = editPwd.getText().toString();
                body.unit_id = 207;//生命科学学院默认
                body.unit_name = "生命科学院";//生命科学学院默认
                body.salaryNo = editSalaryNo.getText().toString();
                body.phone = editPhone.getText().toString();
                body.mobile_code = editCode.getText().toString();

                //注册
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("username", body.username)
                        .addFormDataPart("salary_no", body.salaryNo)
                        .addFormDataPart("password", body.password)
                        .addFormDataPart("nick_name", body.nickName)
                        .addFormDataPart("real_name", body.realName)
                        .addFormDataPart("unit_id", String.valueOf(body.unit_id))
                        .addFormDataPart("unit_name", body.unit_name)
                        .addFormDataPart("mobile_code", body.mobile_code)
                        .addFormDataPart("cell_phone", body.phone);
                // The photo part is added only when a path was stored by onActivityResult. The
                // MIME type is derived from the file's path.
                if (!imagePath.equals("")) {
                    File file = new File(imagePath);
                    String mimeType = FileUtils.getMimeType(file.getAbsolutePath());
                    builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
                }
                MultipartBody multipartBody = builder.build();
                // Shown before the request is queued; each callback dismisses it first, so the
                // dialog never stays up after a response or a failure.
                showDialog("请稍后");
                ac.register(multipartBody).enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        dismissDialog();
                        // Only status 200 counts as success. Any other code, including other 2xx
                        // codes, takes the error branch.
                        if (response.code() == 200) {
                            Toast.makeText(activityRegister, "注册成功", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // Shown as-is unless the error body parses as a JSON array whose first
                            // element is an object with a "message" string.
                            String msg = "注册失败\r\n";
                            try {
                                // A missing error body, invalid JSON, an empty array or a
                                // non-object first element all throw. Any of these falls back to
                                // the default message.
                                JSONArray array = new JSONArray(response.errorBody().string());
                                JSONObject object = (JSONObject) array.get(0);
                                msg = object.getString("message");
                            } catch (Exception e) {
                            }
                            Toast.makeText(activityRegister, msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        dismissDialog();
                        // String.valueOf turns a null message into "null" so the log call still
                        // gets a string.
                        Log.i("t:", String.valueOf(t.getMessage()));
                        Toast.makeText(activityRegister, t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        //获取验证码
        textCode.setOnClickListener(view -> {
            // Only two checks are made: the number must not be empty and must have exactly 11
            // characters.
            String phone = editPhone.getText().toString();
            if (phone.equals("")) {
                Toast.makeText(activityRegister, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (phone.length() != 11) {
                Toast.makeText(activityRegister, "手机号至少11位", Toast.LENGTH_SHORT).show();
            } else {
                // The countdown starts before the request is sent and runs whatever the request's
                // outcome.
                time.start();
                // The timestamp is in Unix seconds. The same value is sent and used in the
                // signature, which is the MD5 of phone + Info.SECURE_CODE + timestamp.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                ac.getCode(phone, timeStamp, MD5Utils.md5(phone + Info.SECURE_CODE + timeStamp)).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {

                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }

                });
            }
        });
    }

    /**
     * Inner class, so it can reach the activity's textCode button.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After the full minute the button becomes clickable again.
            textCode.setText("重新验证");
            textCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            textCode.setClickable(false);
            // The remaining time is shown in whole seconds by integer division, so 59400 ms
            // displays "59秒".
            textCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    @Override
    public void OnSelected(int index) {
        // Index 0 takes a photo, 1 picks from the gallery and 2 views the current photo; any other
        // index is ignored. The first two run only when checkPermissionsNeeded returns true.
        switch (index) {
            case 0:
                if (checkPermissionsNeeded(TAKE_PICTURE_ACTIVITY_RESULT_CODE))
                    takePhoto();
                break;
            case 1:
                if (checkPermissionsNeeded(SELECT_PICTURE_ACTIVITY_RESULT_CODE))
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), SELECTPHOTO);
                break;
            case 2:
                watchPhoto();
                break;
        }

    }

    /**
     * Created lazily by watchPhoto and reused on later calls.
     */
    private Dialog imageDialog;

    private void watchPhoto() {
        if (imagePath.isEmpty()) {
            Toast.makeText(this, "未上传照片", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog is built only on the first call; later calls just load the current image
            // into it and show it again.
            if (imageDialog == null) {
                imageDialog = new Dialog(this);
                imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                imageDialog.setContentView(getLayoutInflater().inflate(R.layout.dialog_image_view, null));
            }
            ImageView iv = imageDialog.findViewById(R.id.limage);
            Glide.with(this).load(Uri.fromFile(new File(imagePath))).into(iv);
            imageDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. The camera branch reads the inherited newFilePath and not
        // data, so it runs before the null-data return below.
        if (requestCode == PHOTOHRAPH && resultCode == -1) {
            imagePath = newFilePath;
            setPictureDegreeZero(newFilePath);
            Glide.with(this).load(Uri.fromFile(new File(imagePath))).into(text_take_photo);
        }
        if (data == null) {
            return;
        }
        if (resultCode == -1 && requestCode == SELECTPHOTO) {
            Uri uri = data.getData();
            String filePath = getRealFilePath(this, uri);
            // If the path cannot be resolved, the previously chosen photo is kept.
            if (filePath == null) {
                return;
            }
            imagePath = filePath;
            setPictureDegreeZero(filePath);
            Glide.with(this).load(Uri.fromFile(new File(imagePath))).into(text_take_photo);
        }
    }

    /**
     * Turns a Uri into a filesystem path. A Uri with no scheme or with the file scheme gives its
     * path. A content Uri gives the DATA column of the first row. Any other scheme, or a query
     * with no row, gives null.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // getColumnIndex returns -1 when the column is absent; the path then stays
                    // null.
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was read.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Writes orientation "0" into the image file's own EXIF data and saves it to disk. I/O errors
     * are only printed, and the photo path stays in use.
     */
    private void setPictureDegreeZero(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Created once and reused with a new message each time. It is not cancelable by touch or the
     * back key, so it stays up until dismissDialog is called.
     */
    private void showDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        // Skips show when the dialog is already visible, so repeated calls only change the text.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
