/*
 * Renders NumeroExtorsion items as rows of row_numero_extorsion, showing the number and the crime
 * through the entity's getters.
 */
package com.belsanor.alerta066m.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;

/**
 * Extortion number rows: the number and the crime it was used for.
 */
public class NumeroExtorsionAdapter extends ArrayAdapter<NumeroExtorsion> {

    public NumeroExtorsionAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when offered; both texts are overwritten on every call, so no
        // value from an earlier item stays visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_numero_extorsion, parent, false);
        }

        NumeroExtorsion numero = getItem(position);
        TextView tv_row_numextor_numero = convertView.findViewById(R.id.tv_row_numextor_numero);
        TextView tv_row_numextor_delito = convertView.findViewById(R.id.tv_row_numextor_delito);
        tv_row_numextor_numero.setText(numero.getNumero());
        tv_row_numextor_delito.setText(numero.getDelito());
        return convertView;
    }
}
