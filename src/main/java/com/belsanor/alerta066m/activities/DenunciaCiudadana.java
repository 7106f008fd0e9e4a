/*
 * Runs the citizen-report form: the user picks a report type, adds images from the gallery or
 * camera, chooses a location in DenunciaMapa and sends the report. Report types are fetched by
 * TiposReporteTask into tiposReporte, which also backs the spinner. Each picked or captured image
 * goes through onActivityResult to ResizeImageTask, which adds it to imagenAdapter and asks for
 * its comment. Sending runs RegistraReporteTask, which registers the report first and uploads the
 * images only against the id it returns. picturePath and the chosen coordinates are saved and
 * restored so that they survive the activity being recreated while another screen is in front.
 */
package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.DenunciaImagenAdapter;
import com.belsanor.alerta066m.entidades.DenunciaImagen;
import com.belsanor.alerta066m.entidades.TipoReporte;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DenunciaCiudadana extends AppCompatActivity implements View.OnClickListener {

    /**
     * "file:" URI of the empty file the camera writes into; set in openCamera before the camera is
     * launched and read in onActivityResult.
     */
    private Uri picturePath = null;
    private EditText etDomicilio, etComentarios, etGPS;
    private Spinner spTipo;
    private TextView tvNoImagenes;
    private RecyclerView rvImagenes;
    private AlertDialog dialog;
    private ProgressDialog progressDialog;
    /**
     * Location returned by DenunciaMapa; when no location was picked, 0.0, 0.0 is what gets sent.
     */
    private double mLatitud = 0.0, mLongitud = 0.0;
    private DenunciaImagenAdapter imagenAdapter;
    /**
     * The spinner's adapter wraps this list directly, so a spinner position is also an index into
     * it when RegistraReporteTask reads the type id.
     */
    private ArrayList<TipoReporte> tiposReporte = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denuncia_ciudadana);

        // The system may recreate this screen while the camera or the map picker is in front.
        if (savedInstanceState != null) {
            picturePath = savedInstanceState.getParcelable("picturePath");
            mLatitud = savedInstanceState.getDouble("latitud");
            mLongitud = savedInstanceState.getDouble("longitud");
        }

        inicializarGraficos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back.
        outState.putParcelable("picturePath", picturePath);
        outState.putDouble("latitud", mLatitud);
        outState.putDouble("longitud", mLongitud);
    }

    /**
     * The type list loads asynchronously, so the spinner has no items until TiposReporteTask
     * finishes.
     */
    private void inicializarGraficos() {

        spTipo = (Spinner) findViewById(R.id.sp_denuncia_tipo);
        TiposReporteTask task = new TiposReporteTask();
        task.execute();

        tvNoImagenes = (TextView) findViewById(R.id.tv_denuncia_no_imagenes);
        rvImagenes = (RecyclerView) findViewById(R.id.rv_denuncia_imagenes);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvImagenes.setLayoutManager(linearLayoutManager);
        // Tapping an image offers three options: index 0 edits its comment, index 1 deletes it,
        // and the cancel option (2) only closes the list.
        imagenAdapter = new DenunciaImagenAdapter(3, new OnItemClickListener() {
            @Override
            public void onItemClick(final int pos) {
                String[] opciones = {getResources().getString(R.string.codigo_editar_comentario),
                        getResources().getString(R.string.codigo_eliminar),
                        getResources().getString(R.string.codigo_cancelar)};

                // Read before the dialog opens so the edit box starts with the current comment.
                final String comentarioAnterior = imagenAdapter.getComentarioImagen(pos);
                AlertDialog.Builder builder = new AlertDialog.Builder(DenunciaCiudadana.this);
                builder.setTitle(R.string.codigo_seleccionaOpcion)
                        .setItems(opciones, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (i == 0) {
                                    agregarComentario(pos, comentarioAnterior);
                                } else if (i == 1) {
                                    imagenAdapter.remove(pos);
                                    // Removing the last image hides the list and shows the
                                    // empty-state text again, the reverse of what
                                    // ResizeImageTask.onPostExecute does.
                                    if (imagenAdapter.size() == 0) {
                                        rvImagenes.setVisibility(View.GONE);
                                        tvNoImagenes.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                builder.show();
            }
        });
        rvImagenes.setAdapter(imagenAdapter);

        etDomicilio = (EditText) findViewById(R.id.et_denuncia_domicilio);
        etComentarios = (EditText) findViewById(R.id.et_denuncia_comentarios);
        etGPS = (EditText) findViewById(R.id.et_denuncia_gps);
        etGPS.setOnClickListener(this);
        ImageView ivMaps = (ImageView) findViewById(R.id.iv_denuncia_maps);
        ivMaps.setOnClickListener(this);


        Button btnEnviar = (Button) findViewById(R.id.btn_denuncia_enviar);
        btnEnviar.setOnClickListener(this);

    }

    /**
     * Only the positive button stores the text, trimmed and uppercased, so " bache grande "
     * becomes "BACHE GRANDE". Dismissing the dialog keeps the previous comment, which for a newly
     * added image is the empty string.
     */
    private void agregarComentario(final int position, String comentarioExistente) {
        final EditText input = new EditText(this);
        input.setHint("(" + getResources().getString(R.string.codigo_opcional) + ")");
        input.setText(comentarioExistente);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.codigo_comentarioImagen)
                .setView(input)
                .setPositiveButton(getResources().getString(R.string.codigo_guardar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String comentario = input.getText().toString().trim().toUpperCase();
                        imagenAdapter.setComentarioImagen(position, comentario);
                    }
                });

        builder.show();
    }

    private void openGaleria() {
        // The result comes back in onActivityResult under Util.CHAT_SELECT_PICTURE, where the
        // picked URI is turned into a file path.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, Util.CHAT_SELECT_PICTURE);
    }

    /**
     * Creates an empty .jpg in the public Pictures directory, using a timestamped prefix to which
     * createTempFile adds random characters, and asks the camera app to write into it. If no
     * camera app resolves the intent, nothing is launched; an IOException is only logged.
     */
    private void openCamera() {
        String imageFileName;
        File imgFile;
        try {
            imageFileName = "APP066_" +
                    new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            imgFile = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

            if (imgFile != null) {
                // Stored before launching the camera so that onActivityResult can find the photo,
                // even after the activity has been recreated.
                picturePath = Uri.parse("file:" + imgFile.getAbsolutePath());
                Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                    startActivityForResult(takePhotoIntent, Util.CHAT_TAKE_PICTURE);
                }
            }
        } catch (IOException ex) {
            Util.printException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.denuncia_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both menu actions return their image through onActivityResult.
        if (id == R.id.action_denuncia_galeria) {
            openGaleria();
            return true;
        } else if (id == R.id.action_denuncia_camara) {
            openCamera();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.et_denuncia_gps:
            case R.id.iv_denuncia_maps:
                // Request code 1 is what onActivityResult matches, together with DenunciaMapa's
                // result code 100.
                Intent intent = new Intent(this, DenunciaMapa.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_denuncia_enviar:
                // With no report types loaded there is no type to send.
                if (spTipo.getSelectedItemPosition() < 0) {
                    showDialog(getResources().getString(R.string.codigo_camposRequeridos));
                    break;
                }
                RegistraReporteTask registraReporteTask = new RegistraReporteTask();
                registraReporteTask.execute();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path;

        // 1: location picked in DenunciaMapa (result 100); 13: camera; 15: gallery
        if (requestCode == 1 && resultCode == 100) {
            // Shown in the field as "(lat, lng)"; for example, 19.43 and -99.13 give "(19.43,
            // -99.13)".
            mLatitud = data.getDoubleExtra("latitud", 0.0);
            mLongitud = data.getDoubleExtra("longitud", 0.0);
            final String domicilio = data.getStringExtra("domicilio");

            etGPS.setText("(" + mLatitud + ", " + mLongitud + ")");

            // The looked-up address replaces the domicile text only if the user confirms it; a
            // blank address skips the question.
            if (domicilio != null && domicilio.trim().length() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_activity_main)
                        .setMessage(getResources().getString(R.string.codigo_domicilioAprox) + "\n\n" + domicilio)
                        .setPositiveButton(R.string.codigo_si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                etDomicilio.setText(domicilio.trim());
                            }
                        })
                        .setNegativeButton(R.string.codigo_no, null)
                        .show();
            }
        } else if (requestCode == Util.CHAT_SELECT_PICTURE || requestCode == Util.CHAT_TAKE_PICTURE) {
            if (requestCode == Util.CHAT_TAKE_PICTURE) {
                // A cancelled capture adds no image.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // The camera result carries no data here; the path is the one recorded in
                // openCamera.
                path = picturePath.getPath();
            } else {
                // A gallery result with no Intent means nothing was picked.
                if (data == null)
                    return;

                Uri uri = data.getData();
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);

                // With no cursor the URI's own path is used. Otherwise the DATA column of the
                // first row gives the file path; with no such row or column no image is added.
                if (cursor == null) {
                    path = uri.getPath();
                } else {
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
                    cursor.close();
                    if (path == null)
                        return;
                }
            }
            ResizeImageTask resizeImageTask = new ResizeImageTask(path);
            // Uses the thread pool rather than the serial executor that execute() uses, so
            // resizing does not wait behind another AsyncTask such as TiposReporteTask.
            resizeImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Each call builds a new dialog and overwrites progressDialog, and each task dismisses
     * whichever dialog is stored there.
     */
    private void showProgress(String mensaje) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * Shows a modal message whose single accept button only closes it; it is used for the
     * missing-type check and for send errors.
     */
    private void showDialog(String mensaje) {
        dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(mensaje);
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Callback that the image adapter invokes with the position of the tapped item.
     */
    public interface OnItemClickListener {
        void onItemClick(int pos);
    }


    /**
     * Processes the image off the main thread, then, back on the main thread, adds it, shows the
     * list and asks for its comment. The constructor's path is used, and any execute arguments are
     * ignored.
     */
    class ResizeImageTask extends AsyncTask<String, Void, Void> {

        String filePath;

        public ResizeImageTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            showProgress(getResources().getString(R.string.codigo_preparandoImagen));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The returned path replaces the original, so the adapter stores whichever file the
            // helper hands back.
            filePath = Util.compressImageIfNeeded(DenunciaCiudadana.this, filePath);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // add returns the new item's position, which the comment dialog needs in order to
            // store the text on the right image.
            int position = imagenAdapter.add(new DenunciaImagen(filePath, ""));
            rvImagenes.setVisibility(View.VISIBLE);
            tvNoImagenes.setVisibility(View.GONE);

            agregarComentario(position, "");
            // The comment dialog is shown before the progress dialog closes.
            progressDialog.dismiss();
        }
    }

    /**
     * Fetches the report types in the background, then fills tiposReporte and binds it to the
     * spinner on the main thread.
     */
    class TiposReporteTask extends AsyncTask<Void, Void, Void> {

        ArrayList<TipoReporte> tiposR = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            tiposR = WSGeneral.obtenerTiposReporte();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Items are appended to the shared list instead of replacing it, so the spinner and
            // RegistraReporteTask index the same list.
            tiposReporte.addAll(tiposR);

            ArrayAdapter<TipoReporte> tipoReporteArrayAdapter = new ArrayAdapter<TipoReporte>(DenunciaCiudadana.this, android.R.layout.simple_spinner_dropdown_item, tiposReporte);
            spTipo.setAdapter(tipoReporteArrayAdapter);
        }
    }

    /**
     * Reads every form value on the main thread in onPreExecute, then in the background registers
     * the report and uploads its images. The Integer result is the report id, where zero or less
     * means failure.
     */
    class RegistraReporteTask extends AsyncTask<Void, Void, Integer> {

        String telefono;
        String nombre;
        String paterno;
        String materno;
        String domicilio;
        String comentarios;
        int tipoReporte;

        @Override
        protected void onPreExecute() {
            showProgress(getResources().getString(R.string.codigo_registrandoReporte));
            // The first row of the local Usuarios table supplies the name fields; with no row they
            // stay null and are sent that way.
            Cursor cursor = AlertaService.getInstance().conexionDBSelect("SELECT nombre, aPaterno, aMaterno FROM Usuarios");

            if (cursor.moveToNext()) {
                nombre = cursor.getString(0);
                paterno = cursor.getString(1);
                materno = cursor.getString(2);
            }
            cursor.close();

            telefono = Util.getTelefono(DenunciaCiudadana.this);

            domicilio = etDomicilio.getText().toString().trim().toUpperCase();
            comentarios = etComentarios.getText().toString().trim().toUpperCase();

            // onClick has already rejected a negative position, and the position indexes
            // tiposReporte because the spinner's adapter wraps that list.
            tipoReporte = tiposReporte.get(spTipo.getSelectedItemPosition()).getIdTipoReporte();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            // The coordinates are read from the activity fields as they stand when the task runs.
            int reporteResponse = WSGeneral.registrarReporteCiudadano(telefono, nombre, paterno, materno, mLatitud, mLongitud, domicilio, tipoReporte, comentarios);

            // Images are uploaded only once the report has an id
            if (reporteResponse > 0) {
                for (DenunciaImagen imagen : imagenAdapter.getAll()) {
                    // Each image is decoded again and re-encoded as JPEG at quality 100.
                    // Base64.DEFAULT inserts line breaks into the encoded text. An image that no
                    // longer decodes is skipped.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagen.getPath());
                    if (bitmap == null)
                        continue;

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    String base64Image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

                    // Each image is sent with the report id and its own comment.
                    WSGeneral.registrarImagenRC(reporteResponse, base64Image, imagen.getComentario());
                }
            }

            return reporteResponse;
        }

        @Override
        protected void onPostExecute(Integer reporteResponse) {
            progressDialog.dismiss();

            // Without a report id nothing was registered: the form stays open to send again.
            if (reporteResponse <= 0) {
                showDialog(getResources().getString(R.string.codigo_errorInesperado));
                return;
            }

            // On success, the only way out is the close button, which finishes the form.
            AlertDialog dialog = new AlertDialog.Builder(DenunciaCiudadana.this).create();
            dialog.setMessage(getResources().getString(R.string.codigo_reporteExitoso));
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getResources().getString(R.string.codigo_cerrar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DenunciaCiudadana.this.finish();
                        }
                    });
            dialog.show();
        }
    }
}
