/*
 * Feeds SpinnerItem entries to a Spinner, drawing the closed view and each dropdown row the same
 * way through initView. It also finds an entry's position by its stored value, so a saved value
 * can be selected again.
 */
package com.belsanor.alerta066m.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.componentes.SpinnerItem;

/**
 * Spinner adapter over row_spinner, for the closed spinner and its dropdown alike.
 */
public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    public SpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Returns the index of the first item whose value equals valor, or 0 when none does.
     */
    public int getPositionByValor(int valor) {
        // Linear scan from the start, so when values repeat the first matching entry wins.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getValor() == valor) {
                return i;
            }
        }
        // No match gives 0, the same answer as a match on the first entry, so an unknown value
        // selects the first item.
        return 0;
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // The closed view and the dropdown rows both inflate row_spinner, so a change to that
        // layout affects both.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_spinner, parent, false);
        }

        TextView tv_spinner_texto = convertView.findViewById(R.id.tv_spinner_texto);
        tv_spinner_texto.setText(getItem(position).getTexto());
        return convertView;
    }
}
