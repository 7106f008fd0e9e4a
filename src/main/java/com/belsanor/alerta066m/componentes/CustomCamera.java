package com.belsanor.alerta066m.componentes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen camera screen that takes one photo, saves it at the picturePath extra, rotates it to
 * match the display and returns result code 14.
 */
public class CustomCamera extends Activity implements SurfaceHolder.Callback {

    //decalaramos un objeto de la clase Camera
    Camera camera;

    //booleano para saber si la previsualizacin fue iniciada
    boolean previewing = false;

    //declaramos nuestro SurfaceView y nuestro SurfaceHolder
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;

    //Declaramos un objeto de la clase LayoutInflater donde obtendremos nuestra vista
    LayoutInflater controlInflater = null;

    String picturePath;
    byte[] img; // bytes de la imagen
    File imagen; // archivo de la imagen
    boolean fotoTomada = false; // controla que se tome una sola foto
    int rotar; // para saber la orientacin


    final int ROTAR_0 = 0;
    final int ROTAR_90 = 1;
    final int ROTAR_180 = 2;
    final int ROTAR_270 = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Nombre de la imagen:
        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // Callers must pass the picturePath extra; with no extras at all, getExtras gives null and
        // this line throws.
        picturePath = extra.getString("picturePath");
        //Removemos título
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Removemos Barra de estado
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Definimos nuestra actividad con un layout.
        setContentView(R.layout.activity_custom_camera);

        //Le decimos al sistema a que no de formato a nuestra imagen.
        getWindow().setFormat(PixelFormat.UNKNOWN);

        surfaceView = findViewById(R.id.surfaceCamera);

        //Le decimos que usaremos nuestro SurfaceHolder
        //y que nuestra clase implementará la interface del mismo
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Older Android versions need push buffers for a camera preview; newer versions set this
        // on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //Obtenemos una referencia de nuestro layout creado para la previsualización.
        controlInflater = LayoutInflater.from(getBaseContext());
        // The controls layout is inflated without a parent and then added over the preview,
        // filling the screen.
        View viewControl = controlInflater.inflate(R.layout.boton_custom_camara, null);

        //Definimos los parametros de nuestra vista
        ViewGroup.LayoutParams layoutParamsControl
                = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        //Agregamos nuestra vista
        this.addContentView(viewControl, layoutParamsControl);

        //Obtenemos una referencia del botón para tomar la foto
        ImageButton tomarFoto = findViewById(R.id.btn_takePicture);

        //Le añadimos un listener
        tomarFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // fotoTomada blocks further taps once a capture starts, so only one photo is
                // taken; nothing here resets it.
                if (!fotoTomada) {
                    fotoTomada = true;
                    //Realizamos el autofocus de nuestra camara
                    camera.autoFocus(myAutoFocusCallback);
                }
            }

        });
    }

    //Implementamos el callback para el autofocus
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera focusCamera) {
            // The picture is taken whether or not focus succeeded.
            camera.takePicture(null, null, myPictureCallback_JPG);
        }
    };

    //por último obtenemos la imagen y la guardamos en el sistema.
    // SD o almacenamiento interno.
    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        // Any file already at picturePath is replaced. Parent folders are created first so
        // createNewFile does not fail on a missing directory. Write failures are only logged.
        public void onPictureTaken(byte[] data, Camera pictureCamera) {
            //definimos un objeto de tipo fichero para guardar la imagen.
            File pictureFile = new File(picturePath);
            img = data; // bytes de la imagen
            imagen = pictureFile; // archivo de la imagen
            if (pictureFile.exists()) {
                pictureFile.delete();//borramos el que existe
            }
            try {
                pictureFile.getParentFile().mkdirs();
                pictureFile.createNewFile();

                grabarImagen();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Writes the raw JPEG, decodes it back, rotates it and overwrites the same file at quality
     * 100. Then it finishes with result 14.
     */
    private void grabarImagen() throws IOException {

        FileOutputStream fos = new FileOutputStream(imagen.getPath());

        fos.write(img);
        fos.close();

        System.out.println("portrait");

        // Rotar imagen:
        Bitmap source = BitmapFactory.decodeFile(picturePath);
        Matrix matrix = new Matrix();


        // Turns the ROTAR_ code set in surfaceChanged into degrees: ROTAR_0 (portrait) rotates 90,
        // ROTAR_90 (landscape) and ROTAR_180 rotate 0, ROTAR_270 rotates -180.
        switch (rotar) {
            case ROTAR_0:
                rotar = 90;
                break;
            case ROTAR_90:
                rotar = 0;
                break;
            case ROTAR_180:
                rotar = 0;
                break;
            case ROTAR_270:
                rotar = -180;
                break;
        }
        matrix.postRotate(rotar);
        // Builds the rotated copy with filtering; on a 90 degree turn, width and height swap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imagen);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        setResult(Util.CHAT_TAKE_PICTURE_OK);
        finish();

    }

    ///////////// Metodos de  SurfaceHolder ///////////////////////


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        //si se estaba previsualizando
        if (previewing) {
            previewing = false;
        }

        //Obtener el valor de getWindowManager().getDefaultDisplay()
        // para deducir el tamaño de la previsualización y su resolución

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Definir best-size de imagen y previsualización
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

                //Format Pictures
                List<Integer> formats = parameters.getSupportedPictureFormats();
                // Stays 0 unless JPEG is listed. The JPEG constant is nonzero, so 0 means JPEG is
                // not supported.
                int bestSupportedPictureFormat = 0;
                for (int supportedFormat : formats) {
                    if (supportedFormat == ImageFormat.JPEG) {
                        bestSupportedPictureFormat = supportedFormat;
                    }
                }

                if (bestSupportedPictureFormat != 0)
                    parameters.setPictureFormat(ImageFormat.JPEG);

                parameters.setJpegQuality(50);


                //Camera quality
                int bestPictureWidth = 0;
                int bestPictureHeight = 0;
                boolean first = true;
                for (Camera.Size sizeTemp : parameters.getSupportedPictureSizes()) {
                    if (first) {
                        bestPictureWidth = sizeTemp.width;
                        bestPictureHeight = sizeTemp.height;
                        first = false;
                    } else {
                        if (sizeTemp.width * sizeTemp.height < bestPictureWidth
                                * bestPictureHeight
                                && sizeTemp.width >= 640
                                && sizeTemp.height >= 480) {
                            bestPictureWidth = sizeTemp.width;
                            bestPictureHeight = sizeTemp.height;
                        }
                    }
                }

                //Preview Resolution
                double BestPreviewWidth = display.getWidth();
                double BestPreviewHeight = display.getHeight();
                Util.printDebugLog("Preview display: " + BestPreviewWidth + " x " + BestPreviewHeight);

                first = true;
                for (Camera.Size sizeTemp : parameters.getSupportedPreviewSizes()) {
                    Util.printDebugLog("Supported Preview: " + sizeTemp.width + " x " + sizeTemp.height);
                    if (first) {
                        BestPreviewWidth = sizeTemp.width;
                        BestPreviewHeight = sizeTemp.height;
                        first = false;
                    } else {
                        if (sizeTemp.width * sizeTemp.height > BestPreviewWidth
                                * BestPreviewHeight) {
                            BestPreviewWidth = sizeTemp.width;
                            BestPreviewHeight = sizeTemp.height;
                        }
                    }
                }

                Util.printDebugLog("Picture: " + bestPictureWidth + " x " + bestPictureHeight);
                Util.printDebugLog("Preview: " + BestPreviewWidth + " x " + BestPreviewHeight);

                parameters.setPreviewSize((int) BestPreviewWidth, (int) BestPreviewHeight);
                parameters.setPictureSize(bestPictureWidth, bestPictureHeight);
                // The preview must be stopped before setParameters applies the new preview size.
                camera.stopPreview();


                // Rotacion:
                if (display.getRotation() == Surface.ROTATION_0) { // Modo Retrato
                    rotar = ROTAR_0;
                    System.out.println("rotation 0");
                    // Portrait needs the preview turned 90 degrees to appear upright; ROTATION_90
                    // and ROTATION_180 keep the default orientation.
                    camera.setDisplayOrientation(90); // Rota 90
                }
                if (display.getRotation() == Surface.ROTATION_90) { // Modo Landscape
                    rotar = ROTAR_90;
                    System.out.println("rotation 90");
                }
                if (display.getRotation() == Surface.ROTATION_180) {
                    rotar = ROTAR_180;
                    System.out.println("rotation 180");
                }
                if (display.getRotation() == Surface.ROTATION_270) { // Modo Retrato Invertido
                    rotar = ROTAR_270;
                    System.out.println("rotation 270");
                    // For ROTATION_270 the preview is turned 180 degrees.
                    camera.setDisplayOrientation(180); // Rota 180
                }


                camera.setParameters(parameters);
                // The surface size is matched to the chosen preview size before the preview is
                // attached and started.
                surfaceHolder.setFixedSize((int) BestPreviewWidth, (int) BestPreviewHeight);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the first back-facing camera; surfaceChanged follows and configures it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //Método llamado cuando se crea la superficie.
        //con esto, obtenemos acceso a la cámara.
        camera = Camera.open();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        //Método llamado cuando se destruye la superficie.
        //por lo que de una vez liberamos la cámara.
        camera.stopPreview();
        // The camera is released whenever the surface goes away so other apps can use it; the next
        // surfaceCreated opens it again.
        camera.release();
        camera = null;
        previewing = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 6513, a grant retries saving the captured image. A denial or an empty result
        // closes the screen without setting a result.
        switch (requestCode) {
            case 6513:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        grabarImagen();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                }
                break;
        }
    }
}
