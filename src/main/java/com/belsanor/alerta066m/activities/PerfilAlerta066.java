/*
 * Edits the signed-in user's medical profile: blood type, allergies, conditions, medications and
 * extra notes. On creation it binds the views, wires the buttons, fills the blood-type spinner
 * from the local tipoSangre table and then loads the user's PerfilAlerta066 row into the fields.
 * That order matters, because selecting the stored blood type needs the spinner's adapter already
 * set. Saving writes the row back to the local database, then sends the same values to the server
 * through WSGeneral on a worker thread behind a progress dialog, and closes the screen only if
 * that call reports success. A second button opens ContactosLista.
 */
package com.belsanor.alerta066m.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.SpinnerAdapter;
import com.belsanor.alerta066m.componentes.SpinnerItem;
import com.belsanor.alerta066m.entidades.UsuarioMovil066;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

public class PerfilAlerta066 extends AppCompatActivity
{
	/**
	 * Created or reused by mostrarLoading and dismissed in the save callback; every use runs on
	 * the UI thread.
	 */
	private ProgressDialog myProgressDialog = null;
	private Button btnContactosAlerta066 = null;
	private Button btn_guardar = null;
	private Spinner sp_tipoSangre = null;
	private EditText et_alergiaMedicamentos = null;
	private EditText et_alergiaAlimentos = null;
	private EditText et_padecimientos = null;
	private EditText et_medicamentos = null;
	private EditText et_informacionAdicional = null;
	
	
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_perfil_alerta066);

		inicializarCampos ();
		inicializarOpciones ();
		llenarTipoSangre ();
		inicializarInformacion ();
		
		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
	    switch (keyCode)
	    {
			case KeyEvent.KEYCODE_MENU :
				// Returning true consumes the menu key's release so it gets no default handling;
				// every other key goes to the superclass.
				return true;
			default :
				return super.onKeyUp (keyCode, event);
	    }
	}
	
	
	private void inicializarCampos ()
	{
		// Each later step in onCreate reads these fields, so this must run first.
		sp_tipoSangre = (Spinner) findViewById (R.id.sp_tipoSangre);
		et_alergiaMedicamentos = (EditText) findViewById (R.id.et_alergiaMedicamentos);
		et_alergiaAlimentos = (EditText) findViewById (R.id.et_alergiaAlimentos);
		et_padecimientos = (EditText) findViewById (R.id.et_padecimientos);
		et_medicamentos = (EditText) findViewById (R.id.et_medicamentos);
		et_informacionAdicional = (EditText) findViewById (R.id.et_informacionAdicional);
	}
	
	
	private void inicializarInformacion ()
	{
		// The user id from Util.getUsuarioConectado is concatenated straight in; the same id keys
		// the UPDATE in guardarDatos.
		String query
				= "SELECT idTipoSangre, alergiaMedicamentos, alergiaAlimentos, padecimientos, "
				+ "medicamentos, infoAdicional FROM PerfilAlerta066 WHERE _id = "+Util.getUsuarioConectado (this);
		Cursor c = AlertaService.getInstance ().conexionDBSelect (query);
		// Only the first matching row is read; with no row the fields keep their layout contents,
		// and the cursor is still closed below.
		if (c.moveToNext ())
		{
			// Column positions are looked up by name, so the order of the SELECT list does not
			// matter. The stored id goes through setSpinnerItem because spinner positions are not
			// ids.
			setSpinnerItem (sp_tipoSangre, c.getInt (c.getColumnIndex ("idTipoSangre")));
			et_alergiaMedicamentos.setText (c.getString (c.getColumnIndex ("alergiaMedicamentos")));
			et_alergiaAlimentos.setText (c.getString (c.getColumnIndex ("alergiaAlimentos")));
			et_padecimientos.setText (c.getString (c.getColumnIndex ("padecimientos")));
			et_medicamentos.setText (c.getString (c.getColumnIndex ("medicamentos")));
			et_informacionAdicional.setText (c.getString (c.getColumnIndex ("infoAdicional")));
		}
		c.close ();
	}
	
	
	private void inicializarOpciones ()
	{
		btnContactosAlerta066 = (Button) findViewById (R.id.imgBtn_contactos066);
		btnContactosAlerta066.setOnClickListener (new View.OnClickListener ()
		{
			public void onClick (View v)
			{
				Intent intent = new Intent (PerfilAlerta066.this, ContactosLista.class);
				intent.putExtra ("from", Util.ACTIVITY_ALERTA_066);
				startActivity (intent);
			}
		});
		
		btn_guardar = (Button) findViewById (R.id.btn_guardarUsuario066);
		btn_guardar.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				guardarDatos ();
			}
		});
	}
	
	
	private void llenarTipoSangre ()
	{
		// The same row layout serves both the closed spinner and its dropdown.
		SpinnerAdapter adapter = new SpinnerAdapter (getApplicationContext (), R.layout.row_spinner);
		adapter.setDropDownViewResource (R.layout.row_spinner);
		// Sorted by name, so spinner positions follow alphabetical order rather than _id; that is
		// why setSpinnerItem maps an id to a position instead of using it directly.
		Cursor c = AlertaService.getInstance ().conexionDBSelect ("SELECT _id, nombre FROM tipoSangre ORDER BY nombre");
		while (c.moveToNext ())
		{
			// Each item pairs the row's _id, which is the value saved, with its display name.
			adapter.add (new SpinnerItem (c.getInt (c.getColumnIndex ("_id")), c.getString (c.getColumnIndex ("nombre"))));
		}
		c.close ();
		sp_tipoSangre.setAdapter (adapter);
	}
	
	
	private void setSpinnerItem (Spinner spinner, int valor)
	{
		SpinnerAdapter adapter = (SpinnerAdapter) spinner.getAdapter ();
		// getPositionByValor turns the stored idTipoSangre into a spinner position; for example,
		// if the entry with id 7 sits third after sorting by name, pos is 2.
		int pos = adapter.getPositionByValor (valor);
		spinner.setSelection (pos);
	}
	
	private int getSpinnerValor (Spinner spinner)
	{
		// Falls back to 0 when nothing is selected, as when tipoSangre has no rows; otherwise it
		// is the selected item's _id from llenarTipoSangre.
		int valor = 0;
		if (spinner.getSelectedItem () != null)
		{
			SpinnerItem item = (SpinnerItem) spinner.getAdapter ().getItem (spinner.getSelectedItemPosition ());

			valor = item.getValor ();
		}
		return valor;
	}

	private void mostrarLoading (final String mensaje)
	{
		// Posted to the UI thread so it may be called from any thread; an open dialog only has its
		// message replaced, so repeated calls never stack dialogs.
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (myProgressDialog != null && myProgressDialog.isShowing ())
				{
					myProgressDialog.setMessage (mensaje);
				}
				else
				{
					myProgressDialog = new ProgressDialog (PerfilAlerta066.this);
					myProgressDialog.setMessage (mensaje);
					myProgressDialog.setCancelable (false);
					myProgressDialog.setIndeterminate (true);
					// The indeterminate indicator uses the app's own progreso_animacion_cel
					// drawable instead of the default one.
					myProgressDialog.setIndeterminateDrawable (ContextCompat.getDrawable (PerfilAlerta066.this, R.drawable.progreso_animacion_cel));
					myProgressDialog.show ();
				}
			}
		});
	}
	
	
	private void guardarDatos ()
	{
		final UsuarioMovil066 usuario = new UsuarioMovil066 ();
		
		usuario.setIdUsuario (Util.getUsuarioConectado (this));
		usuario.setIdTipoSangre (getSpinnerValor (sp_tipoSangre));
		// Each text is uppercased and then trimmed, so "  penicilina " is stored as "PENICILINA";
		// toUpperCase follows the device's default locale.
		usuario.setAlergiasMedicamentos (et_alergiaMedicamentos.getText ().toString ().toUpperCase ().trim ());
		usuario.setAlergiasAlimentos (et_alergiaAlimentos.getText ().toString ().toUpperCase ().trim ());
		usuario.setPadecimientos (et_padecimientos.getText ().toString ().toUpperCase ().trim ());
		usuario.setMedicamentos (et_medicamentos.getText ().toString ().toUpperCase ().trim ());
		usuario.setInformacionAdicional (et_informacionAdicional.getText ().toString ().toUpperCase ().trim ());
		

		// Text values pass through DatabaseUtils.sqlEscapeString, which wraps them in single
		// quotes and doubles any inner quote, so O'NEIL becomes 'O''NEIL'. The two ids are numbers
		// and are concatenated bare.
		String query
				= "UPDATE PerfilAlerta066 SET idTipoSangre = "+usuario.getIdTipoSangre ()
				+ ", alergiaMedicamentos = "+DatabaseUtils.sqlEscapeString (usuario.getAlergiasMedicamentos ())
				+ ", alergiaAlimentos = "+DatabaseUtils.sqlEscapeString (usuario.getAlergiasAlimentos ())
				+ ", padecimientos = "+DatabaseUtils.sqlEscapeString (usuario.getPadecimientos ())
				+ ", medicamentos = "+DatabaseUtils.sqlEscapeString (usuario.getMedicamentos ())
				+ ", infoAdicional = "+DatabaseUtils.sqlEscapeString (usuario.getInformacionAdicional ())
				+ " WHERE _id = "+usuario.getIdUsuario ();
		// The local row is updated before the server call and is kept even when the server call
		// fails.
		AlertaService.getInstance ().conexionDBUpdate (query);
		
		// Shown after the local update, so the dialog covers only the network call.
		mostrarLoading (getResources ().getString (R.string.codigo_registrando));
		
		//Enviar al servidor
		new Thread ()
		{
			public void run ()
			{
				// The blocking web call runs on this worker thread; its result is held in a final
				// local for the UI-thread runnable.
				final boolean guardado = WSGeneral.editarPerfilMedico (usuario);
				
				// finish and Toast must run on the UI thread, hence the hop back.
				runOnUiThread (new Runnable ()
				{
					@Override
					public void run ()
					{
						if (myProgressDialog != null && myProgressDialog.isShowing ())
						{
							myProgressDialog.dismiss ();
						}
						// Runs once editarPerfilMedico returns. The screen closes when the server
						// took the profile; otherwise it stays open with a network notice.
						if (guardado)
							finish ();
						else
							Toast.makeText (PerfilAlerta066.this, R.string.codigo_errorRed, Toast.LENGTH_LONG).show ();
					}
				});
			}
		}.start ();
	}
}
