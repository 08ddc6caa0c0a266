/*
 * Broadcast receiver that compares each received intent's action with "appmsg" and branches on the
 * match.
 */
package com.velvatro.com.classnote.data.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("appmsg")){

        }


    }
}
