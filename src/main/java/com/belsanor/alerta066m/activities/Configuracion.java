package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;

/**
 * Permite realizar las configuraciones de la aplicación.
 * 
 */
public class Configuracion extends Activity
{
	
	/*********************************************
	 * 			Atributos privados
	 *********************************************/
	
    private CheckBox 	cb_habilitarGPS = null;
    private ListView	lv_listaOpciones = null;
    private LocationManager locationManager = null;

	/*********************************************
	 * 			Redefinicion de métodos
	 *********************************************/
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        this.inicializarConfiguracion();
        this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

	/**
	 * Request code 11 matches the one used when opening the location settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    /*
	     * Valida el resultado de la actividad llamada. En este caso se
	     * actualiza el checkbox que indica si el GPS está habilitado o no.
	     */
		if (requestCode == Util.RESULT_ENABLE_GPS_CONF)
		{		
	        // The result code is ignored. The checkbox is refreshed from the real GPS provider
	        // state after returning from settings.
	        this.cb_habilitarGPS.setChecked(
	            this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
	        );
		}
	}

	/*********************************************
	 * 			Métodos privados
	 *********************************************/

    /**
     * Permite inicializar la configuración de la aplicación.
     */
    private void inicializarConfiguracion()
    {
        //Se asigna referencia del checbox
		this.cb_habilitarGPS = (CheckBox) this.findViewById(R.id.cb_habilitarGPS);
		this.cb_habilitarGPS.setOnClickListener(
			new View.OnClickListener()
			{
				// The checkbox only mirrors the GPS state. The click has already toggled it, so it
				// is flipped back and the real state is read in onActivityResult.
				public void onClick(View v)
				{
					/* 
					 * Si el usuario hace clic en el elemento, en lugar de modificar
					 * su estatus se Muestra la ventana de habilitación de GPS del
					 * dispositivo.
					 */
					cb_habilitarGPS.setChecked(!cb_habilitarGPS.isChecked());
					Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
					);
					//11: código de solicitud de la pantalla de GPS
					startActivityForResult(intent, Util.RESULT_ENABLE_GPS_CONF);
				}
			}
		);

		//Se asigna status del elemento
		this.locationManager = (LocationManager) this.getSystemService(
			Context.LOCATION_SERVICE
		);
        // This initial state is read once on creation; later changes arrive only through
        // onActivityResult.
        this.cb_habilitarGPS.setChecked(
            this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        );

        //Listado de opciones de configuración.
        String[] opciones = new String[]
		{ 
            this.getResources().getText(R.string.codigo_confPerfilBasico).toString(),
            this.getResources().getText(R.string.codigo_confPerfil066).toString() 
		};

        this.lv_listaOpciones = (ListView) this.findViewById(R.id.lv_listaOpciones);
        this.lv_listaOpciones.setAdapter(
        	new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, opciones)
        );
	    this.lv_listaOpciones.setOnItemClickListener(
	    	new AdapterView.OnItemClickListener()
	    	{
	    	    public void onItemClick(AdapterView<?> a, View v, int position, long id) 
	    	    {
					Intent intent;
		    		// Positions follow the order of the opciones array, so reordering that array
		    		// requires updating these cases.
		    		switch(position)
		    		{
						case 0:
							intent = new Intent(Configuracion.this, PerfilUsuario.class);
							intent.putExtra("FROM", "EDITAR");
							startActivity(intent);
						break;
						
						case 1: 	
							intent = new Intent(Configuracion.this, PerfilAlerta066.class);
							startActivity(intent);
						break;
		    		}
	    	    }
	    	}
	    );
    }
}
