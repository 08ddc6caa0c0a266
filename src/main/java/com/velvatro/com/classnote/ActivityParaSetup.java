/*
 * Settings screen with two controls: a switch whose state is read from and saved to ParaUtils, and
 * a clear-cache button. After confirmation, clearing empties the PPT table on a background thread,
 * then deletes the files under Info.PPT_PATH once that finishes. The back arrow and the clear
 * button share one click handler.
 */
package com.velvatro.com.classnote;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.utils.ParaUtils;

import java.io.File;

public class ActivityParaSetup extends BaseActivity implements View.OnClickListener {
    private RelativeLayout layoutTitle;
    ImageView imgSetupTitleLeft, imgSetTitleRight;
    SwitchCompat netsetting;
    TextView textTitleMiddle;
    TextView clean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_para_setup);

        initView();
    }

    private void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_para_setup_title);
        imgSetupTitleLeft = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgSetTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = (TextView) layoutTitle.findViewById(R.id.text_title_title);

        imgSetupTitleLeft.setImageResource(R.drawable.img_title_back);
        imgSetTitleRight.setVisibility(View.GONE);

        textTitleMiddle.setText("参数设置");
        imgSetupTitleLeft.setOnClickListener(this);

        clean = findViewById(R.id.clean);
        clean.setOnClickListener(this);

        netsetting = findViewById(R.id.net_setting);
        // The switch starts at the stored choice; user toggles are saved.
        netsetting.setChecked(ParaUtils.getInstance().getFlowSetup());
        netsetting.setOnCheckedChangeListener((buttonView, isChecked) ->
                        ParaUtils.getInstance().setFlowSetup(isChecked)
        );

    }

    /**
     * Walks the tree depth-first and deletes only non-directories; directories, including the
     * starting one, are left in place, emptied of files.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);
        } else {
            fileOrDirectory.delete();
        }
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();

        // Only the back arrow and the clear button register this listener.
        switch (id) {
            case R.id.img_title_left:
                finish();
                break;
            case R.id.clean:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("清空缓存后所有PPT课件需重新下载，是否清除？");
                builder.setTitle("提示");
                // Only a "yes" starts the clearing; the dialog is dismissed first.
                builder.setPositiveButton("是",
                        (dialog1, arg1) -> {
                            dialog1.dismiss();
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Runs in doInBackground, off the main thread.
                                    AppDataBase.getInstance().pptDao().truncate();
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Runs on the main thread after the table is emptied, so
                                    // records are gone before their files are deleted; the toast
                                    // follows the deletion.
                                    File file = new File(Info.PPT_PATH);
                                    DeleteRecursive(file);
                                    Toast.makeText(ActivityParaSetup.this, "删除完毕",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }.execute();
                        });
                // "No" only dismisses; being cancelable also lets back or an outside tap close the
                // dialog.
                builder.setNegativeButton("否", (dialog1, arg1) -> dialog1.dismiss()).setCancelable(true);

                builder.create().show();

                break;
        }
    }
}
