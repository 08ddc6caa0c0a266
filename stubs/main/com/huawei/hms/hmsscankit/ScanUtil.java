// Stand-in for the Huawei HMS scan kit (com.huawei.hms), which is not served here. Starting a scan
// starts the kit's scan screen (ScanKitActivity) for a result, as the real kit does; the screen
// finishes with RESULT_OK and an HmsScan under RESULT, or RESULT_CANCELED when left with back.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {

    public static final String RESULT = "SCAN_RESULT";

    /**
     * options is ignored here, while the kit scans only for the code types it names.
     */
    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        activity.startActivityForResult(new Intent(activity, ScanKitActivity.class), requestCode);
    }
}
