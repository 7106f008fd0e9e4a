/*
 * Binds ChatMensaje items to rows of row_mensaje_chat. For each row it first decides, from the
 * message's icon alone, whether the message is the user's or the 066 side's. It then sets every
 * view that varies (alignment, balloon, icons, text or thumbnail, time, confirmation marks) on
 * every bind, because rows are recycled. getIcono066 picks the 066-side drawable, and getMiniatura
 * decodes image files at reduced size.
 */
package com.belsanor.alerta066m.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.chat.ChatMensaje;

/**
 * Chat rows. The user's messages (icon 1) sit at the end with their sent and received marks;
 * the 066 side's messages sit at the start with the sender's icon. An image message shows the
 * picture at the path held in mensaje instead of text.
 */
public class ChatAdapter extends ArrayAdapter<ChatMensaje> {

    /**
     * The resource id only reaches ArrayAdapter; getView below always inflates row_mensaje_chat
     * itself.
     */
    public ChatAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view below is set in both branches. Leaving one out would let
        // a reused row show the previous message's layout, text or marks.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_mensaje_chat, parent, false);
        }

        ChatMensaje mensaje = getItem(position);
        // Only CHAT_ICON_USUARIO marks the user's own message; every other icon, known or not, is
        // drawn as the 066 side.
        boolean usuario = mensaje.icon == Util.CHAT_ICON_USUARIO;

        LinearLayout ll_row = convertView.findViewById(R.id.ll_row);
        View ll_mensaje = convertView.findViewById(R.id.ll_mensaje);
        ImageView iv_icon_user = convertView.findViewById(R.id.iv_icon_user);
        ImageView iv_icon_user_066 = convertView.findViewById(R.id.iv_icon_user_066);
        TextView tv_mensaje = convertView.findViewById(R.id.tv_mensaje);
        TextView tv_hora_user = convertView.findViewById(R.id.tv_hora_user);
        TextView tv_hora_user_066 = convertView.findViewById(R.id.tv_hora_user_066);
        View ll_confirm = convertView.findViewById(R.id.ll_confirm);
        ImageView iv_confirm_enviado = convertView.findViewById(R.id.iv_confirm_enviado);
        ImageView iv_confirm_recibido = convertView.findViewById(R.id.iv_confirm_recibido);

        ll_row.setGravity(usuario ? Gravity.END : Gravity.START);
        ll_mensaje.setBackgroundResource(usuario ? R.drawable.balloon_user : R.drawable.balloon_066);

        iv_icon_user.setVisibility(usuario ? View.VISIBLE : View.GONE);
        iv_icon_user.setImageResource(R.drawable.usuario);
        iv_icon_user_066.setVisibility(usuario ? View.GONE : View.VISIBLE);
        iv_icon_user_066.setImageResource(getIcono066(mensaje.icon));

        if (mensaje.image) {
            tv_mensaje.setText("");
            // Here mensaje holds a file path, not text; the decoded thumbnail goes below the
            // emptied text as a compound drawable at its own size.
            tv_mensaje.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    new BitmapDrawable(getContext().getResources(), getMiniatura(mensaje.mensaje)));
        } else {
            tv_mensaje.setText(mensaje.mensaje);
            // Clears a thumbnail that a recycled row may still carry from an earlier image
            // message.
            tv_mensaje.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        tv_hora_user.setText(mensaje.hora);
        tv_hora_user.setVisibility(usuario ? View.VISIBLE : View.GONE);
        tv_hora_user_066.setText(mensaje.hora);
        tv_hora_user_066.setVisibility(usuario ? View.GONE : View.VISIBLE);

        // Confirmation marks exist only on the user's messages, and each mark follows its own
        // flag, so a message can show sent, received, both or neither.
        ll_confirm.setVisibility(usuario ? View.VISIBLE : View.GONE);
        iv_confirm_enviado.setImageResource(R.drawable.confirm_sended);
        iv_confirm_enviado.setVisibility(mensaje.enviado ? View.VISIBLE : View.GONE);
        iv_confirm_recibido.setImageResource(R.drawable.confirm_received);
        iv_confirm_recibido.setVisibility(mensaje.recibido ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Maps the 066-side icon values to drawables; any value not listed, including the user's own
     * icon, falls back to the operator drawable.
     */
    private int getIcono066(int icon) {
        switch (icon) {
            case Util.CHAT_ICON_POLICIA:
                return R.drawable.policia;
            case Util.CHAT_ICON_CRUZ_ROJA:
                return R.drawable.cruzroja;
            case Util.CHAT_ICON_SUPERVISOR:
                return R.drawable.supervisor;
            case Util.CHAT_ICON_BOMBERO:
                return R.drawable.bombero;
            default:
                return R.drawable.operador;
        }
    }

    /**
     * Decodes the picture at path, sampled down to about 200 px. DenunciaImagenAdapter uses it too.
     */
    static Bitmap getMiniatura(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options without allocating pixels, so
        // calculateInSampleSize can choose the reduction from the real size and the 200 by 200
        // target.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Util.calculateInSampleSize(options, 200, 200);
        // Must be reset, or the second decode would again read only bounds and return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
