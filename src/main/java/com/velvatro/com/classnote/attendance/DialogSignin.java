/*
 * A bare Dialog subclass that only passes the context and theme resource id to Dialog.
 */
package com.velvatro.com.classnote.attendance;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

public class DialogSignin extends Dialog {

    public DialogSignin(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }
}
