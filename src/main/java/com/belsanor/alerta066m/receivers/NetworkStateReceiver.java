/*
 * Reacts to connectivity broadcasts: only when the intent carries network info whose state is
 * CONNECTED does it call Util.getCurrentIPAddress, using no result from it.
 */
package com.belsanor.alerta066m.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belsanor.alerta066m.Util;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.printDebugLog("NetworkStateReceiver onReceive");
        // Broadcasts without extras, or whose network info is missing or not yet connected, end
        // after the log line.
        if (intent.getExtras() != null) {
            NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                Util.getCurrentIPAddress();
            }
        }
    }
}
