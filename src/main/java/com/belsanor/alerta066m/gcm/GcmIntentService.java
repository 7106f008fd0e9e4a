/*
 * An IntentService whose addNotification posts a notification for a given message text; tapping it
 * opens Login with FROM, TITULO and MENSAJE extras.
 */
package com.belsanor.alerta066m.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.activities.Login;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
	
	/**
	 * Posts with id 0, so a later call replaces the notification already showing. Because the
	 * PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, the existing pending intent gets
	 * the newest message's extras instead of keeping the first ones.
	 */
	private void addNotification(String mensaje) {

		String titulo = "066MóvilBC Notificación";

		Intent intent = new Intent(this, Login.class);
		intent.putExtra("FROM", "notificacion");
		intent.putExtra("TITULO", titulo);
		intent.putExtra("MENSAJE", mensaje);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// With setOnlyAlertOnce, the default sound and vibration play when the notification first
		// appears, not when it is updated under the same id while still showing.
		Notification n = new NotificationCompat.Builder(this)
				.setContentTitle(titulo)
				.setContentText(mensaje)
				.setSmallIcon(R.drawable.icono_48)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
				.setContentIntent(pIntent)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, n);
	}
}
