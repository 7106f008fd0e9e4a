/*
 * Shows an alert popup over an otherwise plain activity. It plays a sound once, builds a
 * non-cancelable dialog, fills two labels from the launching intent's extras, and starts a
 * flashing background and an image animation. Both buttons hide the view, dismiss the dialog and
 * finish the activity. The report button first opens a fixed web address in a viewing activity.
 * The flashing loop shares the toogleBG counter with nothing else and keeps running until
 * onDestroy clears the handler's queue.
 */
package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanor.alerta066m.R;

public class PopupDialog extends Activity
{
    Dialog dialog;
    /**
     * Index of the next background colour to apply; the runnable keeps it in the range 0 to 2.
     */
    int toogleBG = 0;
    /**
     * Created in onCreate and emptied in onDestroy, so onDestroy relies on onCreate having reached
     * the point where it is assigned.
     */
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_dialog);

        // The alert sound plays once, when the popup is created, and its player is released when
        // it ends.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.alert);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer player) { player.release(); }
        });
        mp.start();

        final View view = LayoutInflater.from(this).inflate(R.layout.popup_extortion_screen, null);

        dialog = new Dialog(this);
        dialog.setContentView(view);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        // The dialog can't be cancelled, so back presses and outside touches do not close it; only
        // the two buttons end the popup.
        dialog.setCancelable(false);

        final LinearLayout llBackground = (LinearLayout) view.findViewById(R.id.ll_background);

        //Alterna el color de fondo cada 300 ms.
        handler = new Handler();
        // The background cycles through three colours as toogleBG goes 0, 1, 2 and back to 0. The
        // first change comes after 1000 ms, then every 300 ms, because the runnable posts itself
        // again until onDestroy removes it.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (toogleBG == 0)
                {
                    llBackground.setBackgroundColor(0xFF20639B);
                    toogleBG++;
                }
                else if (toogleBG == 1)
                {
                    llBackground.setBackgroundColor(0xFFC70039);
                    toogleBG++;
                }
                else if (toogleBG == 2)
                {
                    llBackground.setBackgroundColor(Color.WHITE);
                    toogleBG = 0;
                }
                handler.postDelayed(this, 300);
            }
        }, 1000);

        TextView tv_extortionDelito = (TextView) view.findViewById(R.id.tv_popup_extortion_delito);
        // The launching intent must carry an extras bundle. Only a missing "delito" key falls back
        // to "Desconocido"; the same holds for "numero" below.
        tv_extortionDelito.setText(getIntent().getExtras().getString("delito", "Desconocido"));

        TextView tv_extortionNumero = (TextView) view.findViewById(R.id.tv_popup_extortion_numero);
        tv_extortionNumero.setText(getIntent().getExtras().getString("numero", "Desconocido"));

        Button btn_reportar = (Button) view.findViewById(R.id.btn_popup_extortion_reportar);
        btn_reportar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                view.setVisibility(View.GONE);
                Intent extortion_profeco = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.seguridadbc.gob.mx/089movil"));
                // The activity to open is started as a new task, and the popup dismisses its
                // dialog and finishes right after.
                extortion_profeco.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(extortion_profeco);
                dialog.dismiss();
                finish();
            }
        });

        Button btn_ignorar = (Button) view.findViewById(R.id.btn_popup_extortion_ignorar);
        btn_ignorar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                view.setVisibility(View.GONE);
                dialog.dismiss();
                finish();
            }
        });

        ImageView ivEmergencia = (ImageView) view.findViewById(R.id.iv_emergencia);
        ivEmergencia.setImageDrawable(getResources().getDrawable(R.drawable.emergencia));

        // The cast requires R.drawable.emergencia to be an animation drawable; start() plays its
        // frames while the dialog is shown.
        AnimationDrawable aD = (AnimationDrawable) ivEmergencia.getDrawable();
        aD.start();

        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing every pending callback stops the self-reposting colour runnable, which would
        // otherwise keep firing every 300 ms after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
