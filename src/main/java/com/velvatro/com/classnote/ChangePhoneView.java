package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.utils.MD5Utils;
import com.velvatro.com.classnote.viewmodel.SelfInfoViewModel;

/**
 * 更换手机号：the new phone and the SMS code sent to it. commit() rebinds the account to the phone;
 * on success the stored user, and the phone line of the screen behind, show the new number.
 * The context must be the hosting BaseActivity.
 */
public class ChangePhoneView extends LinearLayout {
    private BaseActivity activity;
    private SelfInfoViewModel selfInfoViewModel;
    EditText editPhone, editCode;
    TextView textGetCode;
    private TimeCount time;

    public ChangePhoneView(Context context) {
        super(context);
        // Any other context throws ClassCastException here.
        activity = (BaseActivity) context;
        // The view model is scoped to the host activity, so it is shared with the activity and its
        // other views.
        selfInfoViewModel = ViewModelProviders.of(activity).get(SelfInfoViewModel.class);
        LayoutInflater.from(context).inflate(R.layout.view_change_phone, this, true);
        editPhone = (EditText) findViewById(R.id.edit_change_phone);
        editCode = (EditText) findViewById(R.id.edit_change_phone_code);
        textGetCode = (TextView) findViewById(R.id.text_change_phone_get_code);
        // Counts down 60 seconds, ticking every second.
        time = new TimeCount(60000, 1000);

        //获取验证码
        textGetCode.setOnClickListener(view -> {
            String phone = editPhone.getText().toString().trim();
            if (phone.equals("")) {
                Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (phone.length() != 11) {
                Toast.makeText(activity, "手机号至少11位", Toast.LENGTH_SHORT).show();
            } else {
                time.start();
                // Signed as for registration: MD5 of phone, Info.SECURE_CODE and the Unix time in
                // seconds. The view model's parameters are (mobile, sign, timestamp) in that order.
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);
                selfInfoViewModel.sendCode(phone, MD5Utils.md5(phone + Info.SECURE_CODE + timeStamp), timeStamp)
                        .observe(activity, resource -> {
                            // A null resource is handled as a failure.
                            if (resource != null && resource.status == Status.SUCCESS) {
                                Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
                            } else {
                                // A refused request frees the button at once.
                                time.cancel();
                                // The text is reset by hand because cancel() does not call
                                // onFinish().
                                textGetCode.setText("获取验证码");
                                textGetCode.setClickable(true);
                                Toast.makeText(activity, messageOf(resource == null ? null : resource.message), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * 确定：rebinds the account to the new phone with the code.
     */
    public void commit() {
        String phone = editPhone.getText().toString().trim();
        String code = editCode.getText().toString().trim();
        if (phone.equals("")) {
            Toast.makeText(activity, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.equals("")) {
            Toast.makeText(activity, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        selfInfoViewModel.rebind(phone, code).observe(activity, resource -> {
            // A success counts only when data is a positive number. If the count is 0 or missing,
            // 修改失败 is shown.
            if (resource != null && resource.status == Status.SUCCESS && resource.data != null && resource.data > 0) {
                // The stored user is changed and saved, so the new phone survives a restart.
                activity.mTokenStore.getUserToken().user.phone = phone;
                activity.mTokenStore.saveUserToken(activity.mTokenStore.getUserToken());
                // Looked up in the host activity. The field is absent when the host is not the
                // self-info screen, hence the null check.
                TextView textPhone = (TextView) activity.findViewById(R.id.text_self_info_phone);
                if (textPhone != null)
                    textPhone.setText(phone);
                Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
            } else if (resource != null && resource.status == Status.SUCCESS) {
                Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, messageOf(resource == null ? null : resource.message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The server's message in an error body (CommonUtils.errorMessage); anything else counts as a
     * failed connection.
     */
    private String messageOf(String body) {
        return CommonUtils.errorMessage(body, "连接服务器失败，请稍后重试");
    }

    /**
     * Locks the get-code label for the countdown, as on the register screen.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After a full countdown the label reads 重新验证. After a refusal it reads 获取验证码.
            textGetCode.setText("重新验证");
            textGetCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            textGetCode.setClickable(false);
            textGetCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
