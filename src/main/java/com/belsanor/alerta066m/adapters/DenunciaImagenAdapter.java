/*
 * Keeps the report's images in a list whose order is the order on screen and feeds them to a
 * RecyclerView. add, remove and the comment accessors change that list and send the matching
 * notifications. Each bound row decodes its picture from the file path and labels it with its
 * 1-based position. The ViewHolder's click handler reports the holder's current adapter position
 * to the listener given at construction.
 */
package com.belsanor.alerta066m.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.activities.DenunciaCiudadana;
import com.belsanor.alerta066m.entidades.DenunciaImagen;

import java.util.ArrayList;
import java.util.List;

/**
 * The images attached to a citizen report, each shown as a numbered thumbnail. A tap on one
 * passes its position to the listener.
 */
public class DenunciaImagenAdapter extends RecyclerView.Adapter<DenunciaImagenAdapter.ViewHolder> {

    private List<DenunciaImagen> imagenes;
    private DenunciaCiudadana.OnItemClickListener listener;

    /**
     * capacidad only sizes the list: DenunciaCiudadana uses every add's position without a check,
     * so add never refuses an image.
     */
    public DenunciaImagenAdapter(int capacidad, DenunciaCiudadana.OnItemClickListener listener) {
        this.imagenes = new ArrayList<>(capacidad);
        this.listener = listener;
    }

    /**
     * Appends at the end, so the returned position is always the last index, e.g. 0 for the first
     * image and 2 for the third.
     */
    public int add(DenunciaImagen imagen) {
        imagenes.add(imagen);
        int position = imagenes.size() - 1;
        notifyItemInserted(position);
        return position;
    }

    /**
     * The items after the removed one are rebound so their numbers move down.
     */
    public void remove(int position) {
        imagenes.remove(position);
        notifyItemRemoved(position);
        // Example: with five images, removing position 1 leaves four and rebinds positions 1 to 3,
        // whose labels become 2, 3 and 4.
        notifyItemRangeChanged(position, imagenes.size() - position);
    }

    public int size() {
        return imagenes.size();
    }

    public List<DenunciaImagen> getAll() {
        // A new list over the same items: adding to or removing from it leaves the adapter
        // untouched, but changes made to an item are shared.
        return new ArrayList<>(imagenes);
    }

    /**
     * position must be a valid index into the list, or get throws IndexOutOfBoundsException; the
     * same holds for the setter below.
     */
    public String getComentarioImagen(int position) {
        return imagenes.get(position).getComentario();
    }

    public void setComentarioImagen(int position, String comentario) {
        imagenes.get(position).setComentario(comentario);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_denuncia_imagen, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Decodes the file again through getMiniatura on every bind; the adapter keeps no bitmaps.
        holder.iv_denuncia_fotografia.setImageBitmap(ChatAdapter.getMiniatura(imagenes.get(position).getPath()));
        // Numbers start at 1, so position 0 is labelled "1".
        holder.tv_denuncia_numero.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return imagenes.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_denuncia_fotografia;
        TextView tv_denuncia_numero;

        ViewHolder(View itemView) {
            super(itemView);
            iv_denuncia_fotografia = itemView.findViewById(R.id.iv_denuncia_fotografia);
            tv_denuncia_numero = itemView.findViewById(R.id.tv_denuncia_numero);
            View cv_denuncia_imagen = itemView.findViewById(R.id.cv_denuncia_imagen);
            cv_denuncia_imagen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the holder's position at click time, so the right
                    // image is reported even after earlier removals shifted it.
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
