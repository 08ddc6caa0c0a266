package com.velvatro.com.classnote.woke;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard. After each layout it compares the window's
 * height with the part left visible: when more than 15% of it is covered from below, the keyboard
 * counts as shown and the covered height as its height. The listener hears each change, on the
 * main thread.
 */
public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The decor view spans the whole window, so its height is the height the covered part is
     * measured against.
     */
    private final View rootView;
    private KeyBoardListener keyBoardListener;
    private boolean showing;
    private int lastHeight;

    public KeyboardChangeListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        // Registered at once, so the first layout after construction is already measured.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void onGlobalLayout() {
        int rootHeight = rootView.getHeight();
        // Before the first layout the height is 0 and the 15% threshold would be 0 too, so nothing
        // is judged then.
        if (rootHeight == 0) {
            return;
        }
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // For example, a height of 2000 and a visible bottom of 1200 leave 800 covered; that is
        // more than 300 (15%), so the keyboard counts as shown with height 800.
        int covered = rootHeight - visible.bottom;
        boolean isShow = covered > rootHeight * 0.15;
        int keyboardHeight = isShow ? covered : 0;
        // Layout passes come often; the listener hears only a change of state or of height.
        if (isShow == showing && keyboardHeight == lastHeight) {
            return;
        }
        showing = isShow;
        lastHeight = keyboardHeight;
        if (keyBoardListener != null) {
            keyBoardListener.onKeyboardChange(isShow, keyboardHeight);
        }
    }

    public interface KeyBoardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }
}
