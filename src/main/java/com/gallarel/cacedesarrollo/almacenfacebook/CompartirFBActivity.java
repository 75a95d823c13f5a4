/*
 * Builds a product bulletin image from the photo path and article fields passed in the launching
 * Intent, shows it, saves it as a PNG, and lets the user upload or share it. onCreate reads the
 * extras into fields and calls creaPlantillaFb once. That method scales and rotates the photo and
 * draws text and the photo over a copy of the fondoboletin background. It then writes the result
 * to a temp PNG and records its path in pathBoletin. The save button uploads whatever file
 * pathBoletin names, while the share button rebuilds the template and passes the bitmap to the
 * Facebook share dialog.
 */
package com.gallarel.cacedesarrollo.almacenfacebook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CompartirFBActivity extends AppCompatActivity implements View.OnClickListener{

    int screenWidth;
    int screenHeight;
    /**
     * Holds the application context rather than the activity; the upload callbacks use it to show
     * toasts.
     */
    Context context;
    /**
     * Holds the captured photo; creaPlantillaFb replaces the decoded file with its scaled and
     * rotated copy.
     */
    Bitmap mapaDeImagen;
    Canvas canvas;
    Path clip_path;
    Paint paint;
    private ProgressDialog pDialog;

    AccessToken token;
    CallbackManager callbackManager ; //registra los callbacks de SDK

    LoginButton loginButton;

    Uri imagen;
    String numberFormat;
    String descripcion;
    String observaciones;
    String marca;
    String modelo;
    String version;
    String linea;
    String codigo;
    String fotoCapturada;
    /**
     * Article price from the extra, 0 when the Intent carries none; it is drawn on the template
     * with two decimals.
     */
    float precio;

    Bitmap imgRecortada;

    Display display;
    Point tamanioPantalla;

    ImageView compartirPreview;
    Button btnFacebook;
    Button btnSaveServer;

    /**
     * Absolute path of the most recent PNG written by creaPlantillaFb, null until a save succeeds;
     * the server upload reads it.
     */
    String pathBoletin;

    ArrayList<CropModel> CropModelArrayList;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SDK is initialized before anything uses ShareDialog, and callbackManager must exist
        // before onActivityResult forwards to it.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_compartir_fb);

        context=this.getApplicationContext();

        marca = getIntent().getStringExtra("marca");
        modelo = getIntent().getStringExtra("modelo");
        version = getIntent().getStringExtra("version");
        linea = getIntent().getStringExtra("linea");
        observaciones = getIntent().getStringExtra("observaciones");
        descripcion = getIntent().getStringExtra("descripcion");

        codigo = getIntent().getStringExtra("codigo");

        precio = getIntent().getFloatExtra("precio",0);

        fotoCapturada = getIntent().getStringExtra("imagen");

        btnFacebook = findViewById(R.id.btnShare);
        btnSaveServer = findViewById(R.id.btnGuardaServer);

        btnFacebook.setOnClickListener(this);
        btnSaveServer.setOnClickListener(this);

        Resources res = getResources();

        BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(R.drawable.rin);
        Bitmap try_drawable = drawable.getBitmap();

        // Builds, displays and saves the bulletin right away; the save button relies on the
        // pathBoletin this sets.
        creaPlantillaFb();
    }

    //Metodo para redimesionar imagen
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y) {
        int w = y;
        int h = x;
        Bitmap bmpWithBorder = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpWithBorder);

        int left = 0, top = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Rect from = new Rect(left, top, left + width, top + height);
        Rect to = new Rect(0, 0, w, h);
        int cropX = from.width();
        int midPointX = cropX / 2;
        int cropY = from.height();
        int midPointY = cropY / 2;
        int dx = (from.width() - to.width()) / 2;
        int dy = (from.height() - to.height()) / 2;
        from.inset(Math.max(0, dx), Math.max(0, dy));
        to.inset(Math.max(0, -dx), Math.max(0, -dy));

        canvas.drawBitmap(bitmap, from, to, null);

        bitmap.recycle();

        return bmpWithBorder;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the SDK's callback manager so results from Facebook
        // activities reach any callbacks registered with it.
        callbackManager.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Draws on a mutable ARGB_8888 copy of fondoboletin, so the decoded background resource itself
     * is never drawn on. Each call writes a new temp PNG and repoints pathBoletin at it.
     */
    public Bitmap creaPlantillaFb() {

        display = getWindowManager().getDefaultDisplay();
        tamanioPantalla = new Point();
        display.getSize(tamanioPantalla);

        screenHeight = tamanioPantalla.y;
        screenWidth = tamanioPantalla.x;

        compartirPreview = findViewById(R.id.compartirPreview);

        // fotoCapturada is the photo path from the extra; decodeFile reads it at full size.
        mapaDeImagen = BitmapFactory.decodeFile(new File(fotoCapturada).getAbsolutePath());

        System.out.println("imagen x: " + mapaDeImagen.getWidth() + "imagen Y: " + mapaDeImagen.getHeight()
                + "\nPantalla H:" + screenHeight + " Pantalla W: " + screenWidth);

        int ancho = mapaDeImagen.getWidth();
        int alto = mapaDeImagen.getHeight();
        float anchoFinal = 1215f;
        float altoFinal = 1180f;
        // Scales to a fixed 1215 by 1180 whatever the source size, then rotates 90 degrees. For a
        // 4000x3000 photo the factors are 1215/4000 and 1180/3000, giving 1215x1180, which the
        // rotation turns into about 1180 wide by 1215 tall.
        float anchoEscala = anchoFinal/mapaDeImagen.getWidth();
        float altoEscala = altoFinal/mapaDeImagen.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(anchoEscala,altoEscala);
        matrix.postRotate(90f);

        Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.fondoboletin);
        Bitmap result = bMap.copy(Bitmap.Config.ARGB_8888, true);
        mapaDeImagen = Bitmap.createBitmap(
                mapaDeImagen,
                0,
                0,
                mapaDeImagen.getWidth(),
                mapaDeImagen.getHeight(),
                matrix,
                false);
        Canvas canvas = new Canvas(result);

        //Configuración para mostrar el texto
        TextPaint textPaint = new TextPaint();
        String tipo = "fonts/Lora-Bold.ttf";
        textPaint.setTextSize(100);
        textPaint.setTypeface(Typeface.createFromAsset(getAssets(), tipo));
        textPaint.setColor(Color.parseColor("#ad0000"));

        // A null description (FotografiaMain sends null when the code lookup found nothing) and an
        // empty one get different placeholder texts.
        if (descripcion == null) {
            descripcion = "Producto No Disponible";
        } else if (descripcion.length() == 0) {
            descripcion = "Sin descripción";
        }

        // This translation is never undone, because the save/restore pairs below come after it.
        // Every later draw is offset by (465, 200): the price at (270, 1860) lands at (735, 2060),
        // and the photo at (100, 390) lands at (565, 590).
        canvas.translate(465,200);

        /* Aquí generamos un Static layout con un textPaint en base a nuestra descripción*/
        StaticLayout sLayout = new StaticLayout(descripcion, textPaint, 1536, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        canvas.save();

        sLayout.draw(canvas);

        canvas.restore();

        // Formats with grouping and two fixed decimals using the default locale's symbols; in an
        // English locale 12345.5 gives "$12,345.50".
        DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
        //Stroke del precio
        String precioS = df.format(precio);
        String precioAMostrar = "$" + precioS;

        // The dark red stroke pass is drawn first and the yellow fill goes on top at the same
        // point, so the fill covers the inner half of the stroke and leaves an outline.
        canvas.drawText(precioAMostrar, 270, 1860,strokePrecio());
        canvas.drawText(precioAMostrar, 270, 1860,fillPrecio());

        // Brand, line, version and model go on one row at fixed x offsets; brand's -200 becomes
        // 265 after the translation.
        canvas.drawText(marca,-200, 2160,configDrawText(80, "#000100", "DidactGothic"));
        canvas.drawText(linea,290, 2160,configDrawText(80, "#000100", "DidactGothic"));
        canvas.drawText(version,770, 2160,configDrawText(80, "#000100", "DidactGothic"));
        canvas.drawText(modelo,1300, 2160,configDrawText(80, "#000100", "DidactGothic"));

        canvas.drawBitmap(mapaDeImagen,100,390,null);

        // The ImageView gets the same bitmap object that is still being drawn on, so the
        // observations added below also end up in the saved PNG and the returned bitmap.
        compartirPreview.setImageBitmap(result);

        //Cambiar tamaño del texto
        textPaint.setTextSize(80);

        // Adds to the earlier translation, so the observations start at (465, 2550) in the bitmap,
        // below the brand row.
        canvas.translate(0,2350);
        StaticLayout sLayout1 = new StaticLayout(observaciones, textPaint, 1536, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        sLayout1.draw(canvas);
        canvas.restore();

        File pictureFile = null;
        // App-specific external pictures directory; FotografiaMain stores its camera files here
        // and deletes everything in it on exit.
        File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile adds a unique part to the name, so each call leaves a separate PNG
            // instead of overwriting the previous one.
            pictureFile = File.createTempFile("imagen", ".png", directorio);
        } catch (IOException e) {
            e.printStackTrace();
        }

        OutputStream fOut = null;
        try {

            // If no temp file was created, pictureFile is null and this constructor throws; the
            // catch then leaves pathBoletin at its previous value.
            fOut = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value 100 does not change the output.
            result.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            pathBoletin = pictureFile.getAbsolutePath();
            Toast.makeText(this.getApplicationContext(),pictureFile.getAbsolutePath(),Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds a new Paint on each call and loads the typeface from assets as fonts/<font>.ttf, so
     * "Bangers" reads fonts/Bangers.ttf. parseColor throws IllegalArgumentException on a malformed
     * color string.
     */
    public Paint configDrawText(int tamanio,String color, String font){
        Paint paintText = new Paint();
        paintText.setColor(Color.parseColor(color));
        paintText.setTextSize(tamanio);
        paintText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + font + ".ttf"));
        return paintText;
    }

    //Configuración del strok para el precio
    public Paint strokePrecio(){
        // A 250 px Bangers outline with a 10 px stroke width; fillPrecio is drawn over it.
        Paint paint = configDrawText(250, "#ad0000", "Bangers");
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    //Configuración del fill para el precio
    public Paint fillPrecio(){
        // Uses the same size and font as strokePrecio so the two passes line up exactly.
        Paint paint = configDrawText(250, "#FFFF00", "Bangers");
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    //Metodo para inicializar parametros del canvas
    public void iniciaCanvas(){

        mapaDeImagen = BitmapFactory.decodeFile(new File(fotoCapturada).getAbsolutePath());

        System.out.println("imagen x: " + mapaDeImagen.getWidth() + "imagen Y: " + mapaDeImagen.getHeight()
                + "\nPantalla H:" + screenHeight + " Pantalla W: " + screenWidth);


        float anchoEscala = (float) screenWidth / mapaDeImagen.getWidth();
        float altoEscala = (float) screenHeight / mapaDeImagen.getHeight();

        Matrix matrix = new Matrix();

        matrix.postScale(anchoEscala,altoEscala);

        matrix.postRotate(90f);

        mapaDeImagen = Bitmap.createBitmap(
                mapaDeImagen,
                0,
                0,
                mapaDeImagen.getWidth(),
                mapaDeImagen.getHeight(),
                matrix,
                false);

        imgRecortada = Bitmap.createBitmap(mapaDeImagen.getWidth(), mapaDeImagen.getHeight(), mapaDeImagen.getConfig());

        canvas = new Canvas(imgRecortada);

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(20);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{15, 15}, 0));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Uploads the bulletin saved by creaPlantillaFb as multipart form data tagged
            // tipo=boletin.
            case R.id.btnGuardaServer:

                RequestParams params = new RequestParams();

                try {
                    // If the file at pathBoletin is missing, put throws before codigo and tipo are
                    // added, and the request is still sent with whatever params were already set.
                    params.put("imagen", new File(pathBoletin));
                    params.put("codigo",codigo);
                    params.put("tipo","boletin");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                AsyncHttpClient uploadImage = new AsyncHttpClient();
                // The post is asynchronous; the handler callbacks run after onClick has returned.
                uploadImage.post("http://almacen-api.example:8181/RestAppAlmacen/v1/guardarImagen.php", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        System.out.println("statusCode " + statusCode);
                        Toast.makeText(context, "La fotografía ha sigo guardada correctamente",Toast.LENGTH_LONG).show();
                        String resultado;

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

                break;
            case R.id.btnShare:

                mapaDeImagen = BitmapFactory.decodeFile(new File(fotoCapturada).getAbsolutePath());

                // Rebuilds the template, which also writes a fresh PNG and updates pathBoletin,
                // and shares the returned bitmap directly rather than the saved file.
                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(creaPlantillaFb()).build();
                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

                new ShareDialog(this).show(sharePhotoContent);
                break;
        }
    }
}
