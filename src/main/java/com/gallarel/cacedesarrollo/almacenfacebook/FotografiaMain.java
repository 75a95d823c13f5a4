/*
 * Collects a product photo and article data and hands them to CompartirFBActivity. Tapping the
 * preview starts the camera, writing to a new file whose path is kept in default SharedPreferences
 * under "ruta". onActivityResult and the Generar button read that path back from the preference.
 * When the code field loses focus, an asynchronous lookup fills descripcion, precio and the
 * description label. Generar uploads the photo with the code, then opens CompartirFBActivity with
 * the form fields, the lookup results and the photo path as extras.
 */
package com.gallarel.cacedesarrollo.almacenfacebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FotografiaMain extends AppCompatActivity implements View.OnClickListener,View.OnFocusChangeListener{


    //Contexto de la aplicación
    Context context;
    //variables para guardar datos dentro de la aplicación
    SharedPreferences datoEstatico;
    /**
     * Editor on datoEstatico; commit writes synchronously, so the path is stored before the camera
     * starts.
     */
    SharedPreferences.Editor editor;

    protected Button btnGenerar;
    protected ImageView preview;
    protected TextView lblDescripcion;

    /**
     * Path of the file most recently created by creaArchivoDeImagen.
     */
    String rutaImagen;
    /**
     * Description from the last code lookup, null before any lookup or after a miss; it is
     * forwarded as the descripcion extra.
     */
    String descripcion;
    protected EditText inCodigo;
    protected EditText inMarca;
    protected EditText inModelo;
    protected EditText inVersion;
    protected EditText inLinea;
    protected EditText inObservaciones;

    /**
     * Price from the last lookup, 0 when none was found.
     */
    float precio;

    Uri pathImage;


    /**
     * True for 2000 ms after the first back press; a second press in that window exits.
     */
    boolean mPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fotografia_main);

        //Inicializar contexto
        context=FotografiaMain.this.getApplicationContext();

        //Inicializar editor de datos de usuario
        datoEstatico = PreferenceManager.getDefaultSharedPreferences(FotografiaMain.this);
        editor = datoEstatico.edit();

        preview = findViewById(R.id.imgPreview);
        preview.setOnClickListener(this);

        inCodigo = findViewById(R.id.inCodigo);
        // Leaving the code field triggers validation and the article lookup in onFocusChange.
        inCodigo.setOnFocusChangeListener(this);

        inMarca = findViewById(R.id.inMarca);
        inModelo = findViewById(R.id.inModelo);
        inVersion = findViewById(R.id.inVersion);
        inLinea = findViewById(R.id.inLinea);
        inObservaciones = findViewById(R.id.inObservación);

        btnGenerar = findViewById(R.id.btnGenerar);
        btnGenerar.setOnClickListener(this);

        lblDescripcion = findViewById(R.id.lblDescripcion);
    }

    @Override
    public void onBackPressed() {
        // On a second press within the window, the activity finishes and every file in the app's
        // external pictures directory is deleted. That directory holds both the camera captures
        // and CompartirFBActivity's bulletin PNGs.
        if(mPressedOnce){
            super.onBackPressed();
            File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            String[] archivos = directorio.list();
            for (int i = 0; i < archivos.length; i++) {
                new File(directorio, archivos[i]).delete();
            }
            finishActivity(0);
            return;
        }
        this.mPressedOnce = true;
        Toast.makeText(this, "Presiona una vez más atrás para salir", Toast.LENGTH_SHORT).show();
        // The Handler posts to this thread's looper and clears the flag after 2000 ms, so a later
        // single press only shows the warning again.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                mPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Método para comprobar que el EdiText de código no está vacío
     */
    public void validaInputCodigo(View v){

        // The text is trimmed, so a code of only spaces counts as empty; the error shows on the
        // field but blocks nothing.
        if(TextUtils.isEmpty(inCodigo.getText().toString().trim())){
            inCodigo.setError("Ingresa un código válido" );
        }
    }

    @Override
    public void onClick(View v){

        switch (v.getId()){
            // On a preview tap, the camera starts only if some app can handle the capture intent.
            case R.id.imgPreview:
                //Código para abrir una captura de imagen
                Intent tomarFotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //Validamos si hay aplicaciones compatibles con el Intent
                if(tomarFotoIntent.resolveActivity(getPackageManager()) != null){

                    //Creamos una variable de archivo vacia
                    File photoFile = null;
                    try{
                        //Si es correcto le asignamos el archivo
                        photoFile = creaArchivoDeImagen();
                    }catch (IOException e){
                        Toast.makeText(this, "No se pudo crear el archivo de la foto", Toast.LENGTH_LONG).show();
                    }

                    // Stores the path before launching, because onActivityResult and Generar read
                    // only the preference.
                    if (photoFile != null) {
                        editor.putString("ruta",rutaImagen);
                        editor.commit();
                        // The authority must match a FileProvider declared for the app; the
                        // content URI lets the camera app write into this app-specific file.
                        pathImage = FileProvider.getUriForFile(this, "com.gallarel.cacedesarrollo.almacenfacebook", photoFile);
                        System.out.println("Before Intent " + pathImage.toString());
                        tomarFotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, pathImage);
                        // Uses request code 1; onActivityResult below checks only the result code.
                        startActivityForResult(tomarFotoIntent, 1);
                        Bitmap myBitmap = BitmapFactory.decodeFile(rutaImagen);

                        preview.setImageBitmap(myBitmap);
                    }
                }
                break;
            case R.id.btnGenerar:
                // A path that points nowhere has length 0 and gets the toast, and so does a
                // capture file the camera never wrote, since createTempFile leaves it empty.
                if(new File(datoEstatico.getString("ruta","")).length() > 0 ){
                    if(inCodigo.getText().toString().length() > 0){

                        RequestParams params = new RequestParams();

                        try {
                            params.put("imagen", new File(datoEstatico.getString("ruta", "")));
                            params.put("codigo", inCodigo.getText());
                            // tipo=foto separates this raw photo from the bulletin that
                            // CompartirFBActivity uploads with tipo=boletin.
                            params.put("tipo", "foto");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        AsyncHttpClient uploadImage = new AsyncHttpClient();
                        // The upload is asynchronous, so abrirCompartirImagen runs right after it
                        // without waiting for the outcome.
                        uploadImage.post("http://almacen-api.example:8181/RestAppAlmacen/v1/guardarImagen.php", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                System.out.println("statusCode " + statusCode);
                                String resultado;
                                Toast.makeText(context, "La fotografía ha sigo guardada correctamente",Toast.LENGTH_LONG).show();

                                try {
                                    resultado = new String(response, "UTF-8");
                                    System.out.println(resultado);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Toast.makeText(context, "No se pudo guardar la fotografía en el servidor",Toast.LENGTH_LONG).show();
                            }
                        });

                        abrirCompartirImagen();
                    }else{
                        AlertDialog.Builder dialogCodigo= new AlertDialog.Builder(this);
                        //Mensaje por defecto de dialog
                        String mensajeD1="No has identificado el articulo, por favor intentalo de nuevo.";
                        String mensajeD2="Falta código";
                        String dialogAceptar = "Aceptar";
                        dialogCodigo.setMessage(mensajeD1).setTitle(mensajeD2).setPositiveButton(dialogAceptar,null);
                        AlertDialog dialog=dialogCodigo.create();
                        dialog.show();
                    }
                }else{
                    Toast.makeText(this, "Debes tomar una foto a un artículo primero", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK refreshes the preview from the stored path; Glide loads and decodes it
        // asynchronously.
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, datoEstatico.getString("ruta",""), Toast.LENGTH_SHORT).show();
            Glide.with(this).load(datoEstatico.getString("ruta", "")).into(preview);
        }
    }

    /**
     * Método para crear el archivo de la foto con una ruta en específico
     * @return el archivo creado
     * @throws IOException si no se puede crear el archivo
     */
    private File creaArchivoDeImagen() throws IOException {
        //Se define el formato de la fecha
        String fechaFormato = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        //nombre del archivo cuando se logra guardar el archivo
        String nombreDeImageArchivo = "IMG" + fechaFormato + "_";
        //Creamos el archivo temporal, el archivo de la imagen se guarda en la memoria externa de la app
        File archivo = File.createTempFile(nombreDeImageArchivo, ".jpg",getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        //Ruta de la imagen
        rutaImagen = archivo.getAbsolutePath();
        // createTempFile inserts random digits between the IMG-timestamp prefix and .jpg, so two
        // captures in the same second still get distinct files. rutaImagen now names this newest
        // file.
        return archivo;
    }

    /**
     * Passes the form text, the last lookup's descripcion and precio, and the stored photo path as
     * extras under the keys CompartirFBActivity reads. precio goes as a float to match its
     * getFloatExtra.
     */
    private void abrirCompartirImagen(){
        Intent i = new Intent(this,CompartirFBActivity.class);
        String marca = inMarca.getText().toString();
        String modelo = inModelo.getText().toString();
        String version = inVersion.getText().toString();
        String linea = inLinea.getText().toString();
        String observaciones = inObservaciones.getText().toString();
        String codigo = inCodigo.getText().toString();
        try{
            i.putExtra("observaciones",observaciones);
            i.putExtra("marca",marca);
            i.putExtra("modelo",modelo);
            i.putExtra("version",version);
            i.putExtra("linea",linea);
            i.putExtra("descripcion",descripcion);
            i.putExtra("imagen",datoEstatico.getString("ruta",""));
            i.putExtra("codigo",codigo);
            i.putExtra("precio",precio);
            startActivity(i);
        }catch (Exception e){
            Toast.makeText(this,"Asegúrate de que hayas cargado una fotografía o que el código del" +
                    " producto exista",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the field loses focus, an empty code is flagged and the article is queried. The
        // code is uppercased before sending, so "ab12" is looked up as "AB12".
        if(!hasFocus){
            validaInputCodigo(inCodigo);

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams parametros = new RequestParams();
            parametros.put("codigo",inCodigo.getText().toString().toUpperCase());

            client.get("http://almacen-api.example:8181/RestAppAlmacen/v1",
                    parametros,new JsonHttpResponseHandler(){

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try{
                                String estado = response.getString("estado");
                                System.out.println(estado + " artJson");

                                // estado is compared as a string, and only "200" counts as found;
                                // only the first element of the articulo array is used.
                                if(estado.equals("200")){
                                    JSONObject articulo = response.getJSONArray("articulo").getJSONObject(0);

                                    descripcion = articulo.getString("DESCRIPCION");

                                    String precioS = articulo.getString("PVP1");
                                    // The first non-empty value of PVP1, PVP2 and PVP3 wins. With
                                    // PVP1 "" and PVP2 "150.5", precio becomes 150.5; if all three
                                    // are empty, it is 0.
                                    if(precioS.length() > 0){
                                        precio = Float.parseFloat(precioS);
                                    }else if ((precioS = articulo.getString("PVP2")).length() > 0){
                                        precio = Float.parseFloat(precioS);
                                    }else if ((precioS = articulo.getString("PVP3")).length() > 0){
                                        precio = Float.parseFloat(precioS);
                                    }else{
                                        precio = 0;
                                    }
                                    System.out.println(descripcion);
                                    lblDescripcion.setText(descripcion);
                                    System.out.println(response.toString() + " aca:");
                                }else{
                                    Toast.makeText(context,"Artículo no encontrado o no hay en stock",Toast.LENGTH_LONG).show();
                                    // Clears the previous article so its description and price are
                                    // not forwarded; a null descripcion makes CompartirFBActivity
                                    // draw its no-product text.
                                    descripcion = null;
                                    precio = 0;
                                    lblDescripcion.setText("...");
                                }
                            }catch (JSONException e){
                                // A missing key or wrong type in the JSON lands here and leaves
                                // the fields as they were before the failing read.
                                System.out.println("Error en la conexion");
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            System.out.println("No Encontrado" + responseString);
                        }
                    });
        }else{
            // When the field gains focus, content that is only whitespace is emptied.
            if(TextUtils.isEmpty(inCodigo.getText().toString().trim())){
                inCodigo.setText("");
            }
        }
        System.out.println(hasFocus);
    }
}
