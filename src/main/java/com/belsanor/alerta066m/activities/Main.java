/*
 * Runs the app's home screen. On creation it checks that the stored phone matches the local
 * Usuarios row. If they do not match, it clears the local data and finishes with a logout result.
 * Otherwise it builds the toolbar drawer and the map fragment, registers the push token and
 * topics, and acts on any launch extra from a widget or notification. Location fixes are saved in
 * the local database and looked up through the web service, which fills the toolbar subtitle, the
 * address text and the stored city. The chat and panic buttons first ask the service whether that
 * channel is available, then require a non-empty municipality before opening. Drawer choices reach
 * the activity as Messages on mHandler.
 */
package com.belsanor.alerta066m.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;
import com.belsanor.alerta066m.entidades.Empresa;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;
import com.belsanor.alerta066m.navdrawers.NavigationDrawerFragmentMain;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.UbicacionResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends AppCompatActivity implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Built in inicializarDrawer with its own indicator turned off. onOptionsItemSelected hands
     * the home button to it before handling other menu items.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationDrawerFragmentMain mNavigationDrawer;
    /**
     * Holds only the most recent dialog made by showDialog or showUpdateDialog, so onPause can
     * dismiss it. Making a new one replaces the reference, and an older dialog that is still open
     * is no longer tracked.
     */
    private AlertDialog alertDialog;
    private ImageView ivVioleta;
    /**
     * The one-shot location client started by solicitarUbicacion. onPause stops it and sets it to
     * null, so a paused activity keeps no location connection from this path.
     */
    private MainLocation locationGP= null;
    /**
     * solicitarUbicacion sets this to true and the worker in obtenerCiudadSaludo sets it to false.
     * The 60-second timer reads it to decide whether to blank the subtitle.
     */
    private boolean buscandoCiudad = false;
    /**
     * Read only by the MAIN_VERSION case of mHandler. That case acts only while this is true and
     * the progress dialog is showing.
     */
    private boolean validandoVersion = false;
    /**
     * Created in onCreate only when the FROM extra has a value other than the known widget and
     * notification origins. onPause calls safeCancel on it so that its result is ignored.
     */
    private VersionTask versionTask=null;
    /**
     * Set in onCreateOptionsMenu. onActivityResult changes its icon when location settings return,
     * which relies on the menu having been created first.
     */
    private MenuItem miGPS;
    /**
     * Shared by setActivarPerfilEmpresa, which creates and shows it, and the MAIN_VERSION handler
     * case, which dismisses it.
     */
    private ProgressDialog myProgressDialog;
    /**
     * Assigned in inicializarGraficos once MainFragment has built its view. It shows the
     * approximate street address, and stays null until then.
     */
    private TextView tvDomicilio;
    private boolean buscandoDomicilio = false;
    private boolean primeraUbicacion = true;
    private AddressTask addressTask;
    /**
     * The municipality used to decide whether chat and panic are in the service area. AddressTask
     * writes it, openChat and openPanico overwrite it with the subtitle text, and
     * ConsultarDisponibilidad falls back to the stored city when it is empty.
     */
    private String ciudad = "";
    private String domicilio = "";
    private int longClickDuration = 5000;
    private int toogleBG = 0;
    private long then;
    private View gpsView;
    /**
     * Static reference to the running activity, set at the start of onCreate. MainFragment calls
     * inicializarGraficos through it, because a static fragment class has no implicit outer
     * instance.
     */
    private static Main mMain;

    /**
     * Set to true when the location permission request comes back without the fine permission. It
     * stops enableMyLocation from asking again, and it makes onResume retry the location layer.
     */
    private boolean permissionDenied=false;
    /** Request code for location permission request. */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 16542;
    /**
     * Created at the end of onCreate. enableMyLocation asks it for the last known fix once the map
     * exists.
     */
    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Null until onMapReady, and enableMyLocation skips all map work while it is null.
     */
    private GoogleMap mMap;
    private Marker mMarker;
    private Location currentLocation;
    /**
     * Handed to the drawer fragment in inicializarDrawer. msg.what selects the drawer option, and
     * for the two toggles arg1 carries the switch state. Options that open another screen go
     * through closeDrawerWithAction. Toggles, the demo dialog, logout and the policy act at once
     * while the drawer is still open.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // arg1 carries the version reported by the service. When it is equal to or lower
                // than Util.BUILD, the GPS notice check runs. For example, a reported 40 with a
                // BUILD of 41 runs the check, while a reported 42 does nothing here.
                case Util.MAIN_VERSION:
                    if(validandoVersion && myProgressDialog !=null && myProgressDialog.isShowing()){
                        validandoVersion=false;
                        myProgressDialog.dismiss();
                        int versionObtenida = msg.arg1;
                        if (versionObtenida <= Util.BUILD) {
                            verificarGPSPanico();
                        }
                    }
                    break;

                case Util.MAIN_NAVDRAW_PERFIL:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_MEDICO: //perfil medico
                    closeDrawerWithAction(msg.what);
                    return;

                // arg1 is the new switch state, 0 or not 0, which is saved as a parameter and
                // starts or stops the foreground service.
                case Util.MAIN_NAVDRAW_ACTIVAR_089: //Activar Aviso Extorsion Telefonica
                    setActivarAvisoExtorsion(msg.arg1);
                    return;

                // arg1 equal to 1 looks the phone up in the company service. Any other value turns
                // the company profile off at once.
                case Util.MAIN_NAVDRAW_ACTIVAR_EMPRESA: //Activar Perfil de Empresas
                    setActivarPerfilEmpresa(msg.arg1);
                    return;

                case Util.MAIN_NAVDRAW_PERFIL_EMPRESA:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_ESTADISTICAS:
                    closeDrawerWithAction(msg.what);
                    return;

                // Opens the number-capture dialog straight away, with no drawer close and no
                // delay.
                case Util.MAIN_NAVDRAW_DEMO:
                    agregarNumeroExtorsion();
                    return;

                case Util.MAIN_NAVDRAW_MAPA:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_DENUNCIA:
                case Util.MAIN_NAVDRAW_ESCOLTA:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_AMBER:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_GUIA:
                    closeDrawerWithAction(msg.what);
                    return;

                case Util.MAIN_NAVDRAW_AYUDA:
                    closeDrawerWithAction(msg.what);
                    return;

                // Only shows a confirmation dialog. The actual logout happens in its positive
                // button.
                case Util.MAIN_NAVDRAW_LOGOUT:
                    cerrarSesion();
                    break;

                case Util.MAIN_NAVDRAW_POLITICA:
                    mostrarPolitica();
                    break;

                case Util.MAIN_NAVDRAW_TUTORIAL:
                    closeDrawerWithAction(msg.what);
                    return;

            }
        }
    };

    /**
     * Lets enableMyLocation move the camera on the first fix only. Later fixes update the stored
     * location and the subtitle, but leave the user's view of the map alone.
     */
    boolean updatedCameraFirstTime = false;

    //region Navigation Drawer Options
    private void closeDrawerWithAction(final int option)
    {
        // The drawer close starts first, and the target screen opens 250 ms later from the
        // drawer's own message queue. An option value not listed in the switch closes the drawer
        // and opens nothing.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        mDrawerLayout.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                switch (option)
                {
                    case Util.MAIN_NAVDRAW_PERFIL:
                        openPerfil();
                        break;
                    case Util.MAIN_NAVDRAW_MEDICO:
                        openPerfilMedico();
                        break;
                    case Util.MAIN_NAVDRAW_PERFIL_EMPRESA:
                        openPerfilEmpresa();
                        break;
                    case Util.MAIN_NAVDRAW_ESTADISTICAS:
                        openEstadisticas089();
                        break;
                    case Util.MAIN_NAVDRAW_MAPA:
                        openMapaRiesgo();
                        break;
                    case Util.MAIN_NAVDRAW_DENUNCIA:
                    case Util.MAIN_NAVDRAW_ESCOLTA:
                        // Both choices share one screen. The option value itself goes in as the
                        // FROM extra, so the screen can tell them apart.
                        openDenuncia(option);
                        break;
                    case Util.MAIN_NAVDRAW_AMBER:
                        // From the drawer, the alert page is opened with "0" as the missing-person
                        // id. A notification launch passes the real id instead.
                        openAlertaAmber("0");
                        break;
                    case Util.MAIN_NAVDRAW_GUIA:
                        openGuia();
                        break;
                    case Util.MAIN_NAVDRAW_AYUDA:
                        openAyuda();
                        break;
                    case Util.MAIN_NAVDRAW_TUTORIAL:
                        openTutorial();
                        break;
                }
            }
        }, 250);
    }
    //endregion

    @Override
    public void onBackPressed()
    {
        // Leaving by back returns RESULT_CLOSE_ALL and clears LOGOUT_MAIN. Every logout path here
        // returns RESULT_LOGOUT and sets LOGOUT_MAIN to true, so the caller can tell the two
        // apart.
        setResult(Util.RESULT_CLOSE_ALL);
        Util.LOGOUT_MAIN = false;
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        miGPS = menu.findItem(R.id.action_gps);
        // The icon shows the GPS provider state at the time the menu is built. onActivityResult
        // refreshes it when the settings screen returns with MAIN_ENABLE_GPS.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE );

        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            menu.findItem(R.id.action_gps).setIcon(R.drawable.icon_gps_off);
        }
        else
        {
            menu.findItem(R.id.action_gps).setIcon(R.drawable.icon_gps_on);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first chance at every item, so the home button is handled by
        // the toggle's own click listener.
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        if(item.getItemId()==R.id.action_gps){
            // Opens location settings for a result, so the icon can be updated on return.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),Util.MAIN_ENABLE_GPS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must be set before inicializarDrawer commits MainFragment, because that fragment's
        // onCreateView reaches the activity through this field.
        mMain = this;
        String telefonoProperties = Util.getTelefono(this);
        // Defaults used when Usuarios has no row. In that case telefono stays "", so the check
        // below passes only when the stored phone is also "". The second check then compares ""
        // with "" and the length check logs out, so an empty table always ends in logout.
        String nombre = "login";
        String aPaterno = "express";
        String telefono = "";

        // Only the first row is read. Its _id becomes the connected user, and the displayed name
        // joins nombre and aPaterno with a space, for example "X" and "Y" give "X Y".
        Cursor cursor = AlertaService.getInstance().conexionDBSelect("SELECT _id, nombre, aPaterno, telefono FROM Usuarios");

        if(cursor.moveToNext())
        {
            Util.setUsuarioConectado(this, cursor.getInt(0));
            aPaterno = cursor.getString(2);
            nombre = cursor.getString(1) + " " + aPaterno;
            telefono = cursor.getString(3);
        }
        cursor.close();

        // A stored phone that differs from the row's phone, or a null aPaterno, clears the
        // preferences and the database and finishes with RESULT_LOGOUT. The return keeps the rest
        // of the setup from running on a finishing activity.
        if (!telefonoProperties.equals(telefono) || aPaterno == null)
        {
            Util.setIdEmpresa(this, 0);
            Util.setTelefono(this, "");
            Util.setNombre(this, "");
            AlertaService.getInstance().conexionDBCleanDB();

            setResult(Util.RESULT_LOGOUT);
            Util.LOGOUT_MAIN = true;
            finish();
            return;
        }

        // Order matters. inicializarDrawer sets up the support action bar and the fragment,
        // inicializarSaludo writes the title on that bar, and verificarTelefono replaces the
        // placeholder phone "NO DEFINIDO" from the database before the phone is read again below.
        inicializarDrawer();
        inicializarSaludo(nombre);
        verificarTelefono();

        String telefonoActual = Util.getTelefono(this);
        // The user id is an int from preferences, concatenated into the query.
        String selectQuery="SELECT telefono FROM USUARIOS WHERE _id = "+Util.getUsuarioConectado(this);
        Cursor cursorTelefono = AlertaService.getInstance().conexionDBSelect(selectQuery);
        // A missing row yields "", which fails the comparison below unless the stored phone is
        // also "".
        telefono = cursorTelefono.moveToNext() ? cursorTelefono.getString(cursorTelefono.getColumnIndex("telefono")) : "";
        cursorTelefono.close();
        // This second identity check uses the row for the stored user id. Like the first, it
        // returns after finish(), so the setup below (tokens, extras, drawer opening, location)
        // does not run on this instance.
        if(!telefonoActual.equals(telefono))
        {
            AlertaService.getInstance().conexionDBCleanDB();
            Util.setUsuarioConectado(this, 0);
            Util.setIdEmpresa(this, 0);
            Util.setTelefono(this, "");
            Util.setNombre(this, "");
            setResult(Util.RESULT_LOGOUT);
            Util.LOGOUT_MAIN = true;
            finish();
            return;
        }
        else
        {
            // A stored phone shorter than 10 characters also logs out. For example, "" or a
            // 7-digit number both clear the session.
            if(telefonoActual.length()<10){
                AlertaService.getInstance().conexionDBCleanDB();
                Util.setUsuarioConectado(this, 0);
                Util.setIdEmpresa(this, 0);
                Util.setTelefono(this, "");
                Util.setNombre(this, "");
                setResult(Util.RESULT_LOGOUT);
                Util.LOGOUT_MAIN = true;
                finish();
                return;
            }
        }

        try
        {
            // The company id comes from the local company profile. If reading it throws
            // SQLiteException, the profile storage is repaired and the id is reset to 0.
            Util.setIdEmpresa(this, AlertaService.getInstance().conexionDBGetPerfilEmpresa().getIdEmpresa());
        }
        catch (SQLiteException e)
        {
            AlertaService.getInstance().conexionDBFixPerfilEmpresa();
            Util.setIdEmpresa(this, 0);
        }

        // The token is sent to the web service on a new thread, because that call must not run on
        // the UI thread. It is sent only when both the stored phone and the token are not blank
        // after trimming.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if(token!=null && token.length()>0 )
            {
                new Thread(() -> {
                    if(Util.getTelefono(Main.this).trim().length() > 0 && token.trim().length() > 0)
                    {
                        WSGeneral.actualizarFirebaseToken(Util.getTelefono(Main.this), token);
                    }
                }).start();

            }
        });

        // The switch runs only when the launch carries a FROM extra. With no extras, or with no
        // FROM value, the exception is caught and none of the branches, the version check
        // included, runs.
        try{
            final String from = getIntent().getExtras().getString("FROM");

            // A notification launch opens the missing-person page for the id it carries.
            if(from.equals("notificacion")){
                openAlertaAmber(getIntent().getExtras().getString("ID_PERSONA_EXTRAVIADA"));
            }
            else if(from.equals("widget_llamada"))
            {
                iniciarLlamada();
            }
            else if(from.equals("widget_chat"))
            {
                chatButtonClick(false);
            }
            else if(from.equals("widget_panico"))
            {
                openPanico();
            }
            else
            {
                // Any other FROM value starts the version check. Its result either shows the
                // update dialog or moves on to the GPS notice.
                versionTask = new VersionTask();
                versionTask.execute();
            }
        }catch(Exception e){
            // Sin extras de origen
        }

        // showDrawer takes precedence and clears both flags, while showDrawerRC alone clears only
        // itself. Either way the drawer opens once, 1000 ms after creation.
        if(Util.showDrawer(this))
        {
            mDrawerLayout.postDelayed(new Runnable() {
                @Override public void run() { mDrawerLayout.openDrawer(GravityCompat.START); }
            }, 1000);

            Util.setShowDrawer(this, false);
            Util.setShowDrawerRC(this, false);
        }
        else if(Util.showDrawerRC(this))
        {
            mDrawerLayout.postDelayed(new Runnable() {
                @Override public void run() { mDrawerLayout.openDrawer(GravityCompat.START); }
            }, 1000);

            Util.setShowDrawerRC(this, false);
        }

        // Every user is subscribed to the general topic, and debug builds also get the debug
        // topic. The completion results are read and ignored.
        FirebaseMessaging.getInstance().subscribeToTopic("911MovilBC")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
        if (Util.isDebugEnabled())
        {
            FirebaseMessaging.getInstance().subscribeToTopic("911MovilBCDebug")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            task.isSuccessful();
                        }
                    });
        }

        // The policy dialog appears on every creation while the stored flag is "1".
        if(Util.getMostrarPolitica(this).equals("1")){
            mostrarPolitica();
        }

        // Construct a FusedLocationProviderClient.
        fusedLocationProviderClient= LocationServices.getFusedLocationProviderClient(this);
        enableMyLocation();
    }


    /**
     * The checkbox starts unchecked while the stored flag is "1". The button saves "0" when the
     * box is checked, so the dialog stops appearing at startup, and "1" otherwise. Closing the
     * dialog any other way leaves the flag as it was.
     */
    public void mostrarPolitica()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.politicaTitle);
        View item = getLayoutInflater().inflate(R.layout.politica, null);
        final CheckBox cbpolitica=item.findViewById(R.id.cbPolitica);

        if(Util.getMostrarPolitica(this).equals("1")){
            cbpolitica.setChecked(false);
        }
        else {
            cbpolitica.setChecked(true);
        }



        builder.setView(item);

        builder.setNeutralButton(R.string.alertaSi, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cbpolitica.isChecked()){
                    Util.setMostrarPolitica(Main.this, "0");
                }
                else
                {
                    Util.setMostrarPolitica(Main.this, "1");
                }

            }
        });

        builder.create().show();
    }

    /**
     * Sets up the toolbar as the action bar, puts MainFragment in the content frame, and connects
     * the drawer fragment to mHandler.
     */
    private void inicializarDrawer()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);

        MainFragment mainFragment = new MainFragment();
        // Replacing the frame creates MainFragment, whose view creation calls inicializarGraficos
        // through mMain.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame_main, mainFragment).commit();

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.codigo_aceptar, R.string.codigo_actualizar);
        // With the standard indicator off, the custom icon and the click listener below decide
        // whether the drawer opens or closes.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_big);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mDrawerLayout.isDrawerVisible(GravityCompat.START))
                {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
                else
                {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mNavigationDrawer = (NavigationDrawerFragmentMain) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_main);
        // Without this handler, the drawer's item messages would have no receiver in this
        // activity.
        mNavigationDrawer.setHandler(mHandler);
    }

    private void validaExisteEmpresa()
    {
        new Thread("Thread_Main_validaExisteEmpresa")
        {
            @Override
            public void run()
            {
                // This only runs when a company id is stored. When the service no longer finds the
                // phone, the company row, parameter and id are cleared and the drawer entry is
                // hidden on the UI thread.
                if(Util.getIdEmpresa(Main.this) > 0)
                {
                    if(!WSGeneral.consultaCASP(Util.getTelefono(Main.this)).isExiste())
                    {
                        AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA.name(), "0");
                        AlertaService.getInstance().conexionDBDeleteEmpresa();
                        Util.setIdEmpresa(Main.this, 0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mNavigationDrawer.setPerfilEmpresaActivado(false);
                                mNavigationDrawer.disappearView(R.id.ll_navdraw_main_perfil_empresa);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    private void validaNumeroPermitidoRC()
    {
        // Debug builds are always permitted, without calling the service. The call runs off the UI
        // thread, and only the drawer view change is posted back to it.
        new Thread("Thread_Main_validaNumeroPermitidoRC")
        {
            @Override
            public void run()
            {
                final boolean esPermitido = Util.isDebugEnabled() ? true : WSGeneral.esNumeroPermitidoRC(Main.this);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(esPermitido)
                        {
                            Util.printDebugLog("Numero "+Util.getTelefono(Main.this)+" permitido");
                            mNavigationDrawer.appearView(R.id.ll_navdraw_main_reporte_ciudadano);
                        }
                        else
                        {
                            Util.printDebugLog("Numero "+Util.getTelefono(Main.this)+" NO permitido");
                            mNavigationDrawer.disappearView(R.id.ll_navdraw_main_reporte_ciudadano);
                        }
                    }
                });
            }
        }.start();


    }

    /**
     * Both checks run on every resume, each on its own thread, so the company entry and the
     * citizen-report entry follow the server state. After a denied permission, the location layer
     * is retried here too.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Util.printDebugLog("onResume ******************************");
        validaExisteEmpresa();
        validaNumeroPermitidoRC();
        if (permissionDenied) {
            showMissingPermissionError();
        }


    }

    @Override
    public void onPause()
    {
        // Stops the one-shot location client and cancels the version result, so neither acts on a
        // paused screen. An open dialog from showDialog or showUpdateDialog is dismissed as well.
        super.onPause();

        if(locationGP!=null) {
            locationGP.onStop();
        }
        locationGP = null;

        if(versionTask!=null){
            versionTask.safeCancel();
        }

        if(alertDialog !=null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    /**
     * Acts only while the stored phone is the placeholder "NO DEFINIDO". It then copies the phone
     * of the connected user's row, and if there is no row the placeholder stays.
     */
    private void verificarTelefono()
    {
        if(!Util.getTelefono(this).equals("NO DEFINIDO"))
        {
            return;
        }

        int id_usuario = Util.getUsuarioConectado(this);
        Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = " + id_usuario);
        if(c.moveToNext())
        {
            Util.setTelefono(this, c.getString(0));
        }
        c.close();
    }

    /**
     * Saves the composed name to preferences and shows it upper-cased as the toolbar title, with
     * an empty subtitle until a city is found.
     */
    private void inicializarSaludo(String nombre)
    {
        Util.setNombre(this, nombre);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(nombre.toUpperCase());
        getSupportActionBar().setSubtitle("");
    }

    private void setActivarPerfilEmpresa(final int activar)
    {
        // Activation needs a network check. The progress dialog is shown first, then the web
        // service runs on a worker thread, and the result is applied back on the UI thread.
        if (activar == 1)
        {
            myProgressDialog = new ProgressDialog(this);
            myProgressDialog.setMessage(getResources().getText(R.string.codigo_obteniendoInfo));
            myProgressDialog.setCancelable(true);
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(Main.this, R.drawable.progreso_animacion_cel));
            myProgressDialog.show();

            new Thread("Main_setActivarPerfilEmpresa")
            {
                @Override
                public void run()
                {
                    final Empresa empresa = WSGeneral.consultaCASP(Util.getTelefono(Main.this));

                    Main.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if(myProgressDialog.isShowing())
                            {
                                myProgressDialog.dismiss();
                            }

                            // Only when the service finds the phone is the company saved locally,
                            // the parameter stored, the id set, the drawer entry shown and the
                            // private-security topic subscribed.
                            if(empresa.isExiste())
                            {
                                AlertaService.getInstance().conexionDBSetPerfilEmpresa(empresa);
                                mNavigationDrawer.setPerfilEmpresaActivado(true);
                                AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA.name(), String.valueOf(activar));
                                Util.setIdEmpresa(Main.this, empresa.getIdEmpresa());
                                mNavigationDrawer.appearView(R.id.ll_navdraw_main_perfil_empresa);
                                FirebaseMessaging.getInstance().subscribeToTopic("SeguridadPrivada")
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                task.isSuccessful();
                                            }
                                        });
                            }
                            else
                            {
                                showDialog("Este número de teléfono no está registrado en ninguna Empresa de Seguridad Privada que se encuentre activa");
                            }
                        }
                    });

                }
            }.start();
        }
        else
        {
            // Any value other than 1 turns the profile off. That value is stored as the parameter,
            // the company row and id are cleared, the topic is dropped and the drawer entry is
            // hidden.
            mNavigationDrawer.setPerfilEmpresaActivado(false);
            AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA.name(), String.valueOf(activar));
            AlertaService.getInstance().conexionDBDeleteEmpresa();
            Util.setIdEmpresa(Main.this, 0);

            FirebaseMessaging.getInstance().unsubscribeFromTopic("SeguridadPrivada")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            task.isSuccessful();
                        }
                    });

            mNavigationDrawer.disappearView(R.id.ll_navdraw_main_perfil_empresa);
        }
    }

    /**
     * The value is stored as the parameter before the service changes. 0 stops the foreground
     * service and any other value starts it.
     */
    private void setActivarAvisoExtorsion(int value)
    {
        AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION.name(), String.valueOf(value));
        if(value == 0)
        {
            AlertaService.getInstance().stopForegroundService();
        }
        else
        {
            AlertaService.getInstance().startForegroundService();
        }
    }

    private void openAyuda()
    {
        Intent intent = new Intent(Main.this, VisualizadorWeb.class);
        // Large screens always get the Spanish help page. Other screens get the English page only
        // when the default locale's language is "en".
        if(isBigScreen())
        {
            intent.putExtra("URL", "http://www.portal.example/contenidos/movilAyuda.php");
        }
        else
        {
            if(Locale.getDefault().getLanguage().equals("en"))
            {
                intent.putExtra("URL", "http://www.portal.example/contenidos/movilayuda-ingles.php");
            }
            else
            {
                intent.putExtra("URL", "http://www.portal.example/contenidos/movilAyuda.php");
            }
        }



        startActivity(intent);
    }

    private void openAlertaAmber(String id_persona_extraviada)
    {
        Intent intent = new Intent(Main.this, VisualizadorWeb.class);
        // The id is appended as a query parameter, exactly as received.
        intent.putExtra("URL", "http://www.portal.example/intranet/AlertaMovil.php?id_persona_extraviada=" + id_persona_extraviada);
        startActivity(intent);
    }

    private void openGuia()
    {
        Intent intent = new Intent(Main.this, VisualizadorWeb.class);
        if(Locale.getDefault().getLanguage().equals("en"))
        {
            intent.putExtra("URL", "http://www.portal.example/contenidos/guiamovil_ingles.php");
        }
        else
        {
            intent.putExtra("URL", "http://www.portal.example/contenidos/guiamovil.php");
        }

        startActivity(intent);
    }

    private void openTutorial()
    {
        Intent intent = new Intent(Main.this, VisualizadorWeb.class);
        // Both language branches load the same address.
        if(Locale.getDefault().getLanguage().equals("en"))
        {
            intent.putExtra("URL", "https://www.portal.example/moviltutorial/");
        }
        else
        {
            intent.putExtra("URL", "https://www.portal.example/moviltutorial/");
        }

        startActivity(intent);
    }

    private void openPerfil()
    {
        Intent intent = new Intent(this, PerfilUsuario.class);
        // The FROM extra tells the profile screen that it is editing an existing user.
        intent.putExtra("FROM", "EDITAR");
        startActivity(intent);
    }

    private void openPerfilMedico()
    {
        Intent intentPerfilAlerta=new Intent(this, PerfilAlerta066.class);
        startActivity(intentPerfilAlerta);
    }
    private void openPerfilEmpresa()
    {
        startActivity(new Intent(this, PerfilEmpresa.class));
    }

    private void openEstadisticas089()
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.portal.example/contenidos/engano.php")));
    }

    private void agregarNumeroExtorsion()
    {
        // Whatever text is entered is stored with id 0 and a fixed category label. The input is
        // not checked before it is added.
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("911MóvilBC");
        alert.setMessage("Capture el número");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Agregar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String numero = input.getText().toString();
                AlertaService.getInstance().conexionDBAgregarNumeroExtorsion(new NumeroExtorsion(0, numero, "ENGAÑO TELEFONICO"));
            }
        });

        alert.setNegativeButton("Cancelar", null);

        alert.show();
    }

    private void openMapaRiesgo()
    {
        startActivity(new Intent(Main.this, Mapa.class));
    }

    private void openDenuncia(int option)
    {
        // Only the escort option depends on the city. It needs the stored city, upper-cased, to
        // contain the name in the check, for example a stored "tijuana" passes. The report option
        // always opens.
        if(!Util.getCiudadActual(this).toUpperCase().contains("TIJUANA") && option == Util.MAIN_NAVDRAW_ESCOLTA)
        {
            showDialog("Por el momento este servicio solo está disponible en la ciudad de Tijuana, si se encuentra en Tijuana por favor espere a que se actualize el municipio y vuelvalo a intentar");
            return;
        }

        Intent intent = new Intent(Main.this, DenunciaCiudadana.class);
        intent.putExtra("FROM", option);
        startActivity(intent);
    }


    private void solicitarUbicacion()
    {
        // Any earlier client is stopped before a new one starts, so at most one connection from
        // this path is alive.
        if(locationGP!=null){
            locationGP.onStop();
            locationGP = null;
        }

        locationGP = new MainLocation();
        locationGP.onStart();
        buscandoCiudad = true;
        // After 60 s, if no city has arrived yet, the subtitle is blanked on the thread that
        // created mHandlerTask, which is the thread that called this method.
        new Timer().schedule(new TimerTask()
        {
            Handler mHandlerTask = new Handler();

            @Override
            public void run()
            {
                mHandlerTask.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(buscandoCiudad)
                        {
                            getSupportActionBar().setSubtitle("");
                        }
                    }
                });
            }
        }, 60000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A chat that returns RESULT_CLOSE_ALL closes this screen as well, passing the same result
        // up.
        if(requestCode == Util.ACTIVITY_CHAT)
        {
            if(resultCode == Util.RESULT_CLOSE_ALL)
            {
                setResult(Util.RESULT_CLOSE_ALL);
                finish();
            }
        }
        else if(requestCode == 16)
        {
            llamadaEmergencias();
        }
        else if(requestCode == Util.MAIN_ENABLE_GPS) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                miGPS.setIcon(R.drawable.icon_gps_off);

            } else {
                miGPS.setIcon(R.drawable.icon_gps_on);

            }
        }
    }

    private void llamadaEmergencias()
    {
        // Location tracking for the call is started before the dialer, so the service is
        // collecting a position while the call is placed.
        AlertaService.getInstance().iniciarLocalizacionLlamada();
        llamarEmergencias();
    }

    private void obtenerCiudadSaludo(final DatosLocalizacion dl)
    {
        Util.printDebugLog("Obteniendo ciudad saludo ...");
        // The subtitle is cleared at once, and the lookup runs on a new thread, because the web
        // service call must not run on the UI thread.
        getSupportActionBar().setSubtitle("");
        new Thread("Main_obtenerCiudadSaludo")
        {
            @Override
            public void run()
            {
                final UbicacionResponse ubicacionResponse = WSGeneral.getUbicacionSVC(dl.getLatitud(), dl.getLongitud());
                final String ciudad=ubicacionResponse.getMunicipio();
                // With street "S", neighbourhood "N", municipality "M" and state "E" this gives "S
                // - N, M, E". An empty street gives just "M, E".
                final String domicilio= (ubicacionResponse.getVialidades().length()>0?ubicacionResponse.getVialidades()+" - "+ubicacionResponse.getColonia()+", ":"") +
                        ubicacionResponse.getMunicipio()+", "+ubicacionResponse.getEstado();
                // Marks the lookup as finished, which keeps the 60-second timer from
                // solicitarUbicacion from blanking the subtitle.
                buscandoCiudad = false;


                // The local ciudad hides the field of the same name, so only the subtitle, the
                // address text and the stored city are updated here. Those are what openDenuncia,
                // openChat and ConsultarDisponibilidad read later.
                if(ciudad.length()>0){
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setSubtitle(ciudad);
                            tvDomicilio.setText(domicilio);
                            Util.setCiudadActual(Main.this, ciudad);
                        }
                    });

                }

                else {
                    Main.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setSubtitle("");
                            Util.printDebugLog("No se obtuvo ciudad");
                        }
                    });
                }
            }
        }.start();
    }

    private void iniciarLlamada()
    {
        // The worker thread only posts verificarGPSLlamada back to the UI thread.
        new Thread("Main_iniciarLlamada")
        {
            @Override
            public void run()
            {
                Main.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        verificarGPSLlamada();
                    }
                });
            }
        }.start();
    }

    private void verificarGPSLlamada()
    {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE );
        // With GPS off, a dialog that cannot be cancelled offers the settings. Accept opens them
        // with request code 16, and the call goes out in onActivityResult. No calls at once. With
        // GPS on, the call goes out directly, so every path places the call.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    new AlertDialog.Builder(Main.this)
                            .setCancelable(false)
                            .setMessage(getResources().getText(R.string.codigo_chatGps))
                            .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent gpsOptionsIntent = new Intent(  android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(gpsOptionsIntent, 16);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    llamadaEmergencias();
                                }
                            })
                            .show();
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    llamadaEmergencias();
                }
            });
        }
    }

    private void verificarGPSPanico()
    {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // A stored parameter of "1" sets the static flag, which then suppresses the notice for
            // the rest of the process. Nothing here sets the flag back to false except the
            // dialog's checkbox.
            if(AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.OCULTAR_AVISO_GPS, "0").equals("1"))
            {
                Util.OCULTAR_AVISO_GPS = true;
            }

            if(!Util.OCULTAR_AVISO_GPS)
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The inflated view is kept in gpsView, so both buttons can read its
                        // checkbox.
                        gpsView = Main.this.getLayoutInflater().inflate(R.layout.dialog_gps_panico, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                        builder.setCancelable(false);
                        builder.setView(gpsView);
                        builder.setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Both buttons store the checkbox state, so ticking it hides the
                                // notice on later starts. Only Accept also opens location
                                // settings.
                                CheckBox cbMostrarGpsOculto = ((CheckBox) gpsView.findViewById(R.id.cbx_mostrarGps));
                                Util.OCULTAR_AVISO_GPS = cbMostrarGpsOculto.isChecked();
                                AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.OCULTAR_AVISO_GPS.name(), Util.OCULTAR_AVISO_GPS ? "1" : "0");

                                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(gpsOptionsIntent, Util.MAIN_ENABLE_GPS);

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        CheckBox cbMostrarGpsOculto = ((CheckBox) gpsView.findViewById(R.id.cbx_mostrarGps));
                                        Util.OCULTAR_AVISO_GPS = cbMostrarGpsOculto.isChecked();
                                        AlertaService.getInstance().conexionDBSetParametro(Util.Parametro.OCULTAR_AVISO_GPS.name(), Util.OCULTAR_AVISO_GPS ? "1" : "0");
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    private void llamarEmergencias()  {
        Intent callIntent;
        // ACTION_CALL dials without asking the user and needs the CALL_PHONE permission. Without
        // it, ACTION_DIAL opens the dialer with the number, since ACTION_CALL would throw.
        callIntent = new Intent(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + "911"));
        startActivity(callIntent);
    }


    private void showDialog(final String mensaje)
    {
        // Posting to the UI thread lets workers such as setActivarPerfilEmpresa call this method.
        // The button has an empty listener, so pressing it only closes the dialog.
        runOnUiThread(new Runnable() {
            public void run() {

                alertDialog = new AlertDialog.Builder(Main.this).create();
                alertDialog.setMessage(mensaje);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });
    }

    private void showUpdateDialog()
    {
        alertDialog = new AlertDialog.Builder(Main.this).create();
        alertDialog.setMessage("Hay una nueva versión de la aplicación disponible, recomendamos ampliamente actualizar para garantizarle un mejor servicio");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_actualizar), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Uses the store app link when the store app is installed, and the store web page
                // otherwise. Both are built from this package name.
                Intent intent = Util.isGooglePlayInstalled(Main.this) ?
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + getPackageName())) : new Intent(
                        Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id="
                                + getPackageName()));

                startActivity(intent);
            }
        });

        // The dialog cannot be cancelled, so the user leaves it only through the update button.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Static fragment that builds the compact layout. It depends on mMain having been set in
     * onCreate, since it has no outer instance of its own.
     */
    public static class MainFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activity_main_compact, container, false);
            mMain.inicializarGraficos(v, this);
            return v;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }
    }

    /**
     * True when either dimension is over 1023 pixels. For example, 720×1280 is true because 1280 >
     * 1023, while 600×1000 is false.
     */
    public boolean isBigScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return ((width > 1023) || (height > 1023));
    }

    private void openChat()
    {
        Intent chat = new Intent(Main.this, Chat.class);
        // Reads the municipality from the subtitle. That subtitle is "" until a lookup has
        // succeeded, and in that case the chat gets an empty city.
        ciudad = getSupportActionBar().getSubtitle().toString();
        chat.putExtra("ciudad", validarMunicipio(ciudad));
        startActivityForResult(chat, Util.ACTIVITY_CHAT);
    }

    private void openPanico()
    {
        Intent boton = new Intent(Main.this, BotonPanico.class);
        ciudad = getSupportActionBar().getSubtitle().toString();
        boton.putExtra("ciudad", validarMunicipio(ciudad));
        startActivity(boton);
    }

    private void openPanicoMujer()
    {
        Intent boton = new Intent(Main.this, BotonPanico.class);
        // Unlike openPanico, this uses the ciudad field as it stands, without reading the subtitle
        // again.
        boton.putExtra("ciudad", validarMunicipio(ciudad));
        boton.putExtra("botonMujer", true);
        startActivity(boton);
    }


    private String validarMunicipio(String municipio)
    {
        // Null becomes "" and the text is upper-cased. Anything containing "PLAYAS" becomes
        // "ROSARITO", and every other value comes back upper-cased, for example "Tecate" gives
        // "TECATE". The result is empty only for null or "" input, which callers treat as out of
        // the service area.
        municipio = municipio == null ? "" : municipio;
        municipio = municipio.toUpperCase();

        if(municipio.equals("PLAYAS DE ROSARITO") || municipio.contains("PLAYAS"))
        {
            return "ROSARITO";
        }

        if(municipio.equals("MEXICALI") || municipio.equals("ENSENADA") || municipio.equals("TIJUANA") || municipio.equals("TECATE") ||
            municipio.equals("ROSARITO") || municipio.equals("SAN QUINTÍN") || municipio.equals("SAN QUINTIN") || municipio.equals("SAN FELIPE"))
        {
            return municipio;
        }

        return municipio;
    }

    private void inicializarGraficos(View v, Fragment f)
    {
        // OBTENER MAPA
        SupportMapFragment fm = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, and from there enableMyLocation can do the
        // map work.
        fm.getMapAsync(Main.this);

        tvDomicilio = (TextView) v.findViewById(R.id.tv_main_compact_domicilio);

        // BTN LLAMADA
        Button btnLlamada = (Button) v.findViewById(R.id.btn_main_llamada);
        btnLlamada.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                iniciarLlamada();
            }
        });

        // BTN CHAT
        Button btnChat = (Button) v.findViewById(R.id.btn_main_chat);
        btnChat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                chatButtonClick(true);
            }
        });

        // BTN PANICO
        Button btnPanico = (Button) v.findViewById(R.id.btn_main_panico);
        btnPanico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both panic buttons, and the violet icon below, first ask the service about
                // availability. The panic screen opens only from
                // ConsultarDisponibilidad.onPostExecute.
                new ConsultarDisponibilidad(Util.DISPONIBILIDAD_PANICO).execute();
            }
        });


        // BTN PANICO MUJER
        Button btnPanicoMujer = (Button) v.findViewById(R.id.btn_main_panico_mujer);

        btnPanicoMujer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConsultarDisponibilidad(Util.DISPONIBILIDAD_PANICO_MUJERES).execute();
            }
        });

        ImageView ivIconViolet = (ImageView) v.findViewById(R.id.iv_icon_violeta);

        ivIconViolet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConsultarDisponibilidad(Util.DISPONIBILIDAD_PANICO_MUJERES).execute();
            }
        });
    }

    private void chatButtonClick(boolean fromButton)
    {
        // The fromButton argument is ignored, so widget launches and button presses run the same
        // availability check.
        new ConsultarDisponibilidad(Util.DISPONIBILIDAD_CHAT).execute();

    }

    private void cerrarSesion() {
        // Confirming clears the database, drops the private-security and general topics, resets
        // every stored identity preference and finishes with RESULT_LOGOUT. The debug topic
        // subscription is left in place.
        new AlertDialog.Builder(Main.this)
                .setTitle("911MóvilBC")
                .setMessage(getResources().getText(R.string.codigo_salirApp))
                .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertaService.getInstance().conexionDBCleanDB();

                        FirebaseMessaging.getInstance().unsubscribeFromTopic("SeguridadPrivada")
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        task.isSuccessful();
                                    }
                                });
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("911MovilBC")
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        task.isSuccessful();
                                    }
                                });

                        Util.setUsuarioConectado(Main.this, 0);
                        Util.setIdEmpresa(Main.this, 0);
                        Util.setTelefono(Main.this, "");
                        Util.setNombre(Main.this, "");
                        setResult(Util.RESULT_LOGOUT);
                        Util.LOGOUT_MAIN = true;
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * One-shot location client. It connects, asks for fast updates once connected, and disconnects
     * on the first fix, which it stores and then looks up.
     */
    class MainLocation implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
    {
        private LocationRequest mLocationRequest;
        private GoogleApiClient mGoogleApiClient;

        public MainLocation()
        {
            mLocationRequest = LocationRequest.create();
            // Interval 0 asks for updates as fast as the provider gives them. Only the first one
            // is used anyway.
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            mLocationRequest.setInterval(0);
            mLocationRequest.setFastestInterval(0);

            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }

        public void onStart()
        {
            mGoogleApiClient.connect();
        }

        public void onStop()
        {
            // Updates are removed only while connected, because removing them needs a connected
            // client. disconnect runs in either case.
            if (mGoogleApiClient.isConnected())
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }

            mGoogleApiClient.disconnect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        }

        @Override
        public void onConnected(Bundle connectionHint)
        {
            // Without the fine permission, it asks again with request code 0.
            // onRequestPermissionsResult handles only LOCATION_PERMISSION_REQUEST_CODE, so
            // granting from this prompt does not restart updates here.
            if(ContextCompat.checkSelfPermission(Main.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(Main.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0 /* requestCode */);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(new Date(location.getTime()));

            Util.printDebugLog("MAIN nueva ubicacion " + location.getProvider().toUpperCase() + ": " + calendar.getTime()
                    + " presicion: " + location.getAccuracy() + "(" + location.getLatitude() + ", " + location.getLongitude() + ")");
            // Stopping first makes this client one-shot. Later fixes do not reach this listener.
            onStop();

            // The stored time is the moment of receipt from new Date(), not the fix time shown in
            // the log above.
            DatosLocalizacion dl = new DatosLocalizacion(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), new Date());

            String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE_FORMAT);
            String fechahora = sdf.format(dl.getFechahora());

            // The table is created if needed before each insert, so a fresh database can accept
            // the row.
            AlertaService.getInstance().conexionDBCrearTablaUbicacionesSiNoExiste();
            AlertaService.getInstance().conexionDBAgregarUbicacion(dl.getLatitud(), dl.getLongitud(), dl.getProvider(), fechahora);

            obtenerCiudadSaludo(dl);
        }
    }

    /**
     * Builds the address string off the UI thread with the same format as obtenerCiudadSaludo. The
     * result is shown in tvDomicilio, and the municipality is kept in the ciudad field.
     */
    class AddressTask extends AsyncTask<Void, Void, String>
    {
        double latitud, longitud;
        UbicacionResponse ubicacionResponse;
        public AddressTask(double latitud, double longitud)
        {
            this.latitud = latitud;
            this.longitud = longitud;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the lookup, so tvDomicilio must already exist.
            tvDomicilio.setText("Obteniendo domicilio aproximado...");
        }

        @Override
        protected String doInBackground(Void... params)
        {
            ubicacionResponse = WSGeneral.getUbicacionSVC(latitud, longitud);
            return (ubicacionResponse.getVialidades().length() > 0 ? ubicacionResponse.getVialidades() + " - " + ubicacionResponse.getColonia() + ", " : "") +
                    ubicacionResponse.getMunicipio() + ", " +
                    ubicacionResponse.getEstado();
        }

        @Override
        protected void onPostExecute(String strDomicilio)
        {
            // A municipality of length 0 leaves ciudad as "", which validarMunicipio later treats
            // as out of area.
            if(ubicacionResponse != null)
            {
                ciudad = ubicacionResponse.getMunicipio().length() > 0 ? ubicacionResponse.getMunicipio() : "";
            }


            if(strDomicilio.trim().length() > 0)
            {
                tvDomicilio.setText(strDomicilio);
            }
            else
            {
                primeraUbicacion = true;
            }

            // Cleared after either outcome, so a later lookup can start.
            buscandoDomicilio = false;
        }


        /**
         * Returns "" when the geocoder finds nothing or throws IOException. On success it also
         * sets the domicilio and ciudad fields from the first result.
         */
        private String getAddressFromLocation(double latitude, double longitude)
        {
            String lote = "";
            try {
                Geocoder geocoder = new Geocoder(Main.this, Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if(addresses.size() > 0)
                {
                    lote = addresses.get(0).getThoroughfare() + " #" + addresses.get(0).getSubThoroughfare() + ", " +
                            addresses.get(0).getSubLocality() + ", " +
                            addresses.get(0).getLocality();

                    domicilio=lote;
                    ciudad=addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return lote;
        }
    }

    /**
     * Asks the web service whether chat, mixed panic or women's panic is available, with a
     * progress dialog. Then it either opens the channel, refuses with an out-of-area message, or
     * shows a not-available message.
     */
    class ConsultarDisponibilidad extends AsyncTask<Void, Void, String>
    {
        ProgressDialog dialog;
        boolean disponibilidad =false;
        int consulta;
        String soapAction;
        String method;
        String tag;
        String title;
        String message;

        public ConsultarDisponibilidad( int consulta)
        {
            this.consulta = consulta;
            // Each type gets its own SOAP action, method and result tag. Only chat also gets a
            // title and confirmation text here. For the panic types those stay null unless the
            // channel turns out to be unavailable.
            switch (consulta)
            {
                case Util.DISPONIBILIDAD_CHAT:
                    soapAction = "http://tempuri.org/chatDisponible";
                    method = "chatDisponible";
                    title = "911MóvilBC";
                    message = getResources().getText(R.string.codigo_deseaChat).toString();
                    tag = "chatDisponibleResult";
                    break;
                case Util.DISPONIBILIDAD_PANICO://panico mixto
                    soapAction = "http://tempuri.org/panicoDisponible";
                    method = "panicoDisponible";
                    tag = "panicoDisponibleResult";
                    break;
                case Util.DISPONIBILIDAD_PANICO_MUJERES:
                    soapAction="http://tempuri.org/panicoMujeresDisponible";
                    method="panicoMujeresDisponible";
                    tag="panicoMujeresDisponibleResult";
                    break;

            }
        }

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(Main.this);
            dialog.setMessage("Verificando...");
            dialog.show();
        }
        @Override
        protected String doInBackground(Void... params)
        {
            // The web call runs here, off the UI thread. On failure the title and message are
            // replaced with the not-available texts for the channel type.
            disponibilidad = WSGeneral.consultarDisponibilidad(soapAction, method, tag);


            if(!disponibilidad)
            {
                switch (consulta)
                {
                    case Util.DISPONIBILIDAD_CHAT:
                        title = getResources().getText(R.string.chat_no_disponible_title).toString();
                        message = getResources().getText(R.string.chat_no_disponible).toString();
                        break;
                    case Util.DISPONIBILIDAD_PANICO:
                    case Util.DISPONIBILIDAD_PANICO_MUJERES:
                        title = getResources().getText(R.string.panico_no_disponible_title).toString();
                        message = getResources().getText(R.string.panico_no_disponible).toString();

                        break;
                }
            }


            return "";
        }
        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so the dialogs below can be shown directly.
            dialog.dismiss();

            // When the ciudad field is still empty, the city stored by the last successful lookup
            // is used instead.
            if(ciudad=="" && Util.getCiudadActual(Main.this)!=null && Util.getCiudadActual(Main.this).length()>0 ){
                ciudad=Util.getCiudadActual(Main.this);
            }

            if(disponibilidad){
                switch (consulta){
                    case Util.DISPONIBILIDAD_CHAT:
                        // Available chat still needs a non-empty municipality. With one, the user
                        // confirms before openChat. Without one, an out-of-area dialog is shown.
                        if(validarMunicipio(ciudad).length() > 0)
                        {
                            new android.app.AlertDialog.Builder(Main.this)
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            openChat();
                                        }
                                    })
                                    .setNegativeButton("No", null)
                                    .show();
                        }
                        else
                        {
                            new android.app.AlertDialog.Builder(Main.this)
                                    .setTitle(title)
                                    .setMessage("FUERA DEL ÁREA DE SERVICIO")
                                    .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    break;
                    case Util.DISPONIBILIDAD_PANICO:
                        // Mixed panic opens at once when in area, with no confirmation, because
                        // this is the emergency path.
                        if(validarMunicipio(ciudad).length() > 0)
                        {
                            openPanico();
                        }
                        else
                        {
                            new android.app.AlertDialog.Builder(Main.this)
                                    .setTitle(title)
                                    .setMessage("FUERA DEL ÁREA DE SERVICIO")
                                    .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    break;

                    case Util.DISPONIBILIDAD_PANICO_MUJERES:
                        if(validarMunicipio(ciudad).length() > 0)
                        {
                            openPanicoMujer();
                        }
                        else
                        {
                            new android.app.AlertDialog.Builder(Main.this)
                                    .setTitle(title)
                                    .setMessage("FUERA DEL ÁREA DE SERVICIO")
                                    .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        break;
                }
            }
            else
            {
                // Unavailable, for any type: shows the texts chosen in doInBackground.
                new android.app.AlertDialog.Builder(Main.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

        }

    }

    /**
     * Checks the server's app version. safeCancel only stops onPostExecute from acting, and the
     * web call itself still finishes.
     */
    class VersionTask extends AsyncTask<Void, Void, Integer>
    {
        private boolean enabled = true;

        public void safeCancel()
        {
            enabled = false;
        }
        @Override
        protected Integer doInBackground(Void... params)
        {
            return WSGeneral.obtenerVersion();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if(!enabled) {
                return;
            }

            int versionObtenida = result;
            // A newer server version shows the update dialog, except in debug builds. Otherwise
            // the GPS notice check runs. For example, a server 42 against a BUILD of 41 shows the
            // update dialog.
            if (versionObtenida > Util.BUILD && !Util.isDebugEnabled())
            {
                showUpdateDialog();
            }
            else
            {
                verificarGPSPanico();
            }
        }
    }

    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation() {
        // This is called from onCreate, when mMap is usually still null, and again from
        // onMapReady. Map work happens only once the map exists, but a missing permission is
        // requested on either call, until the user denies it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Access to the location has been granted to the app.
            if (mMap != null) {
                // Turns on the blue dot and asks the fused client for the last known fix. The
                // callback runs tied to this activity's lifecycle.
                mMap.setMyLocationEnabled(true);
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, location -> {
                    // The last known fix can be null, for example on a device with no recent
                    // location, and then nothing is stored or moved.
                    if (location != null) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(location.getTime()));
                        Util.printDebugLog("MAIN nueva ubicacion " + location.getProvider().toUpperCase() + ": " + calendar.getTime()
                                + " precision: " + location.getAccuracy() + "(" + location.getLatitude() + ", " + location.getLongitude() + ")");

                        DatosLocalizacion dl = new DatosLocalizacion(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider(), new Date());

                        String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
                        SimpleDateFormat sdf = new SimpleDateFormat(SQL_DATE_FORMAT);
                        String fechahora = sdf.format(dl.getFechahora());

                        // Same storage and lookup steps as MainLocation.onLocationChanged: the
                        // table is created if needed, the fix is saved with the receipt time, and
                        // the city is looked up.
                        AlertaService.getInstance().conexionDBCrearTablaUbicacionesSiNoExiste();
                        AlertaService.getInstance().conexionDBAgregarUbicacion(dl.getLatitud(), dl.getLongitud(), dl.getProvider(), fechahora);

                        obtenerCiudadSaludo(dl);

                        if(!updatedCameraFirstTime){
                            updatedCameraFirstTime=true;
                            // Keeps the user's zoom unless it is below 6. For example, a
                            // world-level zoom of 2 becomes 15, while 12 stays 12. Tilt and
                            // bearing keep their current values.
                            float currentZoomLevel = mMap.getCameraPosition().zoom;
                            if (currentZoomLevel < 6) {
                                currentZoomLevel = 15;
                            }
                            CameraUpdate update = CameraUpdateFactory.newCameraPosition(
                                    new CameraPosition(new LatLng(location.getLatitude(),
                                            location.getLongitude()), currentZoomLevel, mMap.getCameraPosition().tilt, mMap.getCameraPosition().bearing));

                            //animateCamera() is the smooth way to zoom the camera
                            mMap.animateCamera(update);
                        }
                    }
                });

            }
        } else if (!permissionDenied) {
            // Permission to access the location is missing. Request permission
            ActivityCompat.requestPermissions(this, new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
    }


    /**
     * Styles the map, turns on the UI controls and gestures, then enables the location layer now
     * that mMap is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Ajusta la apariencia del mapa
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_style_map);
        mMap.setMapStyle(mapStyleOptions);

        // Asegúrate de habilitar los controles del Google Maps UI Settings
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);
        enableMyLocation();


    }

    /**
     * Handles only LOCATION_PERMISSION_REQUEST_CODE. Other codes, such as the 0 used by
     * MainLocation, return after the super call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }
        // This checks the current permission state, not grantResults. permissionDenied is never
        // reset, so after one denial every onResume calls enableMyLocation again. That call turns
        // the layer on once the permission is granted, and does not ask again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
        } else {
            // Permission was denied; retried on resume
            permissionDenied=true;
        }
    }

    /**
     * Retries enabling the My Location layer after the permission was denied.
     */
    private void showMissingPermissionError() {
        // Called from onResume while permissionDenied is true. Since that flag blocks a new
        // request, this only takes effect once the permission has been granted elsewhere.
        enableMyLocation();
    }

}
