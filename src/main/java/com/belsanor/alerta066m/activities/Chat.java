/*
 * Runs a chat session between the user and a remote operator, from a waiting dialog through a
 * location lookup to the exchange of text and images. onCreate shows a cancellable progress
 * dialog, and a background thread checks GPS, may send the user to location settings, then reaches
 * iniciaTimeoutChat, which arms a five-minute timer and calls iniciarChat to work out the city and
 * position and send the chat request through AlertaService. Replies arrive as Message objects in
 * mHandler. The first operator message for a call dismisses the dialog, marks the chat active and
 * starts ThreadAuxiliar for typing status and polling. Whether myProgressDialog is still showing
 * is the state every thread checks to know whether the request is still pending; chatActivo,
 * idLlamada and ordenActual are shared by the handler, the UI listeners and the background
 * threads.
 */
package com.belsanor.alerta066m.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.ChatAdapter;
import com.belsanor.alerta066m.chat.ChatMensaje;
import com.belsanor.alerta066m.componentes.CustomCamera;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.UbicacionResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.SmackException;

public class Chat extends AppCompatActivity {

    /**
     * Loading dialog shown while the request waits. The timeout thread, iniciarChat and mHandler
     * all test isShowing() to decide whether the request is still pending, so dismissing it is
     * what ends the wait.
     */
    private ProgressDialog myProgressDialog;
    private AlertDialog alertDialog;

    private EditText et_mensaje = null;
    private ImageButton ib_enviar = null;
    private ImageView iv_camara = null;
    private ListView lv_listaMensajes = null;
    private ChatAdapter chatAdapter = null;

    /**
     * Target file given to CustomCamera; onActivityResult reads it back when the camera returns
     * CHAT_TAKE_PICTURE_OK.
     */
    private Uri picturePath = null;

    /**
     * Created only when the first operator message of the call arrives, so it may still be null in
     * onDestroy.
     */
    private ThreadAuxiliar threadAuxiliar;
    /**
     * Last typing status sent to the service; ThreadAuxiliar flips it when the field's emptiness
     * changes, and the send button resets it to false together with clearing the field, so no
     * separate not-typing status follows a send.
     */
    private boolean estaEscribiendo = false;
    /**
     * Sequence number for outgoing items, shared by text messages and images; it is incremented
     * before use, so the first item gets 1.
     */
    private int ordenActual = 0;
    /**
     * Empty until the first CHAT_STATE_READ message supplies the call id; from then on, operator
     * messages carrying another id are ignored.
     */
    private String idLlamada = "";
    /**
     * True only while an operator is connected, or after a debug-mode start; it gates the menu
     * actions, the send button and the send click.
     */
    private boolean chatActivo = false;
    /**
     * Built by obtenerLocalizacion on the iniciarChat thread and later read and changed by the
     * municipality dialog callbacks on the UI thread.
     */
    private DatosLocalizacion dl = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Set here and cleared in onDestroy, so the flag is true exactly while this activity
        // exists.
        Util.chatActivado = true; // Activa flag

        // Views and the adapter must exist before mostrarLoading starts the thread chain, because
        // mHandler and the later steps write to them.
        inicializarGraficos();
        mostrarLoading(); // Muestra loader antes de recibir respuesta del servicio

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        Util.chatActivado = false; // Apaga flag
        // The polling thread checks its flag once per pass, so it can still finish a pass after
        // the activity is gone.
        if (threadAuxiliar != null) {
            threadAuxiliar.terminar();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_actions, menu);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS icon and title reflect the provider state only at the moment the menu is built;
        // they are not refreshed afterwards.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            menu.findItem(R.id.action_chat_gps).setIcon(R.drawable.icon_gps_off);
            menu.findItem(R.id.action_chat_gps).setTitle("GPS OFF");
        } else {
            menu.findItem(R.id.action_chat_gps).setIcon(R.drawable.icon_gps_on);
            menu.findItem(R.id.action_chat_gps).setTitle("GPS ON");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the chat is inactive every item is consumed and ignored, including items the
        // superclass would otherwise handle.
        if (chatActivo) {
            switch (item.getItemId()) {
                case R.id.action_camara: // ActionBar:
                case R.id.chat_menu_imagen_camara: // FAB Menu:
                    openCamera();
                    return true;
                case R.id.action_chat_video: // ActionBar
                    // The video item is consumed with no action.
                    return true;
                case R.id.action_galeria: // ActionBar:
                case R.id.chat_menu_imagen_galeria: { // FAB Menu:
                    // The chosen image comes back to onActivityResult under CHAT_SELECT_PICTURE.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, Util.CHAT_SELECT_PICTURE);
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Posts to the UI thread so background threads can call it; the dialog cannot be dismissed by
     * tapping outside, and its only button closes the activity.
     */
    private void showDialog(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                alertDialog = new AlertDialog.Builder(Chat.this).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(mensaje);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar).toString(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                alertDialog.show();
            }
        });

    }

    /**
     * Builds a file name of the form Alerta066_day-month-year_hour.minute.second.jpg under the
     * app's external files folder, padding parts below 10 with a leading zero; a minute of 7
     * becomes 07.
     */
    private void openCamera() {
        Calendar c = Calendar.getInstance();
        String path = getExternalFilesDir(null).getAbsolutePath() + File.separator + "Alerta066M" + File.separator + "Imagenes" + File.separator + "Alerta066_";
        path += (c.get(Calendar.DATE) <= 9 ? "0" + c.get(Calendar.DATE) : c.get(Calendar.DATE)) + "-";
        // Calendar.MONTH is zero-based, so one is added before padding.
        path += (c.get(Calendar.MONTH) + 1 <= 9 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-";
        path += (c.get(Calendar.YEAR) <= 9 ? "0" + c.get(Calendar.YEAR) : c.get(Calendar.YEAR)) + "_";
        path += (c.get(Calendar.HOUR_OF_DAY) <= 9 ? "0" + c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR_OF_DAY)) + ".";
        path += (c.get(Calendar.MINUTE) <= 9 ? "0" + c.get(Calendar.MINUTE) : c.get(Calendar.MINUTE)) + ".";
        path += (c.get(Calendar.SECOND) <= 9 ? "0" + c.get(Calendar.SECOND) : c.get(Calendar.SECOND)) + ".jpg";
        Intent i = new Intent(this, CustomCamera.class);
        i.putExtra("picturePath", path);
        startActivityForResult(i, Util.CHAT_TAKE_PICTURE);
        // Stored so onActivityResult can find the file, because CustomCamera reports only a result
        // code.
        picturePath = Uri.parse(path);
    }

    private void inicializarGraficos() {
        // The subtitle starts as offline; mHandler switches it to online when the operator writes.
        getSupportActionBar().setSubtitle(R.string.codigo_chatOffline);

        lv_listaMensajes = findViewById(R.id.lv_listaMensajes);

        chatAdapter = new ChatAdapter(getApplicationContext(), R.layout.row_mensaje_chat);
        lv_listaMensajes.setAdapter(chatAdapter);

        et_mensaje = findViewById(R.id.et_chatMensaje);
        et_mensaje.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (chatActivo) {

                } else {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send stays enabled only for non-empty text during an active chat; text typed
                // while still waiting leaves it disabled.
                if (s.length() > 0) {
                    if (chatActivo) {
                        ib_enviar.setEnabled(true);
                        return;
                    } else {
                        ib_enviar.setEnabled(false);
                        return;
                    }
                } else {
                    ib_enviar.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ib_enviar = findViewById(R.id.imgBtn_chatEnviar);
        ib_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared even when nothing is sent; no list entry is added here,
                // because outgoing entries are added in mHandler's CHAT_STATE_WRITE case.
                String mensaje = et_mensaje.getText().toString().trim();
                et_mensaje.setText("");
                if (mensaje.length() > 0 && chatActivo) {
                    // Pre-increment gives the first message order 1; images share the same
                    // counter.
                    ordenActual++;
                    AlertaService.getInstance().sendChatMessage(mensaje, ordenActual, idLlamada);
                    estaEscribiendo = false;
                }
            }
        });
        // Starts disabled because the field starts empty.
        ib_enviar.setEnabled(false);
    }

    private void mostrarLoading() {
        myProgressDialog = new ProgressDialog(this);
        myProgressDialog.setMessage(getResources().getText(R.string.codigo_chatBuscando).toString());
        myProgressDialog.setCancelable(false);
        myProgressDialog.setIndeterminate(true);
        myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(this, R.drawable.progreso_animacion_cel));
        // No call id exists yet while waiting, so the end notice carries "-1" and the current
        // city; a send failure is only logged and the activity still closes.
        myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myProgressDialog.dismiss();
                        try {
                            AlertaService.getInstance().sendChatEnd("-1", Util.getCiudadActual(Chat.this));
                        } catch (SmackException.NotConnectedException e) {
                            Util.printException(e);
                        }
                        finish();
                    }
                });
        myProgressDialog.show();

        // verificarGPS runs off the UI thread and posts its dialogs and the next step back to it.
        new Thread("Chat_mostrarLoading") {
            public void run() {
                verificarGPS();
            }
        }.start();
    }

    /**
     * Each call arms its own 300000 ms (five-minute) timer and then starts the request at once;
     * when the timer fires, cancelChat(true) acts only if the loading dialog is still up, so a
     * chat already under way is not affected.
     */
    private void iniciaTimeoutChat() {
        Util.printDebugLog("iniciaTimeoutChat");
        // Thread para timeout en Chat
        new Thread("Chat_iniciaTimeoutChat") {
            public void run() {
                try {
                    sleep(300000); // milisegundos
                    cancelChat(true);
                } catch (InterruptedException e) {
                    Util.printDebugLog("IE ERROR: " + e.getMessage());
                }
            }
        }.start();

        // Inicia chat
        iniciarChat();

    }

    /**
     * Does nothing once the loading dialog is dismissed, which covers a started chat, a user
     * cancel and an earlier cancelChat, so it runs at most once per wait.
     */
    private void cancelChat(boolean desdeTimeout) {
        if (myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();

            // Only the local timer sends an end notice; the CHAT_STATE_TIMEOUT case in mHandler
            // passes false and sends none.
            if (desdeTimeout) {
                try {
                    AlertaService.getInstance().sendChatEnd("-1", Util.getCiudadActual(Chat.this));
                } catch (SmackException.NotConnectedException e) {
                    Util.printException(e);
                }
            }

            // Built on the UI thread because the timer calls this method from a background thread;
            // pressing the button closes the activity.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Prepara dialogo
                    AlertDialog aleDialog = new AlertDialog.Builder(Chat.this).create();
                    aleDialog.setTitle("911MovilBC");
                    aleDialog.setMessage(getResources().getText(R.string.codigo_chatNoEncontro).toString());
                    aleDialog.setCancelable(false);
                    aleDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar).toString(), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
                    // Muestra dialogo
                    aleDialog.show();
                }
            });
        }
    }

    /*
     * GPS | LOCATION
     */

    private void verificarGPS() {
        // Both branches end in iniciaTimeoutChat on the UI thread, either directly or after the
        // user answers the dialog.
        Util.printDebugLog("verificarGPS");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsActivado = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsActivado) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(Chat.this)
                            .setCancelable(false)
                            .setTitle("911MovilBC - Chat")
                            .setMessage(getResources().getText(R.string.codigo_chatGps).toString())
                            .setPositiveButton("Si",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Returning from settings reaches onActivityResult
                                            // with CHAT_ENABLE_GPS, which continues with
                                            // iniciaTimeoutChat whether or not GPS was switched
                                            // on.
                                            Intent intent = new Intent(
                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivityForResult(intent, Util.CHAT_ENABLE_GPS);
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Declining continues without GPS, so the lookup
                                            // relies on the network provider or the stored
                                            // location.
                                            iniciaTimeoutChat();
                                        }
                                    }).show();
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    iniciaTimeoutChat();
                }
            });
        }
    }

    /**
     * Substring matches, so any name containing a listed municipality passes, and both the
     * accented and plain forms of SAN QUINTIN are accepted; the argument must not be null.
     */
    private boolean isMunicipioValido(String ciudad) {
        return ciudad.contains("MEXICALI") || ciudad.contains("TIJUANA") || ciudad.contains("ENSENADA") || ciudad.contains("TECATE")
                || ciudad.contains("ROSARITO") || ciudad.contains("SAN QUINTÍN") || ciudad.contains("SAN QUINTIN") || ciudad.contains("SAN FELIPE");
    }

    private boolean isEstadoValido(String estado) {
        // Exact match only, unlike the municipality check.
        return estado.equals("BAJA CALIFORNIA") || estado.equals("BC");
    }

    private void iniciarChat() {
        Util.printDebugLog("iniciarChat");
        /*
         * Inicia chat llamando a AlertaService.
         */

        // Obtiene ciudad donde se encuentra usuario
        String sql = "SELECT m.nombre FROM Usuarios as u INNER JOIN Municipios as m ON (u.idMunicipio = m._id) WHERE u._id = " + Util.getUsuarioConectado(Chat.this);
        Cursor c = AlertaService.getInstance().conexionDBSelect(sql);
        // Only the first row is used; with no row the stored city stays as it was.
        if (c.moveToNext()) {
            Util.setCiudadActual(Chat.this, c.getString(0).toUpperCase());
        }
        c.close();

        Util.setTelefono(this, AlertaService.getInstance().conexionDBGetTelefonoConectado());

        new Thread("Chat_iniciarChat") {
            public void run() {
                // The dialog is checked before and again after obtenerLocalizacion, because the
                // lookup includes a web service call and the user or the timer can cancel in
                // between.
                if (myProgressDialog.isShowing()) {
                    // The handler is registered before the request is sent, so replies reach
                    // mHandler.
                    AlertaService.getInstance().setHandler(mHandler);
                    dl = obtenerLocalizacion();

                    if (myProgressDialog.isShowing()) { // Si ya cancelo el Chat, no iniciar chat
                        // Verificamos si ciudad es un municipio (no estado)
                        if ((dl.getProvider().trim().length() == 0 || dl.getCiudad().trim().length() == 0) || (!isMunicipioValido(dl.getCiudad()) && isEstadoValido(dl.getEstado()))) {
                            Util.printDebugLog("mostrando lista de municipios");
                            // No fue posible obtener ciudad
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Selecciona ud. su municipio
                                    CharSequence[] seleccion_mun = {"MEXICALI", "TIJUANA", "ENSENADA", "TECATE", "ROSARITO", "SAN QUINTÍN", "SAN FELIPE"};
                                    // Preselects the stored city's entry; an unknown city is
                                    // replaced by MEXICALI at index 0.
                                    int mun = 0;
                                    if (Util.getCiudadActual(Chat.this).contains("MEXICALI")) {
                                        mun = 0;
                                    } else if (Util.getCiudadActual(Chat.this).contains("TIJUANA")) {
                                        mun = 1;
                                    } else if (Util.getCiudadActual(Chat.this).contains("ENSENADA")) {
                                        mun = 2;
                                    } else if (Util.getCiudadActual(Chat.this).contains("TECATE")) {
                                        mun = 3;
                                    } else if (Util.getCiudadActual(Chat.this).contains("ROSARITO")) {
                                        mun = 4;
                                    } else if (Util.getCiudadActual(Chat.this).contains("SAN QUINTÍN") || Util.getCiudadActual(Chat.this).contains("SAN QUINTIN")) {
                                        mun = 5;
                                    } else if (Util.getCiudadActual(Chat.this).contains("SAN FELIPE")) {
                                        mun = 6;
                                    } else {
                                        Util.setCiudadActual(Chat.this, "MEXICALI");
                                        mun = 0;
                                    }

                                    // dl takes the preselected city, so pressing start without
                                    // touching the list still sends a city.
                                    dl.setCiudad(Util.getCiudadActual(Chat.this));

                                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat.this);
                                    alert.setCancelable(false);
                                    alert.setTitle(getResources().getText(R.string.codigo_chatMunicipio));
                                    // Each tap updates both the stored city and dl; index 5 always
                                    // stores the accented SAN QUINTÍN.
                                    alert.setSingleChoiceItems(seleccion_mun, mun, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0: // MEXICALI
                                                    Util.setCiudadActual(Chat.this, "MEXICALI");
                                                    break;
                                                case 1: // TIJUANA
                                                    Util.setCiudadActual(Chat.this, "TIJUANA");
                                                    break;
                                                case 2: // ENSENADA
                                                    Util.setCiudadActual(Chat.this, "ENSENADA");
                                                    break;
                                                case 3: // TECATE
                                                    Util.setCiudadActual(Chat.this, "TECATE");
                                                    break;
                                                case 4: // ROSARITO
                                                    Util.setCiudadActual(Chat.this, "ROSARITO");
                                                    break;
                                                case 5: // SAN QUINTIN
                                                    Util.setCiudadActual(Chat.this, "SAN QUINTÍN");
                                                    break;
                                                case 6: // SAN FELIPE
                                                    Util.setCiudadActual(Chat.this, "SAN FELIPE");
                                                    break;
                                            }

                                            dl.setCiudad(Util.getCiudadActual(Chat.this));
                                        }
                                    });
                                    // The request is sent only from this button, and the dialog
                                    // cannot be cancelled, so the user must choose a city to
                                    // continue.
                                    alert.setPositiveButton(getResources().getText(R.string.codigo_chatIniciar), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Envia solicitud de chat
                                            Util.printDebugLog("*** sendChatRequest - (" + dl.getLatitud() + ", " + dl.getLongitud() + ") - " + dl.getDireccion());
                                            // In debug mode no request goes out; the wait ends
                                            // locally and the chat is marked active, so the UI can
                                            // be used without an operator.
                                            try {
                                                // Codigo para pruebas
                                                if (!Util.isDebugEnabled()) {
                                                    AlertaService.getInstance().sendChatRequest(dl.getLatitud(), dl.getLongitud(), dl.getDireccion(), dl.getCiudad(), isLocationEnabled(), dl.getIdColonia());
                                                } else {
                                                    myProgressDialog.dismiss();
                                                    chatActivo = true;
                                                }
                                            } catch (SmackException.NotConnectedException e) {
                                                // A lost connection triggers a reconnect and an
                                                // error dialog rather than a retry.
                                                Util.printException(e);
                                                mostrarErrorRed();
                                            }
                                        }
                                    });
                                    alert.show();
                                }
                            });
                        } else {
                            // Envia solicitud de chat
                            Util.printDebugLog("*** sendChatRequest - (" + dl.getLatitud() + ", " + dl.getLongitud() + ") - " + dl.getDireccion());
                            // Same send as in the picker, used when the location already gave an
                            // accepted city.
                            try {
                                // Codigo para pruebas
                                if (!Util.isDebugEnabled()) {
                                    AlertaService.getInstance().sendChatRequest(dl.getLatitud(), dl.getLongitud(), dl.getDireccion(), dl.getCiudad(), isLocationEnabled(), dl.getIdColonia());
                                } else {
                                    myProgressDialog.dismiss();
                                    chatActivo = true;
                                }
                            } catch (SmackException.NotConnectedException e) {
                                Util.printException(e);
                                mostrarErrorRed();
                            }
                        }
                    }
                }
            }
        }.start();
    }

    private void mostrarErrorRed() {
        // Asks AlertaService to reconnect by starting it as a foreground service with the
        // forceXMPPReconnection extra.
        Intent errorXMPPIntent = new Intent(Chat.this, AlertaService.class);
        errorXMPPIntent.putExtra("forceXMPPReconnection", true);
        startForegroundService(errorXMPPIntent);
        // The error dialog appears only if the request was still pending, and its button closes
        // the activity.
        if (myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();
            showDialog(getResources().getText(R.string.codigo_errorRed).toString());
        }
    }

    /**
     * True when the GPS or the network provider exists and is enabled; with only network enabled,
     * the result is true.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean ubicacionActivada = false;

        List<String> providers = lm.getAllProviders();
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    ubicacionActivada = true;
                }
            } else if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)
                    && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                ubicacionActivada = true;
            }
        }
        return ubicacionActivada;
    }

    /**
     * Obtiene mejor opción de localización.
     */
    private DatosLocalizacion obtenerLocalizacion() {
        Location location = null;
        Location network = null;
        Location gps = null;
        Location shared = null;
        DatosLocalizacion dl = new DatosLocalizacion();

        // On a device whose Build.DEVICE is generic, the lookup is skipped and only fixed
        // coordinates are set, leaving provider and city as DatosLocalizacion creates them.
        if (!"generic".equalsIgnoreCase(Build.DEVICE)) {
            try {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Obtiene inicialmente el provider y localizacion por la red
                boolean networkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (networkProvider) {
                    Util.printDebugLog("*** NETWORK_PROVIDER enabled");
                    network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // Obtiene localizacion por GPS
                boolean gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsProvider) {
                    Util.printDebugLog("*** GPS_PROVIDER enabled");
                    gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }

                // Evalua que ubicación es mejor

                // Existen ambas localizaciones
                if (network != null && gps != null) {
                    Date dNet = new Date(network.getTime());
                    Calendar iDt = Calendar.getInstance();
                    iDt.setTime(dNet);
                    iDt.add(Calendar.SECOND, Util.maxTimeLocation);

                    Date dGps = new Date(gps.getTime());
                    Calendar eDt = Calendar.getInstance();
                    eDt.setTime(dGps);
                    eDt.add(Calendar.SECOND, Util.maxTimeLocation);

                    if (iDt.getTime().after(new Date()) && eDt.getTime().after(new Date())) {
                        // Si tienen el mismo rango de tiempo, elegimos por precisión
                        if (network.getAccuracy() < gps.getAccuracy()) {
                            shared = network;
                        } else {
                            shared = gps;
                        }
                    } else {
                        // Elegimos basado en la hora
                        if (dNet.after(dGps)) {
                            shared = network;
                        } else {
                            shared = gps;
                        }
                    }
                } else {
                    // Toma la informacion que tenga disponible
                    if (network != null) {
                        shared = network;
                    } else if (gps != null) {
                        shared = gps;
                    }
                }

                // Buscamos ubicacion por BD
                AlertaService.getInstance().conexionDBCrearTablaUbicacionesSiNoExiste();
                // Newest row first by _id; only that row is read.
                String sql = "SELECT latitud, longitud, proveedor, fechahora FROM ubicaciones ORDER BY _id DESC";

                Cursor c = AlertaService.getInstance().conexionDBSelect(sql);
                if (c.moveToNext()) {
                    String fechahoraStr = c.getString(3);

                    Date fhDate;
                    try {
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The stored time must match yyyy-MM-dd HH:mm:ss; an unparsable value gets
                        // a year of 2010, so that row always loses the newer-than test and fails
                        // the freshness check.
                        fhDate = dateformat.parse(fechahoraStr);
                    } catch (ParseException pe) {
                        Util.printDebugLog(pe.getMessage());
                        fhDate = new Date();
                        fhDate.setYear(2010 - 1900);
                    }

                    // The stored provider name becomes the Location provider and later dl's
                    // provider.
                    location = new Location(c.getString(2));
                    location.setLatitude(Double.parseDouble(c.getString(0)));
                    location.setLongitude(Double.parseDouble(c.getString(1)));
                    location.setTime(fhDate.getTime());

                    Util.printDebugLog("Ubicacion tomada de BD");
                }
                c.close();

                // The stored fix replaces the device fix only if strictly newer, and is used alone
                // when the device gave none.
                if (shared != null) {
                    // Actualiza nueva informacion de localizacion si existe por DB (BD Local) y es mas actualizado
                    if (location != null) {
                        Date fhShared = new Date(shared.getTime());
                        Date fhDb = new Date(location.getTime());

                        if (fhDb.after(fhShared)) {
                            Util.printDebugLog("Utiliza ubicacion de DB por ser mas nueva");
                            shared = location;
                        }
                    }
                } else {
                    shared = location;
                }

                // shared tiene la ubicacion mas reciente
                if (shared != null) {
                    Date dt = new Date(shared.getTime());
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(dt);
                    cl.add(Calendar.SECOND, Util.maxTimeLocation);

                    Util.printDebugLog("*** lastKnownLocation time: " + new Date(shared.getTime()));
                    Util.printDebugLog("*** lastKnownLocation provider: " + shared.getProvider());

                    // Si mantiene un rango de minutos menor al limite establecido, tomarlo.
                    if (cl.getTime().after(new Date())) {
                        dl.setLatitud(shared.getLatitude());
                        dl.setLongitud(shared.getLongitude());
                        dl.setProvider(shared.getProvider());

                        Calendar gc = Calendar.getInstance();
                        gc.setTime(new Date(shared.getTime()));
                        // Consulta servicio web para obtener detalles de direccion
                        UbicacionResponse ur = WSGeneral.getUbicacionSVC(dl.getLatitud(), dl.getLongitud());

                        dl.setCiudad(ur.getMunicipio());

                        // Blank parts are replaced with placeholders, so the address never reads
                        // as a bare comma.
                        if (ur.getVialidades().trim().length() == 0) {
                            ur.setVialidades("VIALIDAD DESCONOCIDA");
                        }
                        if (ur.getColonia().trim().length() == 0) {
                            ur.setColonia("COLONIA DESCONOCIDA");
                        }

                        dl.setDireccion(ur.getVialidades() + ", " + ur.getColonia());
                        // A non-positive neighbourhood id is sent as -1.
                        dl.setIdColonia(ur.getIdColonia() > 0 ? ur.getIdColonia() : -1);

                        // Guarda ciudad actual
                        Util.setCiudadActual(this, dl.getCiudad());
                        Util.printDebugLog("Ciudad actual: " + Util.getCiudadActual(this));
                    }
                }
            } catch (NullPointerException npe) {
                Util.printDebugLog("NPE: " + npe.toString());
            }
        } else {
            dl.setLatitud(32.628395);
            dl.setLongitud(-115.478854);
        }
        return dl;
    }

    /**
     * Returns the uppercased locality of the first geocoder result, or an empty string when there
     * is no result or an IOException occurs.
     */
    private String getAddressFromLocation(double latitude, double longitude) {
        String ciudad = "";
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                ciudad = addresses.get(0).getLocality().toUpperCase();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ciudad;
    }

    /*
     * Listeners
     */

    class ChatLocation implements LocationListener {
        /**
         * Set only by requestUpdates, so stopUpdates does nothing before a request.
         */
        LocationManager locationManager = null;

        /**
         * Registers for updates at most every 60000 ms and 5000 m, then reports whether the
         * provider is enabled; any exception gives false.
         */
        public boolean requestUpdates(String provider) {
            boolean state = false;
            try {
                locationManager = (LocationManager) Chat.this
                        .getSystemService(Context.LOCATION_SERVICE);
                locationManager
                        .requestLocationUpdates(provider, 60000, 5000, this);
                state = locationManager.isProviderEnabled(provider);
            } catch (Exception e) {
                return false;
            }
            return state ? true : false;

        }

        public void stopUpdates() {
            if (locationManager != null)
                locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every case runs on the main thread and may touch views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String mensaje = "";

            // Uses the 12-hour field with no AM/PM and pads only the minute; 15:07 shows as 3:07.
            Calendar c = Calendar.getInstance();
            String hora = String.valueOf((c.get(Calendar.HOUR) + ":")
                    + ((c.get(Calendar.MINUTE) <= 9 ? "0" : ""))
                    + c.get(Calendar.MINUTE));
            String texto = "";
            switch (msg.what) {
                case Util.CHAT_STATE_READ: // Mensaje nuevo de la operadora
                    texto = (String) msg.obj;
                    // The text carries the call id before ":@:" and the message after it.
                    String[] datos = texto.split(":@:");
                    // 0: idllamada
                    // 1: mensaje

                    // Se guarda id de llamada
                    if (idLlamada.trim().length() == 0) {
                        idLlamada = datos[0];
                    }

                    if (idLlamada.equals(datos[0])) {
                        mensaje = datos[1];

                        // The first matching message while still waiting starts the session: input
                        // enabled, wait ended, polling thread and location tracking started for
                        // this call.
                        if (myProgressDialog.isShowing()) {
                            chatActivo = true;
                            et_mensaje.setEnabled(true);
                            myProgressDialog.dismiss();
                            threadAuxiliar = new ThreadAuxiliar();
                            threadAuxiliar.start();
                            // Inicia thread local de localizacion
                            AlertaService.getInstance().iniciarLocalizacionChat(idLlamada);
                        }

                        getSupportActionBar().setSubtitle(R.string.codigo_chatOnline);
                        chatAdapter.add(new ChatMensaje(msg.arg1, mensaje, hora, msg.arg2, 1));

                        // msg.arg2 is the operator's order number, used for the entry and for both
                        // acknowledgements.
                        final int orden = msg.arg2;

                        // Acuse de mensaje recibido
                        AlertaService.getInstance().sendChatMessageRecibido(orden, idLlamada);

                        Thread thAcuse = new Thread() {
                            @Override
                            public void run() {
                                WSGeneral.sendChatMensajeRecibido(Chat.this, orden, idLlamada);
                            }
                        };
                        thAcuse.start();
                    }
                    break;

                case Util.CHAT_STATE_WRITE: // Mensaje enviado
                    texto = (String) msg.obj;
                    // Outgoing entries always use the user icon; arg2 carries the order.
                    chatAdapter.add(new ChatMensaje(Util.CHAT_ICON_USUARIO, texto, hora, msg.arg2, msg.arg1));
                    break;

                case Util.CHAT_STATE_ESTATUS_ESCRITURA_SI: // Escribiendo
                    getSupportActionBar().setSubtitle(R.string.codigo_chatEscribiendo);
                    break;

                case Util.CHAT_STATE_ESTATUS_ESCRITURA_NO: // Termino de escribir
                    getSupportActionBar().setSubtitle(R.string.codigo_chatOnline);
                    break;

                case Util.CHAT_STATE_NOTIF_RECIBIDO: // Acuse de recibido
                    // The order number arrives as a string and must parse as an integer.
                    int orden = Integer.parseInt((String) msg.obj);
                    setRecibido(orden);
                    break;

                case Util.CHAT_STATE_TIMEOUT:
                    // A timeout from the service ends a pending wait without sending an end
                    // notice.
                    cancelChat(false);
                    break;

                case Util.CHAT_STATE_SEND_IMAGE:
                    chatAdapter.add((ChatMensaje) msg.obj);
                    break;

                case Util.CHAT_STATE_REQUEST_OUT:
                case Util.CHAT_STATE_REQUEST_BLOCKED:
                    // A rejected or unavailable request ends the wait and shows the given text;
                    // pressing its button closes the activity.
                    myProgressDialog.dismiss();
                    showDialog((String) msg.obj);
                    break;


                case Util.CHAT_STATE_END: // Chat terminado
                    String idllamada = (String) msg.obj;

                    // Accepted for the current call, or for any call while the chat is not active,
                    // such as during the wait; the session is closed and location tracking
                    // stopped.
                    if (idLlamada.equals(idllamada) || !chatActivo) {
                        chatActivo = false;
                        et_mensaje.setEnabled(false);
                        ib_enviar.setEnabled(false);
                        chatAdapter.add(new ChatMensaje(Util.CHAT_ICON_OPERADOR, getResources().getText(R.string.codigo_chatTermino).toString(), hora, 0, 1));
                        getSupportActionBar().setSubtitle(R.string.codigo_chatOffline);
                        AlertaService.getInstance().detenerLocalizacionThread();
                    }
                    break;
            }
        }
    };

    /**
     * The whole file is read into memory in the constructor, on the thread that creates the task,
     * and only the upload runs in the background.
     */
    private class SendImage extends AsyncTask<Void, Void, Void> {

        byte[] imageBytes;
        String imagePath;
        String idLlamada;
        int ordenMovil;

        public SendImage(String idllamada, int ordenMovil, String imagePath) {
            this.imageBytes = getBytesFromFile(imagePath);
            this.imagePath = imagePath;
            this.idLlamada = idllamada;
            this.ordenMovil = ordenMovil;
        }

        /**
         * The buffer size comes from the file length cast to int, filled with a single read; an
         * IOException gives null.
         */
        private byte[] getBytesFromFile(String path) {
            File file = new File(path);
            int size = (int) file.length();
            byte[] bytes = new byte[size];

            try {
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                buf.read(bytes, 0, bytes.length);
                buf.close();
                return bytes;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            WSGeneral.sendImagenChat(Chat.this, idLlamada, ordenMovil, imageBytes);
            return null;
        }
    }

    /**
     * Once per second it sends the typing status when the field's emptiness changes: typing a
     * letter sends true, clearing the field sends false. Every third pass it asks the web service
     * for the call's messages and inserts operator messages the list is missing.
     */
    private class ThreadAuxiliar extends Thread {
        /**
         * Volatile so that terminar(), called from the UI thread, is seen by the loop.
         */
        private volatile boolean terminado = false;
        private int segundos = 0;

        public void terminar() {
            terminado = true;
        }

        public void run() {
            while (!terminado) {
                if ((et_mensaje.getText().toString().length() > 0 && !estaEscribiendo) ||
                        (et_mensaje.getText().toString().length() == 0 && estaEscribiendo)) {
                    // Envia estatus de escritura
                    estaEscribiendo = !estaEscribiendo;
                    AlertaService.getInstance().sendEstatusEscritura(estaEscribiendo, idLlamada);
                }

                try {
                    // An interrupt is only logged; the loop runs until terminar() sets the flag.
                    sleep(1000); // milisegundos
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Counts passes; at 3 it resets and polls, so a poll happens roughly every three
                // seconds.
                segundos++;
                // Cada 3 segundos, verifica si hay mensajes que no llegaron
                if (segundos == 3) {
                    segundos = 0;

                    Util.printDebugLog("*** obtenerMensajesChat");
                    // The web service call runs on this thread; the list is handed to the UI
                    // thread for insertion.
                    final ArrayList<ChatMensaje> cmensajes = WSGeneral.obtenerMensajesChat(Chat.this, idLlamada);
                    Util.printDebugLog("*** se obtuvieron " + cmensajes.size());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Para cada historial obtenido por WS
                            for (ChatMensaje cm : cmensajes) {
                                // The user's own messages are skipped because they are already
                                // listed.
                                if (cm.icon == Util.CHAT_ICON_USUARIO) continue;

                                // Evitar insertar ordenes ya insertadas
                                if (existeMensaje(cm.orden)) continue;

                                try {
                                    // Inserta mensaje en aplicacion correspondiente
                                    chatAdapter.insert(cm, cm.orden - 1);

                                    // Envia mensaje de ACK por XMPP
                                    AlertaService.getInstance().sendChatMessageRecibido(cm.orden, idLlamada);

                                    final int orden = cm.orden;
                                    // Envia mensaje de ACK por WS
                                    Thread thAcuse = new Thread() {
                                        @Override
                                        public void run() {
                                            WSGeneral.sendChatMensajeRecibido(Chat.this, orden, idLlamada);
                                        }
                                    };
                                    thAcuse.start();
                                } catch (IndexOutOfBoundsException iobe) {
                                    Util.printException(iobe);
                                }
                            }
                        }
                    });
                }
            }
        }

        /**
         * Only non-user entries count, so an outgoing item with the same order number does not
         * hide an operator message.
         */
        private boolean existeMensaje(int orden) {
            for (int i = 0; i < chatAdapter.getCount(); i++) {
                if (chatAdapter.getItem(i).orden == orden && chatAdapter.getItem(i).icon != Util.CHAT_ICON_USUARIO) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Marks every entry with that order, user or operator, and then redraws the list.
     */
    private void setRecibido(int orden) {
        for (int i = 0; i < chatAdapter.getCount(); i++) {
            if (chatAdapter.getItem(i).orden == orden) {
                chatAdapter.getItem(i).recibido = true;
            }
        }
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode 13: accede a la camara del telefono
        // requestCode 15: accede a la galeria de imagenes
        // requestCode 16: inicia chat / sin GPS
        if (requestCode == Util.CHAT_TAKE_PICTURE || requestCode == Util.CHAT_SELECT_PICTURE) { // camara | galeria
            String selectedImagePath;

            // Si se tomó la foto desde CustomCamera
            if (resultCode == Util.CHAT_TAKE_PICTURE_OK) {
                selectedImagePath = picturePath.getPath();
            } else {
                // Si regresa sin hacer la foto, no debe agregar nada
                if (data == null) return;

                Uri selectedImageUri = data.getData();

                // MEDIA GALLERY
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                // A provider with no cursor, no row or no file path gives no image to send.
                if (cursor == null) return;
                int idx = cursor.getColumnIndex(projection[0]);
                selectedImagePath = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
                cursor.close();
                if (selectedImagePath == null) return;
            }

            // Images share the order counter with text messages.
            ordenActual++;
            selectedImagePath = Util.compressImageIfNeeded(this, selectedImagePath);
            // The key joins the call id and the order; call id 77 and order 4 give 77:4.
            String clave = idLlamada + ":" + ordenActual;

            // Se ha seleccionado una imagen. Se ejecuta el AsyncTask que inicia el WebService.
            SendImage sendImage = new SendImage(idLlamada, ordenActual, selectedImagePath);
            sendImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            AlertaService.getInstance().sendImage(selectedImagePath, clave);
            Util.printDebugLog("*** Enviando imagen: " + selectedImagePath);
        } else if (requestCode == Util.CHAT_ENABLE_GPS) { // Activación GPS
            // Returning from location settings continues the start-up regardless of the result.
            iniciaTimeoutChat();
        }
    }

    @Override
    public void onBackPressed() {
        // The enabled state of the message field decides whether a session is open: it is enabled
        // by the first operator message and disabled when the chat ends.
        if (et_mensaje.isEnabled()) {
            new AlertDialog.Builder(Chat.this)
                    .setTitle("911MovilBC - Chat")
                    .setMessage(getResources().getText(R.string.codigo_chatTerminarSesion))
                    .setPositiveButton(R.string.codigo_si,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming marks the chat inactive, stops location tracking
                                    // and sends an end notice with the call id and city; a send
                                    // failure is logged and the activity still closes.
                                    chatActivo = false;

                                    // Detiene proceso de localización
                                    AlertaService.getInstance().detenerLocalizacionThread();

                                    try {
                                        AlertaService.getInstance().sendChatEnd(idLlamada, Util.getCiudadActual(Chat.this));
                                    } catch (SmackException.NotConnectedException e) {
                                        Util.printException(e);
                                    }
                                    finish();
                                }
                            }).setNegativeButton("No", null).show();

        } else {
            // With no open session the screen closes without sending an end notice.
            finish();
        }
    }
}
