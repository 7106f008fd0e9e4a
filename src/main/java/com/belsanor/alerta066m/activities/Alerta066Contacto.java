/*
 * Shows a form for creating or editing a contact record with name, relationship, birth date,
 * phone, address, blood type, municipality and references, and saves it to a web service and then
 * to the local ContactosAlerta066 table. onCreate builds the widgets and fills the three spinners
 * from local lookup tables. When the "TIPO" extra is not "NUEVO", it then loads the stored row
 * into the form. On save, guardarInformacion validates the form, copies it into the shared
 * contacto entity, shows a blocking progress dialog and calls the web service on a worker thread.
 * mHandler then takes the result back to the main thread, where agregarContacto (INSERT) or
 * editarContacto (UPDATE) writes the row locally and closes the screen.
 */
package com.belsanor.alerta066m.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.SpinnerAdapter;
import com.belsanor.alerta066m.componentes.SpinnerItem;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alerta066Contacto extends AppCompatActivity 
{
	/*********************************************
	 * 			Atributos privados
	 *********************************************/
	
	private Button				btn_guardarContacto = null;			

    private EditText 			et_nombre = null;
    private EditText 			et_aPaterno = null;
    private EditText 			et_aMaterno = null;
    private Spinner				sp_parentesco = null;
    private DatePicker			dp_fechaNacimiento = null;
    private EditText 			et_telefono = null;
    private EditText 			et_calle = null;
    private EditText     		et_numero = null;
    private Spinner				sp_tipoSangre = null;
    private Spinner				sp_municipio = null;
    private EditText 			et_referencias = null;
    
    /**
     * One entity is reused for every save attempt. Its idContacto is set only when an existing row
     * is loaded, and editarContacto's WHERE clause depends on it.
     */
    private ContactoAlerta066	contacto = new ContactoAlerta066();
    
    /**
     * Shared between guardarInformacion and mHandler: the handler writes locally only while this
     * dialog is still showing, and it dismisses the dialog first, so a repeated message for the
     * same request is ignored.
     */
    private ProgressDialog		myProgressDialog = null;
    private ProgressDialog		progressDialogMensaje = null;
    private AlertDialog			alertDialog = null;
    
    /**
     * Chooses both the web-service call and the local statement (INSERT versus UPDATE). It is also
     * forced to true when the requested row cannot be found.
     */
    private boolean				nuevoContacto = false;
	
	/*********************************************
	 * 			Redefinicion de metodos
	 *********************************************/
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_alerta_066_contacto);
		
		this.inicializarGraficos();

        // The "TIPO" extra must be present. Any value other than "NUEVO" means edit mode and
        // requires an "ID" extra that parses as an integer.
        String tipo = getIntent().getExtras().getString("TIPO");

        //Si requiere editar el contacto se carga la información desde la base de datos
		nuevoContacto = tipo.equals("NUEVO");		
		// This must run after inicializarGraficos, because setSpinnerItem needs the spinner
		// adapters that were filled there. The stored values then replace the default selections.
		if(!nuevoContacto)
		    this.inicializarInformacion(Integer.parseInt(getIntent().getExtras().getString("ID")));

		//Se evita que al activarse el spinner se despliegue el teclado
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}	
	
	/*********************************************
	 * 			Métodos privados
	 *********************************************/
	/**
	 * Inicializa los componentes gráficos
	 */
	private void inicializarGraficos ()
	{
	    //Se inicializan los elementos de la pantalla
	    this.et_nombre    = (EditText) this.findViewById(R.id.et_contactoNombre);
	    this.et_aPaterno  = (EditText) this.findViewById(R.id.et_contactoApPaterno);
	    this.et_aMaterno  = (EditText) this.findViewById(R.id.et_contactoApMaterno);
	    this.sp_parentesco= (Spinner) this.findViewById(R.id.sp_contactoParentesco);
	    this.dp_fechaNacimiento= (DatePicker) this.findViewById(R.id.dp_contactoFechaNacimiento);
	    
	    //Se asigna la fecha actual para que se mueste en el datePicker
	    Calendar cal = Calendar.getInstance();
	    // DatePicker months are zero-based, which matches Calendar.MONTH, so today's date is
	    // passed through unchanged. No change listener is attached.
	    this.dp_fechaNacimiento.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

	    this.et_telefono  = (EditText) this.findViewById(R.id.et_contactoTelefono);
	    this.et_calle     = (EditText) this.findViewById(R.id.et_contactoCalle);
	    this.et_numero    = (EditText) this.findViewById(R.id.et_contactoNumeroExterior);
	    this.sp_tipoSangre= (Spinner) this.findViewById(R.id.sp_contactoTipoSangre);
	    this.sp_municipio = (Spinner) this.findViewById(R.id.sp_contactoMunicipio);
	    this.et_referencias = (EditText) this.findViewById(R.id.et_contactoReferencias);
	    
	    this.btn_guardarContacto = (Button) this.findViewById(R.id.btn_guardarContactoAlerta066);		
		this.btn_guardarContacto.setOnClickListener(
			new View.OnClickListener()
			{				
				public void onClick(View v)
				{
					guardarInformacion();
				}
			}
		);

        //Se llenan los listados con información de la base de datos
        this.llenarParentescos();
        this.llenarTipoSangre();
        this.llenarMunicipios();

        // Only the three fields that validarCamposRequeridos checks get a watcher that clears
        // their error marker.
        this.registrarErrorEvent(this.et_nombre);
        this.registrarErrorEvent(this.et_aPaterno);
        this.registrarErrorEvent(this.et_telefono);
	}

	private void registrarErrorEvent(final EditText editText)
	{
		editText.addTextChangedListener(
			new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					// Any character clears the marker, including a single space. Validation trims
					// the text, so on the next save the space alone would be marked again.
					if(s.toString().length() > 0)
						editText.setError(null);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{}
				
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{}
			}
		);
	}
	
	/**
	 * Se inicializa la información
	 */
	private void inicializarInformacion (int idContacto)
	{
		// The id is an int concatenated into the SQL, so only a numeric value can reach the query.
		String strQuery = "SELECT " +
				"nombre, aPaterno, aMaterno, parentesco, fechaNacimiento, " +
				"telefono, calle, numero, idTipoSangre, idMunicipio, referencias " +
				"FROM ContactosAlerta066 WHERE _id = " + idContacto;
		
		android.database.Cursor cursor = AlertaService.getInstance().conexionDBSelect(strQuery);
		
		// Only the first matching row is used. If there is none, the screen shows an error toast
		// and falls back to new-contact mode.
		if(cursor.moveToNext())
		{
			this.et_nombre.setText(
				cursor.getString(cursor.getColumnIndex("nombre"))
			);
			this.et_aPaterno.setText(
				cursor.getString(cursor.getColumnIndex("aPaterno"))
			);
			this.et_aMaterno.setText(
				cursor.getString(cursor.getColumnIndex("aMaterno"))
			);
			// The stored relationship id is turned into a spinner position through the adapter's
			// value lookup.
			this.setSpinnerItem(
				this.sp_parentesco, cursor.getInt(cursor.getColumnIndex("parentesco"))
			);

			String strFecha = cursor.getString(cursor.getColumnIndex("fechaNacimiento"));
			if(strFecha != null && !strFecha.trim().equals(""))
			{
				// Expects the "yyyy-MM-dd" text written by guardarInformacion. For example,
				// "1980-07-15" gives anio 1980, mes 7 and dia 15, and the picker is set to month 6
				// because it counts from zero.
				String[] arrFecha = strFecha.split("-");				
				int anio = Integer.parseInt(arrFecha[0]);
				int mes  = Integer.parseInt(arrFecha[1]);
				int dia  = Integer.parseInt(arrFecha[2]);
					    	
			    this.dp_fechaNacimiento.init(anio, mes - 1, dia, null);
			}						
			
			this.et_telefono.setText(
				cursor.getString(cursor.getColumnIndex("telefono"))
			);
			this.et_calle.setText(
				cursor.getString(cursor.getColumnIndex("calle"))
			);
			this.et_numero.setText(
				cursor.getString(cursor.getColumnIndex("numero"))
			);
			this.setSpinnerItem(
				this.sp_tipoSangre, cursor.getInt(cursor.getColumnIndex("idTipoSangre"))
			);
			this.setSpinnerItem(
				this.sp_municipio, cursor.getInt(cursor.getColumnIndex("idMunicipio"))
			);			
			this.et_referencias.setText(
				cursor.getString(cursor.getColumnIndex("referencias"))
			);
			
			this.contacto.setIdContacto(idContacto);
		}
		else
		{
			Toast.makeText(
				this.getApplicationContext(), R.string.codigo_errorCargarContacto, Toast.LENGTH_LONG
			).show();
			
			// From now on, pressing save creates a new contact through the web service instead of
			// editing one.
			this.nuevoContacto = true;
		}
		// The cursor is closed on both the found and not-found paths.
		cursor.close();
	}
	
	/**
	 * Selecciona un item identificado por un valor
	 */
	private void setSpinnerItem (Spinner spinner, int valor)
	{		
		// The cast relies on llenarSpinner having installed a SpinnerAdapter on this spinner.
		SpinnerAdapter adapter = (SpinnerAdapter) spinner.getAdapter();
		spinner.setSelection(adapter.getPositionByValor(valor));
	}
		
	/**
	 * Regresa la información de la base de datos y la coloca en la lista de parentescos
	 */
	private void llenarParentescos()
	{
		this.llenarSpinner(
			this.sp_parentesco, "SELECT _id, nombre FROM Relaciones ORDER BY nombre"
		);
		
        //Se selecciona el parentesco con id 18 por default
		this.setSpinnerItem(this.sp_parentesco, 18);
	}
		
	/**
	 * Regresa la información de la base de datos y la coloca en el listado de tipos de sangre
	 */
	private void llenarTipoSangre()
	{
	    this.llenarSpinner(
	    	this.sp_tipoSangre, "SELECT _id, nombre FROM tipoSangre ORDER BY nombre"
	    );

	    //Se selecciona el tipo de sangre con id 11 por default
	    this.setSpinnerItem(this.sp_tipoSangre, 11);
	}
		
	/**
	 * Regresa la información de la base de datos y la coloca en el listado de municpios
	 */
	private void llenarMunicipios ()
	{
		// Only municipalities whose idEstado is 2 are listed.
		this.llenarSpinner(
			this.sp_municipio, 
			"SELECT _id, nombre FROM municipios WHERE idEstado = 2 ORDER BY nombre"
		);

		//Se selecciona el municipio con id 1 por default
		this.setSpinnerItem(this.sp_municipio, 1);
	}
	
	/**
	 * Llena un listado con información de la base de datos
	 */
	private void llenarSpinner (Spinner spinner, String strQuery)
	{		
		// The same row layout is used for both the closed spinner and its drop-down.
		SpinnerAdapter adapter = new SpinnerAdapter(
			this.getApplicationContext(), R.layout.row_spinner
		);
		
		adapter.setDropDownViewResource(R.layout.row_spinner);
		
		Cursor cursor = AlertaService.getInstance().conexionDBSelect(strQuery);
		
	    SpinnerItem item = null;
		// Each query passed in must return columns named _id and nombre. _id becomes the item's
		// value and nombre its text.
		while(cursor.moveToNext())
		{
			item = new SpinnerItem(
				cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getString(cursor.getColumnIndex("nombre"))
			);	    		    	
			
			adapter.add(item);
		}
		cursor.close();
		// The adapter is attached only after all rows are added and the cursor is closed.
		spinner.setAdapter(adapter);
	}
	
	/**
	 * Regeresa el valor del item seleccionado
	 */
	private int getSpinnerValor (Spinner spinner)
	{
		// Returns 0 when nothing is selected, for example when the lookup table was empty. That 0
		// is then stored in the contact.
		int valor = 0;
		
		if (spinner.getSelectedItem() != null)
		{
			// The item is read from the adapter at the selected position, and its numeric value,
			// not its label, is returned.
			SpinnerItem item = (SpinnerItem) spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
			valor = item.getValor();
		}
		
		return valor;
	}
	
	/**
	 * Muestra el loading con el mensaje indicado
	 */
	private void mostrarLoading(final String strMensaje)
	{
		// Posts the work to the UI thread so callers on any thread can use it. If a loading dialog
		// is already visible, only its message is replaced and no second dialog is created.
		this.runOnUiThread(
			new Runnable()
			{				
				public void run ()
				{
					if(myProgressDialog == null || !myProgressDialog.isShowing())
					{
					    myProgressDialog = new ProgressDialog(Alerta066Contacto.this);
					    myProgressDialog.setMessage(strMensaje);
					    myProgressDialog.setCancelable(false);
					    myProgressDialog.setIndeterminate(true);
					    myProgressDialog.show();					    
					}
					else
						myProgressDialog.setMessage(strMensaje);
				}
			}
		);		
	}
	
	/**
	 * Muestra un mensaje de error durante dos segundos
	 */
	private void mostrarLoadingMensajeError(final String strMensaje)
	{	
		// The dialog is only posted to the UI thread. The calling thread then sleeps 2000 ms and
		// dismisses the dialog, so the call must come from a thread other than the UI thread for
		// the dialog to appear first.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// While a previous message is still showing, a new message is dropped rather than
				// queued.
				if(progressDialogMensaje != null && progressDialogMensaje.isShowing())
					return;
				
				progressDialogMensaje = new ProgressDialog(Alerta066Contacto.this);
				progressDialogMensaje.setMessage(strMensaje);
				progressDialogMensaje.setCancelable(false);
				progressDialogMensaje.setIndeterminate(true);
				progressDialogMensaje.show();
			}
		});
		
		try
		{
			Thread.sleep(2000);
		}
		catch (InterruptedException e)
		{
			Util.printDebugLog(e.toString());
		}
		
		progressDialogMensaje.dismiss();
	}
	
	/**
	 * Muestra un dialogo con el mensaje indicado
	 */
	private void mostrarDialog(String mensaje)
	{
        // A new dialog is built on each call. The empty listener means the accept button only
        // closes it.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(mensaje); 
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getText(R.string.codigo_aceptar), 
			new DialogInterface.OnClickListener()
			{
  			   public void onClick(DialogInterface dialog, int buttonId) {}
	  		}
        );
        alertDialog.show();
	}
	
	/**
	 * Valida que los datos capturados sean correctos antes de ser enviado al servidor
	 */
	private boolean validarCamposRequeridos()
	{
		// The three checks do not stop at the first failure, so every empty required field is
		// marked in one pass.
		boolean validacion = true;
		
		if (this.et_nombre.getText().toString().trim().length() == 0)
		{
			this.et_nombre.setError(
				this.getResources().getString(R.string.codigo_campoObligatorio)
			);			
			validacion = false;
		}
		
		if (this.et_aPaterno.getText().toString().trim().length() == 0)
		{
			this.et_aPaterno.setError(
				this.getResources().getString(R.string.codigo_campoObligatorio)
			);			
			validacion = false;
		}
				
		if (this.et_telefono.getText().toString().trim().length() == 0)
		{
			this.et_telefono.setError(
				this.getResources().getString(R.string.codigo_campoObligatorio)
			);			
			validacion = false;
		}
		
		return validacion;
	}
	
	/**
	 * Valida los campos capturados y envía la información del contacto al servidor
	 */
	private void guardarInformacion()
	{
		// When validation fails, nothing is sent. A generic dialog is shown, and the per-field
		// error markers stay in place.
		if(this.validarCamposRequeridos())
		{
            // All form values are copied into contacto before the worker thread starts, because
            // that thread reads only the entity and never the widgets.
            this.contacto.setIdUsuario(
                Util.getUsuarioConectado(this)
            );
	    	this.contacto.setNombre(
	    		this.et_nombre.getText().toString()
	    	);
	    	this.contacto.setaPaterno(
	    		this.et_aPaterno.getText().toString()
	    	);
	    	this.contacto.setaMaterno(
	    		this.et_aMaterno.getText().toString()
	    	);
	    	this.contacto.setParentesco(
	    		this.getSpinnerValor(this.sp_parentesco)
	    	);

	    	// Only the date part is set, so the time of day stays at the current moment, but the
	    	// formatter drops it. Picker values 1980, 6, 15 produce "1980-07-15".
	    	Calendar calendar = Calendar.getInstance();	    	
	    	calendar.set(
	    		this.dp_fechaNacimiento.getYear(), this.dp_fechaNacimiento.getMonth(), this.dp_fechaNacimiento.getDayOfMonth()
	    	);
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    	this.contacto.setFechaNacimiento(
		    	sdf.format(calendar.getTime())
	    	);
	    	
	    	this.contacto.setTelefono(
	    		this.et_telefono.getText().toString()
	    	);
	    	this.contacto.setCalle(
	    		this.et_calle.getText().toString()
	    	);
	    	this.contacto.setNumero(
	    		this.et_numero.getText().toString()
	    	);
	    	this.contacto.setIdTipoSangre(
	    		this.getSpinnerValor(this.sp_tipoSangre)
	    	);
	    	this.contacto.setIdMunicipio(
	    		this.getSpinnerValor(this.sp_municipio)
	    	);
	    	this.contacto.setReferencias(
	    		this.et_referencias.getText().toString()
	    	);
	    	
	    	//Se despliega el loading para evitar que se hagan más de una petición a la vez
	        if(this.myProgressDialog != null && this.myProgressDialog.isShowing())
	        {
	        	this.myProgressDialog.setMessage(
	        		this.getResources().getText(R.string.codigo_enviandoInfoContacto).toString()
	        	);
	        	return;
	        }
	        else
	        {
	    	    this.myProgressDialog = new ProgressDialog(this);			    	    
	    	    this.myProgressDialog.setMessage(
	    	    	this.getResources().getText(R.string.codigo_enviandoInfoContacto).toString()
	    	    );
	    	    this.myProgressDialog.setCancelable(false);
	    	    this.myProgressDialog.setIndeterminate(true);
	    		this.myProgressDialog.show();
	        }
			
	    	// The network call runs off the main thread. Its outcome is sent through mHandler so
	    	// that dialog handling and the local database write happen on the main thread.
	    	new Thread("Alerta066Contacto_guardarInformacion")
			{
				public void run()
				{
                    if(nuevoContacto)
                    {
						// The id returned by the service travels as arg1. agregarContacto treats a
						// value of 0 or less as failure.
						int idContacto = WSGeneral.nuevoContactoMedico(contacto);
						//70: nuevo contacto medico
						mHandler.obtainMessage(Util.PERFIL_ALERTA_NUEVO_CONTACTO, idContacto, 0).sendToTarget();
                    }
                    else
                    {
						// The edit call's result is not inspected, so the handler always performs
						// the local UPDATE afterwards.
						WSGeneral.editarContactoMedico(contacto);
						//71: contacto medico editado
						mHandler.obtainMessage(Util.PERFIL_ALERTA_EDITAR_CONTACTO).sendToTarget();
                    }				           	
				}
			}.start();
		}
		else
		{
			this.mostrarDialog(
				this.getResources().getText(R.string.codigo_capturarDatos).toString()
			);
		}		
	}

	/**
	 * Agrega el contacto a la base de datos local
	 */
	private void agregarContacto (int idContacto)
	{
		// A positive id means the server accepted the contact. Any other value leaves the form
		// open with an error dialog.
		if(idContacto > 0)
		{
	    	StringBuffer strQuery = new StringBuffer();
	    	strQuery.append("INSERT INTO ContactosAlerta066");
	    	strQuery.append(" (_id, idUsuario, nombre, aPaterno, aMaterno, parentesco, fechaNacimiento, ");
	    	strQuery.append("	telefono, calle, numero, idTipoSangre, idMunicipio, referencias)");
	    	strQuery.append(" VALUES");
	    	strQuery.append(" (");
	    	// The server-assigned id becomes the local _id. A later edit of this contact loads and
	    	// updates the row by that same key.
	    	strQuery.append(	idContacto).append(", ");
	    	strQuery.append(	this.contacto.getIdUsuario()).append(", ");
	    	// Text values are quoted and passed through escaparTexto. Numeric ids are appended
	    	// unquoted.
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getNombre())).append("', ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getaPaterno())).append("', ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getaMaterno())).append("', ");
	    	strQuery.append(	this.contacto.getParentesco()).append(", ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getFechaNacimiento())).append("', ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getTelefono())).append("', ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getCalle())).append("', ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getNumero())).append("', ");
	    	strQuery.append(	this.contacto.getIdTipoSangre()).append(", ");
	    	strQuery.append(	this.contacto.getIdMunicipio()).append(", ");
	    	strQuery.append(	"'").append(escaparTexto(this.contacto.getReferencias())).append("'");
	    	strQuery.append(" )");

	    	AlertaService.getInstance().conexionDBUpdate(strQuery.toString());

            // The screen closes only after a successful insert.
            this.finish();
		}
		else
		{
			this.mostrarDialog(
				this.getResources().getText(R.string.codigo_errorInesperado).toString()	
			);
		}
	}
	
	/**
	 * Actualiza la información del contacto
	 */
	private void editarContacto ()
	{
    	// The row is matched by the idContacto that inicializarInformacion stored in contacto.
    	StringBuffer strQuery = new StringBuffer();
    	strQuery.append("UPDATE ContactosAlerta066");
    	strQuery.append(" SET");
    	strQuery.append("	idUsuario = ").append(this.contacto.getIdUsuario()).append(", ");
    	strQuery.append("	nombre = '").append(escaparTexto(this.contacto.getNombre())).append("', ");
    	strQuery.append("	aPaterno = '").append(escaparTexto(this.contacto.getaPaterno())).append("', ");
    	strQuery.append("	aMaterno = '").append(escaparTexto(this.contacto.getaMaterno())).append("', ");
    	strQuery.append("	parentesco = ").append(this.contacto.getParentesco()).append(", ");
    	strQuery.append("	fechaNacimiento = '").append(escaparTexto(this.contacto.getFechaNacimiento())).append("', ");
    	strQuery.append("	telefono = '").append(escaparTexto(this.contacto.getTelefono())).append("', ");
    	strQuery.append("	calle = '").append(escaparTexto(this.contacto.getCalle())).append("', ");
    	strQuery.append("	numero = '").append(escaparTexto(this.contacto.getNumero())).append("', ");
    	strQuery.append("	idTipoSangre = ").append(this.contacto.getIdTipoSangre()).append(", ");
    	strQuery.append("	idMunicipio = ").append(this.contacto.getIdMunicipio()).append(", ");
    	strQuery.append("	referencias = '").append(escaparTexto(this.contacto.getReferencias())).append("'");
    	strQuery.append(" WHERE");
    	strQuery.append("	_id = ").append(this.contacto.getIdContacto());
    			

    	AlertaService.getInstance().conexionDBUpdate(strQuery.toString());

    	// Closes the screen after the update, whatever the web-service result was.
    	this.finish();
	}
	
	/**
	 * Duplica las comillas simples para usar el texto dentro de una literal SQL
	 */
	private static String escaparTexto (String valor)
	{
		// Doubling a quote keeps it inside the SQL literal: "O'Brien" becomes "O''Brien". A null
		// stays null.
		return valor == null ? null : valor.replace("'", "''");
	}
	
	/*********************************************
	 * 					Handlers
	 *********************************************/
	private final Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				//Nuevo contacto medico
				case Util.PERFIL_ALERTA_NUEVO_CONTACTO:
				
					// The local insert happens only while the save dialog is still visible.
					// Dismissing it first makes any duplicate message skip this branch.
					if(myProgressDialog.isShowing())
					{
						myProgressDialog.dismiss();
						agregarContacto(msg.arg1);					
					}
					
				break;
				
				//Contacto medico editado
				case Util.PERFIL_ALERTA_EDITAR_CONTACTO:
					
					if(myProgressDialog.isShowing())
					{
						myProgressDialog.dismiss();
						editarContacto();
					}
					
				break;
			}
		}
	};
}
