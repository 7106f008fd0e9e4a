package com.belsanor.alerta066m.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.SpinnerAdapter;
import com.belsanor.alerta066m.componentes.SpinnerItem;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Clase encargada de administrar la interfaz grafica de usuario, con la informacion personal
 * del usuario.
 */
public class PerfilUsuario extends AppCompatActivity
{
    /**
     * Referencia a los componentes de la interfaz de usuario que nos permitiran obtener
     * los datos especificados, como los nombres, apellidos, edad, domicilio y telefono.
     */
    private EditText et_nombre = null, et_aPaterno = null, et_aMaterno = null;
    private RadioButton rb_sexoFemenino = null, rb_sexoMasculino = null;
    private DatePicker dp_fechaNacimiento = null;
    private Spinner sp_municipio = null;
    private EditText et_telefono = null, et_correoElectronico = null;

    private boolean nuevoUsuario = false;

    /**
     * El control con el cual se controla la acción de guardar los datos del perfil de usuario.
     */
    private Button btn_guardar = null;

    // --------------------------- Proceso para mostrar dialogo de progreso al registrar
    private ProgressDialog myProgressDialog;

    private AlertDialog alertDialog;

    /**
     * Creación del método onCreate
     *
     * @param savedInstanceState Objeto de tipo Bundle, a partir del cual se obtendran los
     *                           datos que se construyen una vez que la aplicación ha sido 
     *                           inicializada.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perfil_usuario);

        // Order matters. inicializarCampos fills the municipality spinner, and
        // inicializarInformacion can only select the stored municipality once that adapter exists.
        inicializarCampos();

        inicializarOpciones();

        inicializarInformacion();

        // The launching intent must carry a "FROM" extra. The value "NUEVO" marks a new user: the
        // back key is then blocked and saving leads to Main. Any other value means edit mode. This
        // runs after inicializarInformacion, so for a new user the "CORREO" extra replaces the
        // stored email.
        nuevoUsuario = getIntent().getExtras().getString("FROM").equals("NUEVO");

        if (nuevoUsuario)
        {
            et_correoElectronico.setText(getIntent().getExtras().getString("CORREO"));
        }

        //Esta linea bloquea la opción de que por default aparezca el teclado del dispositivo.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Obtiene una referencia al Handler del hilo principal creado y asociado al hilo actual para
     * poder manipular los elementos u objetos de interfaz de usuario de manera concurrente.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case Util.PERFIL_STATE_PROBAR_CONEXION_OK:
                {
                    if (myProgressDialog.isShowing())
                    {
                        myProgressDialog.dismiss();
                        mostrarDialog(getResources().getText(R.string.codigo_conexionExitosa).toString(), true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Muestra el dialogo de progreso, el cual se abre cuando el usuario hará el registro.
     * @param mensaje Objeto de tipo String para poder mostrar el mensaje sobre el dialogo
     *                de progreso.
     */
    private void mostrarLoading(final String mensaje)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // If a progress dialog is already showing, only its text changes, so a second
                // dialog is never stacked on top.
                if (myProgressDialog != null && myProgressDialog.isShowing())
                {
                    //Actualiza el mensaje del progressDialog actual.
                    myProgressDialog.setMessage(mensaje);
                }
                else
                {
                    //Crea y muestra un nuevo progressDialog.
                    myProgressDialog = new ProgressDialog(PerfilUsuario.this);
                    myProgressDialog.setMessage(mensaje);
                    // The dialog cannot be cancelled, so it stays up until the save thread
                    // dismisses it.
                    myProgressDialog.setCancelable(false);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(PerfilUsuario.this, R.drawable.progreso_animacion_cel));
                    myProgressDialog.show();
                }
            }
        });
    }

    /**
     * Muestra el cuadro de dialogo.
     *
     * @param mensaje Objeto de tipo String el cual manda a mostrar el cuadro de dialogo
     *                con un mensaje a partir de un campo requerido.
     */
    private void mostrarDialog(String mensaje, final boolean openMain)
    {
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(mensaje);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With openMain false, pressing accept only closes the message.
                if (openMain)
                {
                    openMain();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Hace el llamado a la siguiente actividad (Main) y se ejecuta apartir del boton aceptar del cuadro de dialogo.
     */
    private void openMain()
    {
        Intent siguiente = new Intent(this, Main.class);
        // The "FROM" extra tells Main where it was opened from. startActivityForResult lets Main's
        // result code reach onActivityResult.
        siguiente.putExtra("FROM", "perfil");
        //Inicia la siguiente actividad.
        startActivityForResult(siguiente, 0);
    }

    /**
     * Este método asigna el control sobre el botón back, para ignorar el evento.
     *
     * @param keyCode Comportamiento de la actividad a nivel del botón 'back'.
     * @param event   Evento de tecla generado del dispositivo.
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //Consultamos si es el usuario nuevo, para poder ignorar el intento de presionar el botón regresar del dispositivo.
        if (keyCode == KeyEvent.KEYCODE_BACK && nuevoUsuario)
        {
            Util.printDebugLog("ignorando back key");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result codes 7 and 12 from Main are passed up unchanged and this screen closes. Any
        // other code leaves the profile open.
        if (resultCode == Util.RESULT_CLOSE_ALL)
        {
            setResult(Util.RESULT_CLOSE_ALL);
            finish();
        }
        else if (resultCode == Util.RESULT_LOGOUT)
        {
            setResult(Util.RESULT_LOGOUT);
            finish();
        }
    }

    /**
     * Inicializa los objetos de la interfaz gráfica de la actividad.
     */
    private void inicializarCampos()
    {
        et_nombre = (EditText) findViewById(R.id.et_nombre);
        et_aPaterno = (EditText) findViewById(R.id.et_aPaterno);
        et_aMaterno = (EditText) findViewById(R.id.et_aMaterno);
        rb_sexoFemenino = (RadioButton) findViewById(R.id.rb_sexoFemenino);
        rb_sexoMasculino = (RadioButton) findViewById(R.id.rb_sexoMasculino);
        dp_fechaNacimiento = (DatePicker) findViewById(R.id.dp_fechaNacimiento);

        Calendar c = Calendar.getInstance();
        // The picker starts at today's date. It keeps that date when the user has no stored birth
        // date.
        dp_fechaNacimiento.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

        sp_municipio = (Spinner) findViewById(R.id.sp_municipio);
        llenarMunicipios();

        et_telefono = (EditText) findViewById(R.id.et_telefono);
        et_correoElectronico = (EditText) findViewById(R.id.et_correoElectronico);
    }

    /**
     * Se llenan los municipios del estado con idEstado = 2.
     */
    private void llenarMunicipios()
    {
        llenarSpinner(sp_municipio, "SELECT _id as id, nombre FROM municipios WHERE idEstado = 2 ORDER BY nombre");
    }

    /**
     * Se llenan los campos del Spinner a partir de los datos de la consulta de la base de datos.
     *
     * @param sp       Spinner que se llenará.
     * @param qryCombo Query para consultar los datos con los que será llenado el Spinner.
     */
    private void llenarSpinner(Spinner sp, String qryCombo)
    {
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getApplicationContext(), R.layout.row_spinner);
        spinnerAdapter.setDropDownViewResource(R.layout.row_spinner);

        Cursor cursor = AlertaService.getInstance().conexionDBSelect(qryCombo);
        //Si solo existen los 5 municipios originales se agregan los faltantes.
        if (cursor.getCount() == 5)
        {
            AlertaService.getInstance().conexionDBUpdate("insert into Municipios values(6, 'SAN QUINTIN', 2, 2), (7, 'SAN FELIPE', 2, 2)");
            cursor.close();
            cursor = AlertaService.getInstance().conexionDBSelect(qryCombo);
        }

        while (cursor.moveToNext())
        {
            spinnerAdapter.add(new SpinnerItem(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("nombre"))));
        }

        cursor.close();

        sp.setAdapter(spinnerAdapter);
    }

    /**
     * Selecciona en el Spinner el item que corresponde al valor indicado.
     *
     * @param sp    Spinner en el cual se selecciona el item.
     * @param valor Valor con el cual se posiciona el item dentro del Spinner.
     */
    private void setSpinnerItem(Spinner sp, int valor)
    {
        int posicion = ((SpinnerAdapter) sp.getAdapter()).getPositionByValor(valor);
        sp.setSelection(posicion);
    }

    /**
     * Se optienen o devuelven los datos de un Spinner.
     *
     * @param sp Spinner al cual se optienen los datos.
     * @return El valor o datos optenidos del Spinner.
     */
    private int getSpinnerValor(Spinner sp)
    {
        // Returns 0 when the spinner has no selection, for example when the municipality table is
        // empty.
        int valor = 0;
        if (sp.getSelectedItem() != null)
            valor = ((SpinnerItem) sp.getAdapter().getItem(sp.getSelectedItemPosition())).getValor();

        return valor;
    }

    /**
     * Activa los controles y componentes de la interfaz.
     */
    private void inicializarOpciones()
    {
        btn_guardar = (Button) findViewById(R.id.btn_guardarUsuario);
        btn_guardar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (validaCamposRequeridos())
                {
                    guardarDatos();
                }
                else
                {
                    mostrarDialog(getResources().getText(R.string.codigo_camposRequeridos).toString(), false);
                }
            }
        });
    }

    /**
     * Valida que los campos obligatorios no esten vacios.
     *
     * @return Un valor boolean positivo si los campos han sido llenados, en caso contrario un valor
     * falso causara la refutación de los mismos.
     */
    private boolean validaCamposRequeridos()
    {
        boolean esValido = false;
        // Only first name and paternal surname are required. Text made only of spaces counts as
        // empty.
        if (et_nombre.getText().toString().trim().length() > 0 && et_aPaterno.getText().toString().trim().length() > 0)
        {
            esValido = true;
        }
        return esValido;
    }

    /**
     * Muestra toda la información personal del usuario, predeterminado para ser editado.
     */
    private void inicializarInformacion()
    {
        // The WHERE uses the connected user's id. When no row matches, every field keeps its
        // initial value.
        String qry = "SELECT _id, nombre, aPaterno, aMaterno, sexo, fechaNacimiento, idMunicipio, telefono, correoPersonal FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(this) + "";
        Cursor cursor = AlertaService.getInstance().conexionDBSelect(qry);
        if (cursor.moveToNext())
        {
            et_nombre.setText(cursor.getString(cursor.getColumnIndex("nombre")));
            et_aPaterno.setText(cursor.getString(cursor.getColumnIndex("aPaterno")));
            et_aMaterno.setText(cursor.getString(cursor.getColumnIndex("aMaterno")));

            String sexo = cursor.getString(cursor.getColumnIndex("sexo"));
            // A missing sexo, or any value other than "M", selects female.
            if(sexo != null)
            {
                if(sexo.equals("M"))
                    rb_sexoMasculino.setChecked(true);
                else
                    rb_sexoFemenino.setChecked(true);
            }
            else
            {
                rb_sexoFemenino.setChecked(true);
            }

            String fechaNac = cursor.getString(cursor.getColumnIndex("fechaNacimiento"));

            if(fechaNac != null && !fechaNac.trim().equals(""))
            {
                String[] dato = fechaNac.split("-");

                int anio = Integer.parseInt(dato[0]);
                int mes = Integer.parseInt(dato[1]);
                int dia = Integer.parseInt(dato[2]);
                // DatePicker months start at zero, so a stored "1990-07-15" becomes init(1990, 6,
                // 15). The stored value must be three numeric parts joined by "-", or parsing
                // throws.
                dp_fechaNacimiento.init(anio, mes - 1, dia, null);
            }

            setSpinnerItem(sp_municipio, cursor.getInt(cursor.getColumnIndex("idMunicipio")));

            et_telefono.setText(cursor.getString(cursor.getColumnIndex("telefono")));
            et_correoElectronico.setText(cursor.getString(cursor.getColumnIndex("correoPersonal")));
        }
        cursor.close();
    }

    /**
     * Escapa las comillas simples de un valor para usarlo dentro de una cadena SQL.
     */
    private static String escaparSql(String valor)
    {
        // Doubling single quotes keeps the value inside its SQL literal, so O'NEIL is stored as
        // O''NEIL. A null is returned unchanged.
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Los campos que se verifican y guardan por medio del servidor.
     */
    private void guardarDatos()
    {
        final UsuarioMovilBasico usuario = new UsuarioMovilBasico();
        // Names and phone are upper-cased and trimmed. The email is only trimmed.
        usuario.setNombre(et_nombre.getText().toString().toUpperCase().trim());
        usuario.setaPaterno(et_aPaterno.getText().toString().toUpperCase().trim());
        usuario.setaMaterno(et_aMaterno.getText().toString().toUpperCase().trim());
        usuario.setSexo(rb_sexoFemenino.isChecked() ? "F" : "M");
        Calendar calFechaNac = Calendar.getInstance();
        // getMonth() is zero-based like Calendar.set, so no adjustment is needed. A picker at
        // 1990/6/15 gives 1990-07-15.
        calFechaNac.set(dp_fechaNacimiento.getYear(), dp_fechaNacimiento.getMonth(), dp_fechaNacimiento.getDayOfMonth());

        // This "yyyy-MM-dd" is the same shape that inicializarInformacion splits on "-" when the
        // profile is reopened.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fechaNac = sdf.format(calFechaNac.getTime());

        usuario.setFechaNacimiento(fechaNac);
        usuario.setIdMunicipio(getSpinnerValor(sp_municipio));
        usuario.setTelefono(et_telefono.getText().toString().toUpperCase().trim());
        usuario.setCorreoPersonal(et_correoElectronico.getText().toString().trim());

        // Only free text goes through escaparSql. sexo is always "F" or "M", the date comes from
        // the formatter and idMunicipio is an int. The local row is written, including
        // conectadoXMPP = 1, before the web call starts.
        String qry = "UPDATE Usuarios SET nombre = '" + escaparSql(usuario.getNombre()) + "', aPaterno = '" + escaparSql(usuario.getaPaterno()) + "', aMaterno = '" + escaparSql(usuario.getaMaterno()) + "', sexo = '" + usuario.getSexo() + "', fechaNacimiento = '" + usuario.getFechaNacimiento() + "', idMunicipio = " + usuario.getIdMunicipio() + ", correoPersonal = '" + escaparSql(usuario.getCorreoPersonal()) + "', conectadoXMPP = 1 WHERE _id = " + Util.getUsuarioConectado(this);
        AlertaService.getInstance().conexionDBUpdate(qry);

        mostrarLoading(getResources().getString(R.string.codigo_registrando));
        //Realizando registro en un hilo aparte.
        new Thread()
        {
            @Override
            public void run()
            {
                //Invocando al metodo editarPerfil.
                WSGeneral.editarPerfil(usuario);
                //Forzamos el cierre del dialogoProgreso en el hilo principal.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (myProgressDialog != null && myProgressDialog.isShowing())
                        {
                            myProgressDialog.dismiss();
                        }

                        // The call's result is not checked here. A new user always goes on to
                        // Main; an existing user just closes the screen.
                        if (nuevoUsuario)
                        {
                            openMain();
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
        }.start();
    }
}
