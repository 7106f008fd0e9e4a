/*
 * Shows a list of NumeroExtorsion entries and lets the user refresh it from a web service. On
 * creation the list is read from the local store through AlertaService on a worker thread, then
 * added to the adapter on the UI thread. The refresh button downloads the list with WSGeneral,
 * saves it locally, and then reruns that same load. One progress dialog, held in a field and only
 * touched on the UI thread, covers both paths: mostrarLoading opens or relabels it, and the load's
 * last step, or dismissLoading after a failed download, closes it.
 */
package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.NumeroExtorsionAdapter;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.io.IOException;
import java.util.ArrayList;

import org.repackage.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class NumerosExtorsion extends Activity implements View.OnClickListener
{
	private Button btnActualizar = null;
	private EditText etFiltro = null;
	private ListView lvLista = null;
	/**
	 * Shared by mostrarLoading and dismissLoading; both read and write it only inside runnables
	 * posted to the UI thread, so the worker threads never touch it directly.
	 */
	private ProgressDialog myProgressDialog = null;
	private NumeroExtorsionAdapter numerosAdapter = null;

	

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_numeros_extorsion);
		
		// Views must be bound before loading, since inicializarInformacion uses the numerosAdapter
		// created there.
		inicializarGraficos ();
		inicializarInformacion ();
		
		// Keeps the keyboard closed when the screen opens even with the filter field on screen.
		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}



	private void inicializarGraficos ()
	{
		btnActualizar = (Button) findViewById (R.id.btn_numextor_actualizar);
		btnActualizar.setOnClickListener (this);
		
		etFiltro = (EditText) findViewById (R.id.et_numextor_filtro);
		etFiltro.addTextChangedListener (new TextWatcher() {
			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after){}
			@Override
			public void afterTextChanged (Editable s) {}
		});
		
		lvLista = (ListView) findViewById (R.id.lv_numextor_lista);
		// The adapter starts empty; rows arrive only through inicializarInformacion.
		numerosAdapter = new NumeroExtorsionAdapter (this, R.layout.row_numero_extorsion);
		lvLista.setAdapter (numerosAdapter);
	}
	
	private void inicializarInformacion ()
	{
		mostrarLoading ("Cargando números...");
		// The clear is posted to the UI thread because this method is also called from the refresh
		// worker thread, and adapter changes belong on the UI thread.
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				// Clearing first means the list shows empty while rows are fetched, and a reload
				// never appends to the old rows.
				numerosAdapter.clear ();
				new Thread ("NumerosExtorsion_inicializarInformacion")
				{
					public void run ()
					{
						// The read runs off the UI thread; the result is kept in a final local so
						// the posted runnable can use it.
						final ArrayList <NumeroExtorsion> numeros = AlertaService.getInstance ().conexionDBGetNumerosExtorsion (true);
						NumerosExtorsion.this.runOnUiThread (new Runnable ()
						{
							@Override
							public void run ()
							{
								// Adding the rows and closing the dialog in one runnable keeps the
								// dialog up until the list is filled.
								numerosAdapter.addAll (numeros);
								dismissLoading ();
							}
						});
					}
				}.start ();
			}
		});
	}
	
	
	
	private void mostrarLoading (final String mensaje)
	{
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				// Reuse the dialog already on screen so it can still be dismissed
				if (myProgressDialog != null && myProgressDialog.isShowing ())
				{
					myProgressDialog.setMessage (mensaje);
					return;
				}
				myProgressDialog = new ProgressDialog (NumerosExtorsion.this);
				myProgressDialog.setMessage (mensaje);
				// Not cancelable, so the back key or an outside tap does not close it; only
				// dismissLoading or the load's last step does.
				myProgressDialog.setCancelable (false);
				myProgressDialog.setIndeterminate (true);
				myProgressDialog.show ();
			}
		});
	}
	
	private void dismissLoading ()
	{
		// Posted so worker threads can call it; it does nothing when no dialog was made or the
		// dialog is already closed.
		runOnUiThread (new Runnable ()
		{
			@Override
			public void run ()
			{
				if (myProgressDialog != null && myProgressDialog.isShowing ())
				{
					myProgressDialog.dismiss ();
				}
			}
		});
	}
	
	
	
	@Override
	public void onClick (View v)
	{
		// Only the refresh button is handled; clicks from any other view fall through the switch
		// with no effect.
		switch (v.getId ())
		{
			case R.id.btn_numextor_actualizar :
				mostrarLoading ("Descargando lista de números...");
				new Thread ("NumerosExtorsion_onClick")
				{
					public void run ()
					{
						ArrayList <NumeroExtorsion> numeros = new ArrayList <NumeroExtorsion> ();
						try
						{
							numeros = WSGeneral.getNumerosExtorsion (NumerosExtorsion.this);
							AlertaService.getInstance ().conexionDBSetNumerosExtorsion (numeros);
							// Called from the worker thread. inicializarInformacion posts its own
							// work to the UI thread, and mostrarLoading only swaps the message of
							// a dialog already showing, so no second dialog appears. That reload
							// closes the dialog once the list is filled again.
							inicializarInformacion ();
							// Returning skips the dismissLoading below, which would otherwise
							// close the dialog before the reload finishes.
							return;
						}
						catch (HttpResponseException e)
						{
							// Every catch, from the specific ones to the final Exception, only
							// logs through Util.printException and falls through to
							// dismissLoading; the list on screen is not reloaded.
							Util.printException (e);
						}
						catch (IOException e)
						{
							Util.printException (e);
						}
						catch (XmlPullParserException e)
						{
							Util.printException (e);
						}
						catch (Exception e)
						{
							Util.printException (e);
						}
						// Reached after any caught exception, so a failed download still closes
						// the dialog.
						dismissLoading ();
					}
				}.start ();
				break;
		}
	}
}
