// Stand-in for the Huawei HMS scan kit (com.huawei.hms), which is not served here: the kit's scan
// screen. There is no camera decoding here, so the screen takes the code's text as the user types
// it (field android.R.id.edit) and, on the confirm button (android.R.id.button1), hands it back as
// the kit does: RESULT_OK with an HmsScan under ScanUtil.RESULT. Back leaves with RESULT_CANCELED.
// It must be declared in the app's manifest.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

public class ScanKitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("扫码");
        title.setTextSize(20);
        layout.addView(title);

        final EditText code = new EditText(this);
        code.setId(android.R.id.edit);
        code.setHint("二维码/条码内容");
        layout.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(v -> {
            String text = code.getText().toString();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            Intent data = new Intent();
            data.putExtra(ScanUtil.RESULT, new HmsScan(text));
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(confirm);

        setContentView(layout);
    }
}
