/*
 * Inflates the map-options drawer and reports each tap on its nine checkboxes to a Handler given
 * through setHandler. Each message carries a Util code naming the checkbox and the box's new state
 * in arg1. Nothing is saved or read back here: the boxes start as the layout defines them, and the
 * host keeps whatever state it builds from the messages. setHandler must be called before the user
 * can tap, since onClick sends through mHandler directly.
 */
package com.belsanor.alerta066m.navdrawers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;

public class NavigationDrawerFragmentMapa extends Fragment implements View.OnClickListener {
		
	/**
	 * Each box is registered with this fragment as its click listener in onCreateView and read
	 * again in onClick to get its state.
	 */
	private CheckBox
		cbxMexicali,
		cbxTijuana,
		cbxEnsenada,
		cbxTecate,
		cbxRosarito,
		cbxSQ,
		cbxSF,
		cbxInundaciones,
		cbxEncharcamientos;
	
	/**
	 * Receives every filter message and must be set before the first checkbox click.
	 */
	private Handler mHandler;
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Only the checkbox references are kept in fields, so the root view is held just locally.
		View rootView = inflater.inflate(R.layout.fragment_navdraw_mapa, container, false);
		    
		cbxMexicali = rootView.findViewById(R.id.cbx_mapa_mxl);
		cbxMexicali.setOnClickListener(this);
		
		cbxTijuana = rootView.findViewById(R.id.cbx_mapa_tij);
		cbxTijuana.setOnClickListener(this);
		
		cbxEnsenada = rootView.findViewById(R.id.cbx_mapa_ens);
		cbxEnsenada.setOnClickListener(this);
		
		cbxTecate = rootView.findViewById(R.id.cbx_mapa_tec);
		cbxTecate.setOnClickListener(this);
		
		cbxRosarito = rootView.findViewById(R.id.cbx_mapa_ros);
		cbxRosarito.setOnClickListener(this);
		
		cbxSQ = rootView.findViewById(R.id.cbx_mapa_sq);
		cbxSQ.setOnClickListener(this);
		
		cbxSF = rootView.findViewById(R.id.cbx_mapa_sf);
		cbxSF.setOnClickListener(this);
		
		cbxInundaciones = rootView.findViewById(R.id.cbx_mapa_inundaciones);
		cbxInundaciones.setOnClickListener(this);
		
		cbxEncharcamientos = rootView.findViewById(R.id.cbx_mapa_encharcamientos);
		cbxEncharcamientos.setOnClickListener(this);
		
		return rootView;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onClick(View view) {
    	// A CheckBox flips its own state before the click listener runs, so isChecked already
    	// gives the new state: checked sends 1 in arg1, unchecked sends 0, and arg2 is always 0.
    	// For example, tapping the unchecked cbx_mapa_tij box sends MAPA_NAVDRAW_TIJUANA with arg1
    	// 1.
    	switch (view.getId()) {
    	case R.id.cbx_mapa_mxl:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_MEXICALI, cbxMexicali.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
    	case R.id.cbx_mapa_tij:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_TIJUANA, cbxTijuana.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
    	case R.id.cbx_mapa_ens:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_ENSENADA, cbxEnsenada.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
    	case R.id.cbx_mapa_tec:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_TECATE, cbxTecate.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
    	case R.id.cbx_mapa_ros:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_ROSARITO, cbxRosarito.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
    	case R.id.cbx_mapa_sq:
    		mHandler.obtainMessage(Util.MAPA_NAVDRAW_SAN_QUINTIN, cbxSQ.isChecked() ? 1 : 0, 0).sendToTarget();
    		break;
        case R.id.cbx_mapa_sf:
            mHandler.obtainMessage(Util.MAPA_NAVDRAW_SAN_FELIPE, cbxSF.isChecked() ? 1 : 0, 0).sendToTarget();
            break;
        case R.id.cbx_mapa_inundaciones:
        	mHandler.obtainMessage(Util.MAPA_NAVDRAW_INUNDACIONES, cbxInundaciones.isChecked() ? 1 : 0, 0).sendToTarget();
            break;
        case R.id.cbx_mapa_encharcamientos:
            mHandler.obtainMessage(Util.MAPA_NAVDRAW_ENCHARCAMIENTOS, cbxEncharcamientos.isChecked() ? 1 : 0, 0).sendToTarget();
            break;
    	// Only the nine boxes registered above use this listener, so no other id sends a message.
    	default:
    		break;
    	}
    }
    
}
