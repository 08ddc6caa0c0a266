/*
 * Passes a target view and full-editor flag straight to BaseInputConnection and adds no behaviour
 * of its own.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class DrawInputConnection extends BaseInputConnection {
    public DrawInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }
}
