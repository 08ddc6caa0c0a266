/*
 * Bridges a page script call to the native UI: when the page calls openImage, a FragmentShowImg
 * carrying the image string under the "image" argument key is added over R.id.container of the
 * hosting WokeNewsDetailActivity, using that activity's fragmentManager field.
 */
package com.velvatro.com.classnote.webview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.woke.FragmentShowImg;
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;

public class JavascriptInterface {

    /**
     * Held as the concrete detail activity because openImage needs its fragmentManager field; the
     * constructor's cast throws ClassCastException for any other Context.
     */
    private WokeNewsDetailActivity context;

    public JavascriptInterface(Context context) {
        this.context = (WokeNewsDetailActivity) context;
    }

    /**
     * The annotation makes this method callable from page scripts once an instance is added to a
     * WebView.
     */
    @android.webkit.JavascriptInterface
    public void openImage(String img) {
        FragmentTransaction fragmentTransaction = context.fragmentManager.beginTransaction();
        FragmentShowImg showImg = new FragmentShowImg();
        Bundle bundle = new Bundle();
        bundle.putString("image", img);
        showImg.setArguments(bundle);
        fragmentTransaction.add(R.id.container, showImg);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
        fragmentTransaction.addToBackStack(null);
    }

}
