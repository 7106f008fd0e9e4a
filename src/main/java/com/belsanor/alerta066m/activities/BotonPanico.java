/*
 * Shows a hold-to-activate panic button that sends a panic alert with the device's position and
 * municipality to a web service after four seconds of pressing, and stops that alert on a later
 * tap. onCreate reads the city, address and women's-button flag from the intent, normalises the
 * city, asks for a municipality when none is usable, and starts a one-shot fused location request
 * whose fix is looked up through WSGeneral on a background thread. While the finger stays down a
 * TouchThread counts seconds and, on the UI thread, triggers iniciarPanico, which sends the alert
 * from a worker thread, starts tracking in AlertaService and silences the phone. The static
 * Util.panicoActivado and Util.ultimoPanico flags carry the alert state and the minimum interval
 * between alerts. mHandler, registered with AlertaService, lets server messages end an active
 * alert.
 */
package com.belsanor.alerta066m.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.UbicacionResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;

public class BotonPanico extends AppCompatActivity {

    private ImageView iv_botonPanico = null;
    /**
     * Holds the counter for the current press; ACTION_DOWN replaces it and ACTION_UP clears it, so
     * null on release means the press did not start a count.
     */
    private TouchThread touchThread = null;
    private TextView tv_panicoMensajePresionado = null;
    private TextView tvActivado = null;
    private TextView tvPanicoMensaje = null;
    private TextView tvPanicoMensaje2 = null;
    private TextView tvPanicoMensaje3 = null;
    private TextView tvPanicoMensaje4 = null;
    private TextView tvConteo = null;

    private LinearLayout llBackground = null;
    private ConstraintLayout clBackground = null;

    /**
     * Created in onCreate before any other use, so onDestroy and onActivityResult can call it
     * without a null check.
     */
    private PanicoLocation panicoLocation = null;
    /**
     * Set in iniciarPanico to the very object held by panicoLocation, so fields the background
     * lookup fills in later also show up here.
     */
    private DatosLocalizacion dl;
    private boolean isCitySetted = false;
    /**
     * Normalised by validarMunicipio to one of the accepted upper-case names or to empty; empty
     * makes iniciarPanico fall back to ciudadFinal.
     */
    private String ciudad = "";
    private String domicilio = "";


    /**
     * Filled only by the municipality dialog; stays empty if the alert fires before the user picks
     * one.
     */
    private String ciudadFinal = "";

    /**
     * Sent only with the women's alert; stays 0 unless the women's button is used and a city is
     * known or chosen.
     */
    int idIncidente = 0;
     /**
      * Picks the violet images and the women's alert call throughout the class.
      */
     boolean botonMujer = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_boton_panico);

        ciudad = getIntent().getExtras().getString("ciudad","");
        domicilio = getIntent().getExtras().getString("domicilio","");
        // Read before inicializarGraficos because the initial button image depends on it.
        botonMujer = getIntent().getBooleanExtra("botonMujer", false);
        inicializarGraficos();

        // Runs before the empty check so that an unrecognised city also counts as empty and opens
        // the dialog. For example "La Paz" becomes "" and the dialog opens, while "Playas de
        // Rosarito" becomes "ROSARITO" and no dialog is shown.
        validarMunicipio();
        if(ciudad.isEmpty())
            selectMunicipio();
        else
            if(botonMujer){
                // When the city came in through the extras, the dialog never runs, so the women's
                // incident id is set here instead.
                idIncidente = 944;
            }

        panicoLocation = new PanicoLocation();
        // When neither GPS nor network location is on, gpsActivado shows a dialog that opens
        // location settings, and onActivityResult starts the location request afterwards.
        if(gpsActivado())
            panicoLocation.iniciarLocalizacion();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the fused location client whether or not a fix ever arrived.
        panicoLocation.detenerLocalizacion();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Util.printDebugLog("back pressed");
        // Only closes the screen; an active alert keeps Util.panicoActivado set, so reopening the
        // screen shows it as active.
        finish();
    }

    private void inicializarGraficos() {
        // The same id may resolve to either layout type; exactly one of the two background fields
        // is set, and activarBoton repeats this check to pick it.
        if(findViewById(R.id.ll_background) instanceof  LinearLayout)
            llBackground = findViewById(R.id.ll_background);
        else
            clBackground = findViewById(R.id.ll_background);
        tv_panicoMensajePresionado = findViewById(R.id.tv_panicoMensajePresionado);
        tvActivado =  findViewById(R.id.tv_activado);
        tvPanicoMensaje =  findViewById(R.id.tv_panicoMensaje1);
        tvPanicoMensaje2 =  findViewById(R.id.tv_panicoMensaje2);
        tvPanicoMensaje3 =  findViewById(R.id.tv_panicoMensaje3);
        tvPanicoMensaje4 =  findViewById(R.id.tv_panicoMensaje4);
        tvConteo =  findViewById(R.id.tv_conteo);

        iv_botonPanico = findViewById(R.id.img_botonPanico);

        if(botonMujer){
            iv_botonPanico.setImageResource(R.drawable.boton_violeta);
        }

        // The flag lives in Util and outlives this activity, so a screen opened while an alert
        // runs starts in the active look.
        if (Util.panicoActivado) {
            if (botonMujer) {
                iv_botonPanico.setImageResource(R.drawable.boton_violeta_activado);
                activarBoton(true);
            }
            else
                iv_botonPanico.setImageResource(R.drawable.boton_panico_rojo);
        }else{
            // When idle, a selector swaps to the pressed image by itself; the touch listener then
            // overrides it with explicit images.
            iv_botonPanico.setImageDrawable(getBotonPanicoSelector());
        }
        iv_botonPanico.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event returns true, so the view keeps receiving the gesture and ACTION_UP
                // always arrives after a consumed ACTION_DOWN.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        Util.printDebugLog("ACTION_DOWN: ");

                        // While an alert is active, a press starts no count; the matching release
                        // then stops the alert in the else branch below.
                        if(!Util.panicoActivado){
                            Date currentDate = new Date();
                            Calendar c = Calendar.getInstance();
                            c.setTime(Util.ultimoPanico);
                            // Earliest time for a new alert. Example: ultimoPanico 10:00 with
                            // tiempoEntrePanico 5 gives 10:05, so a press at 10:03 is refused with
                            // the interval dialog and a press at 10:06 proceeds.
                            c.add(Calendar.MINUTE,Util.tiempoEntrePanico);
                            // gpsActivado shows its own settings dialog when location is off, so
                            // the press is just swallowed here.
                            if(!gpsActivado())
                                return true;
                            // The interval is skipped while ultimoPanico still equals
                            // Util.inicioSistema, and whenever debug is enabled.
                            if(!c.getTime().before(currentDate) && !Util.ultimoPanico.equals(Util.inicioSistema) && !Util.isDebugEnabled()){
                                showDialog(getResources().getText(R.string.codigo_panicoIntervalo1).toString() + " " + Util.tiempoEntrePanico + " " + getResources().getText(R.string.codigo_panicoIntervalo2).toString());
                                return true;
                            }
                            if(botonMujer)
                                iv_botonPanico.setImageResource(R.drawable.boton_violeta_over);
                            else
                                iv_botonPanico.setImageResource(R.drawable.boton_panico_verde_over);


                            // Stops a counter left from an earlier press so that only one thread
                            // counts at a time.
                            if (touchThread != null) {
                                touchThread.detener();
                                touchThread = null;
                            }

                            touchThread = new TouchThread();
                            touchThread.start();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Util.printDebugLog("ACTION_UP");
                        // A non-null counter means this release ends a hold. Clearing presionado
                        // ends its loop after the current one-second sleep without another
                        // increment.
                        if (touchThread != null) {
                            touchThread.presionado = false;
                            touchThread = null;
                            // A hold shorter than four seconds leaves no alert, so the idle image
                            // and prompt come back. A hold that already activated keeps the active
                            // image.
                            if(!Util.panicoActivado) {
                                if(botonMujer)
                                    iv_botonPanico.setImageResource(R.drawable.boton_violeta);
                                else
                                    iv_botonPanico.setImageResource(R.drawable.boton_panico_verde);
                                tv_panicoMensajePresionado.setVisibility(View.VISIBLE);
                                tvConteo.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Reached when ACTION_DOWN started no counter, which happens while an
                            // alert is active: this tap cancels it.
                            if (Util.panicoActivado) {
                                tvConteo.setVisibility(View.INVISIBLE);
                                tv_panicoMensajePresionado.setVisibility(View.VISIBLE);

                                if(botonMujer)
                                    iv_botonPanico.setImageResource(R.drawable.boton_violeta_activado);
                                else
                                    iv_botonPanico.setImageResource(R.drawable.boton_panico_rojo);
                                detenerPanico();
                                activarBoton(false);
                            }
                        }
                        break;
                }
                return true;
            }
        });
    }


    /**
     * true shows the active state and vibrates once for 500 ms; false restores the idle prompts
     * and white background. Both branches re-check the background view type that
     * inicializarGraficos used to pick the field.
     */
    private void activarBoton(boolean isActivado){
        Vibrator v;
        if(isActivado){
            if(findViewById(R.id.ll_background) instanceof  LinearLayout){
                llBackground.setBackgroundColor(Color.parseColor("#c9add5"));
            } else {
                clBackground.setBackgroundColor(Color.parseColor("#c9add5"));
            }

            tv_panicoMensajePresionado.setVisibility(View.INVISIBLE);
            tvPanicoMensaje2.setVisibility(View.INVISIBLE);
            tvPanicoMensaje3.setVisibility(View.INVISIBLE);
            tvPanicoMensaje4.setVisibility(View.INVISIBLE);
            tvActivado.setVisibility(View.VISIBLE);
            tvConteo.setText(R.string.codigo_panicoActivado);
            tvConteo.setVisibility(View.VISIBLE);
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        }else{
            tvConteo.setVisibility(View.INVISIBLE);
            tv_panicoMensajePresionado.setVisibility(View.VISIBLE);

            if(findViewById(R.id.ll_background) instanceof  LinearLayout){
                llBackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                clBackground.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            tvPanicoMensaje.setVisibility(View.VISIBLE);
            tvPanicoMensaje2.setVisibility(View.VISIBLE);
            tvPanicoMensaje3.setVisibility(View.VISIBLE);
            tvPanicoMensaje4.setVisibility(View.VISIBLE);
            tvActivado.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. Otherwise it posts a
     * non-cancelable dialog whose button opens location settings with request code 16, which
     * onActivityResult matches, and returns false at once without waiting for the dialog.
     */
    private boolean gpsActivado() {
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER) || service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(BotonPanico.this)
                            .setCancelable(false)
                            .setTitle("911MóvilBC")
                            .setMessage(getResources().getText(R.string.codigo_panicoGps).toString())
                            .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent,16);
                                }
                            })
                            .show();
                }});
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts whole seconds of an unbroken press on its own thread and moves every UI change onto
     * the UI thread.
     */
    private class TouchThread extends Thread {
        // Set before start(), so a release that comes before run() begins still stops the count.
        boolean presionado = true;
        /**
         * Read by the posted runnables when they run, not when they are posted. Values 1 to 3 are
         * shown as a countdown, 4 triggers the alert, and higher values are ignored while the
         * finger stays down.
         */
        public int segundosPresionado = 0;

        /**
         * Used when a new press replaces this counter; the loop ends after its current sleep.
         */
        public void detener(){
            presionado = false;
            segundosPresionado = 0;
            Util.printDebugLog("Detener");
        }

        @Override
        public void run() {
            segundosPresionado = 0;

            while(presionado) {
                try {
                    sleep(1000);
                    // Checked again after the sleep so that a release during the last second adds
                    // no tick. For example, a release at 2.5 s shows 1 and 2 only.
                    if(presionado){
                        segundosPresionado++;
                        Util.printDebugLog("Presionado: " + segundosPresionado);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(segundosPresionado < 4){
                                    tv_panicoMensajePresionado.setVisibility(View.INVISIBLE);
                                    tvConteo.setVisibility(View.VISIBLE);
                                    tvConteo.setText(String.valueOf(segundosPresionado));
                                }
                                else if(segundosPresionado == 4){
                                    // Set on the UI thread before iniciarPanico, so any touch
                                    // after this point is treated as touching an active alert.
                                    Util.panicoActivado = true;
                                    tvConteo.setText(R.string.codigo_panicoActivado);

                                    if(botonMujer)
                                        iv_botonPanico.setImageResource(R.drawable.boton_violeta_activado);
                                    else
                                        iv_botonPanico.setImageResource(R.drawable.boton_panico_rojo);
                                    iniciarPanico();
                                }
                            }
                        });
                    }

                } catch (InterruptedException e) {
                    Util.printDebugLog(e.toString());
                }
            }
        }
    }

    /**
     * Does the network calls on a new thread. The outcome reaches the screen through runOnUiThread
     * and through mHandler messages from AlertaService.
     */
    private void iniciarPanico(){
        Thread t = new Thread("BotonPanico_iniciarPanico") {
            @Override
            public void run() {
                // Registered first so that state messages from the service during this alert reach
                // this activity.
                AlertaService.getInstance().setHandler(mHandler);
                // Holds whatever the location fix and the background lookup have filled in so far;
                // the alert does not wait for them.
                dl = panicoLocation.getLocalizacion();

                // The validated city from the extras wins, and the dialog choice is the fallback.
                // Either one overwrites the municipality that the location lookup stored in dl.
                if(!ciudad.isEmpty())
                    dl.setCiudad(ciudad);
                else {
                    ciudad = ciudadFinal;
                    dl.setCiudad(ciudad);
                }
                Util.setCiudadActual(BotonPanico.this,ciudad);
                Util.printDebugLog("Activando panico Latitud: " + dl.getLatitud() + " Longitud: " + dl.getLongitud() + " Direccion: " + dl.getDireccion() + " Ciudad: " + dl.getCiudad());
                Util.setTelefono(BotonPanico.this,AlertaService.getInstance().conexionDBGetTelefonoConectado());
                try {

                    // Response "1" marks the alert active and switches to the active screen, and
                    // "-1" cancels it and shows the blocked message. The steps after this if/else
                    // run for every response.
                    if(botonMujer) {
                        String respuesta = WSGeneral.sendAlertaPanicoMujer(BotonPanico.this, dl.getLatitud(), dl.getLongitud(), dl.getDireccion(), isLocationEnabled(), dl.getCiudad(),idIncidente);
                        if(respuesta.equals("1")){
                            Util.panicoActivado = true;
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activarBoton(true);
                                    }
                                });
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (respuesta.equals("-1")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    detenerPanico();
                                    showDialog("Se ha bloqueado esta opción por mal uso de la misma");
                                }
                            });

                        }

                    }
                    else {
                        // For the general button, any response other than "-1" marks the alert
                        // active.
                        String respuesta = WSGeneral.sendAlertaPanico(BotonPanico.this, dl.getLatitud(), dl.getLongitud(), dl.getDireccion(), isLocationEnabled(), dl.getCiudad());
                        if (respuesta.equals("-1")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    detenerPanico();
                                    activarBoton(false);
                                    showDialog("Se ha bloqueado esta opción por mal uso de la misma");
                                }
                            });

                        } else {
                            Util.panicoActivado = true;
                        }
                    }
                    AlertaService.getInstance().iniciarLocalizacionPanico(botonMujer);
                    // Starts the minimum interval that the ACTION_DOWN check enforces.
                    Util.ultimoPanico = new Date();
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    NotificationManager noti = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // Switching the ringer to silent needs notification policy (Do Not Disturb)
                    // access on recent Android versions, so it is attempted only when that access
                    // is granted.
                    if (noti.isNotificationPolicyAccessGranted()) {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } catch (Exception e) {
                            Util.printException(e);
                        }
                    }
                    audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
                    // Checks the flag again because a "-1" response may already have cleared it;
                    // in that case the image set by detenerPanico stays.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Util.panicoActivado) {
                                if (botonMujer)
                                    iv_botonPanico.setImageResource(R.drawable.boton_violeta_activado);
                                else
                                    iv_botonPanico.setImageResource(R.drawable.boton_panico_rojo);
                            }
                        }
                    });
                }catch (SmackException.NotConnectedException nce){
                    Util.printException(nce);
                    // showDialog posts itself to the UI thread, so calling it from this worker
                    // thread is allowed.
                    showDialog(getResources().getText(R.string.codigo_errorRed).toString());
                }
            }
        };
        t.start();
    }
    /**
     * ORs the enabled state of the GPS and network providers that the device lists, and returns
     * false when neither is listed. The result goes with the alert.
     */
    private boolean isLocationEnabled(){
        boolean disponible = false;
        LocationManager service = (LocationManager)getSystemService(LOCATION_SERVICE);
        List<String> providerList = service.getAllProviders();
        for(String provider : providerList){
            if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER))
                disponible |= service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            else if(provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER))
                disponible |= service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return disponible;
    }

    /**
     * Posts to the UI thread, so any thread may call it. It overwrites the shared alertDialog
     * field, which the dialog listeners below also use.
     */
    private void showDialog(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog = new AlertDialog.Builder(BotonPanico.this).create();
                alertDialog.setMessage(mensaje);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * StateListDrawable takes the first entry whose states match, and a pressed button is also
     * enabled, so the pressed entry must be added before the enabled one.
     */
    private StateListDrawable getBotonPanicoSelector(){
        StateListDrawable stateListDrawable = new StateListDrawable();

        if(!botonMujer) {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(BotonPanico.this, R.drawable.boton_panico_verde_over));
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, ContextCompat.getDrawable(BotonPanico.this, R.drawable.boton_panico_verde));
        }
        else
        {
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(BotonPanico.this, R.drawable.boton_violeta_activado));
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, ContextCompat.getDrawable(BotonPanico.this, R.drawable.boton_violeta));
        }
        return stateListDrawable;
    }

    private void detenerPanico(){
        // The interval also counts from a stop. For example, a stop at 10:10 with a 5-minute
        // interval refuses new alerts until 10:15.
        Util.ultimoPanico = new Date();
        iv_botonPanico.setImageDrawable(getBotonPanicoSelector());
        // Flag and image change at once on the caller's thread, so the next touch already sees the
        // idle state before the service calls run.
        Util.panicoActivado = false;
        Thread t = new Thread("BotonPanico_detenerPanico") {
            @Override
            public void run() {
                // The new thread only posts the service calls back to the UI thread, so they run
                // after the current UI work finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertaService.getInstance().sendDetenerPanico();
                        AlertaService.getInstance().detenerLocalizacionThread();
                    }
                });
            }
        };
        t.start();
    }

    /* Obtiene la ubicación del dispositivo mediante FusedLocationApi */
    private class PanicoLocation implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        private LocationRequest mLocationRequest = null;
        private GoogleApiClient mGoogleApiClient = null;
        /**
         * Replaced on each start; the activity's dl captures whichever instance is current when
         * the alert fires.
         */
        private DatosLocalizacion dl = new DatosLocalizacion();

        public DatosLocalizacion getLocalizacion(){
            return dl;
        }

        public void iniciarLocalizacion() {
            // A fresh object per start, so a restart discards any earlier fix held here, and the
            // client of an earlier start that got no fix is released.
            detenerLocalizacion();
            dl = new DatosLocalizacion();

            // Zero intervals ask for updates as fast as possible; only the first one is used.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setInterval(0);
            mLocationRequest.setFastestInterval(0);

            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Connection is asynchronous; the request is made in onConnected.
            mGoogleApiClient.connect();
        }

        /**
         * Stops the updates and disconnects the client, whether or not a fix has arrived.
         */
        public void detenerLocalizacion() {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
        }


        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // Updates are requested only if fine location permission is already granted; nothing
            // here asks for it, so without it dl keeps no fix.
            if (ActivityCompat.checkSelfPermission(BotonPanico.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }

        @Override
        public void onLocationChanged(Location location) {
            // Stopped before handling the fix so that later updates cannot overwrite dl or start
            // more lookups.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            }

            dl.setLatitud(location.getLatitude());
            dl.setLongitud(location.getLongitude());
            // Accuracy is truncated to whole metres; for example 12.8 is stored as 12.
            dl.setPresicion((int) location.getAccuracy());
            dl.setProvider(location.getProvider());

            // The web lookup runs off the UI thread; until it finishes, dl has coordinates but no
            // municipality or address.
            Thread t = new Thread("Thread_panicoLocation") {
                @Override
                public void run() {
                    UbicacionResponse r = WSGeneral.getUbicacionSVC(dl.getLatitud(), dl.getLongitud());
                    String municipio = r.getMunicipio();
                    // Normalises the activity's ciudad field; the municipio from the response is
                    // stored as returned.
                    validarMunicipio();
                    dl.setCiudad(municipio);
                    dl.setEstado(r.getEstado());
                    dl.setIdColonia(r.getIdColonia());
                    // Joins streets and colony as "streets, colony"; empty streets leave only the
                    // colony, for example "Centro".
                    dl.setDireccion((r.getVialidades().length() > 0 ? r.getVialidades() + ", " : "") + r.getColonia());
                    Util.setCiudadActual(BotonPanico.this, municipio);
                }
            };
            t.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 16 is the one gpsActivado uses to open settings. resultCode is not checked, so
        // location restarts however the user left the settings screen.
        if ( requestCode == 16 ) {
            panicoLocation.iniciarLocalizacion();
        }
    }

    /**
     * Turns null into empty and makes the text upper case. Any name containing "PLAYAS" becomes
     * "ROSARITO", the listed names are kept, and everything else becomes empty. Both spellings of
     * San Quintín are accepted. Example: "tijuana" becomes "TIJUANA" and "La Paz" becomes "".
     */
    private void validarMunicipio(){
        if(ciudad == null)
            ciudad = "";

        ciudad = ciudad.toUpperCase();
        if(ciudad.equals("PLAYAS DE ROSARITO") || ciudad.contains("PLAYAS"))
            ciudad = "ROSARITO";
        else if(!(ciudad.equals("ENSENADA") || ciudad.equals("MEXICALI") || ciudad.equals("TECATE") || ciudad.equals("TIJUANA") || ciudad.equals("SAN FELIPE") || ciudad.equals("SAN QUINTIN") || ciudad.equals("SAN QUINTÍN")))
            ciudad = "";
    }


    /**
     * Returns the locality of the first geocoder result, and "" when there is no result or the
     * lookup throws IOException.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1); // Here 1 represent max location result to returned

            if (addresses.size() > 0) {
                return addresses.get(0).getLocality();
            }
            return "";
        }
        catch (IOException e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Shared by both selection dialogs; each call replaces it.
     */
    AlertDialog.Builder builder;
    /**
     * Points to whichever dialog was created last; the radio listeners dismiss whatever it refers
     * to at click time.
     */
    private AlertDialog alertDialog = null;
    /**
     * Non-cancelable, so the user must pick a municipality. Each choice stores a name that
     * validarMunicipio accepts in ciudadFinal and closes the dialog; with the women's button it
     * also sets the incident id that the city path in onCreate would set.
     */
    private void selectMunicipio(){
        builder = new AlertDialog.Builder(this);
        View view_dialog = getLayoutInflater().inflate(R.layout.dialog_municipio, null);
        builder.setView(view_dialog);
        RadioButton rb_mexicali = view_dialog.findViewById(R.id.rb_mexicali);
        rb_mexicali.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "MEXICALI";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });
        RadioButton rb_ensenada = view_dialog.findViewById(R.id.rb_ensenada);
        rb_ensenada.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "ENSENADA";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });
        RadioButton rb_tecate = view_dialog.findViewById(R.id.rb_tecate);
        rb_tecate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "TECATE";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }

                }
            }
        });
        RadioButton rb_tijuana = view_dialog.findViewById(R.id.rb_tijuana);
        rb_tijuana.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "TIJUANA";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });
        RadioButton rb_rosarito = view_dialog.findViewById(R.id.rb_rosarito);
        rb_rosarito.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "ROSARITO";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });
        RadioButton rb_quintin = view_dialog.findViewById(R.id.rb_quintin);
        rb_quintin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "SAN QUINTÍN";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });
        RadioButton rb_felipe = view_dialog.findViewById(R.id.rb_felipe);
        rb_felipe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ciudadFinal = "SAN FELIPE";
                    alertDialog.dismiss();
                    if(botonMujer) {
                        idIncidente = 944;
                    }
                }
            }
        });


        // Assigned before show so that the listeners, which read the field when clicked, dismiss
        // this dialog.
        alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Non-cancelable dialog in which each option stores its own incident id in idIncidente and
     * closes the dialog.
     */
    private void selectIncidente(){
        builder = new AlertDialog.Builder(this);
        View view_dialog = getLayoutInflater().inflate(R.layout.dialog_incidente, null);
        builder.setView(view_dialog);
        RadioButton rb_acoso = view_dialog.findViewById(R.id.rb_acoso);
        rb_acoso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    idIncidente = 30702;
                    alertDialog.dismiss();

                }
            }
        });
        RadioButton rb_violencia = view_dialog.findViewById(R.id.rb_violencia);
        rb_violencia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked){
                    idIncidente = 30909;
                    alertDialog.dismiss();

                }
            }
        });
        RadioButton rb_violencia_familiar = view_dialog.findViewById(R.id.rb_violencia_familiar);
        rb_violencia_familiar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    idIncidente = 30503;
                    alertDialog.dismiss();

                }
            }
        });


        alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * doInBackground does no work and returns null.
     */
    private class CheckAvailability extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Created on the UI thread, so it handles messages on the main looper and may touch views. For
     * the request-out and blocked states it stops an active alert and shows the server text
     * carried in msg.obj; other codes are ignored.
     */
    final private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case Util.PANICO_STATE_REQUEST_OUT:
                case Util.PANICO_STATE_REQUEST_BLOCKED:
                    String mensajeServidor = (String)msg.obj;
                    if(Util.panicoActivado){
                        detenerPanico();
                    }
                    showDialog(mensajeServidor);
                    break;
            }
        }
    };
}
