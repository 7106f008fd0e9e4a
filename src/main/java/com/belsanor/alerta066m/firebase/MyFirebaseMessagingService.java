/*
 * Turns incoming FCM data messages either into a foreground start of AlertaService or into a
 * status-bar notification. onMessageReceived reads the TIPO entry to pick the path and the keys to
 * read. sendNotification builds and posts the notification on AlertaService.CHANNEL_FORE. Every
 * notification uses id 0, so a new one replaces any earlier one still showing.
 */
package com.belsanor.alerta066m.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.activities.Splash;
import com.belsanor.alerta066m.service.AlertaService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Routes by the "TIPO" data entry. If TIPO is missing, tipo is null and the first
     * equalsIgnoreCase throws; the catch only prints the exception, so such a message shows
     * nothing.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("-------------onMessageReceived notification");

        try {
            String tipo = remoteMessage.getData().get("TIPO");
            String titulo = "";
            String mensaje = "";
            String bigmensaje = "";

            // Locale.toString gives the language plus an optional country, such as "en_US". Only
            // "en" or "en_US" exactly switch to the _ING keys below, so "en_GB" still gets the
            // _ESP text.
            String prefIdioma = Locale.getDefault().toString();

            // This TIPO never posts a notification. It starts AlertaService in the foreground with
            // the descargarExtorsion extra set to true, then returns.
            if(tipo.equalsIgnoreCase("ACTUALIZAR_NUMEROS_EXTORSION")){
                Intent serviceIntent = new Intent(this, AlertaService.class);
                serviceIntent.putExtra("descargarExtorsion", true);
                startForegroundService(serviceIntent);
                return;
            }else if(tipo.equalsIgnoreCase("NOTIFICACION") || tipo.equalsIgnoreCase("MENSAJE")){
                // Keys are read as given, so a missing key leaves that string null. bigmensaje
                // stays "" for every TIPO other than these two.
                titulo = remoteMessage.getData().get("TITULO");
                mensaje = remoteMessage.getData().get("MENSAJE");
                bigmensaje = remoteMessage.getData().get("MENSAJE_GRANDE");
            }else{
                // Any other TIPO uses the language-specific key pairs, with the _ESP pair as the
                // default.
                titulo = remoteMessage.getData().get("TITULO_ESP");
                mensaje = remoteMessage.getData().get("MENSAJE_ESP");

                if (prefIdioma.equals("en") || prefIdioma.equals("en_US")) {
                    titulo = remoteMessage.getData().get("TITULO_ING");
                    mensaje = remoteMessage.getData().get("MENSAJE_ING");
                }
            }
            // tipo is passed on because sendNotification uses it to decide whether to attach a tap
            // action.
            sendNotification(tipo, titulo, mensaje, bigmensaje);
        }catch(Exception ex){
            Util.printException(ex);
        }
    }

    private void sendNotification(String tipo, String titulo, String messageBody, String bigmessage) {

        // Any failure while building or posting goes to Util.printException instead of propagating
        // out of the messaging service.
        try {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, AlertaService.CHANNEL_FORE).setSmallIcon(R.drawable.icono_32)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(titulo)
                            .setContentText(messageBody)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bigmessage))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri);
            // Overrides the small icon set in the builder chain just above, so
            // R.mipmap.ic_launcher is the one actually shown.
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));

            // Only NOTIFICACION gets a content intent: Splash is opened with CLEAR_TOP through a
            // one-shot, immutable PendingIntent. MENSAJE and the other types are posted without
            // any tap target.
            if (tipo.equalsIgnoreCase("NOTIFICACION")) {
                Intent intent = new Intent(this, Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                notificationBuilder.setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // AlertaService's channel, created here too in case a push comes before the service.
            AlertaService.createNotificationChannel(this);
            notificationManager.notify(0, notificationBuilder.build());
        }catch(Exception ex){
            Util.printException(ex);
        }
    }
}
