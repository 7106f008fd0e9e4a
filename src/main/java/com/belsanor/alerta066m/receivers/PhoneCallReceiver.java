/*
 * Watches phone-state and outgoing-call broadcasts, reduces each intent to a number, a state
 * string and an outgoing flag, and hands them to procesarLlamada. That method branches on the
 * telephony manager's live call state. While ringing, a number found in the extortion list raises
 * an overlay warning and opens PopupDialog. Otherwise a listed panic number is answered
 * automatically. An idle, non-outgoing broadcast raises a shared Util flag. The context and
 * vExtortionWarning fields carry state from onReceive into the helper methods and the button
 * listeners.
 */
package com.belsanor.alerta066m.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.activities.PopupDialog;
import com.belsanor.alerta066m.service.AlertaService;

import java.io.IOException;
import java.util.Objects;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Stored in onReceive so that contestarTelefono, which takes no parameters, can reach system
     * services.
     */
    private Context context;
    /**
     * Index 0 to 2 of the next background color in the blink cycle; it lives on the instance, so a
     * later warning resumes from wherever the previous one stopped.
     */
    private int toogleBG = 0;
    /**
     * Latest inflated warning view; the button listeners read this field at click time, so they
     * hide whichever view is current.
     */
    private View vExtortionWarning;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any exception, including the NullPointerException from requireNonNull when extras or
        // action are missing, is only logged, and the broadcast is dropped.
        try {
            this.context = context;
            String state;

            state = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_STATE);
            // A missing state becomes "NULL", which matches none of the EXTRA_STATE constants, so
            // only the call-state branches below can act.
            if (state == null) state = "NULL";

            String numero;
            String incomingNumber = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            boolean llamada_saliente = false;

            // An outgoing call takes its number from EXTRA_PHONE_NUMBER; any other action uses the
            // incoming number, or "DESCONOCIDO" when none is given.
            if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                llamada_saliente = true;
                numero = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            } else {
                numero = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (numero == null) numero = "DESCONOCIDO";
            }

            procesarLlamada(context, numero, state, llamada_saliente);

        } catch (Exception e) {
            Util.printDebugLog(e.getMessage());
        }
    }

    private void procesarLlamada(Context context, String phoneNumber, String state, boolean llamada_saliente) {
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Util.printDebugLog("Call with: " + phoneNumber + " state: " + state + " tmState: " + tmgr.getCallState());

            // The intent's state is only logged; the decisions below use tmgr.getCallState(), the
            // state at the moment the broadcast is handled.
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Util.printDebugLog("EXTRA_STATE_IDLE");
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Util.printDebugLog("EXTRA_STATE_OFFHOOK");
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Util.printDebugLog("EXTRA_STATE_RINGING");
            }

            // The extortion check runs first, so a number that is both listed for extortion and a
            // panic number gets only the warning.
            if (tmgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                Util.printDebugLog("CALL_STATE_RINGING: " + phoneNumber);
                String nombreDelito = "";
                // The lookup runs only when the parameter exists and its value is "1"; a missing
                // value reads as "0", leaving nombreDelito empty.
                if (AlertaService.getInstance().conexionDBExisteParametro("ACTIVAR_AVISO_EXTORSION")) {
                    if (AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION, "0").equals("1")) {
                        //Buscar en la bd el numero de extorsion
                        nombreDelito = AlertaService.getInstance().conexionDBGetDelitoExtorsion(phoneNumber);
                    }
                }
                // A non-empty crime name returned by the lookup means the number matched the
                // extortion list.
                if (nombreDelito.length() > 0) {
                    showExtortionWarning(context, phoneNumber, nombreDelito);
                } else if (Util.isIn(phoneNumber, Util.ARRAY_PANICO_NUMBER_CALL_MEXICALI) ||
                        Util.isIn(phoneNumber, Util.ARRAY_PANICO_NUMBER_CALL_TIJUANA) ||
                        Util.isIn(phoneNumber, Util.ARRAY_PANICO_NUMBER_CALL_ENSENADA) ||
                        Util.isIn(phoneNumber, Util.ARRAY_PANICO_NUMBER_CALL_ROSARITO) ||
                        Util.isIn(phoneNumber, Util.ARRAY_PANICO_NUMBER_CALL_TECATE)) {
                    // The number is in one of the five panic arrays; the call is answered only if
                    // panic mode is on.
                    contestarTelefono();
                }
            } else if (tmgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                Util.printDebugLog("CALL_STATE_OFFHOOK: " + phoneNumber);

                if (phoneNumber.equalsIgnoreCase("911")) {
                }
            } else if ((tmgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) && !llamada_saliente) {
                Util.printDebugLog("CALL_STATE_IDLE: " + phoneNumber);

                // Raises the shared Util.detenerEPLocalizacion flag for an idle phone.
                Util.detenerEPLocalizacion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers through TelecomManager.acceptRingingCall when ANSWER_PHONE_CALLS is granted and
     * returns. Otherwise it injects a headset-hook key press with the shell input command. Only if
     * starting that process throws IOException does it send ordered media-button down and up
     * broadcasts that only holders of CALL_PRIVILEGED receive.
     */
    private void contestarTelefono() {

        Util.printDebugLog("Numero válido para panico");

        //Contestar automaticamente si el panico está activado.
        if (Util.panicoActivado) {
            Util.printDebugLog("Android version - " + Build.VERSION.SDK_INT + " - Contestando llamada...");

            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                // The runtime permission is checked first because acceptRingingCall requires it.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                    telecomManager.acceptRingingCall();
                    Util.printDebugLog("acceptRingingCall");
                    return;
                } else {
                    Util.printDebugLog("Permiso denegado para contestar llamadas");
                }
            }
            // Reached when no TelecomManager is available or the permission is denied.
            Util.printDebugLog("Utilizando método antiguo...");
            try {
                String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
                Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                // The down broadcast goes before the up one, matching the sequence of a physical
                // button press.
                Intent intentButtonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intentButtonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(intentButtonDown, "android.permission.CALL_PRIVILEGED");

                Intent intentButtonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intentButtonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                context.sendOrderedBroadcast(intentButtonUp, "android.permission.CALL_PRIVILEGED");
            }
        }
    }

    /**
     * Plays the alert sound, replaces any earlier warning view with a freshly inflated one and
     * fills in the number and crime name. It wires the report and ignore buttons, starts the
     * emergency animation and opens PopupDialog with the same data.
     */
    private void showExtortionWarning(Context mContext, String numero, String nombreDelito) {

        // The completion listener releases the player after its single playback, so each warning
        // frees its own MediaPlayer.
        MediaPlayer mp = MediaPlayer.create(mContext, R.raw.alert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp.start();

        // Any earlier warning is hidden and dropped before the field is overwritten, so only one
        // warning view is held at a time.
        if (vExtortionWarning != null) {
            vExtortionWarning.setVisibility(View.GONE);
            vExtortionWarning = null;
        }
        vExtortionWarning = LayoutInflater.from(mContext).inflate(R.layout.popup_extortion_screen, null);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = 10;

        final LinearLayout llBackground = vExtortionWarning.findViewById(R.id.ll_background);

        // Cycle the background color to make the warning blink
        final Handler handler = new Handler();
        // After 1000 ms the background cycles through three colors (toogleBG 0→1→2→0), changing
        // every 300 ms. The runnable reposts itself while this warning view is visible; either
        // button, or a newer warning, hides it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starting from 0, the colors change at 1000, 1300 and 1600 ms, and the first
                // color returns at 1900 ms.
                if (toogleBG == 0) {
                    llBackground.setBackgroundColor(0xFF20639B);
                    toogleBG++;
                } else if (toogleBG == 1) {
                    llBackground.setBackgroundColor(0xFFC70039);
                    toogleBG++;
                } else if (toogleBG == 2) {
                    llBackground.setBackgroundColor(0xFFFFFFFF);
                    toogleBG = 0;
                }
                if (llBackground.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(this, 300);
                }
            }
        }, 1000);

        TextView txtNumero = vExtortionWarning.findViewById(R.id.tv_popup_extortion_numero);
        txtNumero.setText(numero);

        TextView txtDelito = vExtortionWarning.findViewById(R.id.tv_popup_extortion_delito);
        txtDelito.setText(nombreDelito);

        Button button = vExtortionWarning.findViewById(R.id.btn_popup_extortion_reportar);
        // The report button hides the warning and opens the reporting page in a browser;
        // FLAG_ACTIVITY_NEW_TASK is needed because the context comes from a receiver, not an
        // activity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vExtortionWarning.setVisibility(View.GONE);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.denuncias.example/movil"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        });

        // The same variable is reused for the ignore button, which only hides the warning.
        button = vExtortionWarning.findViewById(R.id.btn_popup_extortion_ignorar);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vExtortionWarning.setVisibility(View.GONE);
            }
        });

        ImageView imageView = vExtortionWarning.findViewById(R.id.iv_emergencia);
        imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.emergencia));
        // The cast requires R.drawable.emergencia to be an animation list; any other drawable type
        // throws ClassCastException.
        final AnimationDrawable animacion = (AnimationDrawable) imageView.getDrawable();
        animacion.start();

        // PopupDialog receives the same number and crime name under the "numero" and "delito"
        // extras.
        Intent i = new Intent();
        i.setClass(mContext, PopupDialog.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("numero", numero);
        i.putExtra("delito", nombreDelito);
        mContext.startActivity(i);
    }
}
