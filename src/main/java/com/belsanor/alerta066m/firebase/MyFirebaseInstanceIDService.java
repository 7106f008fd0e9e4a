/*
 * Handles a new Firebase Cloud Messaging token. It subscribes the app to the amber, message and
 * warning topics, then hands the token to WSGeneral.actualizarFirebaseToken on a background
 * thread, keyed by the phone number from Util.getTelefono.
 */
package com.belsanor.alerta066m.firebase;

import android.util.Log;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        // The subscriptions are requested again on every token refresh, so a reinstall or token
        // reset rejoins all three topics.
        FirebaseMessaging.getInstance().subscribeToTopic("amber");
        Log.d(TAG, "FCM subscribeToTopic: amber");
        FirebaseMessaging.getInstance().subscribeToTopic("message");
        Log.d(TAG, "FCM subscribeToTopic: message");
        FirebaseMessaging.getInstance().subscribeToTopic("warning");
        Log.d(TAG, "FCM subscribeToTopic: warning");
        sendRegistrationToServer(token);
    }

    /**
     * Runs on a new Thread so the WSGeneral call stays off the thread that delivered onNewToken.
     * If the stored phone number is empty or only whitespace, nothing is sent and the token is not
     * reported.
     */
    private void sendRegistrationToServer(final String token) {
        new Thread() {
            @Override
            public void run() {
                if(Util.getTelefono(MyFirebaseInstanceIDService.this).trim().length()>0){
                    // getTelefono is read a second time here, and this untrimmed value is what
                    // gets sent.
                    WSGeneral.actualizarFirebaseToken(Util.getTelefono(MyFirebaseInstanceIDService.this), token);
                }
            }
        }.start();
    }
}
