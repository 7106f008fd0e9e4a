/*
 * Array adapter for a country spinner that keeps a parallel list of each item's integer value, so
 * a value can be mapped back to a spinner position. Items must enter through add for that list to
 * stay aligned with the adapter's own items; getPositionByValor scans it. The closed spinner and
 * its drop-down rows are both built by initView, which reuses or inflates a row, picks a flag from
 * the item's value and shows its text.
 */
package com.belsanor.alerta066m.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.componentes.SpinnerItem;

import java.util.ArrayList;

public class SpinnerPaisAdapter extends ArrayAdapter<SpinnerItem> {

    /**
     * Values stored as strings in insertion order; index i matches getItem(i) only while every
     * item is inserted through add.
     */
    private ArrayList<String> valores = new ArrayList<>();
    /**
     * Point at the views of whichever row was bound last, since initView reassigns them on every
     * call.
     */
    private ImageView iv_spinner_pais;
    private TextView tv_spinner_texto;

    public SpinnerPaisAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public void add(SpinnerItem object) {
        // The item is added to the adapter first and its value recorded second, so both lists grow
        // in step.
        super.add(object);
        valores.add(String.valueOf(object.getValor()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both the closed view and the drop-down rows use the same row layout and binding.
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Linear scan that keeps the last match, so with duplicate values the highest position wins;
     * with no match or an empty list it returns 0, the same as a match on the first item. E.g.
     * values 1,2,2 and valor 2 give 2, while valor 5 gives 0.
     */
    public int getPositionByValor(int valor) {
        int indexSelected = 0;
        for (int i = 0; i < valores.size(); i++) {
            if (Integer.parseInt(valores.get(i)) == valor) {
                indexSelected = i;
            }
        }
        return indexSelected;
    }

    private View initView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only a null one is inflated, unattached, from the row
        // layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_spinner_pais, parent, false);
        }

        SpinnerItem objSpinnerItem = getItem(position);

        // Bandera según el valor del país
        iv_spinner_pais = convertView.findViewById(R.id.iv_spinner_pais);

        // Only values 1 and 2 get a flag; other values clear the image of a reused row.
        if (objSpinnerItem.getValor() == 1)
            iv_spinner_pais.setImageResource(R.drawable.ico_mexico);
        else if (objSpinnerItem.getValor() == 2)
            iv_spinner_pais.setImageResource(R.drawable.ico_usa);
        else
            iv_spinner_pais.setImageDrawable(null);

        tv_spinner_texto = convertView.findViewById(R.id.tv_spinner_pais);
        tv_spinner_texto.setText(objSpinnerItem.getTexto());
        return convertView;
    }
}
