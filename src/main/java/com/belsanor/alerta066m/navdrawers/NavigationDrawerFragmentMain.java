/*
 * Builds the main navigation drawer and turns each tap on its buttons and its two check items into
 * a message for a Handler that the host passes in through setHandler. Message codes come from
 * Util, and the two toggles also put their on/off state in arg1. The starting state of both
 * toggles, and whether the company-profile section shows, are read in onCreateView from parameters
 * fetched through AlertaService. After a click, the host activity's options menu is invalidated so
 * it gets rebuilt. The host can call appearView and disappearView to fade single drawer views in
 * or out, but only after onCreateView has run.
 */
package com.belsanor.alerta066m.navdrawers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.service.AlertaService;

public class NavigationDrawerFragmentMain extends Fragment implements View.OnClickListener {
	
    private Button 
    	btnPerfil, 
    	btnMedico,
    	btnEstadisticas089,
    	btnAgregarNumero,
    	btnMapa,
    	btnDenuncia,
    	btnEscolta,
    	btnAmber,
    	btnGuia,
		btnPerfilEmpresa,
    	btnAyuda,
    	btnPolitica,
    	btnFirebase,
    	btnTutorial,
    	btnLogout;
    
    private CheckedTextView 
    	ctvActivar089,
    	ctvActivarPerfilEmpresa;
    
    private LinearLayout 
		llPerfilEmpresa;

    /**
     * Kept so appearView and disappearView can find child views after creation; it stays null
     * until onCreateView runs.
     */
    private View rootView;

	/**
	 * Target of every menu message; while it is null, clicks only update this drawer's own widgets
	 * and the menu.
	 */
	private Handler mHandler;
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// With attachToRoot false, the container only supplies layout parameters; the fragment
		// framework attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_navdraw_main, container, false);
	   
    	btnPerfil = rootView.findViewById(R.id.btn_navdraw_main_perfil);
    	btnPerfil.setOnClickListener(this);

    	btnMedico = rootView.findViewById(R.id.btn_navdraw_main_medico);
		btnMedico.setOnClickListener(this);

		// The check item starts from the stored parameter, for example "1" gives checked.
		ctvActivarPerfilEmpresa = rootView.findViewById(R.id.ctv_navdraw_main_perfil_empresa);

		// Activar Perfil Empresa
		ctvActivarPerfilEmpresa.setChecked(isPerfilEmpresaEnabled());
		ctvActivarPerfilEmpresa.setOnClickListener(this);

		// Perfil Empresa
		btnPerfilEmpresa = rootView.findViewById(R.id.btn_navdraw_main_perfil_empresa);
		btnPerfilEmpresa.setOnClickListener(this);
		llPerfilEmpresa = rootView.findViewById(R.id.ll_navdraw_main_perfil_empresa);
		// The section holding the company-profile button is shown or hidden only here, from the
		// same parameter, unless the host later passes its id to appearView or disappearView.
		if (isPerfilEmpresaEnabled())
			llPerfilEmpresa.setVisibility(View.VISIBLE);
		else
			llPerfilEmpresa.setVisibility(View.GONE);

		// Activar Aviso
		ctvActivar089 = rootView.findViewById(R.id.ctv_navdraw_main_activar);
		// Reads its own parameter, so the warning toggle is independent of the company-profile
		// one.
		ctvActivar089.setChecked(isAvisoEnabled());
		ctvActivar089.setOnClickListener(this);

		btnEstadisticas089 = rootView.findViewById(R.id.btn_navdraw_main_estadisticas);
		btnEstadisticas089.setOnClickListener(this);

		btnAgregarNumero = rootView.findViewById(R.id.btn_navdraw_main_demo);
		btnAgregarNumero.setOnClickListener(this);

		btnMapa = rootView.findViewById(R.id.btn_navdraw_main_mapa);
		btnMapa.setOnClickListener(this);

		btnDenuncia = rootView.findViewById(R.id.btn_navdraw_main_denuncia);
		btnDenuncia.setOnClickListener(this);

		btnEscolta = rootView.findViewById(R.id.btn_navdraw_main_escolta);
		btnEscolta.setOnClickListener(this);

		btnAmber = rootView.findViewById(R.id.btn_navdraw_main_amber);
		btnAmber.setOnClickListener(this);

		btnGuia = rootView.findViewById(R.id.btn_navdraw_main_guia);
		btnGuia.setOnClickListener(this);

		btnAyuda = rootView.findViewById(R.id.btn_navdraw_main_ayuda);
		btnAyuda.setOnClickListener(this);

		btnPolitica = rootView.findViewById(R.id.btn_navdraw_main_politica);
		btnPolitica.setOnClickListener(this);

		btnLogout = rootView.findViewById(R.id.btn_navdraw_main_logout);
		btnLogout.setOnClickListener(this);
		
    	btnFirebase = rootView.findViewById(R.id.btn_navdraw_main_firebase);
    	btnFirebase.setOnClickListener(this);

		btnTutorial = rootView.findViewById(R.id.btn_navdraw_main_tutorial);
		btnTutorial.setOnClickListener(this);

		return rootView;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
	public void onClick(View view) {
    	// Dispatches on the view id; every message send is guarded by a null check on mHandler.
    	switch (view.getId()) {
    	
    	// Datos Usuario
    	case R.id.btn_navdraw_main_perfil:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_PERFIL).sendToTarget();
			break;
    	case R.id.btn_navdraw_main_medico:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_MEDICO).sendToTarget();
			break;

		case R.id.btn_navdraw_main_perfil_empresa:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_PERFIL_EMPRESA).sendToTarget();
			break;

    	case R.id.ctv_navdraw_main_activar:
    		// A CheckedTextView does not toggle itself on click, so the mark is flipped by hand
    		// and the new state is sent as arg1 (1 on, 0 off) with arg2 fixed at -1.
    		boolean avisoEnabled = !ctvActivar089.isChecked();
    		ctvActivar089.setChecked(avisoEnabled);
    		if (mHandler != null)
    			mHandler.obtainMessage(Util.MAIN_NAVDRAW_ACTIVAR_089, avisoEnabled ? 1 : 0, -1).sendToTarget();
    		ActivityCompat.invalidateOptionsMenu(getActivity());
    		// Returns instead of breaking because the menu was just invalidated, which skips the
    		// second invalidation at the end.
    		return;

		case R.id.ctv_navdraw_main_perfil_empresa:
			// Unlike the warning toggle, the mark is not flipped here; only the requested state is
			// sent. For example, tapping while unchecked sends arg1 1 and the item stays unchecked
			// until the host calls setPerfilEmpresaActivado(true).
			boolean perfilEmpresaEnabled = !ctvActivarPerfilEmpresa.isChecked();
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_ACTIVAR_EMPRESA, perfilEmpresaEnabled ? 1 : 0, -1).sendToTarget();
			ActivityCompat.invalidateOptionsMenu(getActivity());
			return;

    	case R.id.btn_navdraw_main_estadisticas:
    		if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_ESTADISTICAS).sendToTarget();
			break;

		case R.id.btn_navdraw_main_demo:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_DEMO).sendToTarget();
			break;

    	case R.id.btn_navdraw_main_mapa:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_MAPA).sendToTarget();
    		break;

		case R.id.btn_navdraw_main_denuncia:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_DENUNCIA).sendToTarget();
			break;

		case R.id.btn_navdraw_main_escolta:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_ESCOLTA).sendToTarget();
			break;

		case R.id.btn_navdraw_main_amber:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_AMBER).sendToTarget();
			break;

		case R.id.btn_navdraw_main_guia:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_GUIA).sendToTarget();
			break;

		case R.id.btn_navdraw_main_ayuda:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_AYUDA).sendToTarget();
			break;

		case R.id.btn_navdraw_main_politica:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_POLITICA).sendToTarget();
			break;

		case R.id.btn_navdraw_main_firebase:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_FIREBASE).sendToTarget();
			break;

		case R.id.btn_navdraw_main_tutorial:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_TUTORIAL).sendToTarget();
			break;

		case R.id.btn_navdraw_main_logout:
			if (mHandler != null)
				mHandler.obtainMessage(Util.MAIN_NAVDRAW_LOGOUT).sendToTarget();
    		break;

    	default:
    		break;
    	}

        // Reached by every button case and by unmatched ids, so any of these clicks leads to a
        // rebuilt options menu.
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    private void highlightReporteCiudadano() {
	}
    
    /**
     * Fades in the view with the given id; it is made VISIBLE when the animation starts so that
     * the fade is drawn from its first frame. Any exception, such as a null lookup for an id not
     * in this layout or a call before onCreateView, is caught and passed to Util.printException.
     */
    public void appearView(final int viewId) {
		try {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			animation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
					rootView.findViewById(viewId).setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			rootView.findViewById(viewId).startAnimation(animation);
		} catch (Exception e) {
			Util.printException(e);
		}
	}
    
    /**
     * The view is set to GONE only when the animation ends, so the whole fade-out plays before its
     * space in the layout collapses; failures are caught the same way as in appearView.
     */
    public void disappearView(final int viewId) {
		try {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rootView.findViewById(viewId).setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			rootView.findViewById(viewId).startAnimation(animation);
		} catch (Exception e) {
			Util.printException(e);
		}
	}
    
    /**
     * After creation, only this method changes the company-profile mark. It needs onCreateView to
     * have run, because the field is null until then.
     */
    public void setPerfilEmpresaActivado(boolean activado) {
		ctvActivarPerfilEmpresa.setChecked(activado);
    }
    
	/**
	 * A missing parameter defaults to "0"; only the exact string "1" counts as enabled, so "0",
	 * "true" or null all give false.
	 */
	private boolean isPerfilEmpresaEnabled() {
		String perfilEmpresa = AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA, "0");
		return perfilEmpresa != null ? perfilEmpresa.equals("1") : false;
	}

	/**
	 * Uses the same rule as isPerfilEmpresaEnabled: "1" means enabled and anything else means
	 * disabled.
	 */
	private boolean isAvisoEnabled() {
		String avisoEnabled = AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION, "0");
		return avisoEnabled.equals("1");
	}
}
