/*
 * Opens the user's profile screen with its email field shown when a view is clicked, for use on a
 * link inside a dialog of the feed activity.
 */
package com.velvatro.com.classnote;

import android.content.Intent;
import android.view.View;

class SelfInfoEmailClickListener implements View.OnClickListener {
    private final WokeActivity activity;

    SelfInfoEmailClickListener(WokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent emailInfo = new Intent(activity, ActivitySelfInfo.class);
        emailInfo.putExtra("show_email", true);
        activity.startActivity(emailInfo);
    }
}
