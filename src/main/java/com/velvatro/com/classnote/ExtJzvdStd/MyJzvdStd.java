/*
 * Extends the standard JZVideo player. Once the video size is known, it picks the fullscreen
 * orientation from the frame's shape and sizes the texture view. After setup, it shows the source
 * title as decoded HTML.
 */
package com.velvatro.com.classnote.ExtJzvdStd;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

import com.velvatro.com.classnote.utils.CommonUtils;

public class MyJzvdStd extends JzvdStd {

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScreenNormal() {
        super.setScreenNormal();
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.i("JZVD", "onVideoSizeChanged  [" + width + "," + height + "] ");
        // This writes a static field, so the choice applies to every player's next fullscreen. A
        // 720x1280 video gives portrait, and a square 1080x1080 one falls to landscape.
        if (width < height)
            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else
            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (textureView != null) {
            if (videoRotation != 0) {
                textureView.setRotation(videoRotation);
            }
            textureView.setVideoSize(width, height);
        }
    }
    @Override
    public void setUp(JZDataSource jzDataSource, int screen, Class mediaInterfaceClass) {
        super.setUp(jzDataSource, screen, mediaInterfaceClass);
        // A failure while decoding or parsing the title is printed and dropped, which leaves the
        // title the superclass set.
        try {
            titleTextView.setText(Html.fromHtml(CommonUtils.emojiDecode(jzDataSource.title)), TextView.BufferType.SPANNABLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
