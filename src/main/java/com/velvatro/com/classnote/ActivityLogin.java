/*
 * Signs a user in to two servers in turn and opens a main screen only when both accept. onCreate,
 * on a fresh start only, asks for missing permissions, checks for an update in the background and
 * may start an automatic login with the saved credentials. login, wokeLogin and then either
 * signedIn or loginFailed form one chain; the waiting dialog and the disabled login button stay
 * until one of the last two runs. Server errors become text through errorText and messagesOf,
 * which the password reset dialog also uses for its answers.
 */
package com.velvatro.com.classnote;

import android.Manifest;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.auth.AuthorizationViewModel;
import com.velvatro.com.classnote.data.auth.ResponseMessage;
import com.velvatro.com.classnote.data.remote.AppServiceContract;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.data.woke.auth.WokeAuthorizationViewModel;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.utils.MD5Utils;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.ForgetPasswordViewModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 登录：同一用户名与密码先后登录课堂笔记与蜗壳两个服务器，都成功后进入上次使用的模块。
 * 未退出登录时用保存的用户名与密码自动登录（从注册界面进入时除外）。
 */
public class ActivityLogin extends BaseActivity {

    /**
     * The login screen last created; NetworkResource shows its connection toasts on it.
     */
    public static ActivityLogin instance;
    /**
     * Request code of the permissions asked at start; BaseActivity handles no answer to it.
     */
    public static final int REQ_START_PERMISSIONS = 30;

    private EditText editUsername;
    private EditText editPwd;
    private Button btnLogin;
    private TextView textRegister;
    private TextView textForget;

    private AuthorizationViewModel authorizationViewModel;
    private WokeAuthorizationViewModel wokeAuthorizationViewModel;
    private ForgetPasswordViewModel forgetPasswordViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request below starts, so the connection toasts those requests raise have
        // this screen to show on.
        instance = this;
        setContentView(R.layout.activity_login);
        // Both view models are scoped to this activity through ViewModelProviders, so they outlive
        // a rotation of it.
        authorizationViewModel = ViewModelProviders.of(this).get(AuthorizationViewModel.class);
        wokeAuthorizationViewModel = ViewModelProviders.of(this).get(WokeAuthorizationViewModel.class);
        initView();
        // A null bundle means a fresh start: after a rotation the permission request, update check
        // and automatic login are not repeated, while the typed fields come back through the
        // views' own saved state.
        if (savedInstanceState == null) {
            requestStartPermissions();
            checkUpdate();
            ParaUtils para = ParaUtils.getInstance();
            // The saved username is shown even when no automatic login follows, so only the
            // password has to be typed.
            editUsername.setText(para.getUsername());
            // code 1 comes from the register screen, where the user chose to sign in by hand.
            if (getIntent().getIntExtra("code", 0) != 1 && !para.getIsQuit()
                    && !para.getUsername().equals("") && !para.getPassword().equals("")) {
                // The password is put in the field so that, if this automatic login fails, the
                // button can be pressed again without retyping.
                editPwd.setText(para.getPassword());
                login(para.getUsername(), para.getPassword());
            }
        }
    }

    private void initView() {
        editUsername = findViewById(R.id.edit_login_username);
        editPwd = findViewById(R.id.edit_login_pwd);
        btnLogin = findViewById(R.id.btn_login_login);
        textRegister = findViewById(R.id.text_login_register);
        textForget = findViewById(R.id.text_login_forget);

        btnLogin.setOnClickListener(view -> {
            // The username is trimmed before the empty check and before it is sent; the password
            // is taken exactly as typed.
            String name = editUsername.getText().toString().trim();
            String password = editPwd.getText().toString();
            if (name.equals("")) {
                Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                editUsername.requestFocus();
            } else if (password.equals("")) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                editPwd.requestFocus();
            } else {
                login(name, password);
            }
        });
        textRegister.setOnClickListener(view -> startActivity(new Intent(this, ActivityRegister.class)));
        textForget.setOnClickListener(view -> showForgetPasswordDialog());
    }

    /**
     * 先登录课堂笔记，成功后再以同一用户名与密码登录蜗壳
     */
    private void login(String name, String password) {
        // The dialog and the disabled button keep a second login from starting while this one
        // runs; loginFailed undoes both, and signedIn closes the screen.
        showWaitingDialog();
        btnLogin.setEnabled(false);
        try {
            // Null and LOADING updates are skipped, so the observer acts only on a final status;
            // only SUCCESS goes on to the second server.
            authorizationViewModel.userLogin(name, password).observe(this, resource -> {
                if (resource == null || resource.status == Status.LOADING) {
                    return;
                }
                if (resource.status == Status.SUCCESS) {
                    wokeLogin(name, password);
                } else {
                    // For ERROR the text comes from the view model's error list rather than from
                    // the resource; any other failing status gets the fallback.
                    loginFailed(resource.status == Status.ERROR
                            ? messagesOf(authorizationViewModel.getErrors(), "登录失败") : "登录失败");
                }
            });
        } catch (IOException e) {
            loginFailed(e.getMessage());
        }
    }

    private void wokeLogin(String name, String password) {
        try {
            // Same pattern as the first server, except that here the error arrives as raw text in
            // resource.message and is parsed by errorText.
            wokeAuthorizationViewModel.userLogin(name, password).observe(this, resource -> {
                if (resource == null || resource.status == Status.LOADING) {
                    return;
                }
                if (resource.status == Status.SUCCESS) {
                    signedIn(name, password);
                } else {
                    loginFailed(resource.status == Status.ERROR
                            ? errorText(resource.message, "登录失败") : "登录失败");
                }
            });
        } catch (IOException e) {
            loginFailed(e.getMessage());
        }
    }

    /**
     * Both servers took the user: the login is kept for the next start, the push services start,
     * and the half used last opens.
     */
    private void signedIn(String name, String password) {
        dismissWaitingDialog();
        ParaUtils para = ParaUtils.getInstance();
        // Stored credentials and the cleared quit flag are what let onCreate log in automatically
        // on the next start.
        para.setUsername(name);
        para.setPassword(password);
        ParaUtils.setIsQuit(this, false);
        startMessageService();
        // getFavActivity picks the main screen: true opens WokeActivity, false opens ActivityHome.
        startActivity(new Intent(this, para.getFavActivity() ? WokeActivity.class : ActivityHome.class));
        // After this isFinishing() is true, which showUpdateDialog checks before showing anything.
        finish();
    }

    private void loginFailed(String message) {
        dismissWaitingDialog();
        // The button is enabled again so the user can retry; the long toast leaves time to read
        // multi-line server messages.
        btnLogin.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The messages of the list, one a line; the fallback when there is none.
     */
    private static String messagesOf(List<ResponseMessage> list, String fallback) {
        // Example: entries with messages "a", "" and "b" give "a\nb"; null entries and blank
        // messages are skipped, and a null or all-blank list gives the fallback.
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (ResponseMessage m : list) {
                if (m != null && m.message != null && !m.message.equals("")) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(m.message);
                }
            }
        }
        return sb.length() > 0 ? sb.toString() : fallback;
    }

    /**
     * The messages of an error body that is a list of {message} entries ([{success, message}] or
     * [{field, message}]); otherwise the text itself, or the fallback when it is empty.
     */
    private static String errorText(String message, String fallback) {
        try {
            // Example: [{"message":"x"},{"message":"y"}] gives "x\ny" and [] gives the fallback. A
            // null body makes Gson return null, which messagesOf also turns into the fallback;
            // plain text, which is not a JSON array, throws and is shown as it stands.
            List<ResponseMessage> list = new Gson().fromJson(message, new TypeToken<List<ResponseMessage>>() {
            }.getType());
            return messagesOf(list, fallback);
        } catch (Exception e) {
            return message == null || message.equals("") ? fallback : message;
        }
    }

    /**
     * 首次使用时申请拍照、存储与定位权限；不等待结果，登录照常进行
     */
    private void requestStartPermissions() {
        // Only permissions not yet granted are collected; when all five are granted no request is
        // shown at all.
        List<String> needed = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}) {
            if (PermissionChecker.checkSelfPermission(this, permission) != PermissionChecker.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (!needed.isEmpty()) {
            // The answer is not awaited: onCreate goes on to the update check and login as soon as
            // this call returns.
            ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), REQ_START_PERMISSIONS);
        }
    }

    /**
     * 检查更新：服务器上的版本号大于本机的 VERSION_CODE 时显示更新说明并提供下载，否则不显示任何内容
     */
    private void checkUpdate() {
        // The scalars converter makes each answer arrive as a plain String.
        AppServiceContract service = WokeRetrofitFactory.createUpdate(ScalarsConverterFactory.create())
                .build().create(AppServiceContract.class);
        service.getVersionCode().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A failed or empty answer ends the check silently, as does text that is not a
                // whole number.
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }
                int version;
                try {
                    // Example: "12\n" is trimmed to "12" and parsed as 12, while "12a" throws and
                    // the check stops.
                    version = Integer.parseInt(response.body().trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // Example: a server value of 12 against a build value of 12 or more shows nothing;
                // 12 against 11 goes on to fetch the notes.
                if (version <= BuildConfig.VERSION_CODE) {
                    return;
                }
                // The notes are optional: a failed notes request still shows the dialog, just with
                // the default text.
                service.getVersionProperty().enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        showUpdateDialog(service, version, response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        showUpdateDialog(service, version, null);
                    }
                });
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.i("检查更新失败", String.valueOf(t.getMessage()));
            }
        });
    }

    private void showUpdateDialog(AppServiceContract service, int version, String note) {
        // A login that already went on to the main screen has no window left for the dialog.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(note == null || note.equals("") ? "有新版本可以下载" : note)
                .setPositiveButton("下载", (dialog, which) -> downloadUpdate(service, version))
                .setNegativeButton("以后再说", (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /**
     * Asks the server for the package's address, fetches it and saves it under Info.HOME_PATH.
     */
    private void downloadUpdate(AppServiceContract service, int version) {
        // The application context lets these toasts show even when this screen has already
        // finished by the time a callback runs.
        Toast.makeText(getApplicationContext(), "正在下载", Toast.LENGTH_SHORT).show();
        service.getApkUrl().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The address is trimmed so a trailing newline in the answer does not become part
                // of it.
                service.download(response.body().trim()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Example: version 12 is saved as HOME_PATH + "/classnote_12.apk", so
                        // downloading the same version again writes the same name; an unsuccessful
                        // answer passes a null body on.
                        saveUpdate(Info.HOME_PATH + "/classnote_" + version + ".apk",
                                response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The file is written off the main thread; the toast tells where it went.
     */
    private void saveUpdate(String path, ResponseBody body) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs on a background thread; its boolean picks which toast onPostExecute shows.
                return FileUtils.writeResponseBodyToDisk(path, body);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Toast.makeText(getApplicationContext(), saved ? "已下载到" + path : "下载失败", Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /**
     * 找回密码：向手机号发送验证码，再以验证码设置新密码
     */
    private void showForgetPasswordDialog() {
        // The view model is created on first use and then reused each time the dialog opens again.
        if (forgetPasswordViewModel == null) {
            forgetPasswordViewModel = ViewModelProviders.of(this).get(ForgetPasswordViewModel.class);
        }
        // The views are inflated anew each time, so each opening of the dialog has its own timer
        // and listeners.
        View view = View.inflate(this, R.layout.dialog_forget_password, null);
        EditText editPhone = view.findViewById(R.id.edit_forget_phone);
        TextView textCode = view.findViewById(R.id.text_forget_get_code);
        EditText editCode = view.findViewById(R.id.edit_forget_code);
        EditText editNewPwd = view.findViewById(R.id.edit_forget_new_pwd);
        Button btnReset = view.findViewById(R.id.btn_forget_reset);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        // Like the register screen, the code label is locked for 60 seconds after a request.
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textCode.setClickable(false);
                textCode.setText(millisUntilFinished / 1000 + "秒");
            }

            @Override
            public void onFinish() {
                textCode.setText("重新获取");
                textCode.setClickable(true);
            }
        };

        textCode.setOnClickListener(v -> {
            String phone = editPhone.getText().toString();
            // The phone is not trimmed here, so spaces count toward the 11 characters.
            if (phone.equals("")) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (phone.length() != 11) {
                Toast.makeText(this, "手机号至少11位", Toast.LENGTH_SHORT).show();
            } else {
                timer.start();
                // Signed as the register screen signs its code request.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                // The timestamp is Unix seconds, and the sign is the MD5 of phone,
                // Info.SECURE_CODE and timestamp joined in that order.
                String sign = MD5Utils.md5(phone + Info.SECURE_CODE + timeStamp);
                // Sent as mobile, sign, timestamp, whatever the view model's parameters are named.
                forgetPasswordViewModel.getResetPasswordCode(phone, sign, timeStamp).observe(this, resource -> {
                    if (resource.status == Status.SUCCESS) {
                        // On success the first string the server returns is shown, or a generic
                        // text when it sends none.
                        Toast.makeText(this, resource.data != null && !resource.data.isEmpty()
                                ? resource.data.get(0) : "验证码已发送", Toast.LENGTH_SHORT).show();
                    } else if (resource.status != Status.LOADING) {
                        // cancel does not run onFinish, so it is called by hand to free the label
                        // at once.
                        timer.cancel();
                        timer.onFinish();
                        Toast.makeText(this, errorText(resource.message, "获取验证码失败"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        btnReset.setOnClickListener(v -> {
            String phone = editPhone.getText().toString();
            String code = editCode.getText().toString();
            String password = editNewPwd.getText().toString();
            if (phone.equals("")) {
                Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (code.equals("")) {
                Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            } else if (password.equals("")) {
                Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (password.trim().length() < 6) {
                Toast.makeText(this, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
            } else {
                // The button stays disabled until a final status arrives, so one tap sends one
                // request.
                btnReset.setEnabled(false);
                // Sent as mobile, code, new_password.
                forgetPasswordViewModel.resetPassword(phone, code, password).observe(this, resource -> {
                    if (resource.status == Status.LOADING) {
                        return;
                    }
                    btnReset.setEnabled(true);
                    if (resource.status == Status.SUCCESS) {
                        Toast.makeText(this, "密码已重置，请用新密码登录", Toast.LENGTH_SHORT).show();
                        // The new password goes into the login field so the user can sign in right
                        // away; the username field is left as it was.
                        editPwd.setText(password);
                        dialog.dismiss();
                    } else {
                        Toast.makeText(this, errorText(resource.message, "重置失败"), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        // However the dialog closes, the timer stops, so it no longer updates a label no one sees.
        dialog.setOnDismissListener(d -> timer.cancel());
        dialog.show();
    }
}
