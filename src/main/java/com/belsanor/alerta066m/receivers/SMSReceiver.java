/*
 * Reads incoming SMS PDUs and looks for the confirmation message prefix. When one matches while a
 * Confirmacion instance exists, it hands that instance the code after the first colon and aborts
 * the broadcast.
 */
package com.belsanor.alerta066m.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.activities.Confirmacion;

public class SMSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            //---retrieve the SMS message received---
            try {
                Object[] pdus = (Object[]) bundle.get("pdus");
                // Every PDU is decoded separately, so each part of a multipart message is tested
                // on its own.
                for (int i = 0; i < pdus.length; i++) {

                    String mensaje = SmsMessage.createFromPdu((byte[]) pdus[i]).getDisplayMessageBody();

                    //Verificar que el mensaje sea para confirmar/cancelar
                    if (mensaje.startsWith("CLAVE DE CONFIRMACION PARA 911MOVILBC")) {
                        //Verificar que la actividad esté activa.
                        if (Confirmacion.getInstance() != null) {

                            // For example, a body "PREFIX: 1234 " splits to " 1234 ", then trims
                            // to "1234"; any text after a second colon is dropped.
                            String clave = mensaje.split(":")[1];
                            clave = clave.trim();

                            Confirmacion.getInstance().setSMSCodigo(clave);
                            abortBroadcast();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure, such as a body without a colon, ends the loop, so any remaining PDUs
                // are skipped.
                Util.printDebugLog("ERROR: " + e.getMessage());
            }
        }
    }
}
