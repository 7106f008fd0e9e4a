/*
 * Receives a broadcast and only writes a fixed debug line through Util, using neither its context
 * nor its intent.
 */
package com.belsanor.alerta066m.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsanor.alerta066m.Util;

public class AlertaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.printDebugLog("AlertaReceiver onReceive");
    }
}
