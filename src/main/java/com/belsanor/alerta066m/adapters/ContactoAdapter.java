/*
 * Renders Contacto items as rows of row_contacto. It reuses a recycled row when the list passes
 * one and fills its two text views from the item at that position.
 */
package com.belsanor.alerta066m.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.entidades.Contacto;

/**
 * Contact list rows: the contact's name and relationship.
 */
public class ContactoAdapter extends ArrayAdapter<Contacto> {

    public ContactoAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered; both texts are set every time, so a
        // reused row never keeps the previous contact's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_contacto, parent, false);
        }

        Contacto contacto = getItem(position);
        TextView tv_contacto_nombre = convertView.findViewById(R.id.tv_contacto_nombre);
        TextView tv_contacto_parentesco = convertView.findViewById(R.id.tv_contacto_parentesco);
        tv_contacto_nombre.setText(contacto.nombre);
        tv_contacto_parentesco.setText(contacto.parentesco);
        return convertView;
    }
}
