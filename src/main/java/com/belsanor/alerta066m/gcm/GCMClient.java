/*
 * Reads a stored registration id through the AlertaService singleton.
 */
package com.belsanor.alerta066m.gcm;

import android.content.Context;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.service.AlertaService;

import java.util.concurrent.atomic.AtomicInteger;

public class GCMClient {

    String SENDER_ID = "YOUR_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();

    public GCMClient(){

    }

    /**
     * Looks up Util.Parametro.GCM_ID with "" as the default. An empty or whitespace-only value is
     * logged and returned as "". Otherwise the stored value is returned untrimmed.
     */
    public String getRegistrationId(Context context) {
        AlertaService alertaService = AlertaService.getInstance();
        String registrationId = alertaService.conexionDBGetParametro(Util.Parametro.GCM_ID, "");
        if (registrationId.trim().length() == 0) {
            Util.printDebugLog("GCM Registration not found.");
            return "";
        }
        return registrationId;
    }

}
