/*
 * Shows the company profile held in the local database, read through AlertaService, in a set of
 * text fields. onCreate binds the fields and then fills them from one Empresa object. Two values
 * are turned into text first: the person-type code and the municipality id. Nothing here writes
 * the fields back.
 */
package com.belsanor.alerta066m.activities;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.Empresa;
import com.belsanor.alerta066m.service.AlertaService;

public class PerfilEmpresa extends AppCompatActivity
{
	private EditText et_razonSocial = null;
	private EditText et_domicilio = null;
	private EditText et_rfc = null;
	private EditText et_noExt = null;
	private EditText et_noInt = null;
	private EditText et_calle1 = null;
	private EditText et_calle2 = null;
	private EditText et_tel1 = null;
	private EditText et_tel2 = null;
	private EditText et_tipoPersona = null;
	private EditText et_municipio = null;
	private EditText et_autorizacion = null;
	
	
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_perfil_empresa);

		// Binding must come first, since inicializarInformacion writes into these fields.
		inicializarCampos ();
		inicializarInformacion ();
	}
	
	
	private void inicializarCampos ()
	{
		et_razonSocial = (EditText) findViewById (R.id.et_empresa_razon_social);
		et_domicilio = (EditText) findViewById (R.id.et_empresa_domicilio);
		et_rfc = (EditText) findViewById (R.id.et_empresa_rfc);
		et_noExt = (EditText) findViewById (R.id.et_empresa_no_ext);
		et_noInt = (EditText) findViewById (R.id.et_empresa_no_int);
		et_calle1 = (EditText) findViewById (R.id.et_empresa_calle1);
		et_calle2 = (EditText) findViewById (R.id.et_empresa_calle2);
		et_tel1 = (EditText) findViewById (R.id.et_empresa_tel1);
		et_tel2 = (EditText) findViewById (R.id.et_empresa_tel2);
		et_tipoPersona = (EditText) findViewById (R.id.et_empresa_tipo_persona);
		et_municipio = (EditText) findViewById (R.id.et_empresa_municipio);
		et_autorizacion = (EditText) findViewById (R.id.et_empresa_autorizacion);
	}
	
	
	private void inicializarInformacion ()
	{
		// Each field gets the matching getter's value as is, apart from the two converted below.
		Empresa empresa = AlertaService.getInstance ().conexionDBGetPerfilEmpresa ();
		et_razonSocial.setText (empresa.getRazonSocial ());
		et_domicilio.setText (empresa.getDomicilio ());
		et_rfc.setText (empresa.getRfc ());
		et_noExt.setText (empresa.getNoExt ());
		et_noInt.setText (empresa.getNoInt ());
		et_calle1.setText (empresa.getCalle1 ());
		et_calle2.setText (empresa.getCalle2 ());
		et_tel1.setText (empresa.getTel1 ());
		et_tel2.setText (empresa.getTel2 ());
		// The comparison ignores case: "PM" or "pm" shows PERSONA MORAL, while any other code,
		// such as "PF", shows PERSONA FISICA.
		et_tipoPersona.setText (empresa.getTipoPersona ().equalsIgnoreCase ("PM") ? "PERSONA MORAL" : "PERSONA FISICA");
		// The stored municipality is a numeric id that getCiudadFromId turns into a city name.
		et_municipio.setText (getCiudadFromId (empresa.getMunicipio ()));
		et_autorizacion.setText (empresa.getAutorizacion ());
	}
	
	
	private String getCiudadFromId (int id)
	{
		// Checks the id against the Util city constants in turn and returns the first match's
		// name; an id matching none yields an empty string, which leaves the field blank.
		if (id == Util.ID_MEXICALI) return "MEXICALI";
		else if (id == Util.ID_TIJUANA) return "TIJUANA";
		else if (id == Util.ID_ENSENADA) return "ENSENADA";
		else if (id == Util.ID_TECATE) return "TECATE";
		else if (id == Util.ID_ROSARITO) return "ROSARITO";
		else if (id == Util.ID_SAN_QUINTIN) return "SAN QUINTÍN";
		else if (id == Util.ID_SAN_FELIPE) return "SAN FELIPE";
		else return "";
	}
}
