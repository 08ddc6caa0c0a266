/*
 * Changes the user's password by checking three fields and then observing the LiveData returned by
 * ResetPassViewModel.changePassword. On success it stores the new password through ParaUtils and
 * closes the screen. On failure it reads the error message as a JSON array of
 * ResetPasswordFeedBack objects and joins their messages into one toast.
 */
package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.ResetPassViewModel;
import com.google.gson.Gson;

import org.json.JSONArray;

public class ActivityResetPwd extends AppCompatActivity {
    EditText editOriPwd;
    EditText editNewPwd;
    EditText editPwdConfirm;
    Button btnConfirm;
    ImageView imgSetupTitleLeft;
    ImageView imgSetTitleRight;
    TextView textTitleMiddle;
    private RelativeLayout layoutTitle;
    ResetPassViewModel resetPassViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_reset_pwd);
        // The view model is scoped to this activity through ViewModelProviders.
        resetPassViewModel = ViewModelProviders.of(this).get(ResetPassViewModel.class);
        initView();
    }

    private void initView() {
        layoutTitle = this.findViewById(R.id.include_resrt_pwd_title);
        imgSetupTitleLeft = layoutTitle.findViewById(R.id.img_title_left);
        imgSetTitleRight = layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = layoutTitle.findViewById(R.id.text_title_title);
        imgSetupTitleLeft.setImageResource(R.drawable.img_title_back);
        ActivityResetPwd activityResetPwd=this;
        // The back arrow in the shared title bar closes this screen.
        imgSetupTitleLeft.setOnClickListener(view -> activityResetPwd.finish());
        textTitleMiddle.setText("重置密码");
        imgSetTitleRight.setVisibility(View.GONE);

        // The original-password field is read from the view with id ePhone.
        editOriPwd = this.findViewById(R.id.ePhone);
        editNewPwd = this.findViewById(R.id.edit_reset_pwd_new_pwd);
        editPwdConfirm = this.findViewById(R.id.edit_reset_pwd_pwd_confirm);
        btnConfirm = this.findViewById(R.id.btn_reset_pwd_confirm);
        btnConfirm.setOnClickListener(view -> {
            // Only emptiness and matching are checked here; unlike registration, no minimum length
            // is enforced.
            if (editOriPwd.getText().toString().equals("")) {
                Toast.makeText(this, "原始密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (editNewPwd.getText().toString().equals("")) {
                Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!editNewPwd.getText().toString().equals(editPwdConfirm.getText().toString())) {
                Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
            } else {
                resetPassViewModel.changePassword(editOriPwd.getText().toString(), editNewPwd.getText().toString())
                        .observe(activityResetPwd, auth -> {
                            if (auth.status == Status.SUCCESS) {
                                // The next automatic login uses the new password.
                                ParaUtils.getInstance().setPassword(editNewPwd.getText().toString());
                                Toast.makeText(activityResetPwd, "修改成功", Toast.LENGTH_SHORT).show();
                                activityResetPwd.finish();
                            } else {
                                String msg = "修改失败";
                                try {
                                    // Each array element is deserialized with Gson and its message
                                    // appended. For example,
                                    // [{"field":"password","message":"wrong"}] yields
                                    // "修改失败:wrong".
                                    JSONArray array = new JSONArray(auth.message);
                                    for (int i = 0; i < array.length(); i++) {
                                        String dic= array.getString(i);
                                        msg += ":" + (new Gson().fromJson(dic, ResetPasswordFeedBack.class)).message;
                                    }
                                } catch (Exception e) {
                                    // Any parsing failure replaces the whole text with the
                                    // exception's message.
                                    msg = e.getMessage();
                                }
                                Toast.makeText(activityResetPwd, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }


    /**
     * Gson target for one error entry; only message is read above.
     */
    public class ResetPasswordFeedBack {
        public String field;
        public String message;
    }
}
