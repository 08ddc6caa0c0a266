/*
 * Does the same job as JavascriptInterface for SocialNewsDetailActivity: a page script's openImage
 * call builds a FragmentShowImg with the image string under the "image" key and adds it over
 * R.id.container through that activity's fragmentManager.
 */
package com.velvatro.com.classnote.webview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.woke.FragmentShowImg;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;

public class SocialJavascriptInterface  {
    /**
     * Typed as SocialNewsDetailActivity so its fragmentManager field is reachable; passing any
     * other Context makes the constructor's cast throw ClassCastException.
     */
    private SocialNewsDetailActivity context;

    public SocialJavascriptInterface(Context context) {
        this.context = (SocialNewsDetailActivity)context;
    }

    /**
     * Exposed to page scripts by the annotation once this object is added to a WebView.
     */
    @android.webkit.JavascriptInterface
    public void openImage(String img) {
        FragmentTransaction fragmentTransaction=context.fragmentManager.beginTransaction();
        FragmentShowImg showImg=new FragmentShowImg();
        Bundle bundle=new Bundle();
        bundle.putString("image",img);
        showImg.setArguments(bundle);
        fragmentTransaction.add(R.id.container,showImg);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
        fragmentTransaction.addToBackStack(null);
    }
}
