/*
 * On each broadcast, opens the local Conexion database and reads the stored extortion-list
 * version, then asks WSGeneral for the server's version on a worker thread. A positive reply
 * clears CHECK_NUMEROS_EXTORSION, and any other reply sets it to "1". A newer version is saved
 * with ACTUALIZAR_LISTA_EXTORSION set to "1", and a SyncTask downloads and stores the numbers. The
 * connection opened in onReceive is closed by the worker thread, or by the SyncTask when one is
 * started.
 */
package com.belsanor.alerta066m.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.service.Conexion;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.io.IOException;
import java.util.ArrayList;

import org.repackage.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

public class SyncAlarmReceiver extends BroadcastReceiver {

    /**
     * Kept for SyncTask, which needs it to download the numbers.
     */
    private Context context;
    /**
     * One connection shared by the worker thread and the SyncTask.
     */
    private Conexion mConexion;
    /**
     * Most recent download task, used to avoid starting a second download while one is running.
     */
    private SyncTask syncTask;

    @Override
    public void onReceive(Context context, Intent intent) {

        Util.printDebugLog("SyncAlarmReceiver onReceive");

        this.context = context;

        // The database is opened on the receiving thread and closed at the end of the worker
        // thread, or of the download it starts.
        mConexion = new Conexion(context);
        mConexion.conectar();

        // A stored version that is missing reads as 0; a non-numeric value throws
        // NumberFormatException here on the receiving thread.
        final int versionActual = Integer.parseInt(mConexion.getParametro(Util.Parametro.NUM_EXTOR_VERSION, "0"));

        Thread thread = new Thread() {
            @Override
            public void run() {

                // The network call runs off the receiving thread.
                int nuevaVersion = WSGeneral.obtenerVersionNumExtor();
                // With a stored version of 3: a reply of 5 starts a download, 3 only disconnects,
                // and 0 or below sets the check flag to "1".
                if (nuevaVersion > 0) {
                    mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "0");
                    if (nuevaVersion > versionActual) {
                        nuevaVersionExtorsion(nuevaVersion);
                        // Returning skips desconectar here, because SyncTask closes the connection
                        // when its download finishes.
                        return;
                    }
                } else {
                    mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "1");
                }
                //Desconectar la db.
                mConexion.desconectar();
            }
        };
        thread.start();
    }

    /**
     * Saves the new version number and marks the list as needing an update before any download
     * starts. The marker stays "1" until a download succeeds.
     */
    private void nuevaVersionExtorsion(int nuevaVersion) {

        mConexion.setParametro(Util.Parametro.NUM_EXTOR_VERSION.name(), String.valueOf(nuevaVersion));
        mConexion.setParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name(), "1");

        // If this receiver's previous task is still running, it returns after saving the flags and
        // starts nothing new.
        if (syncTask != null) {
        if (syncTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        }

        syncTask = new SyncTask();

        syncTask.execute();
    }

    public class SyncTask extends AsyncTask<AlertaService, Integer, Long> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Long numRecords) {
        }

        @Override
        protected Long doInBackground(AlertaService... theAlarmaService) {

            // The shared flag is raised for the length of the download and cleared below whatever
            // the outcome.
            Util.descargandoNumerosExtorsion = true;

            Util.printDebugLog("********** iniciando descarga de numeros de extorsion **********");
            long numRecords = 0;
            try {

                ArrayList mNumerosDeExtorsion = WSGeneral.getNumerosExtorsion(context);
                numRecords = mNumerosDeExtorsion.size();
                // An empty list leaves the stored numbers untouched and ACTUALIZAR_LISTA_EXTORSION
                // still "1".
                if (mNumerosDeExtorsion.size() > 0) {
                    Util.printDebugLog("********** agregando " + mNumerosDeExtorsion.size() + " numeros de la lista **********");
                    mConexion.setNumerosExtorsion(mNumerosDeExtorsion);
                    mConexion.setParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name(), "0");
                }
            } catch (HttpResponseException e) {
                // Every failure type is logged the same way; the update flag stays "1", so the
                // list remains marked as needing an update.
                Util.printDebugLog("EXTORSION: " + e.getMessage());
                Util.printException(e);
            } catch (IOException e) {
                Util.printDebugLog("EXTORSION: " + e.getMessage());
                Util.printException(e);
            } catch (XmlPullParserException e) {
                Util.printDebugLog("EXTORSION: " + e.getMessage());
                Util.printException(e);
            } catch (Exception e) {
                Util.printDebugLog("EXTORSION: " + e.getMessage());
                Util.printException(e);
            }
            Util.printDebugLog("********** termino descarga de numeros de extorsion **********");

            Util.descargandoNumerosExtorsion = false;
            // Closes the connection that onReceive opened.
            mConexion.desconectar();

            // The count is the size of the downloaded list, or 0 after a failure; onPostExecute
            // does nothing with it.
            return numRecords;
        }
    }
}
