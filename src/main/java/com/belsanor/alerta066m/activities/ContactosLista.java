/*
 * Lists the user's contacts from the local database, reading the personal-alert table or the
 * 066-alert table depending on the int extra "from". Tapping a row offers edit, delete or cancel.
 * Adding and editing open Alerta066Contacto, and any result coming back reloads the list. Delete
 * removes the contact locally at once and sends the removal to the web service on a background
 * thread.
 */
package com.belsanor.alerta066m.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.ContactoAdapter;
import com.belsanor.alerta066m.entidades.Contacto;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

public class ContactosLista extends AppCompatActivity {
	/**
	 * Selects the contact table: Util.ACTIVITY_ALERTA_PERSONAL or Util.ACTIVITY_ALERTA_066.
	 */
	private int from=0;
	private ListView lv_listaContactos=null;
	private ContactoAdapter contactoAdapter;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contactos_lista);

		// getInt returns 0 when "from" is missing, but the extras bundle itself must be present or
		// this throws.
		from=this.getIntent().getExtras().getInt("from");
	
		inicializarGraficos();
		
		actualizarInformacion();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.contactos_actions,menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_agregar_contacto) {

			Intent intent = new Intent(ContactosLista.this,Alerta066Contacto.class);
			intent.putExtra("TIPO", "NUEVO");
			startActivityForResult(intent, Util.RESULT_AGREGAR_CONTACTO);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Reloads whatever the request or result code, so cancelling an add or edit also refreshes
		// the list.
		actualizarInformacion();
	}

	private void inicializarGraficos() {

		lv_listaContactos = (ListView) findViewById(R.id.lv_listaContactos);

		contactoAdapter = new ContactoAdapter(getApplicationContext(),R.layout.row_contacto);
		lv_listaContactos.setAdapter(contactoAdapter);

		lv_listaContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long idItem) {

				final Contacto item = contactoAdapter.getItem(position);
				// Captured as final so the dialog listener and the delete thread can use the id
				// after this callback returns.
				final int idContacto=item.idContacto;
				
				String selection[] = { getResources().getString(R.string.codigo_editar), getResources().getString(R.string.codigo_eliminar), getResources().getString(R.string.codigo_cancelar) };

				AlertDialog.Builder alert = new AlertDialog.Builder(ContactosLista.this);
				alert.setTitle(R.string.codigo_seleccionaOpcion).setItems(selection,new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {

								// Index 2 (cancel) matches no case and the dialog simply closes.
								switch (which) {
								case 0:

									Intent intent = new Intent(ContactosLista.this,Alerta066Contacto.class);
									intent.putExtra("TIPO", "EDITAR");
									intent.putExtra("ID", String.valueOf(idContacto));
									startActivityForResult(intent, Util.RESULT_EDITAR_CONTACTO);
									break;
								case 1:
									
									// The local delete and reload happen at once without waiting
									// for the web call, so a failed web delete still leaves the
									// contact gone locally.
									AlertaService.getInstance().conexionDBEliminarContacto(idContacto);
									
									//eliminar contacto en el servicio web
									Thread threadEliminarContacto = new Thread() {
										public void run() {
		
											WSGeneral.eliminarContactoMedico(idContacto);
										}
									};		
									threadEliminarContacto.start();
									
									actualizarInformacion();
									
									break;
								}
							}
						});
				alert.show();
			}
		});
	}

	private void actualizarInformacion() {

		// Cleared first so a reload replaces the rows rather than appending to them.
		this.contactoAdapter.clear();

		Cursor cursor=null;	
		
		if(from==Util.ACTIVITY_ALERTA_PERSONAL){
			
			// The two queries differ only in the table. The inner join leaves out any contact
			// whose parentesco has no matching row in Relaciones.
			String query = "SELECT c._id as idContacto, c.nombre, c.aPaterno, c.aMaterno, r.nombre as parentesco ";
			query += "FROM ContactosAlertaPersonal as c INNER JOIN Relaciones as r ";
			query += "ON (c.parentesco = r._id) ";
			query += "WHERE c.idUsuario = " + Util.getUsuarioConectado(this);
			
			 cursor=AlertaService.getInstance().conexionDBSelect(query);
			 
		}else if(from==Util.ACTIVITY_ALERTA_066){
			
			String query = "SELECT c._id as idContacto, c.nombre, c.aPaterno, c.aMaterno, r.nombre as parentesco ";
			query += "FROM ContactosAlerta066 as c INNER JOIN Relaciones as r ";
			query += "ON (c.parentesco = r._id) ";
			query += "WHERE c.idUsuario = " + Util.getUsuarioConectado(this);
			
			cursor=AlertaService.getInstance().conexionDBSelect(query);
		}
		
		//Obtiene todos los contactos de db interna
		while (cursor.moveToNext()) 
		{
			int idContacto = cursor.getInt(cursor.getColumnIndex("idContacto"));	
			// The shown name is nombre, a space and aPaterno; for example, Ana and Ruiz give "Ana
			// Ruiz". aMaterno is selected but not displayed.
			String nombre = cursor.getString(cursor.getColumnIndex("nombre")) + " " + cursor.getString(cursor.getColumnIndex("aPaterno"));	
			String parentesco = cursor.getString(cursor.getColumnIndex("parentesco"));
			contactoAdapter.add(new Contacto(idContacto,nombre,parentesco));
		}

		cursor.close();
	}
}
